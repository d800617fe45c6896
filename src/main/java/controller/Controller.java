package controller;

import contenedor.ficherocades.FicheroCAdES;
import controller.connectionSSL.ConnectionLexnet;
import controller.sign.SignatureTask;
import controller.sign.SignerController;
import controller.sign.SignerUnity;

import dorsaZo.src.u431u43bu443.MessageRuntimeException;
import dorsaZo.src.u437u430.NoCertificateException;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u440u43e.Utils;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javax.net.ssl.SSLContext;

import model.Model;
import model.beans.BeanParametros;
import model.beans.MensajeBean;
import model.beans.ResultadoEnvioBean;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Controlador de la aplicación: une el modelo, la conexión con el servidor y el
 * proceso de firma. Es también el objeto "java" que las páginas del portal
 * reciben en su window.
 */
public class Controller {

	/**
	 * connectionLexnet stays null until initConnection runs. connectionSSL, hayConexion,
	 * configProxy and getSSLContext all dereference it, so initConnection must be called before
	 * any of them.
	 */
	private static final Logger LOG = LogManager.getLogger(Controller.class);

	/** Nombre del informe de texto de una incidencia. */
	private static final String INFORME_TXT = "PropiedadesDelSistema.txt";

	private final Model model;

	private final SignerController signerController;

	private ConnectionLexnet connectionLexnet;

	/** Resultado del último envío, que muestra la ventana de confirmación. */
	private ResultadoEnvioBean ultimoResultado;

	public Controller(final Model model) {
		this.model = model;
		this.signerController = new SignerController(this);
	}

	public Model getModel() {
		return model;
	}

	public BeanParametros getParametros() {
		return model.getParametros();
	}

	public String getOS() {
		return model.getOS();
	}

	public ResultadoEnvioBean getUltimoResultado() {
		return ultimoResultado;
	}

	/**
	 * Crea el gestor de la conexión con el servidor; si ya existe, vuelve a aplicar
	 * el proxy sin perder el contexto SSL.
	 */
	public void initConnection() {
		LOG.debug("Inicio initConnection.");
		// Only the first call creates the manager. Later calls only reapply the proxy, so the SSL
		// context built by initSSL is kept.
		if (connectionLexnet == null) {
			connectionLexnet = new ConnectionLexnet(this);
		} else {
			connectionLexnet.configProxy();
		}
	}

	/**
	 * Inicia la conexión SSL (1: sin certificado de cliente, 2: con el
	 * certificado de la tarjeta) y, si se consigue, carga la web.
	 */
	public void connectionSSL(final int sslType, final char[] password) {
		try {
			// A false result only logs, and the web is loaded only when initSSL succeeds.
			// NoCertificateException is the only exception turned into a user message here; any
			// other exception reaches the caller.
			if (connectionLexnet.initSSL(sslType, password)) {
				model.loadWeb(sslType);
			} else {
				LOG.error("No se ha podido iniciar la conexión SSL de tipo " + sslType);
			}
		} catch (final NoCertificateException e) {
			LOG.error("No hay ningún certificado válido para el acceso.", e);
			model.showError(Config.getLanguageProperty("javaFX.error.no.certificates.found"));
		}
	}

	public boolean hayConexion(final String url) {
		return connectionLexnet.hayConexion(url);
	}

	public void configProxy() {
		connectionLexnet.configProxy();
	}

	public SSLContext getSSLContext() {
		return connectionLexnet.getSSLContext();
	}

	/**
	 * Una URL es adecuada si va por https al servidor de la aplicación.
	 */
	public boolean protocoloAdecuado(final String url) {
		final String servidor = ConnectionLexnet.getServerUrl();
		return url != null && servidor.startsWith("https://")
				&& (url.equals(servidor) || url.startsWith(servidor + "/"));
	}

	public Image getIconoLexnet() {
		return model.getIconoLexnet();
	}

	public void saveProperties(final Properties properties) {
		model.saveProperties(properties);
	}

	public void defaultFolders() {
		model.defaultFolders();
	}

	/** Recarga en Config el fichero de idioma elegido en las propiedades. */
	public void cambiarPropertiesIdioma(final Properties properties) {
		// The new table is loaded completely before the current one is cleared. A missing or
		// unreadable file therefore leaves the previous language in place, and only a log entry is
		// written.
		try (InputStream is = Config.class
				.getResourceAsStream(Utils.getLanguageFile(properties.getProperty("idioma")))) {
			final Properties idioma = new Properties();
			idioma.load(is);
			Config.getLanguageProperties().clear();
			Config.getLanguageProperties().putAll(idioma);
		} catch (final Exception e) {
			LOG.error("No se ha podido cargar el fichero de idioma.", e);
		}
	}

	/**
	 * Crea el zip de la incidencia: informe de texto (con los datos del usuario si
	 * la página tiene sesión), logs, captura de pantalla y página.
	 */
	public void creadorAdjuntoIncidencia(final String zip) {
		final String txt = model.getBaseUrl() + INFORME_TXT;
		final String[] sesion = datosSesionPagina();
		model.writeTxtReport(txt, sesion[0], sesion[1]);
		model.createZipReport(txt, zip);
	}

	/**
	 * Datos de sesión que publica la página de un usuario logado (datosSesion y
	 * datosSesionSuplantacion); "webInicio" si la página no tiene sesión.
	 */
	private String[] datosSesionPagina() {
		// The script runs on the JavaFX thread because WebEngine is used there, and this thread
		// blocks on the result. Called from the JavaFX thread itself, the queued task cannot run,
		// so the call waits the full 10 seconds and falls back.
		final FutureTask<String[]> tarea = new FutureTask<>(() -> {
			final WebEngine engine = SimpleSwingBrowser.getPrincipalWindow().getEngine();
			return new String[] {
					(String) engine.executeScript("typeof datosSesion == 'string' ? datosSesion : 'webInicio'"),
					(String) engine.executeScript(
							"typeof datosSesionSuplantacion == 'string' ? datosSesionSuplantacion : ''") };
		});
		Platform.runLater(tarea);
		try {
			// Con espera limitada: el hilo de JavaFX puede estar ocupado en un envío.
			return tarea.get(10, TimeUnit.SECONDS);
		} catch (final Exception e) {
			LOG.warn("No se han podido leer los datos de sesión de la página.", e);
			// Same values the scripts use when the page has no session.
			return new String[] { "webInicio", "" };
		}
	}

	/** Resumen (en hexadecimal) del fichero con el algoritmo dado. */
	public String calcularHash(final String path, final String algoritmo) {
		try {
			// The whole file is read into memory before hashing.
			final byte[] hash = MessageDigest.getInstance(algoritmo)
					.digest(FileUtils.readFileToByteArray(new File(path)));
			final StringBuilder sb = new StringBuilder();
			for (final byte b : hash) {
				// High nibble first. The & 0x0f keeps a negative byte's sign-extended bits out of
				// the index.
				sb.append(Config.getHexChars()[(b >> 4) & 0x0f]);
				sb.append(Config.getHexChars()[b & 0x0f]);
			}
			return sb.toString();
		} catch (final Exception e) {
			LOG.error("Error al calcular el hash del fichero " + path, e);
			// Any failure gives an empty string, including an unknown algorithm name or an
			// unreadable file.
			return "";
		}
	}

	public Object showComboCertificates(final Object[] objects) {
		return model.showComboCertificates(objects);
	}

	public Provider getProvider(final boolean esSoftware, final String driver) {
		return model.getProvider(esSoftware, driver);
	}

	public List<String> detectUserSOJVM() {
		return model.detectUserSOJVM();
	}

	public KeyStore createKeyStore2SignProcess(final Controller c, final List<String> configFileSunPKCS11) {
		return model.createKeyStore2SignProcess(c, configFileSunPKCS11);
	}

	public KeyStore log2lexNETWeb(final char[] pin) {
		return model.getKeyStoreForLogin(pin, this);
	}

	public List<SignerUnity> getCertificates() {
		return signerController.getCertificates();
	}

	/**
	 * Fija el certificado elegido y, en segundo plano, envía los recibís o firma
	 * y envía el escrito.
	 */
	public void setCertificateToSign(final SignerUnity signer, final boolean recibi) {
		// Stored before the task is queued, so the signing run finds this certificate.
		SignerController.setLastSignerCertificate(signer);
		// En el hilo de JavaFX: SignerController escribe en la página (WebEngine) durante el envío.
		Platform.runLater(new Lambda1Runnable(this, signer, recibi));
	}

	static void signAndSend(final Controller c, final SignerUnity signer, final boolean recibi) {
		c.firmarYEnviar(recibi);
	}

	private void firmarYEnviar(final boolean recibi) {
		// The receipts path returns before the try, so its finally does not run and
		// procesando(false) is not sent from here.
		if (recibi) {
			signerController.sendReceipts(this);
			return;
		}
		try {
			final FicheroCAdES fichero = signerController.signSubmission();
			// A null file means signing failed without an exception. The finally still ends the
			// processing state.
			if (fichero == null) {
				LOG.error("No se ha podido firmar el envío.");
				model.showError(Config.getLanguageProperty("javaFX.error.FirmarEnviar"));
				return;
			}
			ultimoResultado = signerController.sendDocument(fichero);
			if (ultimoResultado != null) {
				model.showConfirmation(this);
			}
		} catch (final MessageRuntimeException e) {
			LOG.error("No se ha podido firmar el envío.", e);
			model.showError(e.getMessage());
		} catch (final RuntimeException e) {
			LOG.error("Error al firmar y enviar el escrito.", e);
			model.showError(Config.getLanguageProperty("javaFX.error.FirmarEnviar"));
		} finally {
			procesando(false);
		}
	}

	/** Avisa a la página de que empieza o acaba un proceso. */
	public void procesando(final boolean enProceso) {
		// Queued on the JavaFX thread because the script runs in the WebEngine. When called from
		// firmarYEnviar, it runs after the current task ends.
		Platform.runLater(new Lambda0Runnable(this, enProceso ? "procesandoOn()" : "procesandoOff()"));
	}

	static void runPageScript(final Controller c, final String script) {
		try {
			// A page without the function only produces a warning, and the caller carries on.
			SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript(script);
		} catch (final Exception e) {
			LOG.warn("La página no atiende " + script, e);
		}
	}

	public void mostrarPantallaProgreso(final int[] pasos) {
		LOG.info("Proceso de " + pasos.length + " pasos.");
	}

	public void progressNext() {
		model.progressNext();
	}

	public void disablePantallaProgreso() {
		model.disablePantallaProgreso();
	}

	// Llamadas desde la página

	/** Lanza la tarea de firma de un escrito (false) o de los recibís (true). */
	public void firmar(final boolean recibi) {
		// run() is called directly, so the task runs on the caller's thread.
		new SignatureTask(this, recibi).run();
	}

	/** Vacía la lista de mensajes de los recibís. */
	public void limpiarMensajes() {
		model.setMensajes(new ArrayList<MensajeBean>());
	}

	/** Añade un mensaje: el nombre del recibí en el portal y el XML del mensaje. */
	public void addMensaje(final String pathDocPrincipal, final String strXML) {
		final MensajeBean mensaje = new MensajeBean();
		mensaje.setPathDocPrincipal(pathDocPrincipal);
		mensaje.setStrXML(strXML);
		getParametros().getNMensaje().add(mensaje);
	}
}
