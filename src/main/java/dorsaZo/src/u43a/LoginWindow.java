/*
 * Asks for the card PIN in a modal dialog and stores it in a static field that
 * KeyStorePinCallbackHandler reads through getPassword. When the dialog is opened as a login, it
 * then starts the SSL connection of type 2 with that PIN. The constructor builds and shows the
 * dialog, so it blocks until a button disposes it.
 */
package dorsaZo.src.u43a;

import controller.Controller;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Ventana que pide el PIN de la tarjeta. Al aceptar guarda el PIN y, si es un
 * login, inicia la conexión con el certificado de la tarjeta.
 */
public class LoginWindow extends JDialog {

	private static final Logger LOG = LogManager.getLogger(LoginWindow.class);

	/** PIN introducido por el usuario. */
	private static char[] password;

	private final Controller controller;

	private final boolean esLogin;

	private final JPasswordField pinField = new JPasswordField(12);

	public LoginWindow(final Controller controller, final boolean esLogin) {
		super(SimpleSwingBrowser.getPrincipalWindow(), Config.getLanguageProperty("loginWindow.title"), true);
		this.controller = controller;
		this.esLogin = esLogin;
		initialize();
	}

	/**
	 * Returns the PIN from the last accepted dialog, shared by every instance. It is null until
	 * some dialog has been accepted, and Cancel leaves the previous value in place.
	 */
	public static char[] getPassword() {
		return password;
	}

	private void initialize() {
		LOG.debug("Inicio ventana de PIN.");
		setLayout(new BorderLayout());
		final JPanel pin = new JPanel(new FlowLayout());
		pin.add(new JLabel(Config.getLanguageProperty("loginWindow.pin")));
		pin.add(pinField);
		add(pin, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new FlowLayout());
		final ButtonsListener listener = new ButtonsListener();
		final JButton bAceptar = new JButton(Config.getLanguageProperty("loginWindow.buttonAceptar"));
		bAceptar.addActionListener(listener);
		final JButton bCancelar = new JButton(Config.getLanguageProperty("loginWindow.buttonCancelar"));
		bCancelar.addActionListener(listener);
		buttons.add(bAceptar);
		buttons.add(bCancelar);
		add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in the PIN field activates Accept.
		getRootPane().setDefaultButton(bAceptar);

		pack();
		WindowUtils.locateRelativeTo(this, SimpleSwingBrowser.getPrincipalWindow());
		setVisible(true);
	}

	class ButtonsListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			LOG.info("Recibida la orden de: " + e.getActionCommand());
			dispose();
			// Buttons are told apart by their action command, which for a JButton defaults to its
			// label. This line compares it with the same localized text used to create Accept, so
			// any other button, here Cancel, only closes the dialog.
			if (e.getActionCommand().equals(Config.getLanguageProperty("loginWindow.buttonAceptar"))) {
				password = pinField.getPassword();
				if (esLogin) {
					controller.connectionSSL(2, password);
				}
			}
		}
	}
}
