package dorsaZo.src.u437u430;

public class NoCertificateException extends RuntimeException {}
