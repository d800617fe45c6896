package dorsaZo.src.u437u430;

/**
 * El servidor ha cortado la conexión.
 */
public class ConnectionResetException extends RuntimeException {
}
