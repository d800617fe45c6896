/*
 * Wraps a Controller and a script so Controller.runPageScript can be passed wherever a Runnable is
 * expected.
 */
package controller;

class Lambda0Runnable implements Runnable {
	private final Controller controller;

	private final String script;

	public Lambda0Runnable(Controller controller, String script) {
		this.controller = controller;
		this.script = script;
	}

	@Override
	public void run() {
		Controller.runPageScript(this.controller, script);
	}
}
