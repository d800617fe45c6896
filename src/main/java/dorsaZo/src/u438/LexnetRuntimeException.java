package dorsaZo.src.u438;

/**
 * Excepción no comprobada base de la aplicación.
 */
public class LexnetRuntimeException extends RuntimeException {

	/**
	 * Unchecked counterpart of LexnetException. It does not have to be declared.
	 */
	public LexnetRuntimeException() {
		super();
	}

	public LexnetRuntimeException(String message) {
		super(message);
	}

	public LexnetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
