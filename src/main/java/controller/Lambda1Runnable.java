package controller;

import controller.sign.SignerUnity;

/**
 * Runnable that carries a controller, a signing unit and a flag into a controller accessor, so the
 * call can run later on another thread or queue.
 */
class Lambda1Runnable implements Runnable {
	private final Controller controller;

	private final SignerUnity signerUnity;

	private final boolean flag;

	public Lambda1Runnable(Controller controller, SignerUnity signerUnity, boolean flag) {
		this.controller = controller;
		this.signerUnity = signerUnity;
		this.flag = flag;
	}

	@Override
	public void run() {
		Controller.accessor$Controller$lambda1(this.controller, signerUnity, flag);
	}
}
