/*
 * Shows a small window with a drop-down of the signer entries it is given. On accept, it hands the
 * chosen entry and the recibi flag to the controller. Any other button schedules a script call in
 * the principal browser window, on the JavaFX thread through ConfirmationRemover, that clears the
 * pending confirmation there. The window is disposed after either button.
 */
package dorsaZo.src.u433u443;

import controller.Controller;
import controller.sign.SignerUnity;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dorsaZo.src.u440u43e.Config;

import view.SimpleSwingBrowser;

/**
 * Clase para seleccionar certificado a firmar.
 * 
 */
public class CertificateSelectionDialog extends JFrame implements ActionListener {

	/**
	 * Desplegable de certificados
	 */
	private JComboBox<Object> certificateCombo = null;

	/**
	 * Certificados disponibles
	 */
	private Object[] certificates = null;

	/**
	 * Controlador
	 */
	private Controller controller;
	
	/**
	 * true si es recibi
	 */
	private boolean isRecibi = false;

	/**
	 * Constructor
	 * @param certs certificados
	 * @param c controlador
	 * @param esRecibi true si es recibi
	 */
	public CertificateSelectionDialog(List<SignerUnity> certs, Controller c, final boolean esRecibi) {
		// The list is copied to an array so the combo below can be built from it; the combo items
		// are the SignerUnity objects themselves, which is why the accept path can cast the
		// selection back.
		this.certificates = certs.toArray();
		this.controller = c;
		this.isRecibi = esRecibi;
		initComponents();
	}

	/**
	 * Construye la ventana de seleccion de certificado
	 */
	private void initComponents() {
		JButton bAceptar = null;
		JButton bCancelar = null;

		this.setLayout(new BorderLayout());
		this.setSize(800, 150);
		this.setTitle(Config.getLanguageProperty("comboCertificatesMac.title"));
		this.setVisible(true);
		// The window is positioned here and again at the end, after pack has fixed its final size,
		// that time against the principal browser window.
		dorsaZo.src.u43du43e.WindowUtils.locateRelativeTo(this, null);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new FlowLayout());
		// The combo shows each entry through its own toString, since the objects are passed in
		// unchanged.
		certificateCombo = new JComboBox<>(certificates);
		centerPanel.add(new JLabel(Config.getLanguageProperty("comboCertificatesMac.certificados")));
		centerPanel.add(certificateCombo);
		add(centerPanel, BorderLayout.CENTER);
		
		JPanel downPanel = new JPanel();
		downPanel.setLayout(new FlowLayout());
		bAceptar = new JButton(Config.getLanguageProperty("comboCertificatesMac.buttonAceptar"));
		bCancelar = new JButton(Config.getLanguageProperty("comboCertificatesMac.buttonCancelar"));
		bAceptar.addActionListener(this);
		bCancelar.addActionListener(this);
		downPanel.add(bAceptar);
		downPanel.add(bCancelar);
		add(downPanel, BorderLayout.SOUTH);		
		
		pack();
		dorsaZo.src.u43du43e.WindowUtils.locateRelativeTo(this, SimpleSwingBrowser.getPrincipalWindow());
	}	

	/**
	 * Capturamos el evento del JButton
	 * @param evt evento
	 */	
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() instanceof JButton) {
			// Buttons are told apart by their localized caption, so the accept and cancel labels
			// must differ; every button whose text is not the accept label counts as cancel.
			if (((JButton) evt.getSource()).getText().equals(Config.getLanguageProperty("comboCertificatesMac.buttonAceptar"))) {
				// With an empty certificate list the combo has no selection, so null is what
				// reaches the controller.
				controller.setCertificateToSign((SignerUnity) certificateCombo.getSelectedItem(), this.isRecibi);
				dispose();
			} else{
				// This event runs on the Swing thread, so the script call is posted to the JavaFX
				// application thread instead of being run here.
				Platform.runLater(ConfirmationRemover.INSTANCE);
				dispose();
			}

		}
	}
	
	/**
	 * Remover esperando confirmación.
	 */
	static void removeMacConfirmation() {
		SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("quitarConfirmacionMac();");
	}	
	
}
