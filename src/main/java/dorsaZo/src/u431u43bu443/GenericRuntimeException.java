/*
 * Declares an unchecked exception that carries no message or cause.
 */
package dorsaZo.src.u431u43bu443;

public class GenericRuntimeException extends RuntimeException {
}
