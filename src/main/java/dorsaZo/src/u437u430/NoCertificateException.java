package dorsaZo.src.u437u430;

/**
 * No hay ningún certificado válido para la operación.
 */
public class NoCertificateException extends RuntimeException {
}
