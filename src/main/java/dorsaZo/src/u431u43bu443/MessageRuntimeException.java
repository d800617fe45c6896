/*
 * Declares an unchecked exception whose only constructor takes a message.
 */
package dorsaZo.src.u431u43bu443;

public class MessageRuntimeException extends RuntimeException {

	public MessageRuntimeException(final String message) { super(message); }

}
