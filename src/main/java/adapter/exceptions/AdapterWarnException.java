package adapter.exceptions;

/**
 * Falha de uma integração que não interrompe a rotina, como a resposta de erro do SAP.
 */
public class AdapterWarnException extends RuntimeException {

	public AdapterWarnException(String mensagem) {
		super(mensagem);
	}
}
