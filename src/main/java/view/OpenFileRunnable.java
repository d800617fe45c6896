package view;

import java.io.File;

/**
 * Captures the arguments at construction so the showInfo call can be deferred and run later.
 */
class OpenFileRunnable implements Runnable {
        private final SimpleSwingBrowser browser;
        private final File file;
		private final String mensaje;
		private final String directoryActionButtons;

		public OpenFileRunnable(SimpleSwingBrowser browser, File file, String mensaje, String directoryActionButtons) {
			this.browser = browser;
			this.file = file;
			this.mensaje = mensaje;
			this.directoryActionButtons = directoryActionButtons;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Each run shows the same dialog again.
			browser.showInfo(this.file, mensaje, directoryActionButtons);
		}
	}
