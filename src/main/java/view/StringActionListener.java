package view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StringActionListener implements ActionListener {
		private final SimpleSwingBrowser browser;
		private final String value;

		public StringActionListener(SimpleSwingBrowser browser, String v)
		{
			this.browser = browser;
			this.value = v;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Every event sends the same fixed value, passing the event along for the handler.
			browser.onOpenFolder(value, e);
		}
	}
