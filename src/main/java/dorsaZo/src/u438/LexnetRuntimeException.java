package dorsaZo.src.u438;

public class LexnetRuntimeException extends RuntimeException {}
