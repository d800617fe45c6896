package dorsaZo.src.u43du43e;

public final class WindowUtils {}
