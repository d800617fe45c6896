package dorsaZo.src.u43eu43du430;

public class StreamReaderHelper {}
