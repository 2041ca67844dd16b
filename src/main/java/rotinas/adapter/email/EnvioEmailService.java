/*
 * Builds and sends the routine's report emails. The two note reports turn a map of note id to text
 * into one body, and each subject gets the same routine prefix. Every send reads the SMTP settings
 * and the recipients from Configuracoes again.
 */
package rotinas.adapter.email;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import rotinas.adapter.config.Configuracoes;

/**
 * Envia os relatórios da rotina pelo SMTP das propriedades mail.* das configurações, aos
 * endereços de email.destinatarios.
 */
public class EnvioEmailService {

	public void sendRelatorioLogSucesso(Map<String, String> notasIntegrados) throws MessagingException {
		enviar("Notas canceladas integradas ao SAP", listar(notasIntegrados));
	}

	public void sendRelatorioLogErro(Map<String, String> notasErro) throws MessagingException {
		enviar("Erros na integração de notas canceladas ao SAP", listar(notasErro));
	}

	public void sendRelatorioDeErro(String erro) throws MessagingException {
		enviar("Erro na execução", erro);
	}

	private String listar(Map<String, String> notas) {
		StringBuilder corpo = new StringBuilder();
		// Each entry becomes "IDNota: <id>", its text and a blank line, so {"7": "ok"} gives
		// "IDNota: 7\nok\n\n". The order is the map's iteration order, and an empty map gives an
		// empty body that is still sent.
		notas.forEach((idNota, texto) -> corpo.append("IDNota: ").append(idNota).append("\n").append(texto).append("\n\n"));
		return corpo.toString();
	}

	private void enviar(String assunto, String corpo) throws MessagingException {
		Configuracoes conf = Configuracoes.getInstance();
		// A new mail Session is built from all configuration properties on every send, so the
		// mail.* keys decide the SMTP server.
		MimeMessage mensagem = new MimeMessage(Session.getInstance(conf.getPropriedades()));
		// With no argument, JavaMail takes the sender from the session properties, such as
		// mail.from.
		mensagem.setFrom();
		// email.destinatarios may hold several addresses separated by commas.
		mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(conf.getEmailDestinatarios()));
		mensagem.setSubject("Rotina IntegracaoSapCancelamentosNFs - " + assunto, "UTF-8");
		mensagem.setText(corpo, "UTF-8");
		Transport.send(mensagem);
	}
}
