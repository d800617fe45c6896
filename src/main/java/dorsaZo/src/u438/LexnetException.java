package dorsaZo.src.u438;

/**
 * Excepción comprobada base de la aplicación.
 */
public class LexnetException extends Exception {

	/**
	 * Checked exception, so callers must declare or catch it, unlike LexnetRuntimeException.
	 */
	public LexnetException() {
		super();
	}

	public LexnetException(String message) {
		super(message);
	}

	public LexnetException(String message, Throwable cause) {
		super(message, cause);
	}
}
