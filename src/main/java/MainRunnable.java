/**
 * Runnable that starts the application; main queues its shared instance.
 */
class MainRunnable implements Runnable {
	public static final MainRunnable INSTANCE = new MainRunnable();

	public MainRunnable() {
	}

	@Override
	public void run() {
		DorsaZo.startApplication();
	}

}
