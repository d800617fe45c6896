package dorsaZo.src.u43bu435;

public class CabeceraAdjunto {}
