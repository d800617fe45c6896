package dorsaZo.src.u434u43e;

/**
 * KeyManagerException
 * 
 */
public class KeyManagerException extends RuntimeException {

	/**
	 * Constructor
	 */
	public KeyManagerException() {
		// Unchecked, so it can escape the static initializer and X509KeyManager methods that
		// declare no checked exceptions.
		super();
	}

	/**
	 * Constructor
	 * @param message mensaje
	 * @param cause causa
	 */
	public KeyManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param message mensaje
	 */
	public KeyManagerException(String message) {
		super(message);
	}

}
