/*
 * Chooses a security provider and certificate store for the running OS once per class load and
 * keeps them in shared static fields. Mac OS X tries three PKCS#11 token libraries in turn and
 * falls back to the system keychain; Linux-like systems build a PKCS#11 provider for the first
 * library found; Windows uses the MSCAPI personal store. Any failure there becomes a
 * KeyManagerException, so the class cannot be initialised at all. Each instance wraps a base
 * X509KeyManager and pins the client certificate to one alias: chooseClientAlias accepts only that
 * alias, getCertificateChain always answers for it, and the other methods pass straight through.
 */
package dorsaZo.src.u434u43e;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import dorsaZo.src.u440u43e.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Gestor de certificados
 * 
 */
public class LexnetKeyManager implements X509KeyManager {

    /**
     * Logger de la aplicacion
     */
    private static final Logger LOGGER = LogManager.getLogger(LexnetKeyManager.class);

    /**
     * Proveedor de seguridad
     */
    private static Provider provider;

    /**
     * Almacen de certificados.
     */
    private static KeyStore keyStore;
	
	/**
	 * Base key manager
	 */
	private X509KeyManager baseKeyManager;
	
	/**
	 * Alias
	 */
	private String alias;

	static {
		LOGGER.debug("Init LexnetKeyManagerDllOff:");
		try {
			String osName = System.getProperty("os.name");
			if (osName.startsWith("Mac OS X")) {
			    Provider providerAux = null;
			    KeyStore keyStoreAux = null;
			    // A library is tried only if its file exists and no earlier library produced a
			    // usable store; the order of preference is fnmtdnie, then bit4id, then OpenSC. On
			    // this first check providerAux is still null.
			    if (new File("/Library/Libpkcs11-fnmtdnie/lib/Libpkcs11-fnmtdnie.so").exists() && providerAux == null) {
			        LOGGER.debug("Path Provider -> /Library/Libpkcs11-fnmtdnie/lib/Libpkcs11-fnmtdnie.so");
			        providerAux = createProviderFromPath("/Library/Libpkcs11-fnmtdnie/lib/Libpkcs11-fnmtdnie.so");		        
			        keyStoreAux = loadKeyStore(providerAux, "PKCS11");
			        // A null store means the token could not be opened with this provider, so the
			        // provider is dropped and the next library gets its turn.
			        if (keyStoreAux == null) {
			            providerAux = null;
			        }
			    }
			    if (new File("/Library/bit4id/pkcs11/libbit4ipki.dylib").exists() && providerAux == null) {
			        LOGGER.debug("Path Provider -> /Library/bit4id/pkcs11/libbit4ipki.dylib");
			        providerAux = createProviderFromPath("/Library/bit4id/pkcs11/libbit4ipki.dylib");
			        keyStoreAux = loadKeyStore(providerAux, "PKCS11");
			        if (keyStoreAux == null) {
			            providerAux = null;
			        }
			    }	
			    if (new File("/Library/OpenSC/lib/opensc-pkcs11.so").exists() && providerAux == null) {
			        LOGGER.debug("Path Provider -> /Library/OpenSC/lib/opensc-pkcs11.so");
			        providerAux = createProviderFromPath("/Library/OpenSC/lib/opensc-pkcs11.so");
			        keyStoreAux = loadKeyStore(providerAux, "PKCS11");
			        if (keyStoreAux == null) {
			            providerAux = null;
			        }
			    }
			    // For example, with only OpenSC installed but its keystore failing to load,
			    // providerAux is null again at this point and the keychain is used.
			    if (providerAux == null) {
			        // Sin token PKCS#11 usable se recurre al llavero del sistema
			        providerAux = loadKeychainProvider();
				    keyStoreAux = loadKeyStore(providerAux, "KeychainStore");
			    }  
			    keyStore = keyStoreAux;
			    provider = providerAux;
				// The chosen provider is registered with Security for the whole JVM.
				Security.addProvider(provider);
			} else if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") >= 0) {
				// The first fnmtdnie library that exists wins; OpenSC is used when neither exists,
				// without checking that its file is there.
				if (new File("/usr/lib64/libpkcs11-fnmtdnie.so").exists()) {
					LOGGER.debug("Path Provider -> /usr/lib64/libpkcs11-fnmtdnie.so");
					provider = createPkcs11Provider(
						new ByteArrayInputStream(("name = SmartCard\r\nlibrary = /usr/lib64/libpkcs11-fnmtdnie.so\r\nattributes = compatibility\r\n").getBytes()));
				} else if (new File("/usr/lib/libpkcs11-fnmtdnie.so").exists()) {
					LOGGER.debug("Path Provider -> /usr/lib/libpkcs11-fnmtdnie.so");
					provider = createPkcs11Provider(
							new ByteArrayInputStream(("name = SmartCard\r\nlibrary = /usr/lib/libpkcs11-fnmtdnie.so\r\nattributes = compatibility\r\n").getBytes()));					
				} else {
					LOGGER.debug("Path Provider -> /usr/lib/opensc-pkcs11.so");
					provider = createPkcs11Provider(
							new ByteArrayInputStream(("name = SmartCard\r\nlibrary = /usr/lib/opensc-pkcs11.so\r\nattributes = compatibility\r\n").getBytes()));					
				}
				// The callback handler from KeyStorePinCallbackHandler supplies the PIN when the token keystore asks for
				// it.
				KeyStore.CallbackHandlerProtection callbackHandlerProtection = new KeyStore.CallbackHandlerProtection(new KeyStorePinCallbackHandler());
				String type = "PKCS11";
				// getKeyStore on this builder loads the token store, prompting for the PIN through
				// the handler above when needed.
				KeyStore.Builder builder = KeyStore.Builder.newInstance(type, provider, callbackHandlerProtection);
				keyStore = builder.getKeyStore();
				Security.addProvider(provider);
			} else if (osName.startsWith("Windows")) {
				String type = "Windows-MY";
				// SunMSCAPI is taken from the providers Security already holds, so it is not added
				// again; Windows-MY is the current user's personal certificate store.
				provider = Security.getProvider("SunMSCAPI");
				keyStore = KeyStore.getInstance(type, provider);
			} else {
				// Any other OS ends here, and the catch below wraps this exception in a second
				// KeyManagerException.
				throw new KeyManagerException("Provider not found for this OS[" + System.getProperty("os.name") + "]");
			}
			LOGGER.debug("Provider[" + provider.getName() + "] and KeyStore[" + keyStore.getType() + "] for OS["
					+ osName + "]");
			// The store is loaded with no stream and no password. Windows-MY needs this before it
			// can be read; stores from the other branches, already loaded by their builders, are
			// loaded again with the same arguments.
			keyStore.load(null, null);
		} catch (Exception e) {
			// Thrown from a static initializer, this reaches the first user of the class as an
			// ExceptionInInitializerError.
			throw new KeyManagerException("Error getting Provider and Keystore", e);
		}
	}
	
    /**
     * Creamos provider.
     * @param streamConfig datos de configuracion.
     * @return El proveedor.
     */
    private static Provider createPkcs11Provider(ByteArrayInputStream streamConfig) {
        // Each step returns null on failure and the chain stops there, so a missing class, a
        // missing constructor or a failed instantiation all end as a null return value.
        Provider prov = null;

        if (isProviderAvailable("PKCS11")) {
            Class<?> pkcs11Class = loadPkcs11Class();

            if (pkcs11Class != null) {
                Constructor<?> c = getPkcs11Constructor(pkcs11Class);
                if (c != null) {
                    prov = newProviderInstance(c, streamConfig);
                }
            }
		}

        return prov;
    }

    /**
     * Check if PKCS#11 provider is available.
     * Validamos que este cargado el Proveedor PKCS#11.
     * 
     * @param tipoDeProveedor Tipo de proveedor a validar.
     * @return true en caso de que este encontrado el proveedor.
     */
    private static boolean isProviderAvailable(final String tipoDeProveedor) {
        boolean available = false;

        try {
        	// Only the PKCS11 type is actually checked; any other type name is reported as
        	// available.
        	if (tipoDeProveedor.equals("PKCS11")) {
        		Class.forName("sun.security.pkcs11.SunPKCS11");
        	}
            available = true;
        } catch (Exception e) {
            LOGGER.info("Exception in isProviderAvaiable() - Clase SunPKCS11 NO se va a cargar.", e);
        }

        return available;
    }

    /**
     * Creamos provedor
     * @param c construtor
     * @param streamConfig datos de configuracion.
     * @return provedor
     */
	private static Provider newProviderInstance(final Constructor<?> c, final ByteArrayInputStream streamConfig) {
        Provider prov = null;

        try {
            // SunPKCS11 reads its name, library path and attributes from this stream; an exception
            // thrown by the constructor, such as for a bad library, arrives wrapped in
            // InvocationTargetException and is logged here.
            prov = (Provider) c.newInstance(streamConfig);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
			LOGGER.error("Archivo de configuracion del proveedor no encontrado.", e);
        }

        return prov;
    }

	/**
	 * @param pkcs11Class class
	 * @return PKCS#11
	 */
	private static Constructor<?> getPkcs11Constructor(final Class<?> pkcs11Class) {
		Constructor<?> c = null;
		try {
			// Only the one-argument InputStream constructor is looked up, matching the
			// configuration stream every caller builds.
			c = pkcs11Class.getConstructor(InputStream.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			LOGGER.error("Exception in getConstructor(InputStream.class)", e1);
		}
		return c;
	}

	/**
	 * Cargamos la clase SunPKCS11 sólo se puede hacer por reflexion
	 * @return SunPKCS11
	 */
	private static Class<?> loadPkcs11Class() {
		Class<?> pkcs11Class = null;
		try {
			pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
		} catch (ClassNotFoundException e2) {
			LOGGER.error("Exception ClassNotFoundException in Class.forName(\"sun.security.pkcs11.SunPKCS11\")", e2);
		}
		return pkcs11Class;
	}
	
    /**
     * Forzamos cargar el driver de certificados en memoria.
     * @return El proveedor de seguridad.
     */
    private static Provider loadKeychainProvider() {
        LOGGER.debug("Cargamos provider Applet KeychainStore ");
        Provider providerAux = null;
        try {
            // Para cargar el soporte del keystore keychain usamos como proveedor Apple
            providerAux = KeyStore.getInstance("KeychainStore", "Apple").getProvider();
        } catch (Exception e) {
            LOGGER.error("Dispone de provedor de certificado opensc-pkcs11, pero el token no pertenece al proveedor", e);
        }         
        return providerAux;
    }
    
    /**
     * Cargamos KeyStore
     * @param providerAux proveedor
     * @param keyStoreType tipo
     * @return keyStoreAux KeyStore
     */
    private static KeyStore loadKeyStore(final Provider providerAux, final String keyStoreType) {
        KeyStore keyStoreAux = null;
    	// The PIN callback is attached here too, so a token store can prompt for it while
    	// getKeyStore loads.
    	KeyStore.CallbackHandlerProtection callbackHandlerProtection = new KeyStore.CallbackHandlerProtection(new KeyStorePinCallbackHandler());
        KeyStore.Builder builder = KeyStore.Builder.newInstance(keyStoreType, providerAux, callbackHandlerProtection);
        try {
            // A failed load is logged and reported as null, which the Mac branch reads as a signal
            // to try the next library.
            keyStoreAux = builder.getKeyStore();
        } catch (KeyStoreException e) {
            LOGGER.error("Dispone de provedor de certificado libbit4ipki, pero el token no pertenece al proveedor", e);            
        }
        return keyStoreAux;
    }
    
    /**
     * Cargamos proveedor
     * @param path2DllFile ruta
     * @return proveedor
     */
    private static Provider createProviderFromPath(final String path2DllFile) {
        Provider providerAux = null;
        try {
            providerAux = Security.getProvider("SunPKCS11");            
            // Builds the same three-line configuration the Linux branch uses, with the given
            // library path; a failed creation yields null.
            providerAux = createPkcs11Provider(
                    new ByteArrayInputStream(("name = SmartCard" + "\r\n"
                            + "library = " + path2DllFile + "\r\n"
                            + "attributes = compatibility" + "\r\n").getBytes()));                                  
        } catch (NullPointerException e) {
            LOGGER.error("Archivo de configuracion del proveedor no encontrado.", e);
        } catch (ProviderException e) {
            LOGGER.error("El driver de configuracion del proveedor no encontrado.", e);            
        }
        return providerAux;
    }
	
    /**
     * Constructor
     * @param baseKM baseKeyManager
     * @param alias alias
     */
	public LexnetKeyManager(final X509KeyManager baseKM, final String alias) {
        // The base manager does every real alias lookup; alias is the single client certificate
        // this manager will offer.
        this.baseKeyManager = baseKM;
        this.alias = alias;
    }

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
		LOGGER.debug("Enter chooseClientAlias:");
		boolean aliasFound = false;
	    // Buscamos el certificado con alias[alias] en el keyType para los issuers esperados.
		for (int i = 0; i < keyType.length && !aliasFound; i++) {
			LOGGER.debug("CA's validas para " + keyType[i] + " " + Utils.principalsToString(issuers));
			// Aliases come from the base manager, filtered by key type and acceptable issuers; a
			// null array for a key type is skipped.
			String[] validAliases = this.baseKeyManager.getClientAliases(keyType[i], issuers);
			if (validAliases != null) {
		    	LOGGER.debug("Certificados de usuario validos para " + keyType[i] + " " + String.join(",",validAliases));
				// Example: with keyType {"RSA", "EC"} and alias "a1" listed among the RSA aliases,
				// both loops stop after the first type and "a1" is returned.
				for (int j = 0; j < validAliases.length && !aliasFound; j++) {
					if (validAliases[j].equals(this.alias)) {
						aliasFound = true;
					}
				}
			}
		}
		LOGGER.debug("Search of Certificate[" + this.alias + "] in store is " + aliasFound);
		if (aliasFound) {
			return this.alias;
		} else {
			// With no match the user sees this error, and the exception propagates out of key
			// selection instead of falling back to another certificate.
			LOGGER.error("El certificado seleccionado no es adecuado para el logado en el servidor.");
			SimpleSwingBrowser.showError("El certificado seleccionado no es adecuado para el logado en el servidor.");
			throw new KeyManagerException("Certificate[" + this.alias + "] not found");
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		LOGGER.debug("Enter chooseServerAlias:");
		return this.baseKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	@Override
	public X509Certificate[] getCertificateChain(final String keyType) {
		LOGGER.debug("Enter getCertificateChain:");
		// The argument is not used: the chain always belongs to the configured alias, which is the
		// only alias chooseClientAlias returns.
		return this.baseKeyManager.getCertificateChain(this.alias);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		LOGGER.debug("Enter getClientAliases");
		return this.baseKeyManager.getClientAliases(keyType, issuers);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	@Override
	public PrivateKey getPrivateKey(final String alias) {
		LOGGER.debug("Enter getPrivateKey:");
		// Unlike getCertificateChain, the requested alias is passed through unchanged.
		return this.baseKeyManager.getPrivateKey(alias);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		LOGGER.debug("Enter getServerAliases:");
		return this.baseKeyManager.getServerAliases(keyType, issuers);
	}

}
