/*
 * Shows a modal About dialog with the application version and the icon taken from the browser
 * view. The constructor builds, centres and shows it, so it blocks until Accept disposes it.
 */
package dorsaZo.src.u43du435;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import view.SimpleSwingBrowser;

/**
 * Diálogo "Acerca de": versión e icono de la aplicación.
 */
public class AboutDialog extends JDialog {

	public AboutDialog(final Frame owner, final String title, final SimpleSwingBrowser view) {
		super(owner, title, true);
		setLayout(new BorderLayout());
		final JLabel version = new JLabel(Config.getLanguageProperty("aboutDialog.version") + " 1.9.3.2",
				new ImageIcon(view.getIconoLexnet()), JLabel.CENTER);
		add(version, BorderLayout.CENTER);
		final JPanel buttons = new JPanel(new FlowLayout());
		final JButton bAceptar = new JButton(Config.getLanguageProperty("aboutDialog.buttonAceptar"));
		bAceptar.addActionListener(e -> dispose());
		buttons.add(bAceptar);
		add(buttons, BorderLayout.SOUTH);
		setIconImage(view.getIconoLexnet());
		pack();
		// Centred over the owner after pack, so the final size is known. With a null owner, it is
		// centred on the screen.
		WindowUtils.locateRelativeTo(this, owner);
		setVisible(true);
	}
}
