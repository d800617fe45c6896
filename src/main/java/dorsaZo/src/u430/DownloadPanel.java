/*
 * Settings panel for choosing the folder kept under the "downloadFolder" property, shown inside a
 * ConfigWindow. The constructor keeps the caller's Properties and window, then initComponents
 * builds three grid rows: a label, a read-only path field with browse, open and clear buttons, and
 * Save/Cancel. Every button reports to one ButtonsListener, which tells them apart by action
 * command. Browse and clear only change the field; only Save copies it into the properties,
 * persists them through SimpleSwingBrowser and closes the window.
 */
package dorsaZo.src.u430;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u448u43bu430.ConfigWindow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

public class DownloadPanel extends JPanel {
	/**
	 * The caller's own Properties object; Save writes into it directly.
	 */
	private Properties properties;
	private JTextField pathField;
	private static final Logger LOG = LogManager.getLogger( DownloadPanel.class );
	private ConfigWindow configWindow; 
	private JButton deleteButton;
	private JButton openButton;


	public DownloadPanel(Properties config, ConfigWindow configWindow) {
		super();
		LOG.debug("Creación downloadPanel.");
		this.configWindow = configWindow;
		properties = config;
		initComponents();
	}

	/**
	 * Appends the icon-only open button to rutaPanel, after the browse button already there.
	 */
	private void addOpenButton(final ButtonsListener buttonsListener,
			final JPanel rutaPanel) {
		try {
			Image img = ImageIO.read(DownloadPanel.class
					.getResource("/resources/openFolder.png"));
			openButton = new JButton(new ImageIcon(img));
		} catch (IOException e) {
			LOG.error("No se pudo acceder al fichero que contiene el icono de OpenContaining Folder.", e);
		}
		openButton.addActionListener(buttonsListener);
		// An icon button has no text to act as its action command, so this fixed string is what
		// ButtonsListener matches for opening the folder; the delete button below uses the same
		// approach.
		openButton.setActionCommand("Abrir Carpeta");
		openButton.setToolTipText(Config.getLanguageProperty(
				"javaFX.tooltip.DOWNLOADPANEL_OPENBUTTON"));
		openButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		rutaPanel.add(openButton);
	}

	private void initComponents() {
		LOG.debug("Inicio initComponents.");
		setLayout(new GridLayout(3,1));
		// Parte etiqueta informativa superior
		JPanel autoDescargasPanel = new JPanel(new BorderLayout());
		JLabel informarDescargas = new JLabel("  "+Config.getLanguageProperty("javaFX.label.DOWNLOADPANEL_LABELSUP"));
		informarDescargas.setAlignmentX(Component.LEFT_ALIGNMENT);
		final ButtonsListener buttonsListener = new ButtonsListener();
		autoDescargasPanel.add(informarDescargas,BorderLayout.WEST);
		add(autoDescargasPanel);
		// Parte seleccion carpeta de descarga
		JPanel panel = new JPanel(new BorderLayout());
		final JPanel rutaPanel = new JPanel(new FlowLayout());
		pathField = new JTextField(28);
		// Starts from the saved folder; since the field is not editable, only the browse and clear
		// buttons can change it.
		pathField.setText(properties.getProperty("downloadFolder"));
		pathField.setEditable(false);
		pathField.setAlignmentX(Component.LEFT_ALIGNMENT);
		rutaPanel.add(pathField) ;
		// No action command is set, so the command is the label text, and ButtonsListener compares
		// against the same language property.
		final JButton folderButton = new JButton(Config.getLanguageProperty("downloadPanel.buttonExaminar"));
		folderButton.addActionListener(buttonsListener);
		folderButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		folderButton.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.INCI_DOWN_DRAFT_PANEL_EXAMINARBUTTON"));
		rutaPanel.add(folderButton);
		addOpenButton(buttonsListener, rutaPanel);
		
		try {
			Image img = ImageIO.read(DownloadPanel.class.getResource("/resources/desinstalador.gif"));
			deleteButton = new JButton(new ImageIcon(img));
		} catch (IOException e) {
			LOG.error("No se pudo acceder al fichero que contiene el icono de borrar.", e);
		}
		deleteButton.addActionListener(buttonsListener);
		deleteButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		deleteButton.setActionCommand("Borrar Carpeta");
		deleteButton.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.INCI_DOWN_DRAFT_PANEL_DELETEBUTTON"));
		rutaPanel.add(deleteButton);
		
		panel.add(rutaPanel,BorderLayout.EAST);
		add(panel);
		// Parte seleccion botones
		JPanel buttons = new JPanel(new FlowLayout());
		final JButton bAceptar = new JButton(Config.getLanguageProperty("downloadPanel.buttonGuardar"));
		bAceptar.addActionListener(buttonsListener);
		buttons.add(bAceptar);
		final JButton bCancelar = new JButton(Config.getLanguageProperty("downloadPanel.buttonCancelar"));
		bCancelar.addActionListener(buttonsListener);
		buttons.add(bCancelar);
		// GridLayout ignores the SOUTH constraint, so this row simply fills the third grid cell.
		add(buttons,BorderLayout.SOUTH);
		LOG.debug("Fin initComponents.");
	}

	/**
	 * One listener serves all five buttons, so label texts and fixed commands must stay in step
	 * with the comparisons here.
	 */
	class ButtonsListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			LOG.info("Recibida la orden de: "+e.getActionCommand());
			if ( e.getActionCommand().equals(Config.getLanguageProperty("downloadPanel.buttonCancelar")) ) {
				configWindow.dispose();
			}

			if ( e.getActionCommand().equals(Config.getLanguageProperty("downloadPanel.buttonGuardar")) ) {
				// The field's current text is what gets stored, which is an empty string after the
				// clear button was used.
				properties.setProperty("downloadFolder", pathField.getText());
				SimpleSwingBrowser.saveProperties(properties);
				configWindow.dispose();
			}

			if (e.getActionCommand().equals("Abrir Carpeta") ) {

				// Opens the folder held in the properties, not the text in the field, so a folder
				// just picked with browse opens only after Save; null properties, a missing key or
				// an empty value show an error instead.
				if (properties == null || properties.getProperty("downloadFolder")==null ||
						properties.getProperty("downloadFolder").equals("")){
					SimpleSwingBrowser.getController().getModel().
					showError(Config.getLanguageProperty("javaFX.error.ERROR_DEFAULT_OPEN_DOWNLOADSFOLDER"));
				} else {
					openFolder(new File(properties.getProperty("downloadFolder")));
				}
			}

			if ( e.getActionCommand().equals("Borrar Carpeta") ) {
				// Clears only the field; nothing is stored until Save, which then writes an empty
				// string, and from then on the open button reports the error above.
				pathField.setText("");
			}

			if ( e.getActionCommand().equals(Config.getLanguageProperty("downloadPanel.buttonExaminar")) ) {
				// A null result leaves the field as it was.
				String rut = configWindow.getBrowser().selectFolder(configWindow);
				if (rut !=null){
					pathField.setText(rut);
				}
			}
		}

		/**
		 * Does nothing when the platform has no Desktop support; an IOException from opening is
		 * logged, not shown to the user.
		 */
		private void openFolder(File downloadsFolderPath) {
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().open(downloadsFolderPath);
				} catch (IOException e) {
					LOG.error("Exception type IOException: ", e);
				}
			}
		}
	}

}
