package dorsaZo.src.u412;

import controller.Controller;

/**
 * Da al almacén PKCS#11 de firma el PIN que tomó la ventana de login.
 */
public class PinCallbackHandler extends dorsaZo.src.u434u43e.KeyStorePinCallbackHandler {

	/**
	 * The controller is not stored. The PIN is supplied by the inherited handle method.
	 */
	public PinCallbackHandler(final Controller controller) {
		super();
	}
}
