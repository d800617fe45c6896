package dorsaZo.src.u438;

public class LexnetException extends Exception {}
