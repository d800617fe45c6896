package dorsaZo.src.u440u43e;

import controller.sign.SignerController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

import model.beans.BeanParametros;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Metodos comunes que se usan en la aplicacion
 *
 */
public class Utils {

	private static final Logger LOGGER = LogManager.getLogger(Utils.class);

    /**
	 * Comprueba si un String se puede parsear a Long
	 * 
	 * @param valor
	 *            Cadena de String
	 * @return Devuelve boolean si se puede o no convertir el String
	 *         Numerico Long
	 */
	public static boolean isLong(String valor) {
		boolean ok = false;

		try {
			Long.parseLong(valor);
			ok = true;
		} catch (NumberFormatException e) {
			ok = false;
		}

		return ok;
	}

    /**
	 * Intenta parsear un String a numerico Integer
	 * 
	 * @param valor
	 *            Cadena de String
	 * @return Integer Numerico si se puede, 0 si es "undefined", -1 si falla al convertir
	 */
	public static Integer parseInteger(String valor) {

		try {
            // The literal "undefined" maps to 0; a null valor throws inside the try and so also
            // ends as -1.
            return (!valor.equals("undefined")) ? Integer.parseInt(valor) : 0;                       
		} catch (Exception e) {
			LOGGER.error(
					"Error al parsear el String " + valor + " a num\ufffdrico", e);
		}

		// Reached only after a failed parse, so -1 cannot be told apart from a real input of "-1".
		return -1;
	}

    /**
	 * Comprueba si el tipo de mensaje firma en PaDES el documento principal
	 * 
	 * @param idTipoMensaje
	 *            identificador del tipo de mensaje
	 * @param parametros
	 *            parametros con la lista de tipos separados por "~"
	 * @return boolean
	 */
	public static boolean isSignedInPades(Integer idTipoMensaje, BeanParametros parametros) {
		boolean res = false;
		try {
			LOGGER.debug(" Obtenemos los idTiposMensajes que se firman en PaDES el Doc. Principal: "
					+ parametros.getIdMensajesPaDES());
			// An empty parameter splits into one empty entry, whose parse fails, so the result is
			// false.
			String[] idMensajes = parametros.getIdMensajesPaDES().split("~");
			for (String id : idMensajes) {

				// A non-numeric entry in the "~" list throws, making the whole check false even if
				// a later entry matches.
				if (idTipoMensaje.equals(Integer.parseInt(id))) {
					LOGGER.info("El idTipoMensaje " + idTipoMensaje
							+ " Se firma en PaDES el Doc. Principal");

					res = true;
					break;
				}

			}
		} catch (Exception e) {
			LOGGER.error("Error en seFirmaEnPaDESMensaje idTipoMensaje "
					+ idTipoMensaje, e);
			res = false;
		}
		return res;

	}    

    
     /**
	 * Comprueba el tipo de un fichero PDF
	 * 
	 * @param ruta
	 *            Ruta del Fichero
	 * @return resultado de la operación
	 */
    public static boolean isPdfFile(String ruta) {

		boolean ok = false;

		try {
		       FileNameMap fileNameMap = URLConnection.getFileNameMap();
           
		        LOGGER.info("El Fichero " + ruta + " tiene como ContentType: "
                        +fileNameMap.getContentTypeFor(ruta));
		        
			for (String docContentType : Config.PDF_CONTENT_TYPES) {
				// A path with no known content type makes getContentTypeFor return null, which
				// matches no PDF type.
				if(docContentType.equals(fileNameMap.getContentTypeFor(ruta))) {
					ok = true;
					return ok;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error en esDocPDF: " + ruta, e);
            // Unlike the other helpers, this one logs and rethrows instead of returning false.
            throw e;
		}

		return ok;
	}
    
    /**
	 * Comprueba si un String es vacio o nulo
	 * 
	 * @param in
	 *            String sobre el que se hacen las comprobaciones oportunas
	 * @return Devuelve boolean empty
	 */
	public static boolean isEmpty(String in) {
		return (in == null) || (in.length() == 0);
	}
    
/**
	 * Obtiene los datos necesarios (obtenidos desde hacia el servicio) para
	 * acceder a la plataforma
	 * 
	 * @return String control de acceso
	 */
	@SuppressWarnings("static-access")
	public static String buildAccessControl(BeanParametros parametros) {
		String salida = null;
		try {

			// Five parameters joined with "-", then Base64 encoded; returns null if any step
			// throws.
			String aCodificar = parametros.getIdSujetoLogado()
					+ "-"
					+ parametros.getIdRolLogado()
					+ "-"
					+ parametros
					.getIdSujetoEntidadLogado()
					+ "-"
					+ parametros.getDniLogado()
					+ "-" + parametros.getAccessControl();

			// getBytes uses the platform default charset, so non-ASCII parameters encode
			// differently per machine.
			byte[] accesoCodificado = Base64.encodeBase64(aCodificar.getBytes());

			salida = new String(accesoCodificado);

		} catch (Exception e) {
			LOGGER.error("Error al obtener AccessControl", e);
		}

		return salida;
	}

    
    /**
	 * Muestra ventanas de dialogo
	 * 
	 * @param title            Titulo de la ventana a crear
	 * @param message          Mensaje a mostrar como contenido
	 * @param typeMessage      Tipo de mensaje (warningModal, info, etc.)
	 */
	public static void showMessage(String title, String message,
			int typeMessage) {
		
		try {
			JOptionPane.showMessageDialog(null, message, title, typeMessage);
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}
    
    /**
	 * Devuelve si el certificado es una identidad de seudónimo o no.
	 * 
	 * @param x509cert certificado a comprobar
	 *           
	 * @return true si el subjectDN corresponde a un certificado de seudónimo.
	 */
    public static boolean isPseudonym(X509Certificate x509cert) {
		boolean ok = false;

		try {
			// Any of three subject DN markers counts as a pseudonym; the match is case sensitive
			// substring search.
			if (x509cert.getSubjectDN().getName().contains("OID.2.5.4.65=")
					|| x509cert
							.getSubjectDN()
							.getName()
							.contains(
									"OU=CERTIFICADO ELECTRONICO DE EMPLEADO PUBLICO CON SEUDONIMO")
					|| x509cert.getSubjectDN().getName()
							.contains(", PSEUDONYM=")) {
				ok = true;
			}

			LOGGER.info("itIsPseudonimo " + ok + " "
					+ x509cert.getSubjectDN() + " "
					+ x509cert.getSerialNumber().toString(16));
		} catch (Exception e) {
			// A null certificate throws again here, since toString is called on it inside the
			// catch.
			LOGGER.error("Error itIsPseudonimo " + x509cert.toString(), e);
		}

		return ok;
	}
    
    
    /**
	 * Obtiene el máximo de bytes configurado. Si la lectura falla devolverá el
	 * valor por defecto.
	 * 
	 * @param valor
	 *            Valor inicial que se quiere obtener para convertir en Long.
	 * 
	 * @return Long con el numero de bytes que admite el programa, el defecto
	 *         son 10485760 bytes (10MB) *
	 */
	public static Long getMaxSizeLong(String valor) {
		// Default of 10485760 bytes (10 * 1024 * 1024); kept when valor is null or does not parse,
		// and the parse error is only logged.
		Long tam = 1024l * 1024l * 10;

		try {
			// Si es null se mantiene el valor por defecto
			if (valor != null) {
				tam = Long.valueOf(valor);
			}

		} catch (Exception e) {
			LOGGER.error("getMaxTamLong " + valor, e);
		}

		return tam;
	}
    
    /**
	 * Obtiene el nombre del fichero de idioma (aplicacion de escritorio)
	 * 
	 * @param in String con el idioma que carga la aplicacion
	 * @return ficheroACargar String con el nombre del fichero que usa el
	 * aplicativo
	 */
	public static String getLanguageFile(String in) {
		String ficheroACargar = "/resources/LanguageClienteLexnet.properties";
        
		
		try {

			// Only these four exact codes select a translated file; anything else, including null,
			// gets the default file.
			if ((in != null)
					&& in.equals("ca_ES")) {
				ficheroACargar = "/resources/LanguageClienteLexnet_ca_es.properties";
			} else if ((in != null)
					&& in.equals("eu_ES")) {
				ficheroACargar = "/resources/LanguageClienteLexnet_eu_es.properties";
			} else if ((in != null)
					&& in.equals("va_ES")) {
				ficheroACargar = "/resources/LanguageClienteLexnet_va_es.properties";
			} else if ((in != null)
					&& in.equals("ga_ES")) {
				ficheroACargar = "/resources/LanguageClienteLexnet_ga_es.properties";
			} else {
				ficheroACargar = "/resources/LanguageClienteLexnet.properties";

			}
		} catch (Exception e) {
			LOGGER.error("Error getFileLanguage " + in,
					e);
		}
		LOGGER.debug("getFileLanguage ->" + ficheroACargar);
		return ficheroACargar;
	}
		 /**
		 * Indica si la dirección indicada empieza por "10." o es "localhost".
		 * 
		 * @param in
		 *            Dirección IP o nombre host que se quiere comprobar.
		 * @return true si la dirección empieza por "10." o es "localhost".
		 */
		public static final boolean isLocalHost(String in) {
			
			// Throws on null; only "10." prefixes and the exact name "localhost" are accepted, not
			// other loopback forms.
			return (in.startsWith("10."))|| 
		               ((in.equals("localhost")));
			
		}
        
        /**
		 * Transforma los Principal[] en String.
		 * 
		 * @param issuers principales a concatenar
		 * @return nombres de los principales concatenados
		 */
		public static String principalsToString(Principal[] issuers) {

			String str = "";

			try {

				StringBuilder builder = new StringBuilder();

				// Names are appended with no separator; a null array is caught and yields "".
				for (Principal p : issuers) {
					builder.append(p.getName());
				}

				str = builder.toString();
			} catch (Exception e) {
				LOGGER.error("Error parsertoString(Principal[]) ", e);
			}

			return str;
		}
        
    /**
	 * Lee un inputStream completo y devuelve su contenido en bytes
	 * 
	 * @param in
	 *            Stream a leer
	 * @return bytes leidos, vacio si falla la lectura
	 */
    public static byte[] inputStreamToBytes(InputStream in) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Reads until end of stream; the stream is not closed here, so the caller keeps
            // ownership.
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
			}
        } catch (IOException e) {
            LOGGER.error("Error IOException en inputStreamToString()", e);
            // On a read error the partial data is discarded and an empty array is returned.
            return new byte[0];
        }
        return os.toByteArray();
    }
    /**
	 * Convierte un inputStream UTF-8 en una cadena de texto, uniendo las
	 * lineas con "\n"
	 * 
	 * @param input
	 *            Stream a leer
	 * @return srt Devuelve el String obtenido desde el inputStream
	 */
	public static String inputStreamToString(InputStream input) {
		// The try-with-resources closes the caller's stream; line breaks are normalized to "\n"
		// and a trailing newline is lost.
		try (BufferedReader buffer = new BufferedReader(
				new InputStreamReader(input, StandardCharsets.UTF_8))) {
			return buffer.lines().collect(Collectors.joining("\n"));
		} catch (IOException e) {
			LOGGER.error("Error IOException en inputStreamToString()", e);
		}
		return "";
	}
    
    /** comprobar si nos adjuntan un zip con ejecutables dentro
     * 
     */
    public static boolean validateZip(File file) {

		boolean control = false;

		try {

			// Returns true only when the scan finds no EXE entry; a scan exception leaves the
			// result false.
			if (FileChecks.isNoAllowedExtensionInZip(file.getAbsolutePath(), new String[] { "EXE" })) {
				LOGGER.error("El fichero " + file.getName()
						+ " contiene ejecutables (.exe) en su interior");
			} else {
				control = true;
				LOGGER.info("El fichero " + file.getName()
						+ " NO contiene ejecutables (.exe) en su interior");
			}

		} catch (Exception e) {
			LOGGER.error("Se ha producido una excepci\ufffdn al intentar adjuntar el fichero "
							+ "comprimido'.exe'." + e);
		}

		LOGGER.debug("Fin validateZip");

		return control;
	}
    /**
	 * Comprueba si el fichero cuya extension se pasa por parametro ha de ser
	 * checkeado o no. Los PDF se dan siempre por validos y las extensiones
	 * desconocidas nunca.
	 * 
	 * @param extension
	 *            la extensión del fichero a comprobar.
	 * @return true o false dependiendo de la validez del fichero o no de ser checkeado.
	 */
	 public static boolean checkExtensionMask(String extension, Integer tipo) {

		boolean control = false;

		// Extensions are matched in upper case only; a null extension throws NullPointerException.
		switch (extension) {

		case "RTF":
		case "JPEG":
		case "JPG":
		case "TIF":
		case "ZIP":
		case "ODT":
			// For these types the result is true only when tipo is not 0; a null tipo throws
			// on unboxing.
			control = differsFromMask(tipo, 0);
			break;

		case "PDF":
			control = true;
			break;

		default:
			control = false;
			break;
		}

		return control;
	}
    /**
	 * Comprueba si el valor leido difiere del valor de la mascara.
	 * 
	 * @param readInt
	 *            el valor entero leido.
	 * @param mask
	 *            el valor con el que se compara.
	 * @return true si ambos valores son distintos.
	 */
	private static boolean differsFromMask(int readInt, int mask) {
		return readInt != mask;
	}
    
    /** comprobar si el adjunto es valido en formato o contenido
	 * 
	 */
	public static boolean validateAttachment(File file, String extension, Integer tipo) {

		boolean control;

		// Se ha de comprobar el contenido de los ficheros comprimidos y de
		// los ficheros pdf
		switch (extension) {

		case "ZIP":
			control = validateZip(file);
			break;

		case "PDF":
			// Solo se abre el PDF cuando es documento principal (tipo 0)
			if (tipo.intValue() == 0){
				control = isPdfValid(file);
			}
			else {
				control = true;
			}
			break;

		case "JPEG":
		case "JPG":
		case "TIF":
		case "ODT":
		case "RTF":
			control = true;
			break;

		default:
			control = false;
			break;
		}

		if (control) {
			LOGGER.info("El fichero adjunto " + file.getName() + " es un archivo"
					+ " con extensi\u00f3n " + extension + " v\u00e1lido como documento "
					+ ((tipo.intValue() != 0) ? "anexo"
							: "principal") + ".");
		} else {
			LOGGER.error("El fichero adjunto " + file.getName() + " es un archivo "
					+ "con extensi\u00f3n " + extension + " NO es v\u00e1lido como documento "
					+ ((tipo.intValue() != 0) ? "anexo"
							: "principal") + ".");
		}

		return control;
	}

	private static boolean isPdfValid(File file) {

		try {
			// Encrypted or unreadable PDFs end in a caught exception and are rejected.
			PDDocument fich = PDDocument.load(file);

			if (fich != null) {
				fich.close();
				return true;
			}
		} catch (InvalidPasswordException e) {
			LOGGER.error("InvalidPasswordException", e);
		} catch (IOException e) {
			LOGGER.error("IOException", e);
		}

		return false;
	}
        
    /**
	 * Genera un String con los bytes real en su unidad adecuada
	 * 
	 * @param size
	 *            tamaño en bytes del fichero adjunto
	 * @return String refactorizado a una unidad mas entendible.
	 */
	public static String formatSize(long size) {

		// Zero and negative sizes return "0" early because log10 of them is not finite.
		if (size <= 0) {
			return "0";
		}

		String[] units = new String[] { "B", "kB", "MB",
				"GB", "TB" };
		// Integer part of log base 1024, so 1536 gives 1 and prints "1.5 kB"; sizes of 1024^5 or
		// more would index past "TB" and throw.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * Comprueba que sea la libreria PKCS11 la validada para iniciar la
	 * aplicacion
	 * 
	 * @return resultado de las pesquisas
	 */
	public static boolean isCorrectPkcs11Library() {

		StringBuilder sb = new StringBuilder();

		String name = findPkcs11LibraryName();

		if (name != null) {

			appendArchitecture(sb);
			
			// Non-Windows systems leave the builder empty, so the check is false there.
			if (!sb.toString().equals("")) {
				
				return isTifLibrary(name, sb);				
			}
		}

		return false;
	}
	
	/**
	 * Busca la libreria del primer proveedor PKCS11 registrado
	 * 
	 * @return nombre de la libreria encontrada
	 */
	private static String findPkcs11LibraryName() {
		
		String name;
		
		for (Provider p : Security.getProviders()) {			
			// Only the first registered PKCS11 provider with a "lib" property is considered.
			if (p.getName().contains("PKCS11") && p.getProperty("lib") != null) {
				name = new File(p.getProperty("lib")).getName();				
				return name;
			}
		}
		
		return null;
	}
	/**
	 * Valida si la libreria PKCS11 cargada es la de TIF para la arquitectura
	 * 
	 * @param name, sb
	 * @return TRUE or FALSE.
	 */
	private static boolean isTifLibrary(String name, StringBuilder sb) {
		boolean sw = false;

		// A 64-bit OS with a 32-bit JVM falls into the default branch and is never accepted.
		switch (sb.toString()) {

		case "Windowsx86JVMx86":
			if (name.equals("TIF_P11.dll")) {
				sw = true;
			}
			break;

		case "Windowsx64JVMx64":
			if (name.equals("TIF_P11_x64.dll")) {
				sw = true;
			}
			break;

		default:
			LOGGER.info("No es TIF");
		}

		return sw;
	}


	private static void appendArchitecture(StringBuilder sb) {

		if (System.getProperty("os.name").toLowerCase().contains("windows")) {

			String arquitectura64bits = System.getenv("PROCESSOR_ARCHITECTURE");
			String arquitectura32bits = System.getenv("PROCESSOR_ARCHITEW6432");
			String arquitecturaJVM = System.getProperty("os.arch");

			// PROCESSOR_ARCHITEW6432 is set for 32-bit processes on 64-bit Windows, so either
			// variable ending in "64" means a 64-bit OS.
			if ((arquitectura64bits != null && arquitectura64bits
					.endsWith("64"))
					|| (arquitectura32bits != null && arquitectura32bits
							.endsWith("64"))) {
				if (arquitecturaJVM.endsWith("64")) {
					LOGGER.printf(Level.INFO, "[SO: "
							+ System.getProperty("os.name") + " | "
							+ "64 bits" + "] [JVM: "
							+ arquitecturaJVM + " | " + "64 bits"
							+ "] " + "Windowsx64JVMx64");

					sb.append("Windowsx64JVMx64");
				} else {
					LOGGER.printf(Level.INFO, "[SO: "
							+ System.getProperty("os.name") + " | "
							+ "64 bits" + "] [JVM: "
							+ arquitecturaJVM + " | " + "32 bits"
							+ "] " + "Windowsx64JVMx86");

					sb.append("Windowsx64JVMx86");
				}

			} else {
				LOGGER.printf(Level.INFO, "[SO: " + System.getProperty("os.name")
						+ " | " + "32 bits" + "] [JVM: "
						+ arquitecturaJVM + " | " + "32 bits"
						+ "] " + "Windowsx86JVMx86");

				sb.append("Windowsx86JVMx86");
			}
		}
	}

	public static void removePkcs11Providers() {

		LOGGER.info("Entramos en \'borrarProveedores\'.");

		for (Provider p : Security.getProviders()) {
			if (p.getName().contains("PKCS11")
					&& p.getProperty("lib") != null) {
				// The cast assumes every matching PKCS11 provider is an AuthProvider.
				AuthProvider authP = (AuthProvider) p;
				LOGGER.info("Se procede a borrar el proveeedor: " + p.getName());
				try {
					// Logout failures are logged only; the provider is still removed and cleared.
					authP.logout();
				} catch (LoginException e) {
					LOGGER.error("Signer.borrarproveedores() -> LoginException. No se ha podido borrar el proveedor: "
							+ p.getName(), e);
				}
				Security.removeProvider(p.getName());
				p.clear();
			}
		}

		LOGGER.info("Salimos de \'borrarProveedores\'.");

	}
	
	/**
	 * Both branches make the same call, so the flag does not change behaviour.
	 */
	public static void cleanPkcs11(boolean b) {
		if (isCorrectPkcs11Library()) {

			Utils.removePkcs11Providers();

			if (b) {
				SignerController.setLastSignerCertificate(null);
			}
			else {
				SignerController.setLastSignerCertificate(null);	
			}
			
		}
	}
}
