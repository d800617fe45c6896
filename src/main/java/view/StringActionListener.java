package view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StringActionListener implements ActionListener {
		private final SimpleSwingBrowser browser;
		private final String directoryActionButtons;

		public StringActionListener(SimpleSwingBrowser browser, String directoryActionButtons)
		{
			this.browser = browser;
			this.directoryActionButtons = directoryActionButtons;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Every event sends the same fixed folder, passing the event along for the handler.
			browser.onOpenFolder(directoryActionButtons, e);
		}
	}
