package view;

class SimpleSwingBrowserUrlRunnable implements Runnable {
            private final String message;

            public SimpleSwingBrowserUrlRunnable(String message) {
                this.message = message;
            }

            @Override
            public void run() {
				// The message is fixed at construction; each run shows it again.
				SimpleSwingBrowser.showErrorDialog(this.message);
            }
        }
