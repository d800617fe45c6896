package dorsaZo.src.u437u430;

public class ConnectionResetException extends RuntimeException {}
