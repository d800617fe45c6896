package dorsaZo.src.u437u430;

public class PinCancelledException extends RuntimeException {}
