package view;

class SimpleSwingBrowserUrlRunnable implements Runnable {
            private final String url;

            public SimpleSwingBrowserUrlRunnable(String url) {
                this.url = url;
            }

            @Override
            public void run() {
				// The url is fixed at construction; each run navigates to it again.
				SimpleSwingBrowser.showErrorDialog(this.url);
            }
        }
