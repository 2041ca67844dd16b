// Stand-in da API de integração do SAP, que não pode ser tida nesta máquina; não é o SAP.
// Serve só o que a rotina chama: POST /api/Login/Login e
// GET /api/Invoice/CancelarNotaSaida?docEntry=N, que exige o Basic auth de LOGIN:SENHA e cancela
// de fato os documentos abertos com que foi iniciado.
// Uso: java stubs/SapIntegracaoStub.java PORTA LOGIN SENHA DOCENTRY...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SapIntegracaoStub {

	public static void main(String[] args) throws IOException {
		String autorizacao = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		// docEntry -> cancelado
		Map<String, Boolean> documentos = new ConcurrentHashMap<>();
		for (int i = 3; i < args.length; i++)
			documentos.put(args[i], false);

		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		servidor.createContext("/api/Login/Login", troca -> responder(troca, 200, "{\"status\":\"0\",\"message\":\"Login efetuado\"}"));
		servidor.createContext("/api/Invoice/CancelarNotaSaida", troca -> {
			if (!autorizacao.equals(troca.getRequestHeaders().getFirst("Authorization"))) {
				responder(troca, 401, "{\"status\":\"401\",\"message\":\"Unauthorized\"}");
				return;
			}
			String consulta = troca.getRequestURI().getQuery();
			String docEntry = consulta != null && consulta.startsWith("docEntry=") ? consulta.substring(9) : "";
			Boolean cancelado = documentos.replace(docEntry, true);
			String data = "\"" + LocalDateTime.now() + "\"";
			if (cancelado == null)
				responder(troca, 404, "{\"status\":\"-1\",\"message\":\"Document not found\",\"data\":" + data + "}");
			else if (cancelado)
				responder(troca, 400, "{\"status\":\"-1\",\"message\":\"Document is already cancelled: " + docEntry + "\",\"data\":" + data + "}");
			else
				responder(troca, 200, "{\"status\":\"0\",\"message\":\"Document " + docEntry + " cancelled\",\"data\":" + data + "}");
		});
		servidor.start();
		System.out.println("Stand-in do SAP em http://localhost:" + args[0] + ", documentos abertos: " + documentos.keySet());
	}

	private static void responder(HttpExchange troca, int status, String json) throws IOException {
		byte[] corpo = json.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json");
		troca.sendResponseHeaders(status, corpo.length);
		troca.getResponseBody().write(corpo);
		troca.close();
	}
}
