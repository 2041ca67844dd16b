/*
 * Runs a single SapServiceRunnable for note 7 on the test thread, reading the SAP server URL and
 * port the way the main class does. The tests then check the status saved in TB_Nota, the two
 * result maps and the log rows.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rotinas.adapter.dao.AdapterDao;
import rotinas.adapter.dao.FinanceiroDao;

class SapServiceRunnableTest {

	/**
	 * The runnable fills these maps keyed by note id, such as "7". Each test gets new maps.
	 */
	private Map<String, String> notasIntegrados = new HashMap<>();
	private Map<String, String> notasErro = new HashMap<>();

	@BeforeEach
	void recriarBanco() throws Exception {
		BancoTeste.recriar();
	}

	/** Integra a nota 7 (docEntry 1007) como o main faz e devolve o status gravado nela. */
	private String integrarNota7() throws Exception {
		FinanceiroDao financeiroDao = new FinanceiroDao();
		Map<String, Object> servidor = new AdapterDao().getServidorIntegracaoSap();
		// Joins URL and Porta with ":", so the port written by BancoTeste.sap is the one used.
		String url = servidor.get("URL") + ":" + servidor.get("Porta");
		// Mode "3" with "7" selects only note 7. Calling run() directly keeps the whole
		// integration on this thread, so the assertions see its result.
		new SapServiceRunnable(financeiroDao.findNotasCanceladasIntegracao("3", "7").get(0), url, notasIntegrados, notasErro, financeiroDao, servidor, 1L,
				new DefaultHttpClient().getParams()).run();
		return BancoTeste.consultar("SELECT IsCancelamentoIntegradoSAP FROM TB_Nota WHERE IDNota = 7");
	}

	private String integrarNota7(String resposta) throws Exception {
		// The server is stopped in finally, even when the integration throws.
		HttpServer sap = BancoTeste.sap(Map.of("1007", resposta));
		try {
			return integrarNota7();
		} finally {
			sap.stop(0);
		}
	}

	private static String log() throws Exception {
		// The Acao values of note 7 joined with commas, or null when the note has no log rows.
		return BancoTeste.consultar("SELECT GROUP_CONCAT(Acao) FROM TB_LogIntegracaoNota WHERE IDNota = 7");
	}

	@Test
	void notaIntegradaComAsCredenciaisDoServidor() throws Exception {
		assertEquals("S", integrarNota7("{\"status\":\"0\",\"message\":\"Cancelado\"}"));
		assertTrue(notasIntegrados.get("7").contains("Cancelado"));
		assertEquals("1", BancoTeste.consultar("SELECT COUNT(*) FROM TB_LogIntegracaoNota WHERE IDNota = 7"));
		// The expected header is built from the login and password stored for the server, so a
		// match shows that the stored Senha was decrypted.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("sap:senhaSap".getBytes()), BancoTeste.autorizacao);
	}

	@Test
	void documentoJaCanceladoContaComoIntegrado() throws Exception {
		// A "-1" status whose message says the document is already cancelled still counts as
		// integrated and gets S.
		assertEquals("S", integrarNota7("{\"status\":\"-1\",\"message\":\"Document is already cancelled\"}"));
		assertTrue(notasIntegrados.containsKey("7"));
	}

	@Test
	void respostaDeErroDoSap() throws Exception {
		// Any other "-1" response gives E and puts the SAP message in the error map and the log.
		assertEquals("E", integrarNota7("{\"status\":\"-1\",\"message\":\"Documento bloqueado\"}"));
		assertTrue(notasErro.get("7").contains("# Resposta obtida do SAP: Documento bloqueado"));
		assertTrue(log().contains("# Resposta obtida do SAP: Documento bloqueado"));
	}

	@Test
	void requisicaoSemServidor() throws Exception {
		// Started and stopped at once, so Porta points at a port with no listener and the
		// connection fails. The error is then reported with "# Erro: " instead of an SAP response.
		BancoTeste.sap(Map.of()).stop(0);
		assertEquals("E", integrarNota7());
		assertTrue(notasErro.get("7").contains("# Erro: "));
		assertTrue(log().contains("# Erro: "));
	}
}
