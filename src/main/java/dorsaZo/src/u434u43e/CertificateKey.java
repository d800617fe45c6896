package dorsaZo.src.u434u43e;

import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;

/**
 * Certificate Key class
 * 
 */
public class CertificateKey {

	/**
	 * subjectDN
	 */
	private String subjectDN;
	
	/**
	 * serialNumber
	 */
	private String serialNumber;
	
	/**
	 * issuerDN
	 */
	private String issuerDN;
	
	/**
	 * tipo
	 */
	private int type;
	
	/**
	 * Constructor
	 * @param subjectDN subject
	 * @param serialNumber serial
	 * @param issuerDN DN of the issuer
	 */
	public CertificateKey(String subjectDN, String serialNumber,  String issuerDN) {
		// ", " is collapsed to "," so "CN=A, O=B" and "CN=A,O=B" give the same DN string.
		this.subjectDN = subjectDN != null ? subjectDN.replaceAll(", ", ",") : null;
		this.serialNumber = serialNumber;
		this.issuerDN = issuerDN != null ? issuerDN.replaceAll(", ", ",") : null;
		// Runs last, after both DNs are normalised, because the type lookup keys off issuerDN.
		this.type = resolveType();
	}

	/**
	 * Overwrite equal, test id objecto CertificateKey
	 * @param aObject objecto
	 * @return true si coincide el numero de serie
	 */
	@Override
	public boolean equals(Object aObject) {
		if (!(aObject instanceof CertificateKey)) {
			return false;
		}
		CertificateKey certificateKey = (CertificateKey) aObject;

		// Equality uses only the serial number, compared ignoring case; two nulls count as equal.
		if (serialNumber == null && certificateKey.serialNumber != null) {
		    return false;
		}
		else if (serialNumber != null) {
		    if (certificateKey.serialNumber == null) {
		        return false;
		    }
		    else if (!serialNumber.equalsIgnoreCase(certificateKey.serialNumber)) {
		        return false;
		    }
		}

		return true;
	}

	/**
	 * Overwrite hashCode map
	 * @return int code
	 */
	@Override
	public int hashCode() {
		int hasCode = 0;

		if (serialNumber != null) {
			// Only the serial, upper-cased, as equals compares it ignoring case.
			hasCode += serialNumber.toUpperCase().hashCode();
		}

		return hasCode;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the issuerDN
	 */
	public String getIssuerDN() {
		return issuerDN;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The closing bracket of the issuer sits after TYPE, so output reads ISSUER_DN[x-TYPE1].
		return MessageFormat.format("SUBJECT_DN[{0}]-SERIAL_NUMBER[{1}]-ISSUER_DN[{2}-TYPE{3}]",
				new Object[] { subjectDN, serialNumber, issuerDN, type });
	}

	/**
	 * @return tipo
	 */
	private int resolveType() {
		// Result is a bit set: 1 when the subject matches the sign pattern, 2 when it matches the
		// authenticate pattern, 3 for both.
		int result = 0;

		try {
			if (issuerDN == null) {
				return result;
			}
			// Property key is the issuer's Base64 form without padding, upper-cased, between
			// "security.certificates." and ".sign.regexp".
			String singREGEXP = dorsaZo.src.u440u43e.Config.CONFIG_PROPERTIES.getProperty(
					"security.certificates." + new String(Base64.encodeBase64(issuerDN.getBytes())).replaceAll("=", "")
							.toUpperCase()	+ ".sign.regexp");
			String autenticateREGEXP = dorsaZo.src.u440u43e.Config.CONFIG_PROPERTIES.getProperty("security.certificates."
					+ new String(Base64.encodeBase64(issuerDN.getBytes())).replaceAll("=", "").toUpperCase()
					+ ".autenticate.regexp");

			if (subjectDN == null) {
				return result;
			}
			// A missing property gives a null pattern, which makes matches throw and lands in the
			// catch.
			if (subjectDN.matches(singREGEXP)) {
				result++;
			}
			if (subjectDN.matches(autenticateREGEXP)) {
				result += 2;
			}
		} catch (Exception e) {
			// Any failure marks the certificate as usable for both purposes.
			result = 3;
		}

		return result;
	}

}
