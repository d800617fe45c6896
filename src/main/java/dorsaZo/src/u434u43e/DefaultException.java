package dorsaZo.src.u434u43e;

/**
 * DefaultException
 * 
 */
public class DefaultException extends dorsaZo.src.u438.LexnetRuntimeException {

}
