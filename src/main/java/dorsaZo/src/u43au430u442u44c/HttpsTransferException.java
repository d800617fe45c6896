package dorsaZo.src.u43au430u442u44c;

/**
 * Error en una transferencia HTTPS con el servidor.
 */
public class HttpsTransferException extends services.TransferException {

	/**
	 * Extends services.TransferException, so callers that handle that type also handle this one.
	 */
	public HttpsTransferException() {
		super();
	}

	public HttpsTransferException(String message) {
		super(message);
	}

	public HttpsTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
