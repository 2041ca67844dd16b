package adapter.criptografia;

import adapter.exceptions.AdapterErrorException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import rotinas.adapter.config.Configuracoes;

public class CriptografiaAES {

	/**
	 * Decifra o que o AES_ENCRYPT(valor, chave) do MariaDB grava com uma chave de 16 bytes
	 * (AES-128, ECB, PKCS5Padding). A chave vem de criptografia.chave no arquivo de configurações.
	 */
	public static String descriptografar(byte[] valor) {
		try {
			byte[] chave = Configuracoes.getInstance().getChaveCriptografia().getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave, "AES"));
			return new String(cipher.doFinal(valor), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new AdapterErrorException("Erro ao descriptografar a senha do servidor de integração.", e);
		}
	}
}
