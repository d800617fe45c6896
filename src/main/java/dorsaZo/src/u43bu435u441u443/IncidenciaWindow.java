package dorsaZo.src.u43bu435u441u443;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import dorsaZo.src.u43cu43eu439.OverwriteFileChooser;
import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Clase encargada de crear una ventana de incidencia.
 *
 */
public class IncidenciaWindow extends JDialog {
	private static final Logger LOG = LogManager.getLogger(IncidenciaWindow.class);
	/**
	 * Held so the listener can dispose this dialog and pass it as parent of the save dialog;
	 * inside the inner class, "this" would be the listener.
	 */
	private IncidenciaWindow dialog;
	private Properties properties;
	private String savedPath = null;
	private SimpleSwingBrowser view;

	/**
	 * Constructor de la clase, la cual te crea una ventana de incidencia.
	 * 
	 * @param config contiene la configuracion de la aplicacion.
	 * @param vista ventana principal del navegador. 
	 */
	public IncidenciaWindow(Properties config, SimpleSwingBrowser vista) {
		this.view = vista;
		LOG.debug("Creando ventana de incidencia (IncidenciaWindow).");
		dialog = this;
		properties = config;
		initialize();
		LOG.debug("Creada ventana de incidencia (IncidenciaWindow).");
	}

	/**
	 * Metodo que inicializa la ventana de incidencia.
	 * 
	 */
	private void initialize() {
		LOG.debug("Inicio initialice().");
		setTitle("Informe incidencia");
		setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel txt = new JPanel(new FlowLayout());
		txt.add(new JLabel(Config.getLanguageProperty("incidenciaWindow.labelInf")));
		panel.add(txt, BorderLayout.NORTH);

		ButtonsListener buttonsListener = new ButtonsListener();
		JPanel buttons = new JPanel(new FlowLayout());

		JButton bAceptar = new JButton(Config.getLanguageProperty("incidenciaWindow.buttonAceptar"));
		bAceptar.addActionListener(buttonsListener);
		buttons.add(bAceptar);

		JButton bCancelar = new JButton(Config.getLanguageProperty("incidenciaWindow.buttonCancelar"));
		bCancelar.addActionListener(buttonsListener);
		buttons.add(bCancelar);

		panel.add(buttons, BorderLayout.SOUTH);

		this.add(panel, BorderLayout.CENTER);
		this.setIconImage(this.view.getIconoLexnet());
		// The dialog is modal, so setVisible(true) below blocks until it is disposed, and the
		// constructor only returns once the user has chosen Aceptar or Cancelar.
		this.setModal(true);
		this.pack();
		// Position is set after pack() so the final size is known when placing the dialog relative
		// to the main window.
		WindowUtils.locateRelativeTo(this, SimpleSwingBrowser.getPrincipalWindow());
		this.setVisible(true);
		LOG.debug("Fin initialice().");
	}

	/**
	 * Clase interna de la clase IncidenciaWindow, su proposito es controlar la
	 * escucha de los botones Aceptar y Cancelar.
	 * 
	 *
	 */
	class ButtonsListener implements ActionListener {

		/**
		 * Metodo reescrito que controla la accion assignada a los botones Aceptar y
		 * Cancelar.
		 * 
		 * - Aceptar: Guarda el informe en la ruta especificada.
		 * - Cancelar: Cancela el informe.
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			LOG.info("Recibida la orden de: " + e.getActionCommand());
			// Buttons are told apart by their translated label, so these keys must match the ones
			// used to build the buttons in initialize().
			if (e.getActionCommand().equals(Config.getLanguageProperty("incidenciaWindow.buttonAceptar"))) {
				// Timestamp prefix for the suggested name, e.g. 2:05:09 pm on 3 March 2024 gives
				// "20240303-140509 InformeIncidenciaLexNET".
				String formattedDate = new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime());
				OverwriteFileChooser fileChooser = new OverwriteFileChooser();
				FileNameExtensionFilter zipFilter = new FileNameExtensionFilter("zip", "zip");
				fileChooser.setSelectedFile(new File(formattedDate + " InformeIncidenciaLexNET"));
				fileChooser.setFileFilter(zipFilter);
				fileChooser.setDialogTitle(Config.getLanguageProperty("incidenciaWindow.dialogChooserTitle"));
				String auxProp = properties.getProperty("downloadIncidencia");
				// An unset or empty "downloadIncidencia" falls back to the model's folder; if that
				// is null too, the chooser keeps its default directory.
				if (auxProp == null || auxProp.equals("")) {
					if (SimpleSwingBrowser.getController().getModel().getBaseUrl() != null)
						fileChooser.setCurrentDirectory(
								new File(SimpleSwingBrowser.getController().getModel().getBaseUrl()));
				} else
					fileChooser.setCurrentDirectory(new File(properties.getProperty("downloadIncidencia")));
				int userSelection = fileChooser.showSaveDialog(dialog);
				if (userSelection == JFileChooser.APPROVE_OPTION) {
					File fileToSave = fileChooser.getSelectedFile();
					String auxExtension = FilenameUtils.getExtension(fileToSave.getAbsolutePath());

					// ".zip" is added only when the name has no extension at all, so "informe.txt"
					// is saved as given and "informe" becomes "informe.zip".
					if (auxExtension.isEmpty())
						savedPath = fileToSave.getAbsolutePath() + ".zip";
					else
						savedPath = fileToSave.getAbsolutePath();
					SimpleSwingBrowser.getController().creadorAdjuntoIncidencia(savedPath);
					// The dialog closes only on approval; cancelling the save dialog leaves the
					// incidence window open.
					dialog.dispose();
				}
			} else if (e.getActionCommand().equals(Config.getLanguageProperty("incidenciaWindow.buttonCancelar"))) {
				// Cancelling hands the two capture files to the model; the path is a plain
				// concatenation, so the folder string must already end with a separator.
				handleFile(SimpleSwingBrowser.getController().getModel().getBaseUrl()+"PantallaDeError.jpg");
				handleFile(SimpleSwingBrowser.getController().getModel().getBaseUrl()+"PaginaDeError.html");
				dialog.dispose();
			}
		}
		
		/**
		 * Metodo que entrega al modelo el archivo que se le pasa por parametros.
		 * 
		 * @param filename Ruta del archivo.
		 */
		private void handleFile(String filename) {
			// An IOException is only logged, so one failing file does not stop the second call or
			// the disposal of the dialog.
			try {
				SimpleSwingBrowser.getController().getModel().deleteFile(filename);
			} catch (IOException ex) {
				LOG.error("Exception type IOException: ", ex);
			}
		}
	}
}
