package services;

/** Error en una transferencia con el servidor. */
public class TransferException extends dorsaZo.src.u438.LexnetException {
	/**
	 * Constructors only pass through to the superclass; this type adds no state.
	 */
	public TransferException() {
		super();
	}

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransferException(String message) {
		super(message);
	}
}
