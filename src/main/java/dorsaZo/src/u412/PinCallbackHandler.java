package dorsaZo.src.u412;

public class PinCallbackHandler implements javax.security.auth.callback.CallbackHandler {}
