package controller;

/**
 * Runnable that forwards a controller and one string to a controller accessor, so the work can be
 * queued as a task.
 */
class Lambda0Runnable implements Runnable {
	private final Controller controller;

	private final String argument;

	public Lambda0Runnable(Controller controller, String argument) {
		this.controller = controller;
		this.argument = argument;
	}

	@Override
	public void run() {
		Controller.accessor$Controller$lambda0(this.controller, argument);
	}
}
