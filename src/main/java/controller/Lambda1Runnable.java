/*
 * Captures a Controller, a SignerUnity and the recibi flag, which run forwards unchanged to the
 * static Controller.signAndSend so signing can be queued as a task.
 */
package controller;

import controller.sign.SignerUnity;

class Lambda1Runnable implements Runnable {
	private final Controller controller;

	private final SignerUnity signerUnity;

	private final boolean recibi;

	public Lambda1Runnable(Controller controller, SignerUnity signerUnity, boolean recibi) {
		this.controller = controller;
		this.signerUnity = signerUnity;
		this.recibi = recibi;
	}

	@Override
	public void run() {
		Controller.signAndSend(this.controller, signerUnity, recibi);
	}
}
