/*
 * Shows a non-modal dialog with the formatted result of the last send, read from
 * Controller.getUltimoResultado, which must be non-null when the dialog is built.
 * Controller.firmarYEnviar calls showConfirmation only after sendDocument has returned a result.
 */
package dorsaZo.src.u43fu440u438;

import controller.Controller;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import view.SimpleSwingBrowser;

/**
 * Ventana que muestra el resultado del último envío.
 */
public class ConfirmationWindow extends JDialog {

	public ConfirmationWindow(final Controller controller) {
		super(SimpleSwingBrowser.getPrincipalWindow(), Config.getLanguageProperty("confirmationWindow.title"));
		setLayout(new BorderLayout());
		final JPanel texto = new JPanel(new FlowLayout());
		texto.add(new JLabel(Config.getLanguageProperty("confirmationWindow.text") + " "
				+ controller.getUltimoResultado().toStringFormateado()));
		add(texto, BorderLayout.CENTER);
		final JPanel buttons = new JPanel(new FlowLayout());
		final JButton bAceptar = new JButton(Config.getLanguageProperty("confirmationWindow.buttonAceptar"));
		bAceptar.addActionListener(e -> dispose());
		buttons.add(bAceptar);
		add(buttons, BorderLayout.SOUTH);
		pack();
		// Centred over the main browser window after pack, once the dialog's size is known.
		WindowUtils.locateRelativeTo(this, SimpleSwingBrowser.getPrincipalWindow());
		setVisible(true);
	}
}
