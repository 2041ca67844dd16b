/*
 * Runs IntegracaoSapCancelamentosNFsMain in a separate java process with the same JDK, class path
 * and configuration file. Each test starts on a reloaded database with a GreenMail SMTP server
 * running. The tests then check the statuses in TB_Nota, the rows in TB_LogIntegracaoNota and the
 * text of the emails received.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A rotina numa JVM própria, como o usuário a inicia, com o GreenMail como SMTP.
 */
class IntegracaoSapCancelamentosNFsMainTest {

	/**
	 * The mail.* properties in the file passed through -Dconfiguracoes must point at this server,
	 * or emails() finds nothing.
	 */
	private GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeEach
	void iniciar() throws Exception {
		BancoTeste.recriar();
		greenMail.start();
	}

	@AfterEach
	void parar() {
		greenMail.stop();
	}

	private static void rotina(String... args) throws Exception {
		// The child process gets the same -Dconfiguracoes, so it uses the same database and SMTP
		// settings as the test.
		List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dconfiguracoes=" + System.getProperty("configuracoes"), "-cp", System.getProperty("java.class.path"),
				IntegracaoSapCancelamentosNFsMain.class.getName()));
		comando.addAll(List.of(args));
		// waitFor returns false if the process is still running after two minutes, which fails the
		// test. The exit code is not checked.
		assertTrue(new ProcessBuilder(comando).inheritIO().start().waitFor(2, TimeUnit.MINUTES));
	}

	private String emails() throws Exception {
		StringBuilder texto = new StringBuilder();
		for (MimeMessage mensagem : greenMail.getReceivedMessages())
			texto.append(mensagem.getSubject()).append("\n").append(mensagem.getContent()).append("\n");
		// The \r characters are removed so the assertions can match on \n alone.
		return texto.toString().replace("\r", "");
	}

	@Test
	void integraAsNotasNuncaIntegradas() throws Exception {
		// 1007 and 1013 are the docEntry values of notes 7 and 13. Status "0" is a success and
		// "-1" is an error.
		HttpServer sap = BancoTeste.sap(Map.of("1007", "{\"status\":\"0\",\"message\":\"Documento cancelado\"}",
				"1013", "{\"status\":\"-1\",\"message\":\"Documento bloqueado\"}"));
		try {
			// Mode "1" integrates only the cancelled notes that were never integrated.
			rotina("1");
		} finally {
			sap.stop(0);
		}
		// Note 7 becomes S and note 13 becomes E. Note 12 keeps its earlier E because mode 1 skips
		// it, and note 15 stays N because it was not cancelled.
		assertEquals("7S,12E,13E,15N", BancoTeste.consultar("SELECT GROUP_CONCAT(IDNota, IsCancelamentoIntegradoSAP ORDER BY IDNota) FROM TB_Nota"));
		// Only the two notes that were sent get log rows.
		assertEquals("7,13", BancoTeste.consultar("SELECT GROUP_CONCAT(IDNota ORDER BY IDNota) FROM TB_LogIntegracaoNota"));
		String emails = emails();
		assertTrue(emails.contains("integradas ao SAP\nIDNota: 7\n{\"message\":\"Documento cancelado\""), emails);
		assertTrue(emails.contains("Erros na integração de notas canceladas ao SAP\nIDNota: 13\n"), emails);
		assertTrue(emails.contains("# Resposta obtida do SAP: Documento bloqueado"), emails);
	}

	@Test
	void sapQueNaoRespondeEsgotaOTempoLimite() throws Exception {
		// The request time limit is lowered to 1, and the server below has no answers, so the
		// request to note 7 never gets a reply.
		BancoTeste.executar("UPDATE TB_Configuracoes SET ValorConfiguracao = '1' WHERE ChaveConfiguracao = 'TEMPO_LIMITE_REQUISICAO_INTEGRACAO'");
		HttpServer sap = BancoTeste.sap(Map.of());
		try {
			rotina("3", "7");
		} finally {
			sap.stop(0);
		}
		// A request that times out marks the note with E.
		assertEquals("E", BancoTeste.consultar("SELECT IsCancelamentoIntegradoSAP FROM TB_Nota WHERE IDNota = 7"));
		assertTrue(emails().contains("# Erro: Timeout - Excedeu o limite de tempo determinado para uma requisição"), emails());
	}

	@Test
	void relatorioDeErroQuandoNaoPodeRodar() throws Exception {
		// With no arguments the routine sends an email that lists the accepted modes.
		rotina();
		// With the SAP integration turned off, a run in mode "1" reports that it is disabled. Both
		// emails build up in the same GreenMail.
		BancoTeste.executar("UPDATE TB_Configuracoes SET ValorConfiguracao = '0' WHERE ChaveConfiguracao = 'INTEGRA_CANCELAMENTO_NOTA_SAP'");
		rotina("1");
		String emails = emails();
		assertTrue(emails.contains("0 = Integra todas as Notas Canceladas\n1 = Integra apenas as Notas Canceladas nao Integradas\n"
				+ "2 = Integra apenas Notas Canceladas com Erro\n3 = Integra IDs Notas Canceladas informados."), emails);
		assertTrue(emails.contains("A Integração com o SAP está desativada."), emails);
	}
}
