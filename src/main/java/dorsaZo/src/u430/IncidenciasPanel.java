/*
 * Lets the user pick the folder kept under the "downloadIncidencia" property, with the same layout
 * and button handling as the download folder panel but incidenciasPanel.* labels. initComponents
 * fills a three-row grid with a label, a read-only path field plus browse, open and clear buttons,
 * and Save/Cancel; one ButtonsListener reacts to all of them by action command. Browse and clear
 * edit only the field; Save copies it into the shared Properties, persists them via
 * SimpleSwingBrowser and closes the ConfigWindow, while Cancel closes it without storing.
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

public class IncidenciasPanel extends JPanel {
	/**
	 * Shared with the caller, not copied; Save changes the caller's object.
	 */
	private Properties properties;
	private JTextField pathField;
	private static final Logger LOG = LogManager.getLogger( IncidenciasPanel.class );
	private ConfigWindow configWindow; 
	private JButton deleteButton;
	private JButton openButton;

	public IncidenciasPanel(Properties config, ConfigWindow configWindow) {
		super();
		this.configWindow = configWindow;
		properties = config;
		initComponents();
	}

	/**
	 * Appends the open button after the browse button already in rutaPanel; the fixed action
	 * command stands in for the text an icon-only button lacks.
	 */
	private void addOpenButton(final ButtonsListener buttonsListener,
			final JPanel rutaPanel) {
		try {
			Image img = ImageIO.read(IncidenciasPanel.class
					.getResource("/resources/openFolder.png"));
			openButton = new JButton(new ImageIcon(img));
		} catch (IOException e) {
			LOG.error("No se pudo acceder al fichero que contiene el icono de OpenContaining Folder.", e);
		}
		openButton.addActionListener(buttonsListener);
		openButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		openButton.setActionCommand("Abrir Carpeta");
		openButton.setToolTipText(Config.getLanguageProperty(
				("javaFX.tooltip.INCIDENCIAPANEL_OPENBUTTON")));
		rutaPanel.add(openButton);
	}
	
	private void initComponents() {
		setLayout(new GridLayout(3,1));
		// Parte etiqueta informativa superior
		JPanel autoDescargasPanel = new JPanel(new BorderLayout());
		JLabel informarDescargas = new JLabel("  "+Config.getLanguageProperty("javaFX.label.INCIDENCIAPANEL_LABELSUP"));
		informarDescargas.setAlignmentX(Component.LEFT_ALIGNMENT);
		final ButtonsListener buttonsListener = new ButtonsListener();
		autoDescargasPanel.add(informarDescargas,BorderLayout.WEST);
		add(autoDescargasPanel);
		// Parte seleccion carpeta de incidencias
		JPanel panel = new JPanel(new BorderLayout());
		final JPanel rutaPanel = new JPanel(new FlowLayout());
		pathField = new JTextField(28);
		// Shows the stored incident folder; read-only, so browse and clear are the only ways to
		// change it before Save.
		pathField.setText(properties.getProperty("downloadIncidencia"));
		pathField.setEditable(false);
		pathField.setAlignmentX(Component.LEFT_ALIGNMENT);
		rutaPanel.add(pathField) ;
		// With no explicit command, this button's label is its action command, which
		// ButtonsListener compares against the same incidenciasPanel.buttonExaminar text.
		final JButton folderButton = new JButton(Config.getLanguageProperty("incidenciasPanel.buttonExaminar"));
		folderButton.addActionListener(buttonsListener);
		folderButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		folderButton.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.INCI_DOWN_DRAFT_PANEL_EXAMINARBUTTON"));
		rutaPanel.add(folderButton);
		addOpenButton(buttonsListener, rutaPanel);
		
		try {
			Image img = ImageIO.read(IncidenciasPanel.class.getResource("/resources/desinstalador.gif"));
			deleteButton = new JButton(new ImageIcon(img));
		} catch (IOException e) {
			LOG.error("No se pudo acceder al fichero que contiene el icono de borrar.", e);
		}
		deleteButton.addActionListener(buttonsListener);
		deleteButton.setActionCommand("Borrar Carpeta");
		deleteButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		deleteButton.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.INCI_DOWN_DRAFT_PANEL_DELETEBUTTON"));
		rutaPanel.add(deleteButton);
		
		panel.add(rutaPanel,BorderLayout.EAST);
		add(panel);
		// Parte seleccion botones
		JPanel buttons = new JPanel(new FlowLayout());
		final JButton bAceptar = new JButton(Config.getLanguageProperty("incidenciasPanel.buttonGuardar"));
		bAceptar.addActionListener(buttonsListener);
		final JButton bCancelar = new JButton(Config.getLanguageProperty("incidenciasPanel.buttonCancelar"));
		bCancelar.addActionListener(buttonsListener);
		buttons.add(bAceptar);
		buttons.add(bCancelar);
		// GridLayout places this row in the third cell.
		add(buttons);
		LOG.debug("Fin initComponents.");
	}

	class ButtonsListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			LOG.info("Recibida la orden de: "+e.getActionCommand());
			// Text buttons are matched by their label and the icon buttons by the fixed strings
			// "Borrar Carpeta" and "Abrir Carpeta"; changing a label key means changing both the
			// button and its comparison here.
			if ( e.getActionCommand().equals(Config.getLanguageProperty("incidenciasPanel.buttonCancelar")) ) {
				configWindow.dispose();
			}

			if ( e.getActionCommand().equals(Config.getLanguageProperty("incidenciasPanel.buttonGuardar")) ) {
				// Stores whatever the field shows, including an empty string after a clear.
				properties.setProperty("downloadIncidencia", pathField.getText());
				SimpleSwingBrowser.saveProperties(properties);
				configWindow.dispose();
			}
			
			if ( e.getActionCommand().equals("Borrar Carpeta") ) {
				// Empties only the field; the property changes on Save, after which the open
				// button hits the empty-value error.
				pathField.setText("");
			}

			if ( e.getActionCommand().equals("Abrir Carpeta") ) {
				// Reads the saved property rather than the field, so an unsaved choice is not what
				// opens; null properties, a missing key or an empty value show the incident-folder
				// error.
				if (properties == null || properties.getProperty("downloadIncidencia")==null ||
						properties.getProperty("downloadIncidencia").equals("")){
					SimpleSwingBrowser.getController().getModel().
					showError(Config.getLanguageProperty("javaFX.error.ERROR_DEFAULT_OPEN_INCIDENCIAFOLDER"));
				} else {
					openFolder(new File(properties.getProperty("downloadIncidencia")));
				}
			}

			if ( e.getActionCommand().equals(Config.getLanguageProperty("incidenciasPanel.buttonExaminar")) ) {
				String rut = configWindow.getBrowser().selectFolder(configWindow);
				// Null from selectFolder keeps the previous path.
				if (rut!=null){
					pathField.setText(rut);
				}
			}
		}

		/**
		 * Needs Desktop support, otherwise nothing happens; an IOException while opening is only
		 * logged.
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
