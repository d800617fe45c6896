package view;

class UrlRunnable implements Runnable {
			private final String url;

			public UrlRunnable(String url) {
				this.url = url;
			}
			@Override
			public void run() {
				// Static call, so this task holds no browser instance, only the url.
				SimpleSwingBrowser.showWarning(this.url);
			}
		}
