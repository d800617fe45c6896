package controller.sign;

import controller.Controller;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The Class SignatureTask.
 */
public class SignatureTask {

	/**
	 * Controller actual.
	 */
	private Controller controller;

	/**
	 * Indica si se ha realizado la llamada desde el "Panel del receptor" o desde
	 * el "panel del emisor".
	 */
	private boolean received;

	/**
	 * Constructor de la clase SignatureTask.
	 * 
	 * @param controlador Controller actual.
	 * @param recibi Indica si se ha realizado la llamada desde el "Panel del receptor" o desde el "panel del emisor".
	 */
	public SignatureTask(final Controller controlador, final boolean recibi) {
		received = recibi;
		// The proxy is configured before the SSL context is read, so that later HTTPS calls use
		// both.
		controlador.configProxy();
		final SSLContext context = controlador.getSSLContext();
		// This replaces the default socket factory for every HttpsURLConnection in the JVM, not
		// only for this task.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		this.controller = controlador;
	}

	/**
	 * Metodo que lanza la tarea de firmar.
	 */
	public void run() {
		// The certificate list is read at run time, not in the constructor, so certificates loaded
		// in between are included.
		final List<SignerUnity> certificates = controller.getCertificates();
		new dorsaZo.src.u433u443.CertificateSelectionDialog(certificates, controller, received);
	}
}
