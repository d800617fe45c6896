package view;

import controller.Controller;
import controller.connectionSSL.ConnectionLexnet;
import controller.sign.SignatureUtils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileSystemView;

import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;

import model.beans.BeanParametros;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.windows.principal.PrincipalWindow;

public class SimpleSwingBrowser {

	private static final Logger LOG = LogManager.getLogger(SimpleSwingBrowser.class);

	private static Controller controller;

	/** Instanciación de la clase que implementa el comportamiento de la ventana principal. */
	static PrincipalWindow principalWindow = null;

	private java.awt.Dialog certificateSource;

	/**
	 * Devuelve una referencia a la ventana principal de la UI.
	 * @return principalWindow referencia a la ventana principal
	 */
	public static final PrincipalWindow getPrincipalWindow() {
		return principalWindow;
	}

	/**
	 * Devuelve una referencia a la clase controller.
	 * @return controller referencia al controlador
	 */
	public static final Controller getController() {
		return controller;
	}

	/**
	 * Carga la ventana principal de la UI.
	 */
	public SimpleSwingBrowser(final Controller control) {

		// Look-and-feel errors are only logged, so the window still opens with the default look.
		try {
			// Set System L&F
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			LOG.error("No se encuentra ninguna clase para la instancia: " + UIManager.getSystemLookAndFeelClassName(), e);
		} catch (InstantiationException e) {
			LOG.error("No se puede crear una instancia de la clase", e);
		} catch (IllegalAccessException e) {
			LOG.error("No hay acceso a la clase instanciada.", e);
		} catch (UnsupportedLookAndFeelException e) {
			LOG.error("El sistema no soporta el Look&Feel instanciado.", e);
		}

		UIManager.getDefaults().put("Button.showMnemonics", Boolean.TRUE);

		LOG.debug("Creacion de la Vista (SimpleSwingBrowser).");

		// controller and principalWindow are static, so the last constructed instance replaces
		// them for every static method.
		controller = control;

		// The window is created after controller is set, since the window receives this instance
		// and may reach the controller while it is being built.
		principalWindow = new PrincipalWindow(this);

		LOG.debug("Fin de la creacion de la Vista (SimpleSwingBrowser).");

	}

	/**
	 * Muestra el selector de certificados.
	 * @return Object certificado seleccionado o null si no se selecciona ninguno.
	 */
	public final Object showComboCertificates(final Object[] certificates) {

		LOG.debug("Inicio showComboCertificates.");
		Object seleccion = null;

		// certificateSource is never assigned in this class, so the selector gets whatever value
		// the field holds, null unless set elsewhere.
		dorsaZo.src.u43du430.CertificateComboDialog comboCertificates = new dorsaZo.src.u43du430.CertificateComboDialog(certificateSource, true, this, certificates, false);

		seleccion = comboCertificates.getSelectedCertificate();
		if (seleccion != null) {
			LOG.info("El usuario ha seleccionado el certificado:  " + seleccion);
		} else {
			LOG.info("El usuario NO ha seleccionado níngun certificado de las opciones.");
		}

		LOG.debug("Fin showComboCertificates.");

		return seleccion;
	}

	/**
	 * Muestra un mensaje de información al usuario.
	 * @param file Fichero informado en el mensaje.
	 * @param mensaje Mensaje de información.
	 * @param directoryActionButtons Directorio para abir con los botones de acción.
	 */
	public final void showInfoLater(final File file, final String mensaje, final String directoryActionButtons) {
		// Queues the dialog on the event dispatch thread so the method can be called from any
		// thread.
		EventQueue.invokeLater(() -> showInfo(file, mensaje, directoryActionButtons));
	}

	/**
	 * Muestra el diálogo de información con el panel construido.
	 * @param file Fichero informado en el mensaje.
	 * @param mensaje Mensaje de información.
	 * @param directoryActionButtons Directorio para abir con los botones de acción.
	 */
	final void showInfo(final File file, final String mensaje, final String directoryActionButtons) {
		JOptionPane.showMessageDialog(
				principalWindow,
				buildInfoPanel(file, mensaje, directoryActionButtons),
				Config.getLanguageProperty("javaFX.error.APP_INFO"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Construye el panel de información para inserción en el modal del mensaje.
	 * @param file Fichero informado en el mensaje.
	 * @param mensaje Mensaje de información.
	 * @param directoryActionButtons Directorio para abir con los botones de acción.
	 * @return JPanel Panel de información construido.
	 */
	private JPanel buildInfoPanel(final File file, final String mensaje, final String directoryActionButtons) {

		final JEditorPane ep = createInfoEditor(mensaje, file);
		final JPanel panel = new JPanel();
		final JButton buttonOpenDownlFold = createOpenFolderButton(directoryActionButtons);

		panel.add(ep, Float.valueOf(0.0f));
		panel.add(buttonOpenDownlFold, Float.valueOf(1.0f));
		return panel;
	}

	/**
	 * Construye la caja de texto conteniendo el mensaje del error/info.
	 * @param mensaje Mensaje de información.
	 * @param file Fichero enlazado en el mensaje.
	 * @return final JEditorPane Caja de texto construida.
	 */
	private final JEditorPane buildMessageEditor(final String mensaje, final File file) {

		final JLabel label = new JLabel();
		final Font font = label.getFont();
		// Copies the default JLabel font into the HTML style so the editor text looks like the
		// rest of the dialog.
		final StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
		if (font.isBold()) {
			style.append("font-weight:bold;");
		} else {
			style.append("font-weight:normal;");
		}
		style.append("font-size:" + font.getSize() + "pt;");
		// The message and path are put into HTML as they are; the path is both the link target and
		// its text, which onHyperlink turns back into a File.
		return new JEditorPane("text/html", "<html><body style=\"" + style + "\">" + mensaje + " <a href=\"" + file.getAbsolutePath() + "\">" + file.getAbsolutePath()  + "</a></body></html>");
	}

	/**
	 * Construye la caja de texto del mensaje con el enlace al fichero.
	 * @param mensaje Mensaje de información.
	 * @param file Fichero enlazado en el mensaje.
	 * @return JEditorPane Caja de texto construida.
	 */
	private JEditorPane createInfoEditor(final String mensaje, final File file) {

		JEditorPane ep = buildMessageEditor(mensaje, file);
		// handle link events
		ep.addHyperlinkListener(this::onHyperlink);
		ep.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.SHOWINFOOBJ_FILE"));
		ep.setBackground(principalWindow.getBackground());
		ep.setEditable(false);

		return ep;
	}

	final void onHyperlink(final HyperlinkEvent e) {
		if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
			LOG.info("Abrir archivo: " + e.getDescription());
			openFile(new File(e.getDescription()));
		}
	}

	private JButton createOpenFolderButton(final String directoryActionButtons) {

		JButton openDirectory = new JButton();

		try {

			// If the icon resource is missing the stream is null and ImageIO.read throws an
			// unchecked exception, which this catch does not handle; on IOException the plain
			// button made above is kept, without text.
			final Image img = ImageIO.read(SimpleSwingBrowser.class.getResourceAsStream("/resources/openFolder.png"));
			openDirectory = new JButton(Config.getLanguageProperty("simpleSwingBrowser.abrirCarpeta"), new ImageIcon(img));

		} catch (IOException e) {
			LOG.error("No se pudo acceder al fichero que contiene el icono de OpenContaining Folder.", e);
		}

		openDirectory.setToolTipText(Config.getLanguageProperty("javaFX.tooltip.SHOWINFOOBJ_FOLDER"));
		openDirectory.setVisible(true);
		openDirectory.addActionListener(e -> onOpenFolder(directoryActionButtons, e));

		return openDirectory;
	}

	final void onOpenFolder(final String directoryActionButtons, final ActionEvent e) {
		openDownloadsFolder(directoryActionButtons);
	}

	private void openDownloadsFolder(final String directoryActionButtons) {

		// A null folder shows an error through the model instead of opening anything.
		if (directoryActionButtons != null) {
			openFile(new File(directoryActionButtons));
		} else {
			getController().getModel().showError(Config.getLanguageProperty("javaFX.error.ERROR_DEFAULT_OPEN_DOWNLOADSFOLDER"));
		}
	}

	private void openFile(final File downloadsFolderPath){
		// When the platform has no Desktop support, the file or folder is silently not opened.
		if (Desktop.isDesktopSupported()) {
	        try {
				Desktop.getDesktop().open(downloadsFolderPath);
	        } catch (final IOException e1) {
	        	LOG.error("Exception type IOException: ", e1);
			}
		}
	}

	/**
	 *
	 * Carga de la URL en el webkit.
	 * @param sslType
	 */
	public final void loadWeb(final int sslType) {

		LOG.debug("Inicio cargarWeb.");

		String url;

		// Type 2 opens the start menu directly, passing a Base64-encoded client id and OS=2; every
		// other type first checks the server is reachable.
		if (sslType == 2) {

			url = ConnectionLexnet.getServerUrl() + "/lexnetWeb/MenuInicio.do"
					+ "?deskLexNET=" + Base64.encodeBase64String("DorsaZo_1.9.3.2_macOS".getBytes())
					+ "&OS=" + "2";
			principalWindow.loadURL(url);

		} else {

			url = ConnectionLexnet.getServerUrl() + "/lexnetWeb/webInicio/index.html";

			if (controller.hayConexion(url)) {

				principalWindow.loadURL(url);

			} else {

				// On no connection the window is given a null URL before the error dialog is
				// shown.
				principalWindow.loadURL(null);

				SignatureUtils.removeProviders();

				LOG.error("No hay conexión con el servidor.");
				showError(Config.getLanguageProperty("simpleSwingBrowser.noConnect"));
			}
		}
	}

	/**
	 *
	 * Guardado de las propiedades de usuario.
	 */
	public static void saveProperties(final Properties properties) {

		LOG.debug("Inicio saveProperties.");

		controller.saveProperties(properties);
	}

	/**
	 *
	 * Inicialización de la conexión con el Servicio Web de LexNET.
	 */
	public final void initConnection() {

		LOG.debug("Inicio initConnection.");

		controller.initConnection();
	}

	/**
	 *
	 * Inicialización de la conexión segura a través del Servicio SSL.
	 * @param sslType Tipo del almacén de claves.
	 * @param password Contraseña del almacén de claves.
	 */
	public final void initSSL(final int sslType, final char[] password) {

		LOG.debug("Inicio initSSL.");

		controller.connectionSSL(sslType, password);
	}

	/**
	 *
	 * Muestra un mensaje de error.
	 */
	public static final void showError(final String message) {

		LOG.debug("Inicio showError.");

		// The dialog is queued twice on the event thread, so it appears only after events already
		// pending, including those queued by the first pass.
		SwingUtilities.invokeLater(new Runnable() {

			/**
			 * Método run para invocación después de que la estructura de componentes se haya mostrado.
			 */
			public void run() {
			    // Show a dialog
				EventQueue.invokeLater(() -> showErrorDialog(message));
			}
		});
	}

	/**
	 *
	 * Muestra un diálogo con un mensaje de error.
	 *
	 * @param string
	 */
	static void showErrorDialog(final String string) {
		JOptionPane.showMessageDialog(principalWindow , string, Config.getLanguageProperty("javaFX.error.APP_ERROR"), JOptionPane.ERROR_MESSAGE);
	}

	public void showMessage(final String texto, final String titulo) {

		LOG.debug("Inicio showError.");

		SwingUtilities.invokeLater(new Runnable() {

			/**
			 * Método run para invocación después de que la estructura de componentes se haya mostrado.
			 */
			public void run() {
			    // Show a dialog
				JOptionPane.showMessageDialog(principalWindow , texto, titulo, JOptionPane.ERROR_MESSAGE);
			}

		});
	}

	public final Image getIconoLexnet() {
		return controller.getIconoLexnet();
	}

	/**
	 *
	 * Muestra un mensaje de advertencia.
	 */
	public final void showWarn(final String str) {

		LOG.debug("Inicio showWarn.");

		EventQueue.invokeLater(() -> showWarning(str));
	}

	/**
	 *
	 * Muestra un mensaje de advertencia.
	 */
	static void showWarning(final String string) {
		JOptionPane.showMessageDialog(
				principalWindow ,
			    string,
			    Config.getLanguageProperty("javaFX.error.APP_ADVERTENCIA"),
			    JOptionPane.WARNING_MESSAGE);
	}

	/**
	 *
	 * Selección del archivo.
	 * @return String Archivo/s seleccionado/s.
	 */
	public final String selectFile(final String tipo) {


		// tipo must be a decimal integer string; anything else makes Integer.valueOf throw
		// NumberFormatException before the chooser opens.
		LOG.info("INICIO selectFile() para adjuntar archivos como documentación " + ((Integer.valueOf(tipo).intValue() == 0) ? "principal" : "anexa"));

		final FileChooser selectFile = new FileChooser();

		/* Configure FileChooser */
		configureFileChooser(selectFile, Integer.valueOf(tipo));

		/* Choose the file/s */
		return chooseFiles(selectFile, Integer.valueOf(tipo));

    }

	/**
	 * Configures the FileChooser for MainDocument or Annex.
	 * @param selectFile FileChooser to be configured.
	 * @param num Integer MainDocument or Annex.
	 */
	private void configureFileChooser(final FileChooser selectFile, final Integer num) {

		selectFile.setInitialDirectory(initialUploadDirectory());

		if(num.intValue() == 0) {
			selectFile.setTitle("Seleccione el archivo a adjuntar como documentación principal del escrito");
			selectFile.getExtensionFilters().add(pdfFilter(num));
		} else {
			selectFile.setTitle("Seleccione el/los archivo/s a adjuntar como documentación anexa del escrito");
			selectFile.getExtensionFilters().add(annexFilter(num));
		}

		selectFile.getExtensionFilters().add(allFilesFilter());

	}

	/**
	 * Obtains the last folder used on upload operations, or home if not available or not exists.
	 * @return selectFile Home directory.
	 */
	private File initialUploadDirectory() {

		File returned;

		if(Config.getUserProperties().getProperty("uploadFolder") != null) {
			returned = new File(Config.getUserProperties().getProperty("uploadFolder"));
			// returned is never null after new File; the real fallback is a folder that no longer
			// exists, which would make setInitialDirectory fail.
			if( (returned == null) || (!returned.exists())) {
				returned = new File(homeDirectory());
			}
		} else {
			returned = new File(homeDirectory());
		}
		return returned;
	}

	/**
	 * Creates an extension filter for PDF extension.
	 * @return Object containing the extension filter for PDF extension.
	 */
	private FileChooser.ExtensionFilter pdfFilter(final Integer num) {

		LOG.info("Agregamos un filtro a nuestro selector de ficheros para mostrar extensiones válidas (PDF) como documentación principal admitida por LexNET.");
		return new FileChooser.ExtensionFilter("PDF - Portable Document Format", extensionsFor(num));

	}

	/**
	 * Creates an extension filter for annexed files.
	 * @return final FileChooser.ExtensionFilter an extension filter for annexed files.
	 */
	private FileChooser.ExtensionFilter annexFilter(final Integer num) {

		final String[] extensions = extensionsFor(num);
		LOG.info("Agregamos un filtro a nuestro selector de ficheros para mostrar extensiones válidas "+formatExtensions(Arrays.asList(extensions))+" como documentación anexa admitida por LexNET.\n");
		return new FileChooser.ExtensionFilter("Documentación anexa admitida por LexNET "+formatExtensions(Arrays.asList(extensions)), extensions);
	}

	/**
	 * Creates an extension filter for all kind of files.
	 * @return final FileChooser.ExtensionFilter an extension filter for all kind of files.
	 */
	private FileChooser.ExtensionFilter allFilesFilter() {
		return new FileChooser.ExtensionFilter("Todos los archivos ", "*.*");
	}

	/**
	 * auxiliar method to get extensions String to array list.
	 * @param num Integer identifies if is main document or an annex.
	 * @return
	 */
	private String[] extensionsFor(final Integer num) {

		final BeanParametros param = getController().getModel().getParametros();
		String[] returnedValue = null;

		// num 0 is the main document, 1 and 3 share the annex list, 2 has its own list; any other
		// value leaves returnedValue null, and Arrays.asList(null) below then throws.
		switch(num) {

		case 0 :
			/* Extensions for main document. */
			returnedValue = (param != null && param.getMainDocExt() != null) ? toWildcards(param.getMainDocExt().split("~")) : Config.PDF_PATTERNS;
			break;

		case 1 :
		case 3 :
			/* Extensions for annexes. */
			returnedValue = (param != null && param.getAnexedDocExt() != null) ? toWildcards(param.getAnexedDocExt().split("~")) : Config.GLOB_PATTERNS;
			break;

		case 2 :
			returnedValue = (param != null && param.getAnexedDocExt2() != null) ? toWildcards(param.getAnexedDocExt2().split("~")) : Config.GLOB_PATTERNS;
			break;

		default: LOG.error("Tipo NO valido");

		}

		LOG.info(formatExtensions(Arrays.asList(returnedValue)));
		return returnedValue;
	}

	/**
	 * Format the data into Wildcards
	 * @param extensions
	 * @return
	 */
	private String[] toWildcards(final String[] extensions) {

		final StringBuilder sb = new StringBuilder();

		for(final String s : extensions) {

			sb.append("*." + s).append("~");
		}

		// Builds a "~"-joined string and splits it again; the trailing "~" yields no empty last
		// element because split drops trailing empty strings. Example: {"pdf","xml"} gives
		// {"*.pdf","*.xml"}.
		return sb.toString().split("~");

	}

	/**
	 * Formats the elements of extensions.
	 * @param extensions list with the extensions.
	 * @return formatted extensions.
	 */
	public String formatExtensions(final List<String> extensions) {
			return extensions.stream().
					map(SimpleSwingBrowser::toText).
					collect(Collectors.joining(",", "(", ")"));

	}

	/**
	 * Returns the user home directory.
	 * @return home user directory.
	 */
	private String homeDirectory() {
		return FileSystemView.getFileSystemView().getHomeDirectory().toString();
	}

	/**
	 * Choose the file/s depending on operation type and validate them.
	 * @param selectFile FileChooser instance.
	 * @param num Integer indicating the operation type (MainDocument or Annex).
	 * @return the file/s validated.
	 */
	private String chooseFiles(final FileChooser selectFile , final Integer num) {

		final StringBuilder sb = new StringBuilder();

		List<File> listOfFiles;

		if(num == 0) {

			// showOpenDialog returns null on cancel, so a single-file cancel shows up as a list
			// holding null rather than a null list.
			listOfFiles = Arrays.asList(selectFile.showOpenDialog(null));

		} else {

			listOfFiles = selectFile.showOpenMultipleDialog(null);

		}

		// A null list or a list holding null both mean the user cancelled, for single and multiple
		// selection alike.
		if((listOfFiles == null) || (listOfFiles.contains(null))) {
			LOG.info("Usuario ha cancelado el adjuntado de ficheros.");
		}

		// Cancelling returns the literal "userCancelAction" instead of a file list, so callers
		// have to test for that marker.
		sb.append( ( (listOfFiles == null) || (listOfFiles.contains(null)) ) ? "userCancelAction" : validateFiles(listOfFiles, num) );

		return sb.toString();

	}

	/**
	 * Validates the file/s. Each valid file is stored in a formatted string and each invalid one is stored as an error mark.
	 * @param listOfFiles List of files to validate.
	 * @param num Integer indicating the operation type (MainDocument or Annex).
	 * @return String containing the valid file/s formatted and the error marks.
	 */
	String validateFiles(final List<File> listOfFiles, final Integer num) {

		LOG.info("INICIO validar fichero/s adjuntados como documentación " + (((num == 0) ? "principal" : "anexa")));

		String extensionFile;
		final StringBuilder sbReturned  = new StringBuilder();
		// Each rejected file still adds one "null|" entry so the result keeps one entry per
		// selected file, in selection order.
		final String valError = "null|";
		final StringBuilder sbError = new StringBuilder();
		Integer numErrors = 0;

		for(final File file : listOfFiles) {

			// Directories, missing files and names without extension are rejected before the
			// extension checks, which need a non-empty extension.
			if( (!file.isFile()) || (FilenameUtils.getExtension(file.getAbsolutePath()).equals(""))) {

				// Si no es fichero o no tiene extensión se registra el error y se continúa con el siguiente.
				LOG.error("El fichero adjunto no es un fichero o no tiene extensión.");
				sbError.append(MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_VALIDATE_ADJUNTOS")
						, file.getName()
						, ((num.intValue() == 0) ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED")))).append("\n");
				numErrors++;
				sbReturned.append(valError);

				continue;

			}

			//Get filename extension if exists.
			extensionFile = FilenameUtils.getExtension(file.getAbsolutePath());

			LOG.info("{PreValidation}-[DOCUMENTACION "+ ((num == 0) ? "principal".toUpperCase() : "anexa".toUpperCase()) + "] Fichero adjuntado: "+file.getName());
			LOG.info("{PreValidation}-[DOCUMENTACION "+ ((num == 0) ? "principal".toUpperCase() : "anexa".toUpperCase())  + "] Ruta fichero adjuntado: "+file.getParent());
			LOG.info("{PreValidation}-[DOCUMENTACION "+ ((num == 0) ? "principal".toUpperCase() : "anexa".toUpperCase())  + "] Extensión fichero adjuntado: "+extensionFile);

			//Validamos que la extensión del fichero adjuntado coincida con los definidos en los parametros.
			if(!Utils.checkExtensionMask(extensionFile.toUpperCase(), num)) {
				LOG.error("El fichero adjunto no es adecuado al tipo de documentación.");
				sbError.append(MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_TIPO_ADJUNTOS"), extensionFile, num.intValue() != 0 ? "anexo" : "principal", file.getName())).append("\n");
				numErrors++;
				sbReturned.append(valError);

				continue;

			}

			//Validamos el propio fichero adjuntado.
			if(!Utils.validateAttachment(file, extensionFile.toUpperCase(), num)) {
				LOG.error("El fichero adjunto no es válido.");
				sbError.append(MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_VALIDATE_ADJUNTOS"), file.getName(), num.intValue() != 0 ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN"))).append("\n");
				numErrors++;
				sbReturned.append(valError);
				continue;

			}

			LOG.info("{PostValidation}-[DOCUMENTACION PRINCIPAL] Fichero adjuntado: "+file.getName());
			LOG.info("{PostValidation}-[DOCUMENTACION PRINCIPAL] Ruta fichero adjuntado: "+file.getParent());
			LOG.info("{PostValidation}-[DOCUMENTACION PRINCIPAL] Extensión fichero adjuntado: "+extensionFile);
			LOG.info("{PostValidation}-[DOCUMENTACION PRINCIPAL] Tamaño fichero adjuntado: "+Utils.formatSize(file.length()));

			// A valid file is recorded as path~size~EXTENSION~LEGIBLE_OK~hash, closed by "|".
			// Example: "/x/a.pdf~1024~PDF~LEGIBLE_OK~<hash>|".
			sbReturned.append(file.getAbsolutePath() +"~"
							+file.length()+"~"
							+extensionFile.toUpperCase()+"~"
							+"LEGIBLE_OK"+"~"
							+getController().calcularHash(file.getAbsolutePath(), "SHA")+"|");

			//Guardamos la carpeta del fichero como última carpeta de subida.
			Config.getUserProperties().setProperty("uploadFolder", file.getParent());

		}

		LOG.info("FIN validar fichero/s adjuntados como documentación " + (((num == 0) ? "principal" : "anexa")));
		LOG.info("FIN selectFile() para adjuntar archivos como documentación " + (((num == 0) ? "principal" : "anexa")));

		// Errors only add a dialog; the returned string is the same in both branches, so valid
		// files are kept next to the "null|" marks.
		return (numErrors == 0) ? sbReturned.toString() : reportErrors(sbError.toString(), sbReturned.toString(), numErrors, num);

	}

	/**
	 * Shows the proper alert with the errors found.
	 * @param errors String containing errors.
	 * @param result String containing all the valid files and the errors.
	 * @param numErrors Number of errors found.
	 * @param num Integer identifies if is main document or an annex.
	 * @return String containing all the valid files and the errors.
	 */
	private String reportErrors(final String errors, final String result, final Integer numErrors, final Integer num) {

		// Two or more errors are shown as a bulleted list under a header; a single error is shown
		// as is, with a title that depends on main or annex.
		if(numErrors > 1) {
			getController().getModel().getView().showMessage(buildErrorMessage(errors, num), MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_TITLE_ANNEXED"), (num.intValue() != 0) ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED2") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN")));
		} else {
			getController().getModel().getView().showMessage(errors, (num == 0 ) ? MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_TITLE_MAINDOC"), (num.intValue() != 0) ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED2") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN")) : MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_TITLE_ANNEXED"), (num.intValue() != 0) ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED2") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN")));
		}

		return result;
	}

	/**
	 * Auxiliar method for the formatting of the message errors.
	 * @param errors String containing the errors.
	 * @param num Integer identifies if is main document or an annex.
	 * @return String containing all the errors formatted.
	 */
	private String buildErrorMessage(final String errors, final Integer num) {

		final String[] splitted = errors.split("\n");
		final StringBuilder sb = new StringBuilder(MessageFormat.format(Config.getLanguageProperty("javaFX.error.ERROR_SELECTFILE_MULT_ERROR"), (num.intValue() != 0) ? Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_ANNEXED2") : Config.getLanguageProperty("javaFX.error.TIPO_ADJUNTO_MAIN")));

		for(final String s : splitted) {
			sb.append("- " + s).append("\n");
		}

		return sb.toString();

	}

	/**
	 * Permite la selección de una carpeta.
	 * @return String String con la ruta de la carpeta seleccionada.
	 */
	public final String selectFolder(final Component component) {

		LOG.debug("Inicio selectFolder.");

		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);

		String defaultFolder = Config.getUserProperties().getProperty("downloadFolder");

		// A saved downloadFolder is used as is, without checking that it still exists.
		if (defaultFolder != null) {
			chooser.setCurrentDirectory(new File(Config.getUserProperties().getProperty("downloadFolder")));
		}

		final int returnVal = chooser.showOpenDialog(component);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			LOG.debug("FIN selectFile.");
			return chooser.getSelectedFile().toString();

		} else {

			LOG.debug("Fin selectFile.");
			return null;
		}
    }

	/**
	 * Indica la ruta donde guardar el fichero.
	 * @param nombre String con el nombre del archivo.
	 * @return File Fichero en la ruta indicada seleccionada.
	 */
	public final File saveFile(final String nombre) {

		LOG.debug("Inicio saveFile.");

		FileChooser chooser = new FileChooser();
		String defaultFolder = Config.getUserProperties().getProperty("downloadFolder");
		// An empty downloadFolder, or one that is no longer a folder, is treated like a missing one;
		// in that case no initial directory is set and the controller sets up default folders instead.
		if((defaultFolder != null) && (!defaultFolder.equals("")) && new File(defaultFolder).isDirectory()) {
			chooser.setInitialDirectory(new File(Config.getUserProperties().getProperty("downloadFolder")));
		} else {
			LOG.debug("No existe directorio en UserProperties.");
			LOG.debug("Establecemos Mis Documentos/LexNEt como directorio de descarga.");

			controller.defaultFolders();
		}

		chooser.setInitialFileName(nombre);
		final File returnVal = chooser.showSaveDialog(null);

		if (returnVal != null) {

			LOG.debug("Fin selectFile.");
            return returnVal;

        } else {

        	LOG.debug("Fin saveFile.");
        	return null;
        }
    }

	/**
	 *
	 * Muestra el formulario de autenticación.
	 * @param esLogin
	 */
	public void showLoginWindow(final boolean esLogin) {
		new dorsaZo.src.u43a.LoginWindow(controller, esLogin);
	}

	public java.awt.Dialog getCertificateSource() {
		return certificateSource;
	}

	/**
	 * 0 hay tarjeta en el lector
	 * 1 no hay lector de tarjetas
	 * 2 no hay tarjeta en el lector
	 * @return
	 */
	public String checkSmartCardReader() {

		final TerminalFactory tf = TerminalFactory.getDefault();
		final CardTerminals terminals = tf.terminals();

		try {

			final List<CardTerminal> ls = terminals.list();

			if((ls != null) && (!ls.isEmpty())) {

				LOG.info("Lector de tarjetas del usuario detectado(s): " + ls);
				LOG.info("Lector elegido: " + ls.get(0).toString());
				// Result codes are strings: "0" card present, "1" no reader or listing failed,
				// "2@<terminal>" reader without card.
				return checkCard(ls.get(0));

			} else {

				LOG.error("NO presente lector de tarjetas. ");
				return "1";

			}

		} catch (CardException e) {

			LOG.error("CardException: ", e);
			return "1";

		}
	}


	private String checkCard(final CardTerminal terminal) {

		try {

			if(!terminal.isCardPresent()) {

				LOG.error("NO presente tarjeta conectada al lector de tarjetas.");

				// The "2@" prefix carries the reader name so checkErrorsFromSmartCard can put it
				// into the message; a failed presence check is reported as "no card" too, not as
				// "no reader".
				return "2@" + terminal.toString();

			}

			LOG.error("Presente tarjeta conectada al lector de tarjetas.");
			return "0";

		} catch (CardException e) {

			LOG.error("CardException ", e);
			return "2@" + terminal.toString();
		}

	}

	/**
	 * Any value other than 1 or 2, including 0, also falls into the generic "no certificates"
	 * message; every branch ends by resetting the smart card context.
	 */
	public void checkErrorsFromSmartCard(final int salida, final String devicename) {

		if(salida == 1) {

			getController().getModel().showError(
					Config.getLanguageProperty("javaFX.error.no.certificates.found"));
			resetSmartCardContext();

		} else if (salida == 2) {

			if(getController().getModel().getOS().contains("windows")) {
				getController().getModel().showError(
						MessageFormat.format(
								Config.getLanguageProperty("javaFX.error.ERROR_NO_TARJETA_EN_LECTOR")
								,  devicename.substring("PC/SC terminal".length(), devicename.length()-1)));
			} else {
				getController().getModel().showError(
						MessageFormat.format(
								Config.getLanguageProperty("javaFX.error.ERROR_NO_TARJETA_EN_LECTOR_NO_WINDOWS")
								,  devicename.substring("PC/SC terminal".length(), devicename.length()-1)));
			}

			resetSmartCardContext();

		} else {

			LOG.info("Entrando else in checkErrorsFromSmartCard()");
			getController().getModel().showError(
					Config.getLanguageProperty("javaFX.error.no.certificates.found"));
			resetSmartCardContext();

		}

	}


	/**
	 * - Obtener la clase PCSCTerminals (clase hija de la clase TerminalFactorySpi)
	 * - Obtener el campo contextId
	 * - Cambiar la accesibilidad del campo
	 * - Obtener el valor de ese campo
	 * - De obtener un valor distinto a 0L realizaremos:
	 * 	• Obtener la clase PCSC
	 * 	• Obtener el método SCardEstablishContext de la clase PCSC
	 * 	• Cambiar la accesibilidad del método
	 * 	• Obtener el campo SCARD_SCOPE_USER
	 * 	• Cambiar la accesibilidad del campo
	 * 	• Asignar a contextId el valor obtenido con el método SCardEstablishContext (con el valor SCARD_SCOPE_USER)
	 * • Obener el campo terminals
	 * • Cambiar la accesibilidad del campo
	 * • Obtener la clase java.util.Map
	 * • Obtener el método clear
	 * • Invocar el método obtenido contra el valor del campo terminals
	 *
	 */
	@SuppressWarnings("restriction")
	private void resetSmartCardContext() {

		Class<?> pcscterminal = null;

		try {
			pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
		} catch (ClassNotFoundException e1) {
			LOG.error("Exception ClassNotFoundException: ", e1);
		}

		Field contextId = null;

		if(pcscterminal != null) {

			try {
				contextId = pcscterminal.getDeclaredField("contextId");
			} catch (NoSuchFieldException | SecurityException e1) {
				LOG.error("Exception NoSuchFieldException | SecurityException: ", e1);
			}

			if(contextId != null) {

				contextId.setAccessible(true);

				try {

					// The reset only runs when the static contextId is non-zero; a zero context is
					// left untouched and the terminals map is not cleared either.
					if(contextId.getLong(pcscterminal) != 0) {

						Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
						Method sCardEstablishContext = null;

						// The helper returns its second argument unchanged when the lookup fails,
						// so passing null here means null signals "not found".
						sCardEstablishContext = findEstablishContext(pcsc, sCardEstablishContext);

						if(sCardEstablishContext != null) {

							sCardEstablishContext.setAccessible(true);
							Field sCardScopeUser = null;
							sCardScopeUser = findScardScopeUser(pcsc, sCardScopeUser);

							if(sCardScopeUser != null) {

								sCardScopeUser.setAccessible(true);
								/* Obtener el valor */
								long newId = 0L;
								// If the native call fails, newId stays 0 and that 0 is still
								// written back into contextId.
								newId = establishContext(pcsc, sCardEstablishContext, sCardScopeUser, newId);
								/* Establecer el valor */
								setContextId(pcscterminal, contextId, newId);

							}

						}

						// Clearing the cached terminals map on the default factory's CardTerminals
						// makes the next list() query readers again instead of reusing stale
						// entries.
						TerminalFactory factory = TerminalFactory.getDefault();
						CardTerminals terminals = factory.terminals();
						Field fieldTerminals = null;
						fieldTerminals = findTerminalsField(pcscterminal, fieldTerminals);

						if(fieldTerminals != null) {

							fieldTerminals.setAccessible(true);
							Class<?> classMap = null;
							classMap = loadMapClass(classMap);
							Method clearMap = null;

							if(classMap != null) {
								clearMap = findClearMethod(classMap, clearMap);
							}

							if(clearMap != null) {
								clearTerminalsMap(terminals, fieldTerminals, clearMap);
							}

						}

					}
				} catch (IllegalArgumentException | IllegalAccessException
						| ClassNotFoundException | SecurityException e) {
					LOG.error("Exception IllegalAccessException | IllegalArgumentException | ClassNotFoundException | SecurityException: ", e);
				}

			}

		}

	}

	private Field findScardScopeUser(Class<?> pcsc, Field sCardScopeUser) {
		try {
			sCardScopeUser = pcsc.getDeclaredField("SCARD_SCOPE_USER");
		} catch (NoSuchFieldException | SecurityException e) {
			LOG.error("Exception NoSuchFieldException | SecurityException: ", e);
		}
		return sCardScopeUser;
	}

	private Method findEstablishContext(Class<?> pcsc, Method sCardEstablishContext) {
		try {
			sCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
		} catch (NoSuchMethodException | SecurityException e) {
			LOG.error("Exception NoSuchFieldException | SecurityException: ", e);
		}
		return sCardEstablishContext;
	}

	private Method findClearMethod(Class<?> classMap, Method clearMap) {
		try {
			clearMap = classMap.getDeclaredMethod("clear");
		} catch (NoSuchMethodException | SecurityException e) {
			LOG.error("Exception NoSuchFieldException | SecurityException: ", e);
		}
		return clearMap;
	}

	private void setContextId(Class<?> pcscterminal, Field contextId, long newId) {
		try {
			// contextId is static, so the class object works as the target; setLong ignores the
			// receiver for static fields.
			contextId.setLong(pcscterminal, newId);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			LOG.error("Exception IllegalAccessException | IllegalArgumentException: ", e);
		}
	}

	private Field findTerminalsField(Class<?> pcscterminal, Field fieldTerminals) {
		try {
			fieldTerminals = pcscterminal.getDeclaredField("terminals");
		} catch (NoSuchFieldException | SecurityException e) {
			LOG.error("Exception NoSuchFieldException | SecurityException: ", e);
		}
		return fieldTerminals;
	}

	private void clearTerminalsMap(CardTerminals terminals, Field fieldTerminals,
			Method clearMap) {
		try {
			// fieldTerminals is read from the CardTerminals instance, so terminals must be the
			// PCSCTerminals object returned by the default factory.
			clearMap.invoke(fieldTerminals.get(terminals));
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			LOG.error("Exception IllegalAccessException | IllegalArgumentException | InvocationTargetException: ", e);
		}
	}

	private long establishContext(Class<?> pcsc,
			Method sCardEstablishContext, Field sCardScopeUser, long newId) {
		try {
			// Both the method and the field are static, so the pcsc class object passed as
			// receiver is ignored by reflection.
			newId = (long) sCardEstablishContext.invoke(pcsc, sCardScopeUser.getInt(pcsc));
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			LOG.error("Exception IllegalAccessException | IllegalArgumentException | InvocationTargetException: ", e);
		}
		return newId;
	}

	private Class<?> loadMapClass(Class<?> classMap) {
		try {
			classMap = Class.forName("java.util.Map");
		} catch (ClassNotFoundException e) {
			LOG.error("Exception ClassNotFoundException: ", e);
		}
		return classMap;
	}


	public void createConfirmationWindow(final Controller controller2) {

		LOG.debug("Entra en createConfirmacionWindow");

		// Uses the static controller field; the controller2 argument is not used.
		new dorsaZo.src.u43fu440u438.ConfirmationWindow(controller);

		LOG.debug("Sale de createConfirmacionWindow");

	}


	/**
	 * Recarga la vista del login para mostrar la nueva información cargada.
	 */
	public void recargarVista() {

		// The view may be reloaded before the window exists, in which case nothing happens.
		if(principalWindow != null)
			principalWindow.recargarVista();


	}

	/**
	 * Convierte el valor recibido en texto.
	 * @param n valor a convertir.
	 * @return {@link String} con el valor convertido.
	 */
	static String toText(final String n) {
		// String.valueOf turns a null entry into the text "null" instead of failing.
		return String.valueOf(n);
	}

	/**
	 * Muestra un diálogo de información, con el icono de la aplicación si así se indica.
	 * @param message Texto del mensaje a mostrar.
	 * @param title Título del diálogo.
	 * @param icon Indica si se muestra el icono de la aplicación.
	 */
	public void showIconDialog(final String message, final String title, final boolean icon) {
		if(icon)
			JOptionPane.showMessageDialog(
					principalWindow ,
					message,
				    title,
				    JOptionPane.INFORMATION_MESSAGE,
				    new ImageIcon(getIconoLexnet()));
		else
			JOptionPane.showMessageDialog(
					principalWindow ,
					message,
				    title,
				    JOptionPane.INFORMATION_MESSAGE);


	}

}
