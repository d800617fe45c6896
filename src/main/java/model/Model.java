package model;

import controller.Controller;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u440u43e.SystemConstants;

import model.beans.BeanParametros;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import view.SimpleSwingBrowser;

public class Model {

	/**
	 * Traza de Log.
	 */
	private static final Logger LOG = LogManager.getLogger(Model.class);
	
	// Elementos usados en la vista (navegador web):
	
	private SimpleSwingBrowser view;
	private BeanParametros parametros; 	
	private long sessionHandle =0;
	private String baseUrl = null;
	
	public long getSessionHandle() {
		return sessionHandle;
	}

	public void setSessionHandle(long sessionhandle) {
		this.sessionHandle = sessionhandle;
	}
	private sun.security.pkcs11.wrapper.PKCS11 pkcs11=null;

	public sun.security.pkcs11.wrapper.PKCS11 getPkcs11() {
		return pkcs11;
	}

	public void setPkcs11(sun.security.pkcs11.wrapper.PKCS11 providerFirmante) {
		this.pkcs11 = providerFirmante;
	}

	private long  slot;

	public long getSlot() {
		return slot;
	}

	public void setSlot(long slotProviderFirmante) {
		this.slot = slotProviderFirmante;
	}

	public final void setBaseUrl(String url) {
		this.baseUrl = url;
	}
	
	public final String getBaseUrl() {
		return this.baseUrl;
	}	
	
	/**
	 * @return the view
	 */
	public final SimpleSwingBrowser getView() {
		return this.view;
	}

	/**
	 *
	 * @param v the view to set
	 */
	public final void setView(final SimpleSwingBrowser v) {
		this.view = v;
	}

	/**
	 * Constructor que inicia el modelo con sus propiedades predeterminadas.
	 */
	public Model() {
		super();
		Model.LOG.debug("Creación del modelo.");
		// parametros is always null when construction starts, so this always creates a new
		// BeanParametros.
		if (this.parametros == null) {
			this.parametros = new BeanParametros();
		}
	}

	/**
	 * Inicia la configuracion con los mensajes pasados por parametro.
	 * @param nMensajes los mensajes que se desean configurar
	 */
	public final void setMensajes(
			final List<model.beans.MensajeBean> nMensajes) {
		this.parametros.setNMensaje(nMensajes);
	}

	// Parametros genéricos:

	/**
	 * Configura el numero de notificaciones que se quiere tratar.
	 * @param numNotificaciones el numero de notificaciones a configurar
	 */
	public final void setNumNotificaciones(final String numNotificaciones) {		
		this.parametros.setNumNotificaciones(numNotificaciones);
	}

	/**
	 * Configura la version de carga de la web deseada.
	 * @param in para identificar la version o el nombre
	 */
	public final void setVersionLoadXML(final String in) {
		this.parametros.setVersionLoadXML(in);
	}

	/**
	 * Configura los los parametros necesarios para la firma de la entidad.
	 * @param in para identificar los parametros a firmar
	 */
	public final void setFirmaEntidad(final String in) {
		this.parametros.setFirmaEntidad(in);
	}

	/**
	 * Configura la firma del mensaje.
	 * @param in para identificar la firma que se carga
	 */
	public final void setSignMessageDigest(final String in) {
		this.parametros.setSignMessageDigest(in);
	}

	/**
	 * Configura el csrfToken.
	 * @param in para indicar los token
	 */
	public final void setCsrfToken(final String in) {
		this.parametros.setCsrfToken(in);
	}

	/**
	 * Configura el xml que se desea cargar.
	 * @param in para identificar el XML que se ha anyadido
	 */
	public final void setStrXML(final String in) {
		this.parametros.setStrXML(in);
	}

	/**
	 * Configura el cuerpo de la aplicacion XML.
	 * @param in para indicar la posicion del cuerpo
	 */
	public final void setBodyXML(final String in) {
		this.parametros.setBodyXML(in);
	}

	/**
	 * Configura el Correo destino del envio del mensaje.
	 * @param in para indicar el correo de destino
	 */
	public final void setEmailTo(final String in) {
		this.parametros.setEmailTo(in);
	}

	/**
	 * Configura el correo origen del mensaje..
	 * @param in para indicar el correo origen
	 */
	public final void setEmailFrom(final String in) {
		this.parametros.setEmailFrom(in);
	}

	/**
	 * Configura el origen del mensaje.
	 * @param in para indicar el origen
	 */
	public final void setMessagerMaker(final String in) {
		this.parametros.setMessagerMaker(in);
	}

	/**
	 * Configura el tipo de mensaje.
	 * @param in para indicar el tipo
	 */
	public final void setMessageType(final String in) {
		this.parametros.setMessageType(in);
	}

	/**
	 * Configura la version del mensaje.
	 * @param in para indicar la version
	 */
	public final void setMessageVersion(final String in) {
		this.parametros.setMessageVersion(in);
	}

	/**
	 * Configura el identificador del tipo de mensaje.
	 * @param in para identificar el tipo de mensaje
	 */
	public final void setIdTipoMensaje(final String in) {
		this.parametros.setIdTipoMensaje(in);
	}

	/**
	 * Configura la ruta del documento principal.
	 * @param in para incluir la ruta de acceso al documento principal
	 */
	public final void setPathDocPrincipal(final String in) {
		this.parametros.setPathDocPrincipal(in);
	}

	/**
	 * Configura la ruta de acceso a los archivos anexo.
	 * @param in para incluir la ruta de acceso a los documentos anexados
	 */
	public final void setPathDocAnexos(final String in) {
		this.parametros.setPathDocAnexos(in);
	}

	// Parametros area visual:

	/**
	 * Configura el tipo de navegador.
	 * @param in para identificar el navegador
	 */
	public final void setUserAgent(final String in) {
		this.parametros.setUserAgent(in);
	}

	/**
	 * Propiedad de permisos sin uso; solo se registra en el log.
	 * @param in valor recibido
	 */
	public final void setPermissions(final String in) {
		Model.LOG.info("No parece usarse la property Permmissions");
	}

	/**
	 * Propiedad cache_archive sin uso; solo se registra en el log.
	 * @param in valor recibido
	 */
	public final void setCacheArchive(final String in) {
		Model.LOG.debug("No parece usarse la property cache_archive");
	}

	/**
	 * Configura la aplicacion de las clases.
	 * @param in de la clase a configurar
	 */
	public final void setAppClassname(final String in) {
		this.parametros.setAppClassname(in);
	}

	/**
	 * Configura el lenguaje si es que no se usa el por defecto del sistema.
	 * @param in para indicar el idioma
	 */
	public final void setAppLanguage(final String in) {
		this.parametros.setAppLanguage(in);
	}

	/**
	 * Configura las cookies del navegador.
	 * @param in para identificar la cookie que se usa
	 */
	public final void setCookies(final String in) {
		this.parametros.setCookies(in);
	}

	/**
	 * Configura el tipo de navegador en el sistema.
	 * @param in para identificar el navegador
	 */
	public final void setNavegador(final String in) {
		this.parametros.setNavegador(in);
	}

	/**
	 * Propiedad java_arguments sin uso; solo se registra en el log.
	 * @param in valor recibido
	 */
	public final void setJavaArguments(final String in) {
		Model.LOG.debug("No parece usarse la property java_arguments");
	}

	// Parametros Seguridad:

	/**
	 * Configura el CSP de IE.
	 * @param in valor del CSP
	 */
	public final void setCspIe(final String in) {
		this.parametros.setCspIe(in);
	}

	/**
	 * Configura el CSP de Mozilla.
	 * @param in valor del CSP
	 */
	public final void setCspMozilla(final String in) {
		this.parametros.setCspMozilla(in);
	}

	/**
	 * Configura el certificado del subjectd.
	 * @param in para incluir el subjectd
	 */
	public final void setCertSubjectDN(final String in) {
		this.parametros.setCertSubjectDN(in);
	}

	/**
	 * Configura el parametro del issuer.
	 * @param in para indicar el issuer del certificado de la conexion
	 */
	public final void setIssuerDN(final String in) {
		this.parametros.setIssuerDN(in);
	}

	/**
	 * Configura la URL https.
	 * @param in para identificar la URL
	 */
	public final void setHttpsURL(final String in) {
		this.parametros.setHttpsURL(in);
	}

	/**
	 * Configura el contextRoot de la aplicacion.
	 * @param in para identificar la URL
	 */
	public final void setContextRoot(final String in) {
		this.parametros.setContextRoot(in);
	}

	/**
	 * Configura si el login se hace con certificado fisico.
	 * @param in valor booleano en texto
	 */
	public final void setHardCertificateLogin(final String in) {
		this.parametros.setHardCertificateLogin(Boolean.parseBoolean(in));
	}

	// Param des del LoadFile:

	/**
	 * Configura el tamanyo de los mensajes.
	 * @param in para indicar el tamanyo maximo de los mensajes
	 */
	public final void setPostSize(final String in) {
		this.parametros.setPostSize(in);
	}

	/**
	 * Configura el tamanyo maximo del documento principal.
	 * @param in para indicar el tamaño maximo del documento principal
	 */
	public final void setMaxMainDocSize(final String in) {
		this.parametros.setMaxMainDocSize(Utils.getMaxSizeLong(in));
	}

	/**
	 * Configura el tipo de extension.
	 * @param in para identificar el tipo deseado
	 */
	public final void setTipoFichero(final String in) {
		try {
			// A value that is not numeric leaves the previous setting in place and only logs a
			// warning.
			this.parametros.setTipoFichero(Integer.valueOf(in));
		} catch (java.lang.NumberFormatException e) {
			Model.LOG.warn("El tipo de mensaje no tiene un formato num"
					+ "\ufffdrico adecuado, por lo que no lo cargaremos. "
					+ "El tama\ufffdo recibido es: " + in, e);
		}
	}

	/**
	 * Configura el identificador de los mensajes PAdES.
	 * @param in para identificar el mensaje
	 */
	public final void setIdMensajesPaDES(final String in) {
		this.parametros.setIdMensajesPaDES(in);
	}

	/**
	 * Configura la visibilidad de firma PAdES.
	 * @param in para setear la visibilidad de la firma PAdES
	 */
	public final void setVisibleFirmaPades(final String in) {
		try {
			this.parametros.setVisibleFirmaPades(Integer.valueOf(in));
		} catch (java.lang.NumberFormatException e) {
			Model.LOG.warn("El String que representa la visibilidad de la "
					+ "firma PADES, no tiene un formato numérico adecuado, "
					+ "por lo que no lo cargaremos. La visibilidad es: " + in,
					e);
		}
	}

	/**
	 * Configura el texto de la firma Pades.
	 * @param in que tiene la firma PAdES
	 */
	public final void setTextoFirmaPades(final String in) {
		this.parametros.setTextoFirmaPades(in);
	}

	/**
	 * Configura el fichSubsanacionPdf.
	 * @param in para identificar el archivo a compilar en PDF
	 */
	public final void setFichSubsanacionPdf(final String in) {
		this.parametros.setFichSubsanacionPdf(in);
	}

	/**
	 * Configura el fichRecibiPdf.
	 * @param in para identificar el archivo a recibir
	 */
	public final void setFichRecibiPdf(final String in) {
		this.parametros.setFichRecibiPdf(in);
	}

	/**
	 * Configura el control de acceso.
	 * @param in del peticionario
	 */
	public final void setAccessControl(final String in) {
		this.parametros.setAccessControl(in);
	}

	/**
	 * Configura el DNI del logado.
	 * @param in del peticionario
	 */
	public final void setDniLogado(final String in) {
		this.parametros.setDniLogado(in);
	}

	/**
	 * Configura el id sujeto logado.
	 * @param in del peticionario
	 */
	public final void setIdSujetoLogado(final String in) {
		this.parametros.setIdSujetoLogado(in);
	}

	/**
	 * Configura el id rol logado.
	 * @param in del peticionario
	 */
	public final void setIdRolLogado(final String in) {
		this.parametros.setIdRolLogado(in);
	}

	/**
	 * Configura el id sujeto entidad logado.
	 * @param in del peticionario
	 */
	public final void setIdSujetoEntidadLogado(final String in) {
		this.parametros.setIdSujetoEntidadLogado(in);
	}

	/**
	 * Configura el tiempo máximo de bloqueo.
	 * @param in del peticionario
	 */
	public final void setTiempoMaxBloqueo(final String in) {
		this.parametros.setTiempoMaxBloqueo(in);
	}

	/**
	 * Configura la cuota libre del usuario.
	 * @param in del peticionario
	 */
	public final void setCuotaLibre(final String in) {
		this.parametros.setCuotaLibre(in);
	}

	/**
	 * Configura la firma PAdES.
	 * @param in del peticionario
	 */
	public final void setFirmaPades(final String in) {
		this.parametros.setFirmaPades(in);
	}

	/**
	 * Configura el certificado firma.
	 * @param in del peticionario
	 */
	public final void setCertificadoFisicoFirma(final String in) {
		this.parametros.setCertificadoFisicoFirma(in);
	}

	/**
	 * Configura el proxy del sistema.
	 * @param in del peticionario
	 */
	public final void setProxyJavaSystem(final String in) {
		try {
			// Boolean.parseBoolean never throws and returns false for anything other than "true"
			// in any letter case, so this catch is never entered.
			this.parametros.setProxyJavaSystem(Boolean.parseBoolean(in));
		} catch (java.lang.NumberFormatException e) {
			Model.LOG.warn("El String que representa el valor booleano del "
					+ "proxy, no tiene un formato booleano adecuado, por lo "
					+ "que no lo cargaremos. El valor es: " + in, e);
		}
	}

	/**
	 * Configura el DLL off empleado.
	 * @param in del peticionario
	 */
	public final void setDllOffEmpleadoPublico(final String in) {
		try {
			this.parametros.setDllOffEmpleadoPublico(Boolean.parseBoolean(in));
		} catch (java.lang.NumberFormatException e) {
			Model.LOG.warn("El String que representa el valor booleano del "
					+ "proxy, no tiene un formato booleano adecuado, por lo "
					+ "que no lo cargaremos. El valor es: " + in, e);
		}
	}

	/**
	 * Configura el DLL JRE.
	 * @param in del peticionario
	 */
	public final void setDllJreException(final String in) {
		this.parametros.setJreDdlException(in);
	}

	/**
	 * Configura el serial number del certificado.
	 * @param in del peticionario
	 */
	public final void setCertSerialNumber(final String in) {
		this.parametros.setCertSerialNumber(in);
	}

	/**
	 * @return retorna los parametros
	 */
	public final BeanParametros getParametros() {
		return this.parametros;
	}

	/**
	 * @return retorna las cookies
	 */
	public final String getCookies() {
		String aux;
		try {
			// This keeps the text after the first "=" and drops anything after a second "=". For
			// example, "a=b=c" gives "b". When there is no "=", or getCookies() is null, the raw
			// value is returned and an error is logged.
			aux = this.parametros.getCookies().split("=")[1];
		} catch (java.lang.Exception e) {
			Model.LOG.error("Error tratando cookie "
					+ this.parametros.getCookies() + "." + e);
			return this.parametros.getCookies();
		}
		return aux;
	}

	/**
	 * Metodo que muestra el combo de certificados.
	 * @param objects elementos que contiene los objetos
	 * @return retorna el valor elegido del combo
	 */
	public final Object showComboCertificates(final Object[] objects) {
		Model.LOG.debug("Inicio showComboCertificates.");
		return this.view.showComboCertificates(objects);
	}

	/**
	 * Configura el tamannyo maximo de todos los documentos.
	 * @param in del peticionario
	 */
	public final void setMaxTotalDocSize(final String in) {
		try {
			this.parametros.setMaxTotalDocSize(Long.valueOf(in));
		} catch (java.lang.NumberFormatException e) {
			Model.LOG.warn("El tama\ufffdo de mensaje no tiene un formato num"
					+ "\ufffdrico adecuado, por lo que cargaremos null. El "
					+ "tama\ufffdo recibido es: " + in, e);
			// A value that is not numeric clears the size limit to null instead of keeping the
			// previous value.
			this.parametros.setMaxTotalDocSize(null);
		}
	}

	/**
	 * Metodo que carga la web en la URL deseada.
	 * @param sslType identifica el tipo de SSL
	 */
	public final void loadWeb(
			final int sslType) {
		Model.LOG.debug("Inicio cargarWeb.");

		this.view.loadWeb(sslType);
	}

	/**
	 * Metodo que abre un documento con su navegador por defecto.
	 * @param in el documento que se desea abrir
	 * @return la app cargada correctamente
	 */
	public final boolean openDocument(
			final String in) {
		File myFile;
		Model.LOG.debug("Inicio abrirDocumento.");
		myFile = new File(in);
		// Desde la página (hilo de JavaFX) Desktop.open bloquea GTK: se abre en el hilo de AWT.
		if (Platform.isFxApplicationThread()) {
			java.awt.EventQueue.invokeLater(() -> openDocument(in));
			return myFile.exists();
		}
		// When Desktop is unsupported, nothing is opened and true is still returned.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(myFile);
				Model.LOG.debug("Fin abrirDocumento");
			} catch (IOException ex) {
				Model.LOG.error(
						"Se ha producido una excepción de lectura/escritura al "
								+ "intentar "
								+ "abrir el documento.",
						ex);
				Model.LOG.debug("Fin abrirDocumento");
				return false;
			} catch (Exception ex) {
				Model.LOG.error(
						"Se ha producido una excepción al intentar abrir "
								+ "el documento.",
						ex);
				Model.LOG.debug("Fin abrirDocumento");
				return false;
			}
		}
		return true;
	}

	/**
	 * Metodo que guarda las properties en el fichero de configuracion.
	 * @param properties fichero que vamos a salvar
	 */
	public final void saveProperties(
			final Properties properties) {
		try (FileOutputStream salida = new FileOutputStream(Config.USER_PROPERTIES_PATH)) {
			Model.LOG.info("Salvando fichero properties ");
			// The properties are written to the path held by Config.USER_PROPERTIES_PATH, and the
			// comment header is null.
			properties.store(salida, null);
		} catch (FileNotFoundException e) {
			Model.LOG.error("falla no encuentra fichero ", e);
		} catch (IOException e) {
			Model.LOG.error("falla al leer fichero", e);
		}
	}

	/**
	 * Metodo para mostrar un mensaje de error.
	 * @param string identifica el mensaje de error
	 */
	public final void showError(
			final String string) {
		Model.LOG.debug("Inicio showError.");
		SimpleSwingBrowser.showError(string);
	}

	/**
	 * Metodo que abre un selector de archivos.
	 * @param tipo es el tipo de archivo
	 * @return el String identificando el tipo de archivo
	 */
	public final String selectFile(
			final String tipo) {
		Model.LOG.debug("Inicio selectFile.");
		return view.selectFile(tipo);
	}

	/**
	 * Este método devuelve el truststore de la aplicacion cargado desde
	 * los recursos.
	 * @return KeyStore truststore
	 */
	public final KeyStore getTrustStore() {
		Model.LOG.debug("Inicio getTrustStore.");
		// The resource may be null when it is not on the classpath. A null stream makes load build
		// an empty keystore, and the close below then throws NullPointerException.
		final InputStream resource = Model.class
				.getResourceAsStream("/resources/truststore.jks");
		KeyStore myTrustStore = null;

		try {
			myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			Model.LOG.error(Config.getLanguageProperty(
					"javaFX.error.ERROR_TRUSTSTORE",
					"Error al crear TrustStore"), e);
			SimpleSwingBrowser.showError(Config
					.getLanguageProperty("javaFX.error.ERROR_INTERNO"));
		}

		if (myTrustStore != null) {
			try {
				// The keystore is loaded with a fixed password literal.
				myTrustStore.load(resource, "TRUSTSTORE_PASSWORD".toCharArray());
			} catch (NoSuchAlgorithmException e) {
				Model.LOG.error(Config
						.getLanguageProperty("javaFX.error.ERROR_TRUSTSTORE_ALGORITMO"), e);
				SimpleSwingBrowser.showError(Config
						.getLanguageProperty("javaFX.error.ERROR_INTERNO"));
			} catch (CertificateException e) {
				Model.LOG.error(Config
						.getLanguageProperty("javaFX.error.ERROR_TRUSTSTORE_CERTIFICADO"), e);
				SimpleSwingBrowser.showError(Config
						.getLanguageProperty("javaFX.error.ERROR_INTERNO"));
			} catch (IOException e) {
				Model.LOG.error(Config
						.getLanguageProperty("javaFX.error.ERROR_TRUSTSTORE_INPUTSTREAM"),
						e);
				SimpleSwingBrowser.showError(Config
						.getLanguageProperty("javaFX.error.ERROR_INTERNO"));
			}
		}
		try {
			resource.close();
		} catch (IOException e) {
			Model.LOG.error(Config
					.getLanguageProperty("javaFX.error.ERROR_TRUSTSTORE_CLOSE_INPUTSTREAM"),
					e);
			SimpleSwingBrowser.showError(Config
					.getLanguageProperty("javaFX.error.ERROR_INTERNO"));
		}
		Model.LOG.debug("Fin getTrustStore.");
		return myTrustStore;
	}

	
	/**
	 * Crea el KeyStore para acceder al almacen de 
	 * certificados del usuario.
	 * @return KeyStore del usuario. null en otro caso
	 */
	public final KeyStore initKeyStore(char[] password, Provider provider) {

		KeyStore ks = null;
		//Obtenemos el nombre del SO
		if (getOS().contains("mac os")){
			ks = loadPkcs11KeyStore(password,provider); 
		}else if (getOS().contains("windows")) {
			ks = getWindowsKeyStore();	
		}
		return ks;

	}
	
	// Metodo para cargar el keyStore con el proveeder generado
	private KeyStore loadPkcs11KeyStore(char[] password,Provider provider) {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS11", provider);
		} catch (KeyStoreException e1) {
			Model.LOG.error("Se ha producido un error al generar el KeyStore.",e1);
		}
		try {
			if(ks!=null){
				// A PKCS#11 keystore loads from the token, so the stream is null and only the PIN
				// is passed. A failed load still returns the unloaded instance.
				ks.load(null, password);
			}
		} catch (NoSuchAlgorithmException e) {
			Model.LOG.error("Se ha producido un error puesto que"
					+ "el algoritmo de cifrado no esta disponible",e);
		} catch (CertificateException e) {
			Model.LOG.error("Se ha producido un error al obtener el"
					+ "certificado.",e);
		} catch (IOException e) {
			Model.LOG.error("Se ha producido un error de lectura/escritura"
					+ " de los certificados.",e);
		}
		return ks;
	}

	private KeyStore getWindowsKeyStore() {
		Model.LOG.info("Creamos el keyStore para Windows");
		Provider provider = Security.getProvider("SunMSCAPI");
		return openWindowsKeyStore(provider);
		
	}

	private KeyStore openWindowsKeyStore(Provider provider) {
		KeyStore kS = null;
		// provider.getName() runs before the null check, so a missing SunMSCAPI provider throws
		// NullPointerException here.
		Model.LOG.info ("Provider con nombre "
				+ provider.getName()+
				" empleado en el logado del usuario en WINDOWS");
		try {
			if (provider != null) {
				kS = KeyStore.getInstance("Windows-MY", provider);
			}
			if(kS != null)
			{
				// The Windows-MY store takes no stream or password, so both arguments are null.
				kS.load(null, null);
			}
		} catch (KeyStoreException e) {
			Model.LOG.error("Se ha producido un fallo en el acceso al" +
				" keyStore.", e);
			SimpleSwingBrowser.showError(
					"No se ha podido acceder a su almacen de certificados.");
		} catch (NoSuchAlgorithmException e) {
			Model.LOG.error("El algoritmo de cifrado seleccionado, no esta "
					+ "disponible.", e);
		} catch (CertificateException e) {
			Model.LOG.error("Se ha producido un error con su certificado.", e);
		} catch (IOException e) {
			Model.LOG.error("Se ha producido un error de entrada/salida, al"
					+ " acceder al keyStore.", e);
		}
		
		return kS;
		
	}
	 /**Comprueba el Sistema operativo utilizado por el usuario
	  * así como la arquitectura de la JVM usada por lexNet-Escritorio
	  * y en caso de no ser compatible con lexNet-Escritorio devolverá
	  * null. Si es compatible devolverá la lista de configuraciones
	  * SunPKCS11 de los drivers instalados en el equipo.
	 * @return la lista de configuraciones de los drivers encontrados.
	 * */
	public final List<String> detectUserSOJVM(){
		LOG.info("Inicio model.detectUserSOJVM()");
		// getOS returns lower case, which is what detectOSArch's contains checks expect.
		String userOSAndJVMArch = detectOSArch(getOS());	
		if(userOSAndJVMArch == null)
		{
			LOG.info("Error controller.detectSOArchAndJVMArch() - "
					+ "Sistema operativo no compatible con LexNET-Escritorio.");
			return null;
		}
		return getDllConfigs(userOSAndJVMArch);	
	}

	private ArrayList<String> getDllConfigs(String userOSAndJVMArch) {
		
		String [] dllName = null;
		String dllPath = null;
		String [] arraynameProviders = null;

		LOG.info("Inicio controller.getDllFiles()");
		dllName = getDllNames(userOSAndJVMArch);
		if(dllName == null)
		{
			LOG.info("Error controller.getDllFiles() - No encontradas las "
					+ "dlls asociadas al sistema operativo.");
			return null;
		}	

		LOG.info("Inicio controller.getDllPath()");
		dllPath = getDllPath(userOSAndJVMArch);
		if(dllPath == null)
		{
			LOG.info("Error controller.getDllPath() - "
					+ "No encontrado el path asociado al sistema operativo.");
			return null;
		}

		LOG.info("Inicio controller.getProvidersName()");
		arraynameProviders = getProviderNames(userOSAndJVMArch);
		if(arraynameProviders == null)
		{
			LOG.info("Error controller.getProvidersName() - No encontrado "
					+ "los nombres de proveedores asociados al sistema operativo.");
			return null;
		}
		
		return filterExistingDlls(dllName, dllPath, arraynameProviders);
	}

	private ArrayList<String> filterExistingDlls(String[] dllName, String dllPath, 
			String[] arraynameProviders) {
		LOG.info("Inicio model.eliminateDllNotExistingPCUser.");
		ArrayList<String> valueToReturn = null;
		// An empty array or a null path gives null, not an empty list. A non-null result may still
		// be empty when none of the DLL files exist.
		if (dllName.length <= 0 || dllPath == null || arraynameProviders.length <= 0)
		{
			return valueToReturn ;
		}else {
			valueToReturn = new ArrayList<>();

			// The loop runs over the provider names but indexes dllName with the same index. Both
			// arrays are expected to be parallel and of equal length, with name i describing DLL
			// i.
			for (int i = 0 ; i < arraynameProviders.length ; i++)
			{
				// dllPath ends with a separator, for example "\\system32\\" or "/Library/". Plain
				// concatenation therefore yields the full file path.
				String dllFileString = dllPath + dllName[i];
				File dllFile = new File (dllFileString);

				if(dllFile.isFile() == false)
				{
				LOG.info( "SO: " + System.getProperty("os.name") 
							+ " [function: file.exists()] - No existe la dll en el equipo del usuario: "
							
								+  dllFileString);
					continue;//Saltamos a la siguiente dll.
				} else 
				{
					LOG.info( "SO: " + System.getProperty("os.name") 
							+ " [function: file.exists()] - Existe la dll en el equipo del usuario: "
							
								+  dllFileString);
					
					//En el caso que exista el driver añadimos su configuración.
					valueToReturn.add(buildPkcs11Config(dllFileString,
							arraynameProviders[i]));
				}

			}

			return valueToReturn;

		}

	}
	
	/**
	 * This builds a SunPKCS11 configuration text with exactly three lines: name, library,
	 * attributes. createKeyStore2SignProcess reads the library path back from the second line, so
	 * the line order must be kept.
	 */
	private String buildPkcs11Config(String library2DLLFile,
			String nameOfDLLFile) {
		final StringBuilder sb= new StringBuilder();
		try (final Formatter format2ConfigFile = new Formatter(sb))
		{
			format2ConfigFile.format("name = %s\n"
							+ "library = %s\n"
							+ "attributes = compatibility\n"
					, nameOfDLLFile, library2DLLFile);
		}
		return sb.toString();
	}
	
	/**Metodo que crea el keyStore para identificar el certificado del usuario
	 * a partir de la configuracion SunPKCS11 de un driver. Si el keyStore
	 * no se puede crear, el proveedor se elimina de los proveedores de seguridad.
	 * */
	public final KeyStore createKeyStore(char[] password, Controller c,
			String configFileSunPKCS11) {

		KeyStore ks = null;
		Provider provider = null;
		LOG.info("Inicio model.createKeyStore.");
		// A null provider skips keystore creation and the method returns null. When a provider is
		// created but its keystore fails, the provider is removed from the global Security list so
		// later attempts do not reuse it.
		provider = controller.sign.SignatureUtils.loadProvider(c, false, configFileSunPKCS11);
		if (provider != null) {
			ks = loadPkcs11KeyStore(password,provider); 
			if (ks != null) {
				return ks;
			} else {
				LOG.info("Provider "+ provider.getName() 
						+ " se borra por no compatibilidad con keyStore");
				Security.removeProvider(provider.getName());
			}
		}

		return ks;
	}
	
	/**
	 * Metodo que crea el keyStore para el login del usuario.
	 * En Windows se usa el proveedor SunMSCAPI; en otro caso:
	 * 1.- Detectar el SO del usuario.
	 * 2.- Detectar la arquitectura de la JVM usada por LexNET-Escritorio en el equipo 
	 * del usuario.
	 * 3. - Detectar los drivers del lector de tarjetas inteligentes instalados.
	 * 4. - Probar cada driver hasta obtener un keyStore.
	 * @return KeyStore del usuario con su certificado, o null si no se ha podido crear.
	 */
	
	public final KeyStore getKeyStoreForLogin(char[] password, Controller c) {
		LOG.info("Inicio model.log2lexNETWeb.");
		// On Windows the SunMSCAPI store is used directly and the PKCS#11 driver scan is skipped.
		if(getOS().contains("windows"))
		{
			LOG.info("Login del usuario mediante el provedor"
					+ " de Windows - [SunMSCAPI]");
			LOG.info("FIN model.log2lexNETWeb.");
			return getWindowsKeyStore();
		}


		/*INICIO. Creando el keyStore para el proceso de autenticación para su usuario y su certificado*/
		LOG.info("Login del usuario mediante proveedor SunPKCS11 "
				+ "compatible con su lector de tarjetas - [SunPKCS11]");
		// Paso 1. Detectamos el SO (windows, Linux, macOSX) y las arquitecturas de la JVM usada para lexNET-Escritorio.
		List<String> configFileSunPKCS11 = detectUserSOJVM();
		KeyStore ks = null;

		if (configFileSunPKCS11 != null && !configFileSunPKCS11.isEmpty()) {
			logProviderConfigs(configFileSunPKCS11);

			// Candidates are tried in list order, and the first one that yields a keystore wins.
			// If none succeeds, null is returned.
			for (String candidate : configFileSunPKCS11) {
				ks = createKeyStore(password, c, candidate);
				if (ks != null) {

					LOG.info("FIN model.log2lexNETWeb.");

					return ks;
				}

			}

		}else{
			LOG.error("El usuario no tiene ningún driver instalado en su maquina.");
		}

		LOG.info("FIN model.log2lexNETWeb.");

		return null;
	}
	
	
	/**
	 * Metodo que muestra por el log en modo INFO, las propiedades del fichero
	 * configFileSunPKCS11 de la dll.
	 * @param configFileSunPKCS11 configuraciones de los drivers
	 */
	private void logProviderConfigs(List<String> configFileSunPKCS11) {
		final StringBuilder sb = new StringBuilder();
		int i = 1;
		sb.append("\n");
		for (String s : configFileSunPKCS11)
		{

			sb.append("*************************************************************************************");
			sb.append("\nDll/so número " + i);
			sb.append("\n");
			sb.append("*************************************************************************************");
			sb.append("\n");
			sb.append("Propiedades para el provider: ");
			sb.append("\n");
			sb.append("\n");
			sb.append(s);
			sb.append("*************************************************************************************");
			sb.append("\n");
			sb.append("\n");
			i++;
		}
		LOG.info(sb.toString());
	}
	
	/**
	 * Metodo que crea el icono para la main de la app segun el entorno donde se encuentre.
	 * @return el icono de LexNET-Escritorio
	 */
	public final Image getIconoLexnet() {
		Model.LOG.debug("Inicio getIconoLexnet.");
		Image icon;
		String auxIco = getEnvironment();
		// Icono segun el entorno
		switch (auxIco) {
		case "Desarrollo" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioDesarrollo.png"));
			break;
		case "PruebasA" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioPruebas.png"));
			break;
		case "PruebasB" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioPruebas.png"));
			break;
		case "PruebasC" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioPruebas.png"));
			break;
		case "Integracion" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioIntegracion.png"));
			break;
		case "Preproduccion" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioPreProduccion.png"));
			break;
		case "Produccion" :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioProduccion.png"));
			break;
		default :
			icon = Toolkit.getDefaultToolkit().getImage(getClass().
					getResource("/resources/LexnetEscritorioDesarrollo.png"));
			break;
		}
		return icon; 
		

	}
	
	/**
	 * Devuelve la ruta del icono del chip segun el sistema operativo.
	 * @param sistemaOperativo os del equipo
	 * @return la ruta del icono
	 */
	public final String getChipIcon(String sistemaOperativo){
		Model.LOG.debug("Inicio getIconoChip.");
		String ruta;
		if (sistemaOperativo.contains("windows")){
			// The match is an exact, case-insensitive "windows 10". Every other Windows name gets
			// the Windows 7 icon.
			if (sistemaOperativo.equalsIgnoreCase("windows 10")){
				ruta = "/resources/chipw10.png";
				Model.LOG.debug("Fin getIconoChip: /resources/chipw10.png");
			}else{
				ruta = "/resources/chipw7.png";
				Model.LOG.debug("Fin getIconoChip: /resources/chipw7.png");
			}
		}else{
			ruta = "/resources/chip.png";
			Model.LOG.debug("Fin getIconoChip: /resources/chip.png");
		}
		
		return ruta;
		
	}

	/**
	 * Metodo que obtiene el entorno de la aplicacion.
	 * @return el entorno al que pertenece
	 */
	public final String getEnvironment() {
		// This is fixed to "Produccion", so getIconoLexnet and defaultFolders always take their
		// production branches.
		return "Produccion";
	}

	/**
	 * Metodo que crea el data que se usa para descargar un archivo.
	 * @param url del archivo que se quiere desargar
	 * @param nombre que se desea dar al archivo
	 * @param extension del archivo
	 */
	public final void downloadFile(
			final String url,
			final String nombre,
			final String extension) {
		Model.LOG.debug("Inicio desargarArchivo");
		Model.LOG.debug("URL: " + url
				+ " - Nombre: " + nombre
				+ "-" + extension);
		File file = view.saveFile(nombre);
		// Comprobamos que no se haya cancelado la descarga
		if (file != null) {
			// Comprobamos si el usuario ha insertado una extension o no

			if (FilenameUtils.getExtension(file.getName()).isEmpty()) {
				file = new File(file.toString() + extension);
				saveFileFromUrl(url, file);
			} else {
				saveFileFromUrl(url, file);
			}
		}
		Model.LOG.debug("Fin desargarArchivo");
	}

	/**
	 * Metodo que crea el data que se usa para descargar un archivo.
	 * @param url del archivo que se quiere desargar
	 * @param nombre que se desea dar al archivo
	 */
	public final void downloadGeneralFile(
			final String url,
			final String nombre) {
		Model.LOG.debug("Inicio desargarArchivoGeneral for " + " URL: "
				+ url + " - Nombre: " + nombre);
		File file = null;
		if (Config.getUserProperties().getProperty(
				"downloadFolder") != null
				&& !Config.getUserProperties()
						.getProperty("downloadFolder")
						.equals("")) {
			file = resolveInFolder(Config.getUserProperties()
					.getProperty("downloadFolder"), nombre);
			// When the name falls outside the configured folder, the user is asked to choose a
			// location instead.
			if (file == null) {
				Model.LOG.warn("El nombre de fichero " + nombre
						+ " no queda dentro de la carpeta de descargas.");
				file = view.saveFile(nombre);
			}
		} else {
			file = view.saveFile(nombre);
		}

		if (file != null) {
			// Comprobamos si el usuario ha insertado una extension o no
			if (!FilenameUtils.getExtension(file.getName()).isEmpty()) {
				saveFileFromUrl(url, file);
			} else {
				// A file name with no extension gets ".pdf" appended here. downloadFile instead
				// appends the extension given by the caller.
				file = new File(file.toString() + ".pdf");
				saveFileFromUrl(url, file);
			}
		}
		Model.LOG.debug("Fin desargarArchivoGeneral");
	}

	File resolveInFolder(final String folder, final String nombre) {
		try {
			// Both paths are normalised before the containment check. A name such as "../x"
			// resolves outside the base and is rejected with null. A name that resolves to the
			// base folder itself is also rejected.
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path target = base.resolve(nombre).normalize();
			// A target equal to base would be the folder itself, not a file inside it.
			if (target.startsWith(base) && !target.equals(base)) {
				return target.toFile();
			}
		} catch (InvalidPathException e) {
			Model.LOG.error("Ruta de descarga no valida: " + nombre, e);
		}
		return null;
	}

	/*
	 * Metodo que guarda el archivo con la url asdeada en el furl file deseado.
	 * @param url ruta donde se guardara el archivo
	 * @param file donde se quiere guardar el file
	 */
	private void saveFileFromUrl(
			final String url,
			final File file) {
		Model.LOG.debug("Inicio downloadFile");
		try {
			Model.LOG.info("Se procede a la descarga del mensaje desde: " + url);
			FileUtils.copyURLToFile(
					new URL(url.replaceAll(" ", "%20")), file);
			String informar = Config.getUserProperties()
					.getProperty("informDescarga");
			// The saved-file notice is shown when the "informDescarga" property is absent or equal
			// to "true". Any other value suppresses it.
			if (informar == null || informar.equals("true")) {
				view.showInfoLater(file,
						Config.getLanguageProperty(
								"javaFX.info.MODEL_SHOWINFOOBJ_DOWNLOADED_FILE"),
						file.getParentFile().getAbsolutePath());
			}
		} catch (MalformedURLException e) {
			Model.LOG.error("Error en la descarga del fichero."
					+ " La url estaba mal formada.", e);
			SimpleSwingBrowser.showError(Config
					.getLanguageProperty("javaFX.error.ERROR_DESCARGA_URL_MAL_FORMADA"));
		} catch (IOException e) {
			Model.LOG.error(Config
					.getLanguageProperty(
							"javaFX.error.ERROR_DESCARGA_ESCRITURA_DISCO"), e);
			SimpleSwingBrowser.showError(Config
					.getLanguageProperty(
							"javaFX.error.ERROR_DESCARGA_ESCRITURA_DISCO")
							+ "\nLa causa probable del error es: \n"
							+ e.getMessage());
		}
		Model.LOG.debug("Fin downloadFile");
	}

	/**
	 * Metodo que tras recibir un codigo html lo parsea a un archivo html.
	 */
	public final void createHtml() {
		Model.LOG.debug("Inicio htmlCreator.");
		Platform.runLater(new WriteErrorPageRunnable (this));
	}
	
	/**
	 * Metodo que captura imagen de pantallas y la guarda en un .jpg.
	 * @param width anchura de la ventana
	 * @param height altura de la ventana
	 */	
	public final void captureScreen(
			final int width,
			final int height) {
		Model.LOG.debug("Inicio captureScreen.");
		try {
			Rectangle rectangle = new Rectangle(width, height);
			Robot robot = new Robot();
			BufferedImage image = robot.createScreenCapture(rectangle);
			// When baseUrl is null, the capture is taken but nothing is written.
			if (baseUrl!=null) {
				ImageIO.write(image, "JPG".toLowerCase(),
						new File(baseUrl + "PantallaDeError.jpg"));
			}
			Model.LOG.debug("Fin captureScreen");
		} catch (Exception e) {
			Model.LOG.error("Se ha producido una excepcion al intentar realizar "
					+ "la captura de pantalla" + e);
			Model.LOG.debug("Fin captureScreen");
		}
	}

	/**
	 * Metodo que recoge las propiedades de sistema del usuario.
	 * @return un string con las propiedades
	 */
	public final String getSystemProperties() {
		Model.LOG.debug("Inicio propiedadesSystem.");
		// Recabando las SystemProperties
		StringBuilder bld = new StringBuilder();
		bld.append("\r\n\r\n" + "	--------------------------------------\r\n"
				+ "	| Propiedades de Sistema del usuario |\r\n"
				+ "	--------------------------------------\r\n\r\n");

		bld.append("\t |Version JavaFX =            |DorsaZo_1.9.3.2_macOS\r\n");

		//Variables auxiliares necesarias
		String auxProp = String.valueOf(System.getProperties());
        // System.getProperties() prints as "{k1=v1, k2=v2}". The braces are stripped here and the
        // text is split on commas, so a property value that itself contains a comma is broken
        // across entries. A fragment with no '=' is then appended raw, without the "|" prefix or a
        // line break.
        String ctrlProperties = auxProp.substring(1, auxProp.length() - 1);
        String[] prop = ctrlProperties.split(",");
        
        for (int i = 0; i < prop.length; i++) {
            int auxPos = String.valueOf(prop[i]).indexOf('=');
            if (auxPos != -1) {
	            String auxName = String.valueOf(prop[i]).substring(0, auxPos).trim();
	            String auxValue = String.valueOf(prop[i]).substring(auxPos + 1).trim();
	            // These keys hold long path lists. Each one gets its own header line, and a value
	            // longer than 80 characters is written unframed and followed by a blank line.
	            if (auxName.equals("java.endorsed.dirs") || auxName.equals("java.library.path")				
	            || auxName.equals("java.class.path") || auxName.equals("java.ext.dirs")
	            || auxName.equals("sun.boot.class.path") 
	            || auxName.equals("sun.cpu.isalist")) {
	            	bld.append("	 |" + auxName + "=\r\n");
		    		if (auxValue.length() > 80) {
		    			bld.append("	 " + auxValue + "\r\n" + "\r\n");
		    		} else {
		    			bld.append("	 |" + auxValue + "\r\n");
		    		}
	            } else {
	            	bld.append("	 |" + auxName.trim() + "=|" + auxValue + "\r\n");
	            }
            } else {
            	bld.append(String.valueOf(prop[i]));
            }
        }
        Model.LOG.debug("Fin propiedadesSystem.");
		return bld.toString();
	}
	
	/**
	 * Metodo que recoge las propiedades del usuario logado y del autorizado.
	 * @param datosSesssion los datos de la sesion
	 * @param datosSessionSuplantacion datos de la session de suplantacion
	 * @return un string con las propiedades
	 */
	public final String buildUserProperties(
			final String datosSesssion, final String datosSessionSuplantacion) {
		Model.LOG.debug("Inicio propiedadesUserSession.");
		// Recabando las Propiedades del usuario logado y del usuario autorizado
		String aux = "--------------------------------------------------------------------------------"
				+ " \r\n|------------- Datos "
				+ "incidencia (" + Calendar.getInstance().getTime()
				+ ") --------------| \r\n"
				+ "-------------------------------------------------------------------------------- \r\n\r\n\r\n"
				+ "\t-----------------------------\r\n"
				+ "\t| Propiedades  del usuario  |\r\n"
				+ "\t-----------------------------\r\n\r\n";
		// The session string must split on commas into at least 21 fields, because indices up to
		// 20 are read. A shorter string throws ArrayIndexOutOfBoundsException, which
		// writeTxtReport catches and shows to the user as an error.
		String[] auxList = datosSesssion.split(",");
		aux = aux
				+ "	 |Nombre=                     |"
				+ auxList[4].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Apellidos=                  |"
				+ auxList[2].replaceAll("\\s", "")
				+ " "
				+ auxList[3].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Dni Logado=                 |"
				+ auxList[1].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Id Sujeto Logado=           |"
				+ auxList[0].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Id Rol Logado=              |"
				+ auxList[5].replaceAll("\\s", "")
				+ " | "
				+ auxList[6].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Id Tipo Profesional=        |"
				+ auxList[14].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Id Sujeto Entidad=          |"
				+ auxList[16].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Id Tipo Entidad=            |"
				+ auxList[15].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Nombre Entidad =            |"
				+ auxList[17].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Tipo Relacion =             |"
				+ auxList[19].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Tipo Organo =               |"
				+ auxList[20].replaceAll("\\s", "")
				+ "\r\n"
				+ "	 |Tipo Firma =                |"
				+ auxList[13].replaceAll("\\s", "")
				+ "\r\n\r\n";

		aux = aux + buildSuplantacionProperties(datosSessionSuplantacion);
		return aux;
	}

	/**
	 * Metodo que recoge las propiedades del usuario autorizado.
	 * @param datosSessionSuplantacion datos de la session de suplantacion
	 * @return un string con las propiedades
	 */
	public final String buildSuplantacionProperties(
			final String datosSessionSuplantacion) {
		Model.LOG.debug("Inicio propiedadesUserSuplantacion.");
		String aux = " ";
		// This has the same 21-field requirement as buildUserProperties. The authorised-user block
		// is written only when fields 0, 1 and 5 are non-blank once whitespace is removed. The
		// certificate data is appended in every case.
		String[] auxList = datosSessionSuplantacion.split(",");
		// Comprobamos que estamos logeado con un usuario autorizado
		if (!auxList[1].replaceAll("\\s", "").isEmpty()
		&& !auxList[0].replaceAll("\\s", "").isEmpty()
		&& !auxList[5].replaceAll("\\s", "").isEmpty()) {
			aux = "\r\n	 -------------------------------------\r\n"
					+ "	| Propiedades del usuario Autorizado |\r\n"
					+ "	 -------------------------------------\r\n\r\n";

			aux = aux
					+ "	 |Nombre=                     |"
					+ auxList[4].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Apellidos=                  |"
					+ auxList[2].replaceAll("\\s", "")
					+ " "
					+ auxList[3].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Dni Logado=                 |"
					+ auxList[1].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Id Sujeto Logado=           |"
					+ auxList[0].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Id Rol Logado=              |"
					+ auxList[5].replaceAll("\\s", "")
					+ " | "
					+ auxList[6].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Id Tipo Profesional=        |"
					+ auxList[14].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Id Sujeto Entidad=          |"
					+ auxList[16].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Id Tipo Entidad=            |"
					+ auxList[15].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Nombre Entidad =            |"
					+ auxList[17].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Tipo Relacion =             |"
					+ auxList[19].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Tipo Organo =               |"
					+ auxList[20].replaceAll("\\s", "")
					+ "\r\n"
					+ "	 |Tipo Firma =                |"
					+ auxList[13].replaceAll("\\s", "")
					+ "\r\n\r\n";
		}
		aux = aux + buildCertificateProperties();
		return aux;
	}

	/**
	 * Metodo que recoge los datos del certificado conectado.
	 * @return un string con las propiedades
	 */
	public final String buildCertificateProperties() {
		StringBuilder bld = new StringBuilder();
		String[] auxList;
		// Comprobamos el numero de serie y el CERT_SUBJECT_DN
		if (!String.valueOf(getParametros().getCertSerialNumber()).equals("null")
		&& !String.valueOf(getParametros().getCertSubjectDN()).equals("null")) {
			auxList = String.valueOf(getParametros().getCertSubjectDN()).split(",");
			bld.append("\r\n	 |Datos Certificado conectado:" + "\r\n\r\n"
					+ "	   |CERT_SERIAL_NUMBER=       |"
					+ getParametros().getCertSerialNumber() + "\r\n\r\n"
					+ "	   |CERT_SUBJECT_DN=          |" + "\r\n");
			// Recabando informacion util del CERT_SUBJECT_DN
			for (int i = 0; i < auxList.length; i++) {
				bld.append("				      |" + auxList[i].trim() + "\r\n");
			}
		}

		// Recabando informacion util del CERT_ISSUER_DN
		if (getParametros().getIssuerDN() != null) {
			bld.append("\r\n	 |IssuerDn=                   |" + "\r\n");
			auxList = String.valueOf(getParametros().getIssuerDN()).split(",");
			for (int i = 0; i < auxList.length; i++) {
				bld.append("				      |" + auxList[i].trim() + "\r\n");
			}
		}
		return bld.toString();
	}

	/**
	 * Metodo que guarda un txt con todos los datos del usuario.
	 * @param txtSystemProperties archivo donde guardar
	 * @param datosSesssion la sesion del usuario
	 * @param datosSessionSuplantacion la sesion del usuario suplantado
	 */
	public final void writeTxtReport(
			final String txtSystemProperties,
			final String datosSesssion,
			final String datosSessionSuplantacion) {
		Model.LOG.debug("Inicio txtCreator.");
		File archivo = new File(txtSystemProperties);
		// The writer opens in append mode, so repeated reports accumulate in the same text file.
		try (FileWriter escribir = new FileWriter(archivo, true);
				BufferedWriter bw = new BufferedWriter(escribir);
				PrintWriter wr = new PrintWriter(bw)) {

			// Comprobamos que estamos logeado en web de inicio
			if (!datosSesssion.equals("webInicio")) {
				wr.write(buildUserProperties(datosSesssion,
						datosSessionSuplantacion));
			}
			wr.append(getSystemProperties());
			Model.LOG.debug("Fin txtCreator");
		} catch (Exception e) {
			Model.LOG.error("Se ha producido una excepción al intentar"
					+ " recoger las SystemProperties del usuario en"
					+ "el momento de la incidencia en un'.txt' ." + e);
			showError(Config.getLanguageProperty("javaFX.error.propiedades.usuario",
					"Error al recuperar propiedades del usuario"));
			Model.LOG.debug("Fin txtCreator");
		}
	}

	/**
	 * Ejecuta los logs recabados para recoger informaciin util.
	 * @param txtSystemProperties txt de LOG
	 * @param destino donde se creara
	 */
	public final void createZipReport(
			final String txtSystemProperties,
			final String destino) {
		Model.LOG.debug("Inicio crearZip.");
		String screen = null;
		String html = null;
		if (baseUrl!=null) {
			screen = baseUrl + "PantallaDeError.jpg";
			html = baseUrl + "PaginaDeError.html";
		}
		String logPath = System.getProperty("user.home") + File.separator + ".logs-LexNETEscritorio" + File.separator;
		
		// Both paths are non-null only when baseUrl is set. Otherwise no report is produced and no
		// error is shown.
		if (screen != null && html != null) {
			ArrayList<String> sourceFiles = collectReportFiles(txtSystemProperties, screen, html, logPath);
			
			if (sourceFiles == null) {
	
				Model.LOG.error("No existe ningún log en" + logPath);
				showError(Config.getLanguageProperty("javaFX.error.reporte.incidencia",
						"Se ha producido un error al general el reporte de incidencia"));
				
			} else {
				// GuardarZip
				writeZip(sourceFiles, destino, txtSystemProperties, screen, html);
			}
		}
	}

	private void writeZip(final ArrayList<String> sourceFiles,
			final String destino, final String txtSystemProperties, 
			final String screen, final String html) {
		
		FileInputStream fin = null;
		
		try (ZipOutputStream zout = new ZipOutputStream(new 
				FileOutputStream(destino));) {

			String[] arrayResources2Zip = sourceFiles.toArray(new String[0]);
			byte[] buffer = new byte[1024];
			ArrayList<String> namesFiles = new ArrayList<String>();
			for (int i = 0; i < arrayResources2Zip.length; i++) {
				String[] fichero = null;
				//Según SO el separador cambia.
				if(getOS().contains("windows")){
					// On Windows the path is split on a backslash. Elsewhere File.separator is
					// used as a regex, which works for "/".
					fichero = arrayResources2Zip[i].split("\\\\");
				}else{
					fichero = arrayResources2Zip[i].split(File.separator);
				}
				
				// The zip entry name is only the file name without its folders. Two sources with
				// the same name would produce a duplicate entry, which throws and causes the catch
				// to run.
				namesFiles.add(i, fichero[fichero.length - 1]);
				// Now create zip file with files to zip
				ZipEntry zipEntry = new ZipEntry(namesFiles.get(i));
				zout.putNextEntry(zipEntry);
				int length;
				fin = new FileInputStream(arrayResources2Zip[i]);
				// read returns -1 at end of stream. A return of 0 cannot happen with a non-empty
				// buffer, so the loop exits only at end of stream.
				while ((length = fin.read(buffer)) > 0) {
					zout.write(buffer, 0, length);
				}
				// Close the current entry
				zout.closeEntry();
				fin.close();
			}

			view.showInfoLater(
					new File(destino),
					Config.getLanguageProperty("javaFX.info.MODEL_SHOWINFOOBJ_INFORMEINCIDENCIAWINDOW"),
					new File(destino)
							.getParentFile().getAbsolutePath());
			Model.LOG.debug("Fin crearZip");
			// Borramos los archivos que no son necesarios.
			deleteFile(txtSystemProperties);
			deleteFile(screen);
			deleteFile(html);

		} catch (Exception e) {
			Model.LOG.error(
					"Se ha producido una excepcion al intentar recoger"
							+ " la informacion util del usuario en el "
							+ "momento de la incidencia en un'."
							+ "zip' .", e);
			showError(Config.getLanguageProperty("javaFX.error.reporte.incidencia",
					"Se ha producido un error al general"
							+ " el reporte de incidencia"));
			deleteFileQuietly(txtSystemProperties);
			deleteFileQuietly(screen);
			deleteFileQuietly(html);
			Model.LOG.debug("Fin crearZip");
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e1) {
					Model.LOG.error("Error closin FileInputStream " +e1);
				}
			}
		}

	}

	private void deleteFileQuietly(final String txtSystemProperties) {
		try {
			deleteFile(txtSystemProperties);
		} catch (IOException e) {
			Model.LOG.error("Exception type IOException: " ,e);
		}
	}

	private ArrayList<String> collectReportFiles(
			final String txtSystemProperties, final String screen,
			final String html, final String logPath) {
		
		FileFilter logFilefilter = LogFileFilter.INSTANCE;
		File logPathFile = new File(logPath);
		
		// listFiles returns null when the log folder does not exist or cannot be read. In that
		// case null is returned and the caller reports an error. An empty folder still produces a
		// list holding the three report files.
		if(logPathFile.listFiles(logFilefilter) == null)
		{
			return null;
		}
		
		// The folder is listed a second time, so its contents may have changed since the null
		// check.
		File[] listOfLogFiles = logPathFile.listFiles(logFilefilter);
		ArrayList<String> sourceFiles = new ArrayList<String>();

		for (int log = 0; log < listOfLogFiles.length; log++) {
			if (listOfLogFiles[log].isFile()) {
				sourceFiles.add(listOfLogFiles[log].toString());
			}
		}
		sourceFiles.add(txtSystemProperties);
		sourceFiles.add(screen);
		sourceFiles.add(html);
		return sourceFiles;
	}

	/**
	 * Metodo que crea la url de inicio para LexNET.
	 * @return String con la url de inicio 
	 */
	public final String getInitUrl(){
		try {
			Model.LOG.debug("Inicio  initWeb");
			// The path is relative to the working directory. The file's existence is not checked.
			File initWeb = new File("./resources/webInicio/index.html");
            String myUrl = String.valueOf(initWeb.toURI().toURL());
            Model.LOG.debug("Fin  initWeb");
            return myUrl;
		} catch (IOException e) {
			Model.LOG.error("Se ha producido una excepcion al intentar"
					+ " crear la url de la web de inicio ",e);
			showError(Config.getLanguageProperty("javaFX.error.url.inicio",
					"Se ha producido al cargar la URL de inicio"));
			Model.LOG.debug("Fin  initWeb");
			return "";
		}
	}

	/**
	 * Borra el archivo indicado .
	 * @param nombreArchivo El nombre y la ruta del archivo a borrar
	 * @throws IOException archivo no valido
	 */
	public final void deleteFile(
			final String nombreArchivo) throws IOException {
		Files.delete(Paths.get(nombreArchivo));
	}
	
	/**
	 * Crea por defecto las rutas relacionadas al proyecto si es que no existen. 
	 */
	public final void defaultFolders() {
		if (getEnvironment().equals("Produccion")) {
			setBaseUrl(FileUtils.getUserDirectoryPath()
					+ File.separator + "Documents"
					+ File.separator + "LexNET"
					+ File.separator + "LexNET Incidencias"
					+ File.separator);
		} else {
			setBaseUrl(FileUtils.getUserDirectoryPath()
					+ File.separator + "Documents"
					+ File.separator + "LexNET" + "-" + getEnvironment()
					+ File.separator + "LexNET Incidencias" + File.separator);
		}

		// mkdirs creates every missing parent folder as well. Its boolean result is ignored.
		if (this.getBaseUrl() != null
				&& !Paths.get(this.getBaseUrl()).toFile().exists()) {
			Paths.get(this.getBaseUrl()).toFile().mkdirs();
		}
	}

	/**
	 * Permite que se muestre la ventana del login.
	 * @param esLogin indica si se puede montar el login
	 */
	public final void showLoginView(boolean esLogin) {
		view.showLoginWindow(esLogin);

	}

	/**
	 * Comprobamos el Sistema operativo utilizado por el usuario.
	 * @return Devuelve el sistema operativo ('windows','mac os','linux') 
	 */
	public String getOS() {
		return System.getProperty("os.name").toLowerCase();	
	}
	
	/**Comprueba el Sistema operativo utilizado por el usuario
	  * así como la arquitectura de la JVM usada por lexNet-Escritorio
	  * y en caso de no ser compatible con lexNet-Escritorio devolverá
	  * null. Si es compatible devolverá el string correspondiente configuración
	  * del Sistema operativo y de la versión de la arquitectura de la JVM usada
	  * por lexNET-Escritorio.
	 * @param sistemaOperativo Es el sistema operativo que ha usado el usuario 
	 * en su equipo
	 * @return String. la configuración del sistema operativo y de la Arquitectura
	 * de la JVM de lexNET-Escritorio.
	 * */
	public String detectOSArch(String sistemaOperativo) {
		String arquitecturaJvm;
		String arquitectura64Bits;
		String arquitectura32Bits;
		
		if(sistemaOperativo.contains("windows"))
		{
			arquitectura64Bits = System.getenv("PROCESSOR_ARCHITECTURE");
			arquitectura32Bits = System.getenv("PROCESSOR_ARCHITEW6432");
			arquitecturaJvm = System.getProperty("os.arch");
			
			// A 64-bit OS is detected when either variable ends in "64". PROCESSOR_ARCHITEW6432 is
			// set only for a 32-bit process running on 64-bit Windows.
			if((arquitectura64Bits != null && arquitectura64Bits.endsWith("64")
					|| arquitectura32Bits != null && arquitectura32Bits.endsWith("64"))){
			
				// os.arch describes the JVM, not the OS. A 32-bit JVM on 64-bit Windows therefore
				// falls into the branch that uses the syswow64 folder.
				if(arquitecturaJvm.endsWith("64")) {
					LOG.printf(Level.INFO,"[SO: " + 
							System.getProperty("os.name") + " | 64 bits] "
								+ "[JVM: " + arquitecturaJvm + " | "
								+ "64 bits] " + "Windowsx64JVMx64");
					return "Windowsx64JVMx64";
				}else {
					LOG.printf(Level.INFO,"[SO: " + 
							System.getProperty("os.name") + " | 64 bits] "
								+ "[JVM: " + arquitecturaJvm + " | "
								+ "32 bits] " + "Windowsx64JVMx86");
					return "Windowsx64JVMx86";
				}

			}else {
				LOG.printf(Level.INFO,"[SO: " + 
						System.getProperty("os.name") + " | 32 bits] "
							+ "[JVM: " + arquitecturaJvm + " | "
							+ "32 bits] " + "Windowsx86JVMx86");
				return "Windowsx86JVMx86";
			}

		}else {
			
			// Every macOS system is reported as 64-bit, and the JVM architecture is not checked.
			if (sistemaOperativo.contains("mac os")) {
				LOG.printf(Level.INFO,"[SO: " + 
							System.getProperty("os.name") + " | 64 bits] "
							+ "[JVM: x64 | " + 64+ " bits] " + "macOS");
						return "macOS";
			} else {
				if (sistemaOperativo.contains(
						"linux")) {
					// On Linux there are no DLL names, path or provider names, so getDllConfigs
					// returns null and no PKCS#11 driver is found.
					return "Linux";
				}else {// Sistema operativo no compatible
						return null;
				}
			}
			
		}
		
	}

	
	
	/**
	 * Comprobamos las versiones 32bits y 64bits de las LIBRERIAS
	 * needed para realizar la firma vía pkcs#11.
	 * 
	 * @return dllToUse Devuelve el nombre del dll para cada una de las CAs
	 * y sistemas operativos
	 **/
	public String[] getDllNames(String sistemaOperativo) {

		String[] arrayDllNameTemp = null;

		String arquitecturaJVM = System.getProperty("os.arch");

		//Windows
		String[] arrayWindows64JVM64 = {"aetpkss1.dll",
		"DNIe_P11_x64.dll",
		"FNMT_P11_x64.dll",
		"bit4xpki.dll",
		"bit4ipki.dll",
		"TIF_P11_x64.dll"};

		String[] arrayWindows64JVM32 = {"aetpkss1.dll",
		"DNIe_P11.dll",
		"FNMT_P11.dll",
		"bit4xpki.dll",
		"bit4ipki.dll",
		"TIF_P11.dll"};

		String[] arrayWindows32JVM32 = {"aetpkss1.dll",
		"DNIe_P11.dll",
		"FNMT_P11.dll",
		"bit4xpki.dll",
		"bit4ipki.dll",
		"TIF_P11.dll"};

		//macOS X
		String[] arraymacOS64JVM64 = {"Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so",
		"bit4id/pkcs11/libbit4ipki.dylib"};

		//Linux
		String[] arrayLinux64JVM64 = null;

		// The keys must match exactly the strings returned by detectOSArch. Any other value
		// produces null.
		switch(sistemaOperativo) {
		case "Windowsx64JVMx64":		
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] " 
						+ " Listado de dlls a usar para la firma de documento: %n-->"
						+ Arrays.toString(arrayWindows64JVM64));
			arrayDllNameTemp = arrayWindows64JVM64;
			break;
		case "Windowsx64JVMx86":
			LOG.printf(Level.INFO, "[SO: " + System.getProperty("os.name") + " | 64 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits] "
					+ " Listado de dlls a usar para la firma de documento: %n-->" 
					+ Arrays.toString(arrayWindows64JVM32));
			arrayDllNameTemp = arrayWindows64JVM32;
			break;
		case "Windowsx86JVMx86":
			LOG.printf(Level.INFO, "[SO: " + System.getProperty("os.name") + " | 32 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits] "
					+ " Listado de dlls a usar para la firma de documento: %n-->"
					+ Arrays.toString(arrayWindows32JVM32));
			arrayDllNameTemp = arrayWindows32JVM32; 
			break;
		case "macOS":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] " 
						+ " Listado de dlls a usar para la firma de documento: %n-->"
						+ Arrays.toString(arraymacOS64JVM64));
			arrayDllNameTemp = arraymacOS64JVM64;
			break;
		case "Linux":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + "x64" + " | "
						+ "64 bits] " 
						+ " Listado de dlls a usar para la firma de documento: %n-->"
						+ Arrays.toString(arrayLinux64JVM64));
			arrayDllNameTemp = arrayLinux64JVM64;
			break;
		default://Cuando no es compatible hay que indicar que no es compatible con arrayDllNameTemp = null
			arrayDllNameTemp = null;
			break;
		}// Choice of os

		return arrayDllNameTemp;
	}
	
	/**
	 * Detectamos dara sitemas Windows, macOS, Linux la ruta a las 
	 * librerias necesarias para realizar la firma
	 * vía pkcs#11.
	 @param sistemaOperativo es la configuracion de SO y JVM detectada.
	 @return dllPath Retorna la dllPath donde está la dll del driver de su lector.
	 **/
	public String getDllPath(String sistemaOperativo) {
		
		String path2DllFiles = null;
		String arquitecturaJVM = System.getProperty("os.arch");
		
		
		switch(sistemaOperativo) {
		case "Windowsx64JVMx64":
			LOG.printf(Level.INFO,"[SO: " + System.getProperty("os.name") + " | 64 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 64 bits] "
					+ " Path donde estan los archivos para la firma de documento: %n-->" 
					+ SystemConstants.WINDIR + "\\"+"system32"+"\\");
			path2DllFiles = SystemConstants.WINDIR + "\\"+"system32"+"\\";
			break;
		case "Windowsx64JVMx86":
			LOG.printf(Level.INFO,"[SO: " + System.getProperty("os.name") + " | 64 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits] "
					+ " Path donde estan los archivos para la firma de documento: %n-->" 
					+ SystemConstants.WINDIR + "\\"+"syswow64"+"\\");
			path2DllFiles = SystemConstants.WINDIR + "\\"+"syswow64"+"\\";
			break;
		case "Windowsx86JVMx86":
			LOG.printf(Level.INFO,"[SO: " + System.getProperty("os.name") + " | 32 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits]"
					+ " Path donde estan los archivos para la firma de documento: %n-->"
					+ SystemConstants.WINDIR + "\\"+"system32"+"\\");
			path2DllFiles = SystemConstants.WINDIR + "\\"+"system32"+"\\";
			break;
		case "macOS":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] " 
						+ " Path donde estan los archivos para la firma de documento: %n-->"
						+ "/Library/");
			path2DllFiles = "/Library/";
			break;
		case "Linux":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] " 
						+ " Listado de dlls a usar para la firma de documento: %n-->");
			path2DllFiles = null;
			break;
		default://Cuando no es compatible hay que indicar que no es compatible con path2DllFiles = null
			path2DllFiles = null;
			break;
		}//Choice os: Windows, macOS, Linux
		
		return path2DllFiles;
	}

	/**
	 * Detectamos dara sitemas Windows, macOS, Linux Los nombres de los proveedores
	 * necesarios para realizar la firma
	 * vía pkcs#11.
	 @param sistemaOperativo es la configuracion de SO y JVM detectada.
	 @return arrayDllNameTemp Devuelve los nombres de los proveedores.
	 **/
	public String[] getProviderNames(String sistemaOperativo) {

		String[] arrayDllNameTemp = null;
		String arquitecturaJVM = System.getProperty("os.arch");

		String[] arrayNameWindows64JVM64 = {"DRIVER-Windows-CAT-CERT-ACCV-version-64bits-JVM-64bits",
		"DRIVER-Windows-DNIe-version-64bits-JVM-64bits",
		"DRIVER-Windows-FNMT-version-64bits-JVM-64bits",
		"DRIVER-Windows-Bit4id-version-64bits-JVM-64bits",
		"DRIVER-Windows-Bit4id-Opt2-version-64bits-JVM-64bits",
		"DRIVER-Windows-TIF-version-64bits-JVM-64bits"};	

		String[] arrayNameWindows64JVM32 = {"DRIVER-Windows-CAT-CERT-ACCV-version-64bits-JVM-32bits",
		"DRIVER-Windows-DNIe-version-64bits-JVM-32bits",
		"DRIVER-Windows-FNMT-version-64bits-JVM-32bits",
		"DRIVER-Windows-Bit4id-version-64bits-JVM-32bits",
		"DRIVER-Windows-Bit4id-Opt2-version-64bits-JVM-32bits",
		"DRIVER-Windows-TIF-version-64bits-JVM-32bits"};

		String[] arrayNameWindows32JVM32 = {"DRIVER-Windows-CAT-CERT-ACCV-version-32bits",
		"DRIVER-Windows-DNIe-version-32bits",
		"DRIVER-Windows-FNMT-version-32bits",
		"DRIVER-Windows-Bit4id-version-32bits",
		"DRIVER-Windows-Bit4id-Opt2-version-32bits",
		"DRIVER-Windows-TIF-version-32bits"};

		//macOS X
		String[] arrayNameMacOS = {"DRIVER-macOS-FNMT-DNIe-version-64bits-JVM-64bits",
		"DRIVER-macOS-Bit4id-version-64bits-JVM-64bits"};

		//Linux
		String[] arrayNameLinux = null;

		switch(sistemaOperativo) {
		case "Windowsx64JVMx64":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] Nombre de proveedores a usar para la firma de documento: %n"
						+ "-->" + Arrays.toString(arrayNameWindows64JVM64));
			arrayDllNameTemp = arrayNameWindows64JVM64;
			break;
		case "Windowsx64JVMx86":
			LOG.printf(Level.INFO,"[SO: " + System.getProperty("os.name") + " | 64 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits] "
					+ "Nombre de proveedores a usar para la firma de documento: %n-->" 
					+ Arrays.toString(arrayNameWindows64JVM32));
			arrayDllNameTemp = arrayNameWindows64JVM32;
			break;
		case "Windowsx86JVMx86":
			LOG.printf(Level.INFO,"[SO: " + System.getProperty("os.name") + " | 32 bits] "
					+ "[JVM: " + arquitecturaJVM + " | 32 bits] "
					+ "Nombre de proveedores a usar para la firma de documento: %n-->"
					+ Arrays.toString(arrayNameWindows32JVM32));
			arrayDllNameTemp = arrayNameWindows32JVM32; 
			break;
		case "macOS":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] Nombre de proveedores a usar para la firma de documento: %n"
						+ "-->" + Arrays.toString(arrayNameMacOS));
			arrayDllNameTemp = arrayNameMacOS;
			break;
		case "Linux":
			LOG.printf(Level.INFO,"[SO: " + 
					System.getProperty("os.name") + " | 64 bits] "
						+ "[JVM: " + arquitecturaJVM + " | "
						+ "64 bits] Nombre de proveedores a usar para la firma de documento: %n"
						+ "-->" + Arrays.toString(arrayNameLinux));
			arrayDllNameTemp = arrayNameLinux;
			break;
		default://Cuando no es compatible hay que indicar que no es compatible con arrayDllNameTemp = null
			arrayDllNameTemp = null;
			break;

		}//Choice parametro del método

		return arrayDllNameTemp;
	
	}

	/**
	 * Metodo que obtenemos el Proveedor.
	 * @param esSoftware Es {@code true} si es "software", en otro caso es {@code false}
	 * @param driver del dispositivo
	 * @return Provider que se va a firmar 
	 */
	public Provider getProvider(boolean esSoftware, String driver) {
		// SunMSCAPI is used only on Windows with the software option. Every other case goes
		// through PKCS#11.
		if (this.getOS().contains("windows") && esSoftware) {
			return Security.getProvider("SunMSCAPI");
		} else {
			// driver is expected to be a SunPKCS11 configuration text like the one built by
			// buildPkcs11Config. It is encoded with the platform charset.
			return createProvider(new 
					ByteArrayInputStream(driver.getBytes()));
		}
	}

	private Provider createProvider(
			final ByteArrayInputStream configBytes) {
		Provider prov = null;
		// When the SunPKCS11 class cannot be loaded, null is returned and no configuration is
		// parsed.
		if (!isPkcs11Available("PKCS11"))
		{
			return prov;
		}

		Class<?> pkcs11Class = loadPkcs11Class();
		// Instanciamos el proveedor SunPKCS11 con la configuracion recibida
		if(pkcs11Class != null){

			Constructor<?> c = getPkcs11Constructor(pkcs11Class);
			if(c != null){
				prov = instantiateProvider(c,configBytes);
			} 
		} 
		return prov;
	}

	private boolean isPkcs11Available(
			final String tipoDeProveedor) {
		try {
			if(tipoDeProveedor.equals("PKCS11")){
				Class.forName("sun.security.pkcs11.SunPKCS11");
			}
		} catch (Exception e) {
			LOG.info("Exception in isProviderAvaiable() - "
					+ "Clase sun.security.pkcs11.SunPKCS11 "
					+ "NO se va a cargar.", e);
			return false;
		}
		LOG.info("Clase sun.security.pkcs11.SunPKCS11 SI se va a cargar.");
		return true;
	}

	private Provider instantiateProvider(
			final Constructor<?> c, final ByteArrayInputStream configBytes) {
		Provider prov = null;
		try {
			// The provider is built reflectively through its InputStream constructor, which
			// receives the configuration text as bytes.
			prov = (Provider)c.newInstance(configBytes);
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			LOG.error("Archivo de configuracion del proveedor no "
					+ "encontrado.", e);
		}
		return prov;
	}

	private Constructor<?> getPkcs11Constructor(
			final Class<?> pkcs11Class) {
		Constructor<?> c = null;
		try {
			c = pkcs11Class.getConstructor(InputStream.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			LOG.error("Exception in getConstructor(InputStream.class)", e1);
		}
		return c;
	}

	private Class<?> loadPkcs11Class() {
		Class<?> pkcs11Class = null;
		try {
			pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
		} catch (ClassNotFoundException e2) {
			LOG.error("Exception ClassNotFoundException in "
					+ "Class.forName(\"sun.security.pkcs11.SunPKCS11\")", e2);
		}
		return pkcs11Class;
	}

	/**
	 * Sin implementación en este modelo.
	 */
	public void progressNext() {
		
	}

	/**
	 * Sin implementación en este modelo.
	 */
	public void disablePantallaProgreso() {
		
	}

	/**
	 * Metodo para configurar si se usan
	 * politicas de firma del mensaje.
	 * @param conPoliticafirma para validar que incluye la poiltica de la firma
	 */	
	public final void setPoliticaFirma(
			final boolean conPoliticafirma) {
		this.parametros.setPoliticaFirma(conPoliticafirma);
	}

	/**
	 * Copia los documentos de LexNET a el borrador
	 * @param pathOrigen path
	 * @param pathDestino destino
	 * @param num path
	 */
	public void copyAttachment(String pathOrigen, String pathDestino, Integer num) {
		try {
			File ficheroCopiar = new File(pathOrigen);
			File ficheroDestino = new File(pathDestino);
			Path destinoPath = Paths.get(pathDestino);
			
			// Creating the destination folder is skipped when it already exists. A missing source
			// is only logged and does not count as an error.
			if(!destinoPath.toFile().exists()) {
				Files.createDirectories(Paths.get(pathDestino));
			}
			
			if(ficheroCopiar.exists()) {
				String ficheroCopiado =ficheroDestino.getAbsolutePath() + 
						File.separator+ficheroCopiar.getName();
				// An existing copy in the destination is overwritten.
				Files.copy(Paths.get(ficheroCopiar.getAbsolutePath()), 
						Paths.get(ficheroCopiado), 
						StandardCopyOption.REPLACE_EXISTING);
				
				//El atributo onclick debe apuntar, en base64, al fichero
				//que hemos copiado.
				String onclick = "abrirDocumento('"+
						new String(Base64.getEncoder().encode(ficheroCopiado.getBytes()))+"')";
				
				//Compruebo si es el doc principal o anexo 0
				if(num==0) {
					this.view.getPrincipalWindow().getEngine().executeScript(
							"document.getElementsByClassName(\"tablaAdjuntos\")[0].getElementsByClassName(\"col-Adjuntos-2\")[0]."
							+ "getElementsByTagName(\"a\")[0].setAttribute(\"onclick\", \""+onclick+"\")");
					
					this.view.getPrincipalWindow().getEngine().executeScript(
							"document.getElementById(\"docPrincipal\")."
							+ "value = \""+ficheroCopiado.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
				}else {
					this.view.getPrincipalWindow().getEngine().executeScript(
							"document.getElementsByClassName(\"tablaAdjuntos\")[1].getElementsByClassName(\"col-Adjuntos-2\")["+(num-1)*2+"]."
							+ "getElementsByTagName(\"a\")[0].setAttribute(\"onclick\", \""+onclick+"\")");
				}
			}else {
				LOG.info("El fichero "+pathOrigen+" no existe en el directorio.");
			}
		} catch (Exception e) {
			LOG.error("Error durante el proceso de guardado del "
					+ "borrador, en el equipo del usuario.",e);
			SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("procesandoOff();");
		}
		
	}

	/**
	 * Metodo que crea el keyStore para realizar los procesos de login así como el de firma.
	 * @param c el controller.
	 * @param configFileSunPKCS11 el fichero config de la dll.
	 * @return KeyStore. El keyStore con el proveedor y el certificado cargado.
	 */
	public KeyStore createKeyStore2SignProcess(Controller c,
			List<String> configFileSunPKCS11) {
		KeyStore ks = null;
		Provider provider = null;
		
		logProviderConfigs(configFileSunPKCS11);

		for (String strProvName : configFileSunPKCS11) {

			
			provider = controller.sign.SignatureUtils.loadProvider(c, false, strProvName);
			if (provider != null) {
				ks = controller.sign.SignatureUtils.createKeyStore(c, false, provider);
				if (ks != null) {
					try {
						// Ruta de la libreria indicada en la linea "library = ..."
						String systemPathOutLibPkcs11 = strProvName.split("\n")[1].substring("library = ".length());
						
						// The slot is taken from the first slot that has a token present. The
						// keystore is returned only when such a slot exists; otherwise the loop
						// moves on to the next driver configuration.
						pkcs11 = sun.security.pkcs11.wrapper.PKCS11
						.getInstance(systemPathOutLibPkcs11, "C_GetFunctionList", null, false);
						if(pkcs11 != null){
							long[] slotList = pkcs11.C_GetSlotList(true);
							if (slotList != null && slotList.length > 0) {
								slot = slotList[0];
								return ks;
							}//FIN de slotList != null
						}
					} catch (IOException e) {
						LOG.error("Fallo de entrada salida de datos.",e);
					} catch (PKCS11Exception e) {
						LOG.error("Fallo de proveedor PKCS11.",e);
					}//FIN DEL try-catch (IOException e) - (PKCS11Exception e)
				}else{//FIN de ks != null
					// A provider whose keystore could not be created is removed from Security by
					// name. This keeps a broken registration from lingering before the next
					// candidate is tried.
					LOG.info("Provider "+provider.getName() 
						+ " se borra por no compatibilidad con keyStore");
					Security.removeProvider(provider.getName());
				}
			}

		}
		return null;
	}

	
	/**
	 * Metodo que crea el directorio de borradores y la ruta del mismo si no existen
	 * en el equipo del usuario.
	 */
	public void createDraftDirectory(String nuevaRutaDirectorio) {
		try {

			Path nuevaRuta = Paths.get(nuevaRutaDirectorio);
			//creamos la ruta.

			Files.createDirectories(nuevaRuta);

		} catch (SecurityException e) {

			LOG.error("Error de seguridad durante el proceso de creación de "
					+ "la carpeta borradores.", e);

			SimpleSwingBrowser.showError(Config.getLanguageProperty("javaFx.error.crearDirectorioSecurity",
					"No se guardaran los ficheros del borrador."
							+ " Se ha producido un error durante la creación de la "
							+ "carpeta del borrador, seguramente debido a un "
							+ "problema con los permisos de acceso a la ruta especificada: "
							+ nuevaRutaDirectorio));

		} catch (IOException e) {

			LOG.error("Error de entrada/salida durante el proceso de creación de "
					+ "la carpeta borradores.", e);
			SimpleSwingBrowser.showError(Config.getLanguageProperty("javaFx.error.crearDirectorio",
					"No se guardaran los ficheros del borrador."
							+ " Se ha producido un error durante la creación de la "
							+ "carpeta del borrador."));
		}

	}

	/**
	 * Check connected smart card readers 
	 * */
	public String checkSmartCardReader() {
		return view.checkSmartCardReader();
	}

	/**
	 * Check smart card errors
	 * */
	public void checkErrorsFromSmartCard(int salida, String devicename) {
		view.checkErrorsFromSmartCard(salida, devicename);
	}

	/**
	 * Muestra el mensaje de confirmación de envio.
	 * @param controller el controller a usar
	 */
	public void showConfirmation(Controller controller) {
		Model.LOG.debug("Entra en mostrarConfirmacion");
		view.createConfirmationWindow(controller);
		Model.LOG.debug("Sale de mostrarConfirmacion");
	}

	/**
	 * Configura si hay exceso de cabida.
	 * @param in valor recibido
	 */
	public void setHayExcesoCabida(String in) {
		Model.LOG.info("ExcesoCabida");
		this.parametros.setHayExcesoCabida(in);
	}
	
	/**
	 * Metodo para recargar la vista si se modificn las preferencias.
	 */
	public void recargarVista() {
		this.view.recargarVista();
	}

	/**
	 * Nombre Documento Principal.
	 * @param in El nombre
	 */
	public void setNombreDocPrincipal(
			final String in) {
		this.parametros.setNombreDocPrincipal(in);
	}
	
	/**
	 * Configura la extension del documento principal.
	 * @param valor La extension del doc. principal
	 */
	public void setMainDocExt(String valor) {
		this.parametros.setMainDocExt(valor);
	}
	
	/**
	 * Configura las extensiones del doc anexo.
	 * @param valor Extensiones doc. anexo
	 */
	public void setAnexedDocExt(String valor) {
		this.parametros.setAnexedDocExt(valor);
	}

	/**
	 * Configura las extensiones del doc anexo2.
	 * @param valor Extensiones doc. anexo
	 */
	public void setAnexedDocExt2(String valor) {
		this.parametros.setAnexedDocExt2(valor);
	}

	/**
	 * Configura el tipo de proceso de firma.
	 * @param valor Tipo de proceso de firma
	 */
	public void setSignProcess(String valor) {
		this.parametros.setJavaFXSignProcess(valor);
	}

	/**
	 * Metodo que devueleve si el archivo es un Log.
	 * @param pathname el archivo
	 * @return si es un log o no
	 */
	static boolean isLogFile(File pathname) {
    		// Only the extension is checked; there is no check that the entry is a regular file.
    		return pathname.getName().endsWith(".log");
	}
	
	final void writeErrorPage() {
		File archivo = null;
		if(baseUrl != null)
		{
		archivo = new File(baseUrl + "PaginaDeError.html");
		}
		if(archivo != null) {
			try {
				// The writer opens in append mode, so an earlier error page file keeps its content
				// and the new page is added after it.
				try (FileWriter escribir = new FileWriter(archivo, true);
						BufferedWriter bw = new BufferedWriter(escribir);
						PrintWriter wr = new PrintWriter(bw)) {
					wr.write(SimpleSwingBrowser.getPrincipalWindow().getParseoEngine());
					Model.LOG.info("Se ha creado y "
							+ " guardado correctamente en " + baseUrl + "PaginaDeError.html");
			}
			} catch (Exception e) {
				Model.LOG.error("Se ha producido una excepcion al intentar crear el archivo .html con el cogido de la aplicacion" + e);
				Model.LOG.debug("Fin htmlCreator");
			}
		}
	}

	
}
