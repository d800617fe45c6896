package view;

class UrlRunnable implements Runnable {
			private final String message;

			public UrlRunnable(String message) {
				this.message = message;
			}
			@Override
			public void run() {
				// Static call, so this task holds no browser instance, only the message.
				SimpleSwingBrowser.showWarning(this.message);
			}
		}
