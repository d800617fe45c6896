package controller.sign;

import controller.Controller;

import es.gob.afirma.core.AOException;
import es.gob.afirma.core.signers.AOSigner;
import es.gob.afirma.signers.cades.AOCAdESSigner;
import es.gob.afirma.signers.pades.AOPDFSigner;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;

import model.beans.BeanParametros;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import view.SimpleSwingBrowser;

/**
 * The Class SignatureUtils.
 */
public final class SignatureUtils {

	/**
	 * Constructor.
	 */
	private SignatureUtils() {
		// No se hace nada en el constructor.
	}

	/** LOG. */
	private static final Logger LOG = LogManager.getLogger(SignatureUtils.class);

	/**
	 * Lista con los proveedores de certificados cargados.
	 */
	private static ArrayList<String> loadedProviders = new ArrayList<>();

	/**
	 * Extrae los alias de los certificados alojados en el keyStore asignado.
	 * 
	 * @param ks
	 *            El KeyStore actualmente cargado.
	 * @return Enumeration con String con los alias de los certificados de un "KeyStore".
	 */
	public static Enumeration<String> getAliases(KeyStore ks) {
		try {
			if (ks == null) {
				// A null store gives null rather than an empty enumeration; callers must check for
				// null.
				return null;
			} else {
				return ks.aliases();
			}
		} catch (KeyStoreException e) {
			LOG.error("Excepcion en el KeyStore al intentar extraer los alias de los certificados almacenados.", e);
			SimpleSwingBrowser.showError("Se ha producido un error al "
					+ "obtener los alias del almacen de certificados.");
			return null;
		}
	}

	/**
	 * Crea un repositorio de certificados (KeyStore).
	 * 
	 * @param controller Controller actual.
	 * @param esSoftware
	 *            Si es software o no.
	 * @param provider
	 *            El proveedor a emplear.
	 * @return KeyStore or (null if error).
	 */
	public static KeyStore createKeyStore(Controller controller, boolean esSoftware, Provider provider) {
		KeyStore ks = null;
		int errores = 0;
		// The processing state is switched off before the loop, since a PKCS11 login may prompt
		// the user through the callback.
		if (Utils.isCorrectPkcs11Library()) {
			controller.procesando(Boolean.FALSE);
		}
		// At most 4 attempts are made; after four failures null is returned, and the "Creado
		// KeyStore" log line is still written.
		while ((ks == null) && errores < 4) {
			if (esSoftware) {
				ks = createWindowsKeyStore(provider);
				if (ks == null) {
					errores++;
				}
			} else {
				// A new callback and builder are made on each attempt, so every retry asks for the
				// PIN again.
				final dorsaZo.src.u412.PinCallbackHandler callback = new dorsaZo.src.u412.PinCallbackHandler(controller);
				final KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(callback);
				final KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, chp);
				try {
					ks = builder.getKeyStore();
				} catch (KeyStoreException e) {
					LOG.error("Error generando el keyStore.", e);
					try {
						// The token info is queried after a failure only to log a PKCS11 error if
						// the token is unreachable; its result is ignored.
						if (controller.getModel().getPkcs11() != null) {
							controller.getModel().getPkcs11().C_GetTokenInfo(controller.getModel().getSlot());
						}
					} catch (PKCS11Exception e1) {
						LOG.error("Error obteniendo informacion del token " + controller.getModel().getSlot(), e1);
					}
					errores++;
				} catch (ProviderException e) {
					LOG.error("Error generando el keyStore, en el proveedor de certificados.", e);
					try {
						if (controller.getModel().getPkcs11() != null) {
							controller.getModel().getPkcs11().C_GetTokenInfo(controller.getModel().getSlot());
						}
					} catch (PKCS11Exception e1) {
						LOG.error("Error obteniendo informacion del token " + controller.getModel().getSlot(), e1);
					}
					errores++;
				}
			}
		}
		LOG.info("Creado KeyStore.");
		return ks;
	}

	/**
	 * Generar el keyStore de windows.
	 * 
	 * @param provider
	 *            Proveedor del KeyStore (si se tiene).
	 * @return El KeyStore
	 */
	private static KeyStore createWindowsKeyStore(final Provider provider) {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("Windows-MY", provider);
			// Loading with null stream and password opens the system store as it stands, without a
			// file or a password.
			ks.load(null, null);
		} catch (KeyStoreException e) {
			LOG.error("Error generando el keyStore.", e);
			return null;
		} catch (ProviderException e) {
			LOG.error("Error generando el keyStore, en el proveedor de certificados.", e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error generando el keyStore, no existe el algoritmo indicado "
					+ "en el almacen de certificados.", e);
			return null;
		} catch (CertificateException e) {
			LOG.error("Error generando el keyStore, no es posible recoperar los certificados.", e);
			return null;
		} catch (IOException e) {
			LOG.error("Error generando el keyStore de entrada/salida, "
					+ "en el proveedor de certificados.", e);
			return null;
		}
		return ks;
	}

	/**
	 * Carga el driver de administracion del token.
	 * 
	 * @param controller Controller actual.
	 * @param esSoftware
	 *            Si es software o no.
	 * @param driver
	 *            Cadena que se empleara para cargar el driver.
	 * @return El proveedor ya cargado.
	 */
	@SuppressWarnings("sunapi")
	public static Provider loadProvider(Controller controller,
			final boolean esSoftware, final String driver) {
		LOG.debug("Se va a obtener el proveedor de certificados.");
		Provider provider = controller.getProvider(esSoftware, driver);

		if (provider != null) {
			LOG.info("Se va a cargar el proveedor." + provider.getName());

			try {
				// The driver text must have its library path on its second line, as "library =
				// <path>"; with fewer lines this throws ArrayIndexOutOfBoundsException, which is
				// not caught here.
				controller.getModel().setPkcs11(PKCS11.getInstance(driver.split("\n")[1].substring("library = ".length()),
						"C_GetFunctionList", null, false));
				if (controller.getModel().getPkcs11() != null) {
					// Only slots with a token present are listed, and only the first one is used
					// for the session.
					final long[] slotList = controller.getModel().getPkcs11().C_GetSlotList(true);
					long sessionhandle = 0;
					if (slotList != null && slotList.length > 0) {
						// CKF_SERIAL_SESSION alone opens a read-only serial session.
						sessionhandle = controller.getModel().getPkcs11().C_OpenSession(
								slotList[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null);

						// The session handle stays 0 when no slot has a token; logoutToken uses 0
						// to skip logout.
						controller.getModel().setSessionHandle(sessionhandle);
						controller.getModel().setSlot(slotList[0]);
					}
				}
			} catch (IOException e) {
				LOG.error("Fallo de entrada salida de datos.", e);
			} catch (PKCS11Exception e) {
				LOG.error("Fallo de proveedor PKCS11.", e);
			}

			try {
				// se borra el proveedor por si estaba cargado y se vuelve a insertar.
				Security.removeProvider(provider.getName());
				Security.addProvider(provider);

				if (provider != null) {
					if (provider.getName().
							equals(
									"SunPKCS11-DRIVER-Windows-TIF-version-64bits-JVM-64bits")) {
						// Only these two named providers get their "lib" property set to the
						// library path from the driver text.
						provider.setProperty("lib",
								driver.split("\n")[1].substring("library = ".length()));
					} else {
						if (provider.getName().equals("SunPKCS11-DRIVER-Windows-TIF-version-32bits")) {
							provider.setProperty("lib",
									driver.split("\n")[1].substring("library = ".length()));
						}
					}
				}
				// Names are added on every load, so the same name can appear more than once.
				loadedProviders.add(provider.getName());
			} catch (NullPointerException e) {
				LOG.error("El proveedor a cargar es nulo. esSoftware:"
						+ esSoftware + " driver: " + driver, e);
				return null;
			}
			logProviderLoad(provider.getName(), driver.split("\n"));
		}
		return provider;
	}

	/**
	 * Mensaje informando del tipo de proveedor cargado.
	 * @param providerName Nombre del proveedor.
	 * @param providerPath Array con los datos de configuración del proveedor.
	 */
	private static void logProviderLoad(final String providerName, final String[] providerPath) {
		// SunMSCAPI is the Windows certificate store provider, used here for user login and not
		// for signing.
		if (providerName.equals("SunMSCAPI")) {
			LOG.printf(Level.INFO, "Proveedor de Windows [" + providerName
					+ "] cargado para el login del usuario.");
		} else {
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				LOG.printf(Level.INFO, "Dll del proveedor "
						+ "[" + providerName + "] cargada con las siguientes "
						+ "propiedades para realizar la firma del documento.%n"
						+ "Propiedades: %n--"
						+ ">" + Arrays.toString(providerPath));
			} else {
				LOG.printf(Level.INFO, "Dll del proveedor "
						+ "[" + providerName + "] cargada con las siguientes "
						+ "propiedades.%n"
						+ "Propiedades: %n-->" + Arrays.toString(providerPath));
			}
		}
	}

	/**
	 * Deteniendo la sesión de uso del token.
	 * 
	 * @param controller Controller actual.
	 */
	public static void logoutToken(final Controller controller) {
		if (controller.getModel().getPkcs11() != null) {
			try {
				// The token info call's result is unused; a failure is only logged and the logout
				// goes on.
				controller.getModel().getPkcs11().C_GetTokenInfo(controller.getModel().getSlot());
			} catch (PKCS11Exception e1) {
				LOG.error("Error en PKCS11 token: ", e1);
			}
		}
		if (controller.getModel().getPkcs11() != null && controller.getModel().getSessionHandle() != 0L) {
			try {
				// Logout comes before closing the session, because after the close the handle is
				// no longer valid for logout.
				controller.getModel().getPkcs11().C_Logout(controller.getModel().getSessionHandle());
				controller.getModel().getPkcs11().C_CloseSession(controller.getModel().getSessionHandle());
			} catch (PKCS11Exception e) {
				LOG.error("Error en PKCS11: ", e);
			}
		}
		removeProviders();
		Runtime.getRuntime().gc();
		LOG.info("Salimos de 'borrarProveedores'.");
	}

	/**
	 * Borra los proveedores actualmente cargados en JAVA.
	 */
	public static void removeProviders() {
		LOG.info("Entramos en 'borrarProveedores'.");
		for (final Provider p : Security.getProviders()) {
				// Every provider whose name contains "PKCS11" is removed, including ones not
				// loaded through loadProvider.
				if (p.getName().contains("PKCS11")) {
					Security.removeProvider(p.getName());
					LOG.info("Se ha borrado el proveeedor: " + p.getName());
					// Clearing the removed provider drops its registered services, so a reference
					// still held elsewhere cannot go on using them.
					p.clear();
				}
		}
		Runtime.getRuntime().gc();
		LOG.info("Salimos de 'borrarProveedores'.");
	}

	/**
	 * Crea las propiedades necesarias para realizar la firma CADES.
	 * @return Properties de la firma.
	 */
	private static Properties createCadesProperties() {
		final Properties p = new Properties();
		// Explicit mode gives a detached signature that does not embed the signed data.
		p.put("mode", "explicit");
		p.put("format", "CAdES");

		p.setProperty("precalculatedHashAlgorithm", "SHA-256");
		// The policy hash is SHA-256 over the bytes of the identifier string itself,
		// Base64-encoded.
		final String policyIdentifier = "1.3.6.1.4.1.34557.1.6.1.1.0";
		p.setProperty("policyIdentifier", policyIdentifier);

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Exception NoSuchAlgoritmException de cargarPropiedadesFirma2", e);
		}
		if (digest != null) {
			// getBytes uses the platform charset; for this ASCII-only identifier the bytes are the
			// same on every platform.
			digest.update(policyIdentifier.getBytes());

			// If SHA-256 is not available, the policy identifier is sent without its hash or hash
			// algorithm.
			p.setProperty("policyIdentifierHash", Base64.encodeBase64String(digest.digest()));
			p.setProperty("policyIdentifierHashAlgorithm", "SHA-256");

			digest.reset();
		}
		return p;
	}
	
	/**
	 * Carga las propiedades de la firma en un objeto Properties.
	 * @param certificate Certificado
	 * @param parametros BeanParametros
	 *
	 * @return Properties Propiedades de la firma
	 */
	private static Properties createPadesProperties(final Certificate certificate,
			final BeanParametros parametros) {
		
		final Properties extraParams = new Properties();
		extraParams.setProperty("format", "Adobe PDF");
		extraParams.setProperty("mode", "implicit");
		// Lets a PDF that already carries signatures of unregistered types be signed again.
		extraParams.setProperty("allowCosigningUnregisteredSignatures", "true");
		extraParams.setProperty("signatureSubFilter", "ETSI.CAdES.detached");
		
		setVisualProperties(extraParams, certificate, parametros);

		final String policyIdentifier = "1.3.6.1.4.1.34557.1.6.1.1.0";
		extraParams.setProperty("policyIdentifier", policyIdentifier);

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Algoritmo de la firma no encontrado.");
		}
		if (digest != null) {
			digest.update(policyIdentifier.getBytes());
			extraParams.setProperty("policyIdentifierHash",
					Base64.encodeBase64String(digest.digest()));
			digest.reset();
		}

		// Unlike the CAdES case, the hash algorithm is set even when no hash could be computed.
		extraParams.setProperty("policyIdentifierHashAlgorithm", "SHA-256");
		
		return extraParams;
	}

	/**
	 * Metodo actual con el que se crea un "Content" con la firma PAdES.
	 * @param fichero Fichero a firmar
	 * @param signerUnity SignerUnity
	 * @param parametros BeanParametros
	 *
	 * @return Byte[] Firma
	 */
	public static byte[] signPades(byte[] fichero, final SignerUnity signerUnity,	final BeanParametros parametros) {
		final AOSigner signer = new AOPDFSigner();
		final Properties extraParams = createPadesProperties(signerUnity.getCertificate(), parametros);
		byte[] result = null;

		try {
			// Any failure is only logged; the caller gets null and must check for it.
			result = signer.sign(
					fichero,
					"SHA256withRSA",
					signerUnity.getPrivateKey(),
					signerUnity.getCertificateChain(),
					extraParams);
		} catch (AOException e) {
			LOG.error("Error durante la firma del documento principal.", e);
		} catch (IOException e) {
			LOG.error("Error de lectura/escritura durante la firma del documento principal,", e);
		}
		LOG.info("GENERADA FIRMA MAC PADES LIBRERÍAS AFIRMA");
		return result;
	}
	
	/**
	 * Crea un "Content" con la firma.
	 * @param fichero Fichero a firmar
	 * @param signerUnity SignerUnity
	 * @param typeSign Tipo de firma
	 * @param parametros BeanParametros
	 *
	 * @return Byte[] Firma
	 */
	public static byte[] sign(byte[] fichero,
			final SignerUnity signerUnity, final int typeSign,
			final BeanParametros parametros) {
		// Type 0 selects PAdES; any other value selects CAdES.
		if (typeSign == 0) {
			return signPades(fichero, signerUnity, parametros);
		} else {
			return signCades(fichero, signerUnity);
		}
	}
	
	/**
	 * Metodo actual con el que se crea un "Content" con la firma.
	 * @param fichero Fichero a firmar
	 * @param signerUnity SignerUnity
	 *
	 * @return Byte[] Firma
	 */
	private static byte[] signCades(final byte[] fichero, final SignerUnity signerUnity) {
		final AOSigner signer = new AOCAdESSigner();

		final Properties extraParams = createCadesProperties();
		byte[] result = null;

		try {
			result = signer.sign(fichero, "SHA256withRSA",
					signerUnity.getPrivateKey(), signerUnity.getCertificateChain(), extraParams);
		} catch (AOException e) {
			LOG.error("Error durante la firma del documento principal.", e);
		} catch (IOException e) {
			LOG.error("Error de lectura/escritura durante la firma del documento principal,", e);
		}
		LOG.info("GENERADA FIRMA MAC PADES LIBRERÍAS AFIRMA");
		return result;
	}

	/**
	 * Método para establecer las propiedades visuales de la firma según los parámetros y el certificado.
	 *
	 * @param extraParams Propiedades adicionales al certificado
	 * @param certificate Certificado
	 * @param parametros BeanParametros
	 */
	private static void setVisualProperties(Properties extraParams, Certificate certificate,
			BeanParametros parametros) {
		try {

			// When the parameter matches Config.STEP_3, no visible signature box is added.
			if ((parametros.getVisibleFirmaPades() != null)
					&& (parametros.getVisibleFirmaPades().equals(Config.STEP_3))) {
			} else {
				if (!Utils.isPseudonym(dorsaZo.src.u440u43e.CertificateUtil.toX509Certificate(certificate))) {
					// The box spans PDF points 5,0 to 300,60, near the lower-left corner of page
					// 1.
					extraParams.setProperty("signaturePositionOnPageLowerLeftX", "5");
					extraParams.setProperty("signaturePositionOnPageLowerLeftY", "0");
					extraParams.setProperty("signaturePositionOnPageUpperRightX", "300");
					extraParams.setProperty("signaturePositionOnPageUpperRightY", "60");
					extraParams.setProperty("layer2FontSize", "9");
					extraParams.setProperty("layer2FontFamily", "0");
					extraParams.setProperty("layer2FontStyle", "0");
					extraParams.setProperty("layer2FontColor", "black");
					extraParams.setProperty("signaturePage", "1");
					extraParams.setProperty("layer2Text", parametros.getTextoFirmaPades());
				}
			}
		} catch (Exception e) {
			LOG.error("Error cargarPropiedadesVisualizacionFirma ", e);
		}
	}
}
