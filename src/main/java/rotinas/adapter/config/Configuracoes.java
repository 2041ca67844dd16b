package rotinas.adapter.config;

import adapter.exceptions.AdapterErrorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Lê o arquivo configuracoes.properties da pasta em que a rotina é iniciada, ou o arquivo
 * indicado pela propriedade de sistema "configuracoes".
 */
public class Configuracoes {

	private static Configuracoes instance;
	private Properties propriedades = new Properties();

	private Configuracoes() {
		try (InputStream entrada = new FileInputStream(System.getProperty("configuracoes", "configuracoes.properties"))) {
			propriedades.load(entrada);
		} catch (IOException e) {
			throw new AdapterErrorException("Erro ao ler o arquivo de configurações.", e);
		}
	}

	public static synchronized Configuracoes getInstance() {
		if (instance == null)
			instance = new Configuracoes();
		return instance;
	}

	/**
	 * Todas as propriedades: as hibernate.* do banco e as mail.* do SMTP.
	 */
	public Properties getPropriedades() {
		return propriedades;
	}

	public String getNumeroThreads() {
		return propriedades.getProperty("numeroThreads");
	}

	public String getChaveCriptografia() {
		return propriedades.getProperty("criptografia.chave");
	}

	public String getEmailDestinatarios() {
		return propriedades.getProperty("email.destinatarios");
	}
}
