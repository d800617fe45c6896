package dorsaZo.src.u43au430u442u44c;

import dorsaZo.src.u440u43e.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import model.beans.BeanParametros;

/**
 * Base de los servicios de transferencia con el servidor: URL, raíz de
 * contexto, cookie de sesión, token CSRF y control de acceso.
 */
public abstract class AbstractTransferService {

	/** URL del servidor (https.url). */
	protected final URL url;

	/** Raíz de contexto (https.url.contextroot). */
	protected final String contextRoot;

	/** Cabecera Cookie con la sesión. */
	protected final String cookie;

	/** Token CSRF. */
	protected final String csrfToken;

	/** Control de acceso. */
	protected final String accessControl;

	/** Parámetros de la sesión. */
	protected final BeanParametros parametros;

	protected AbstractTransferService(final Properties configuracion, final Properties propiedades,
			final BeanParametros parametros) throws HttpsTransferException {
		try {
			this.url = new URL(propiedades.getProperty("https.url"));
		} catch (final MalformedURLException e) {
			throw new HttpsTransferException("URL del servidor mal formada: " + propiedades.getProperty("https.url"), e);
		}
		// A missing context root defaults to empty, so request paths start at "/upload.do".
		this.contextRoot = propiedades.getProperty("https.url.contextroot", "");
		this.cookie = "JSESSIONID=" + propiedades.getProperty("cookie.jsessionid");
		// The CSRF token and access control are captured once here. A service built before a
		// session change keeps the old values.
		this.csrfToken = parametros.getCsrfToken();
		this.accessControl = Utils.buildAccessControl(parametros);
		this.parametros = parametros;
	}
}
