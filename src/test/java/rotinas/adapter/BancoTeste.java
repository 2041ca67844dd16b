/*
 * Test helper shared by the test classes. recriar reloads the schema and data scripts, executar
 * runs SQL with positional values, and consultar reads one value. sap starts a local HTTP server
 * and writes its port into TB_ServidorIntegracaoSap, where the routine looks for it.
 */
package rotinas.adapter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * O banco rotinas_teste carregado de sql/schema.sql e sql/dados.sql, e um SAP que responde, dentro
 * do teste, o JSON dado para cada docEntry; a um docEntry sem JSON ele não responde.
 */
class BancoTeste {

	/**
	 * Authorization header of the last request that had a query string; it is static, so it keeps
	 * its value from earlier tests until it is overwritten.
	 */
	static String autorizacao;

	static void recriar() throws Exception {
		executar(Files.readString(Path.of("sql/schema.sql")) + Files.readString(Path.of("sql/dados.sql")));
	}

	static void executar(String sql, Object... valores) throws Exception {
		// It connects without a database and prefixes CREATE DATABASE and USE, so it works before
		// rotinas_teste exists. allowMultiQueries lets a whole script run as one statement.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/?allowMultiQueries=true", "root", "");
				PreparedStatement s = c.prepareStatement("CREATE DATABASE IF NOT EXISTS rotinas_teste; USE rotinas_teste;" + sql)) {
			for (int i = 0; i < valores.length; i++)
				s.setObject(i + 1, valores[i]);
			s.execute();
		}
	}

	static String consultar(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/rotinas_teste", "root", "");
				ResultSet r = c.createStatement().executeQuery(sql)) {
			// First column of the first row, or null when there are no rows.
			return r.next() ? r.getString(1) : null;
		}
	}

	static HttpServer sap(Map<String, String> respostas) throws Exception {
		// Port 0 lets the system pick a free port, which is saved to the database below.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			String consulta = troca.getRequestURI().getQuery();
			if (consulta != null)
				autorizacao = troca.getRequestHeaders().getFirst("Authorization");
			// A request without a query string gets "{}". For "docEntry=1007" the lookup key is
			// "1007".
			String resposta = consulta == null ? "{}" : respostas.get(consulta.replace("docEntry=", ""));
			// Returning without sending headers or closing the exchange leaves the client waiting
			// with no reply.
			if (resposta == null)
				return;
			byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		servidor.start();
		// This runs after start, so the port saved is the one being served.
		executar("UPDATE TB_ServidorIntegracaoSap SET Porta = ?", servidor.getAddress().getPort());
		return servidor;
	}
}
