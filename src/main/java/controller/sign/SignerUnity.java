package controller.sign;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * The Class SignerUnity.
 */
public class SignerUnity {

	/**
	 * Certificado.
	 */
	private Certificate certificate = null;

	/**
	 * Clave privada que corresponde con el certificado.
	 */
	private PrivateKey privateKey = null;

	/**
	 * Cadena de certificacion.
	 */
	private Certificate[] certificateChain = null;

	/**
	 * Alias del certificado seleccionado.
	 */
	private String alias = null;

	/**
	 * Devuelve el alias del certificado asignado actualmente.
	 * 
	 * @return Cadena con el alias del certificado.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Asigna el alias del certificado actual.
	 * 
	 * @param aliasCert
	 *            Alias del certificado.
	 */
	public void setAlias(String aliasCert) {
		alias = aliasCert;
	}

	/**
	 * Devuelve el certificado asignado.
	 * 
	 * @return Certificado correspondiente al usuario.
	 */
	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Asigna el certificado correspondiente al usuario.
	 * 
	 * @param certificado Certificado.
	 */
	public final void setCertificate(final Certificate certificado) {
		certificate = certificado;
	}

	/**
	 * Devuelve la clave privada asignada.
	 * 
	 * @return Clave privada.
	 */
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Asigna la clave privada.
	 * 
	 * @param clave La clave privada.
	 */
	public final void setPrivateKey(final PrivateKey clave) {
		this.privateKey = clave;
	}

	/**
	 * Devuelve la cadena de certificacion.
	 * 
	 * @return Cadena de certificacion.
	 */
	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * Asigna la cadena de certificacion.
	 * 
	 * @param cadenaDeCertificacion
	 *            Cadena de certificacion.
	 */
	public void setCertificateChain(
			final Certificate[] cadenaDeCertificacion) {
		this.certificateChain = cadenaDeCertificacion;
	}

	/**
	 * Devuelve un boolean indicando si se ha podido recoger los parametros
	 * necesarios para su uso en la firma.
	 * 
	 * @return El estado de los datos de la firma.
	 */
	public boolean isComplete() {
		// All four parts must be set before the unit can sign; an empty alias still counts as set,
		// only null fails.
		return privateKey != null && certificateChain != null && certificate != null && alias != null;
	}

	/**
	 * Devuelve una descripcion del certificado para su empleo en la seleccion de certificados.
	 * 
	 * @return Descripcion del certificado.
	 */
	@Override
	public String toString() {
		// Assumes the certificate is an X509Certificate and not null; any other type throws
		// ClassCastException here, before the issuer check.
		if (((X509Certificate) certificate).getIssuerDN() != null) {
			// Only the first comma-separated part of the issuer name is shown, e.g. "CN=Some CA"
			// from "CN=Some CA, O=Org, C=ES".
			final String[] aux = ((X509Certificate) certificate).getIssuerDN().toString().split(",");
			String auxSort = aux[0];
			String aliasSort = alias;

			// Long parts are cut to 47 characters plus "...", so the shown text is at most 50
			// characters.
			if (aux[0].length() > 50) {
				auxSort = auxSort.substring(0, 47) + "...";
			}
			// The alias is dereferenced here, so toString throws if no alias was set.
			if (alias.length() > 50) {
				aliasSort = aliasSort.substring(0, 47) + "...";
			}
			// The expiry date is shown as day-month-year, e.g. 31-12-2030.
			return aliasSort + " - [" + auxSort + "] - Válido hasta " + new SimpleDateFormat("dd-MM-yyyy").
					format(((X509Certificate) certificate).getNotAfter());
		} else {
			return "Certificado no valido";
		}
	}
}
