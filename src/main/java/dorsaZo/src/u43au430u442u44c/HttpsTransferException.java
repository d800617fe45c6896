package dorsaZo.src.u43au430u442u44c;

public class HttpsTransferException extends services.TransferException {}
