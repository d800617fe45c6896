package dorsaZo.src.u438u441;

public final class BuildFlags {}
