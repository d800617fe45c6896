package dorsaZo.src.u434u43e;

public class KeyStorePinCallbackHandler implements javax.security.auth.callback.CallbackHandler {}
