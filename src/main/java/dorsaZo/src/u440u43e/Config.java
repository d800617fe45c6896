package dorsaZo.src.u440u43e;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 *         Clase util que representa los archivos de configuración del lado del
 *         cliente.
 * 
 *         Clase que no se puede heredar.
 * 
 */
public final class Config {

  
	/** Logger */
	private static final Logger LOG = LogManager.getLogger(Config.class);

	/** Directorio de logs: usuario/directorioLogs/ */
	public static final String LOG_DIR = System.getProperty("user.home")
			+ "/.logs-LexNETEscritorio/";

	/** Directorio alternativo de logs */
	public static final String LOG_DIR_ALT = System.getProperty("user.home")
			+ "/.logs-LexNETEscritorio/";

	/** Listado de sistemas Unix de trabajo al uso por el usuario */
	public static final List<OperatingSystem> UNIX_SYSTEMS = new Vector<OperatingSystem>();

	/** Listado de sistemas Windows de trabajo al uso por el usuario */
	public static final List<OperatingSystem> WINDOWS_SYSTEMS = new Vector<OperatingSystem>();

	/** Listado de cadenas de texto. */
	public static final List<String> PENDING_STRINGS = new Vector<String>();

	/** Caracteres especiales para regExp */
	public static final char[] SPECIAL_REGEX_CHARS = { '\\', '(', ')', '{',
			'}', '|', '$', '^', '?', '[', ']', '*' };

	/** Ruta de acceso al fichero de properties */
	public static final String USER_PROPERTIES_PATH = System
			.getProperty("user.home")
			+ File.separator + "javaFX.properties";

	private static Properties userProperties = new Properties();
	/** Propiedades de idioma */
	private static Properties languageProperties = new Properties();

	/** Fichero de properties */
	public static final Properties CONFIG_PROPERTIES = new Properties();

	/** JARs de la aplicación */
	public static final List<String> JAR_PATHS = new ArrayList<String>();

	/** PDF Content Types */
	public static final List<String> PDF_CONTENT_TYPES = new ArrayList<String>();

	/** Text Content Types */
	public static final List<String> TEXT_CONTENT_TYPES = new ArrayList<String>();
    
	static {
		UNIX_SYSTEMS.add(OperatingSystem.LINUX);
		UNIX_SYSTEMS.add(OperatingSystem.MACOS);
		UNIX_SYSTEMS.add(OperatingSystem.MACOSX);
		UNIX_SYSTEMS.add(OperatingSystem.SOLARIS);

		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS2000);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS7);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS8);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS81);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS98);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWSNT);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWSVISTA);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWSXP);
		WINDOWS_SYSTEMS.add(OperatingSystem.WINDOWS10);

		try (InputStream is = Config.class
				.getResourceAsStream("/resources/config.properties")) {
			// A missing config.properties yields a null stream, fails the load and aborts class
			// initialization with the thrown exception.
			CONFIG_PROPERTIES.load(is);
		} catch (Exception e) {
			final String msg = "No se puede cargar el fichero de propiedades "
					+ "/resources/config.properties";
			LOG.error(msg, e);
			throw new dorsaZo.src.u438.LexnetRuntimeException(msg, e);
		}

        // Propiedades del usuario
       			try{
		    // The user file is optional; when absent only an error is logged and userProperties
		    // stays empty.
		    File file = new File(USER_PROPERTIES_PATH);
			    if(file.exists()){
					try (InputStream is = new FileInputStream(file)) {
						userProperties.load(is);
					}
			    }else{
				    LOG.error("Error: " //$NON-NLS-1$
							    + "NO existe el fichero" + file.getAbsolutePath()); //$NON-NLS-1$
			    }
			}catch (Exception e) {
				LOG.error("Error init " + "userProperties ", e); //$NON-NLS-1$
			}


		try {
			// With no "idioma" key the lookup of "" returns null, so getLanguageFile falls back to
			// the default language file.
			if (userProperties != null
					&& userProperties.getProperty("idioma") != null) {
				try (InputStream is = Config.class.getResourceAsStream(Utils
								.getLanguageFile(userProperties
								.getProperty("idioma")))) {
					languageProperties.load(is);
				}
			} else {
				try (InputStream is = Config.class.getResourceAsStream(Utils.getLanguageFile(
      			                        userProperties.getProperty("")))) {
					languageProperties.load(is);
				}
			}

		} catch (IOException e) {
			LOG.error("Problema de lectura en el fichero de configuraci\u00f3n.", e);
			// A language file read error is reported to the user but does not stop class
			// initialization.
			SimpleSwingBrowser.showError("Problema de lectura en el fichero de configuraci\u00f3n.");
		}

		// JARs usados por la aplicación.
		JAR_PATHS.add("\\lib\\ext\\commons-httpclient-2.0.1.jar");

		// PDF Content Types.
		PDF_CONTENT_TYPES.add("application/acrobat");
		// Exact strings compared by Utils.isPdfFile against the JDK file name map result.
		PDF_CONTENT_TYPES.add("application/pdf");
		PDF_CONTENT_TYPES.add("application/x-pdf");
		PDF_CONTENT_TYPES.add("applications/vnd.pdf");
		PDF_CONTENT_TYPES.add("text/pdf");
		PDF_CONTENT_TYPES.add("text/x-pdf");

		// Text Content Types.
		TEXT_CONTENT_TYPES.add("application/rtf");
		TEXT_CONTENT_TYPES.add("application/x-rtf");
		TEXT_CONTENT_TYPES.add("application/xml");
		TEXT_CONTENT_TYPES.add("text/richtext");
		TEXT_CONTENT_TYPES.add("text/plain");
		TEXT_CONTENT_TYPES.add("text/html");
    }

	/** Pasos del progreso */
	public static final Integer STEP_1 = 1, STEP_2 = 2, STEP_3 = 3;

	/** Claves para localización de pasos del progress LexProgress */
	public static final String[] ENVIO_RECIBIS_STEP_KEYS = {
			"envioRecibisImpl.paso.1",
			"envioRecibisImpl.paso.2",
			"envioRecibisImpl.paso.3" };

	/** Claves para localización de pasos del progress LexProgress */
	public static final String[] SIGNER_STEP_KEYS = {
			"signerImpl.paso.1", "signerImpl.paso.2",
			"signerImpl.paso.3", "signerImpl.paso.4",
			"signerImpl.paso.5", "signerImpl.paso.6"
	};

	/** Pasos en tanto por cien, para el progress LexProgress */
	public static final int[] PROGRESS_STEPS = { 0, 5, 35, 45, 70, 100 };

	/** HEX */
	protected static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** Patrones glob para los filechoosers */
	public static final String GLOB_PATTERNS[] = { "*." + "RTF".toLowerCase(),
			"*." + "JPEG".toLowerCase(), "*." + "JPG".toLowerCase(),
			"*." + "ODT".toLowerCase(), "*." + "ZIP".toLowerCase(),
			"*." + "TIF".toLowerCase(), "*." + "PDF".toLowerCase() };

	/** Extensiones */
	public static final String EXTENSIONS[] = { "RTF".toLowerCase(),
			"JPEG".toLowerCase(), "JPG".toLowerCase(),
			"ODT".toLowerCase(), "ZIP".toLowerCase(), "TIF".toLowerCase(),
			"PDF".toLowerCase() };

	/** Pattern FileChooser */
	public static final String PDF_PATTERN = "*." + "PDF".toLowerCase();

	/** Patterns FileChooser */
	public static final String PDF_PATTERNS[] = { "*." + "PDF".toLowerCase() };
	

	/** Constructor de clase */
	private Config() {

	}
	  /** Return languageProperties */
    public static Properties getLanguageProperties() {
    	return languageProperties;
    }

	/**
	 * Accede a las propiedades del sistema de ficheros de lexNET, basadas en el
	 * idioma del sistemas
	 * 
	 * @param key
	 *            String que representa la propiedad cuyo valor se busca.
	 * @return String con la propiedad buscada.
	 */
	public static String getLanguageProperty(String key) {
		return languageProperties.getProperty(key);
	}

	/**
	 * Accede a las propiedades del sistema de ficheros de lexNET, basadas en el
	 * idioma del sistemas
	 * 
	 * @param key
	 *            String que representa la propiedad cuyo valor se busca.
	 * @param defaultText
	 *            String por defecto en caso de no encontrar la propiedad.
	 * @return String con la propiedad buscada.
	 */
	public static String getLanguageProperty(String key, String defaultText) {
		String salida = null;

		// Falls back to defaultText when the key is missing from the loaded language file.
		if (languageProperties != null) {
			salida = languageProperties.getProperty(key);
		}

		if (salida == null) {
			salida = defaultText;
		}

		return salida;
	}
	/**
	 * Accede a las propiedades del usuario
	 * 
	 * @return Properties del usuario.
	 */
	public static Properties getUserProperties() {
		return userProperties;
	}

	/**
	 * Propiedades HEX sobre las que se pueden utilizar cadenas de control en la
	 * utilización de UI
	 * 
	 * @return a char del string en HEX
	 */
	public static char[] getHexChars() {
		// Returns the shared array itself, so a caller writing into it changes it for everyone.
		return HEX_CHARS;
	}
}
