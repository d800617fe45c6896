package view;

import java.io.File;

/**
 * Captures the arguments at construction so the saveFile call can be deferred and run later.
 */
class OpenFileRunnable implements Runnable {
        private final SimpleSwingBrowser browser;
        private final File file;
		private final String lookupNum;
		private final String lookupType;

		public OpenFileRunnable(SimpleSwingBrowser browser, File file, String lookupNum, String lookupType) {
			this.browser = browser;
			this.file = file;
			this.lookupNum = lookupNum;
			this.lookupType = lookupType;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Each run repeats the same save.
			browser.showInfo(this.file, lookupNum, lookupType);
		}
	}
