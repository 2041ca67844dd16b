package adapter.exceptions;

/**
 * Erro que interrompe a operação; não verificada, pois os DAOs a lançam sem declarar.
 */
public class AdapterErrorException extends RuntimeException {

	public AdapterErrorException(String mensagem) {
		super(mensagem);
	}

	public AdapterErrorException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
