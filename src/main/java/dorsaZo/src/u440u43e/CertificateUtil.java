/*
 * Turns a generic certificate into an X509Certificate by re-parsing its encoded bytes with an
 * X.509 certificate factory. Any failure is logged and yields null instead of an exception.
 */
package dorsaZo.src.u440u43e;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase para utilidades relacionadas con certificados
 *
 */
public class CertificateUtil {
	private static final Logger LOGGER = LogManager.getLogger(CertificateUtil.class);

	/**
	 * Convert Certificate to X509Certificate
	 * 
	 * @param certificateIn Certificate to convert
	 * @return a X509Certificate object
	 **/
	public static X509Certificate toX509Certificate(Certificate certificateIn) {

		// Stays null when any step fails, so callers must check the result for null.
		X509Certificate x509cert = null;

		// A null argument throws here, and bytes that do not parse as X.509 throw in
		// generateCertificate; the catch below handles both.
		try (ByteArrayInputStream in = new ByteArrayInputStream(certificateIn.getEncoded())) {

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

			x509cert = (X509Certificate) certificateFactory.generateCertificate(in);

		} catch (Exception e) {
			LOGGER.error(
					"Exception Exception in util.CertificateUtil.parseX509Certificate()",e);
		}

		return x509cert;
	}


	private CertificateUtil() {
		// Throwing also blocks instantiation through reflection.
		throw new IllegalStateException("CertificateUtil.class");
	}
}
