package dorsaZo.src.u434u43e;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Da al almacén PKCS#11 del login el PIN que tomó la ventana de login.
 */
public class KeyStorePinCallbackHandler implements CallbackHandler {

	@Override
	public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
		// Any callback other than PasswordCallback aborts the batch with
		// UnsupportedCallbackException. The PIN is read from LoginWindow when the callback runs,
		// so it is null if no dialog was accepted.
		for (final Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			((PasswordCallback) callback).setPassword(dorsaZo.src.u43a.LoginWindow.getPassword());
		}
	}
}
