/*
 * Swing HyperlinkListener that forwards every hyperlink event unchanged to the SimpleSwingBrowser
 * given at construction.
 */
package view;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HyperlinkHandler implements HyperlinkListener {
		private final SimpleSwingBrowser browser;

		public HyperlinkHandler(SimpleSwingBrowser browser) {
			this.browser = browser;
		}

		@Override
		public void hyperlinkUpdate(final HyperlinkEvent e) {
			browser.onHyperlink(e);
		}
	}
