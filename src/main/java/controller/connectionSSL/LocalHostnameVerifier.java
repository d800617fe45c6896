/*
 * Hostname verifier that loadLocalhost installs. verify passes every check to
 * ConnectionLexnet.verifyHostname, so only hosts the local-host test accepts pass.
 */
package controller.connectionSSL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class LocalHostnameVerifier implements HostnameVerifier {
		/**
		 * Instancia compartida del verificador.
		 */
		public static final LocalHostnameVerifier INSTANCE = new LocalHostnameVerifier();

		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return ConnectionLexnet.verifyHostname(s, sslSession);
		}
	}
