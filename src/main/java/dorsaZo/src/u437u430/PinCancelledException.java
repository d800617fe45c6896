package dorsaZo.src.u437u430;

/**
 * El usuario ha cancelado la introducción del PIN.
 */
public class PinCancelledException extends RuntimeException {
}
