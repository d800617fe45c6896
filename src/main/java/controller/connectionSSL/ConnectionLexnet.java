/*
 * Sets up the JVM-wide HTTPS settings used to reach the server. Construction applies proxy system
 * properties and, when configured, a default proxy Authenticator. initSSL then builds a TLS
 * SSLContext whose socket factory becomes the HttpsURLConnection default. Its trust managers check
 * server chains only against the application's own trust store. For client authentication, the key
 * managers are limited to the certificate alias the user picks from the valid ones. hayConexion
 * probes a URL through those defaults and turns some handshake and socket failures into specific
 * runtime exceptions; each initSSL call replaces whatever an earlier call installed.
 */
package controller.connectionSSL;

import controller.Controller;
import controller.sign.SignerController;
import controller.sign.SignerUnity;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import dorsaZo.src.u434u43e.LexnetKeyManager;
import dorsaZo.src.u437u430.ConnectionResetException;
import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u440u43e.ProxyDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

public class ConnectionLexnet {

    private static final Logger LOG = LogManager.getLogger(ConnectionLexnet.class);

    /**
     * Assigned only by initSSL. It stays at its previous value when client key managers cannot be
     * built, because createSSLContext is never reached in that case.
     */
    private SSLContext sslContext;

    /**
     * Assigned once by the constructor. It supplies the model (trust store and login key store)
     * and the certificate-selection dialog.
     */
    private Controller controller;

    /**
     * The system property servidor.url overrides the built-in address. Proxy detection reads it
     * only at construction, so changing it later does not redo the proxy setup.
     */
    public static String getServerUrl(){
        return System.getProperty("servidor.url", "https://lexnet.justicia.es");
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    public ConnectionLexnet(Controller controlador){
        LOG.debug("Iniciando gestor de la conexi\ufffdn con el servidor(ConnectionLexnet).");
        controller = controlador;
        // Proxy properties and any Authenticator are in place before initSSL or hayConexion opens
        // a connection.
        configProxy();
    }

    /**
     * TrustManager para el servidor de Lexnet. Se genera el TrustManager por defecto a partir del KeyStore
     * (almacen de certificados) por defecto y otro a partir de nuestro propio TrustStore. Los certificados de
     * servidor se validan solo contra nuestro TrustStore.
     *
     * @return el TrustManager que utilizaremos, o null si no ha podido crearse.
     */
    private TrustManager[] createDefaultTrustManagers() {
        LOG.debug("Iniciando trustCerts.");
        TrustManager[] returnValue = null;

        LOG.info("Generando TrustManager por defecto.");
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e1) {
            LOG.error("Se ha producido un error al intentar obtener el algoritmo por defecto de la clase TrustManagerFactory para el trust store por defecto.", e1);
            return returnValue;
        }
        try {
            // A null KeyStore makes the factory use the JVM's default trust store. That store
            // backs getAcceptedIssuers and checkClientTrusted in the combined manager below.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e1) {
            LOG.error("Excepci\ufffdn en el KeyStore creando el TrustManagerFactory con el trust store por defecto.");
            LOG.error(e1);
            return returnValue;
        }
        X509TrustManager defaultTm = null;
        // Keeps the first X509TrustManager the factory offers; if there is none, defaultTm stays
        // null.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTm = (X509TrustManager) tm;
                break;
            }
        }

        LOG.info("Generando nuestro TrustManager.");
        // The second factory is initialised with the application's own trust store taken from the
        // model. Only this store decides whether a server chain is accepted.
        KeyStore myTrustStore = controller.getModel().getTrustStore();

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e1) {
            LOG.error("Se ha producido un error al intentar obtener el algoritmo por defecto de la clase TrustManagerFactory para nuestro trust store.", e1);
            return returnValue;
        }
        try {
            tmf.init(myTrustStore);
        } catch (KeyStoreException e1) {
            LOG.error("Excepci\ufffdn en el KeyStore creando el TrustManagerFactory con nuestro trust store.", e1);
            return returnValue;
        }
        X509TrustManager myTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                myTm = (X509TrustManager) tm;
                break;
            }
        }

        LOG.info("Uniendo TrustManagers.");
        final X509TrustManager finalDefaultTm = defaultTm;
        final X509TrustManager finalMyTm = myTm;
        // The combined manager splits the work. Server chains go only to the application's store,
        // while accepted issuers and client checks come from the default store.
        X509TrustManager customTm = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return finalDefaultTm.getAcceptedIssuers();
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                try {
                    // A chain rejected by our store is logged and shown to the user in a dialog,
                    // then rethrown. The rethrow makes the TLS handshake fail.
                    finalMyTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    LOG.error("Se produce una excepción al comprobar el certificado del servidor con nuestro trustManager.", e);
                    SimpleSwingBrowser.showError(
                            "Conexión no permitida. "
                                    +"Se esta intentando conectar con un servidor que la aplicación no considera seguro.");
                    throw e;
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                finalDefaultTm.checkClientTrusted(chain, authType);
            }
        };
        LOG.debug("Fin trustCerts.");
        // A single trust manager is returned, so the SSLContext consults only the combined one.
        return new TrustManager[] { customTm };
    }

    /**
     * Proxy setup applies only when the user property proxy is exactly "true". If proxySystem is
     * exactly "false", the manual host and port are used; any other value, including an absent
     * one, falls back to system detection.
     */
    public final void configProxy() {
        LOG.info("Comprobamos si usamos proxy para la URL " + getServerUrl());

        String hayProxy = Config.getUserProperties().getProperty("proxy");
        Properties properties = Config.getUserProperties();

        if (hayProxy != null && hayProxy.equals("true")) {

            String autodetectar= Config.getUserProperties().getProperty("proxySystem");

            if (autodetectar!=null && autodetectar.equals("false")){

                // The same host and port serve both http and https. System.setProperty rejects
                // null values, so manual mode needs proxyHost and proxyPort present in the user
                // properties.
                System.setProperty("http.proxyHost",  Config.getUserProperties().getProperty("proxyHost"));
                System.setProperty("http.proxyPort",  Config.getUserProperties().getProperty("proxyPort"));
                System.setProperty("https.proxyHost",  Config.getUserProperties().getProperty("proxyHost"));
                System.setProperty("https.proxyPort",  Config.getUserProperties().getProperty("proxyPort"));

                LOG.info("Utilizamos proxy definido por usuario: " + Config.getUserProperties().getProperty("proxyHost")
                        + ":" + Config.getUserProperties().getProperty("proxyPort"));

                String user=buildUser(properties);

                if (!Utils.isEmpty(Config.getUserProperties().getProperty("authUser"))){

                    // The Authenticator is JVM-wide and is installed only when authUser is
                    // non-empty. Setups without authentication leave any earlier default
                    // untouched.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            // authPassword is read again on every proxy challenge, so it must
                            // still be set whenever the proxy asks for credentials.
                            return new PasswordAuthentication(user, Config.getUserProperties().getProperty("authPassword").toCharArray());
                        }
                    });

                    // The pattern (?s). matches every character, line breaks included, so only the
                    // lengths of the user and password reach the log.
                    LOG.info("Utilizamos proxy definido por usuario Autenticado: "
                            + Config.getUserProperties().getProperty("authUser").replaceAll("(?s).", "*") + ":"
                            + Config.getUserProperties().getProperty("authPassword").replaceAll("(?s).", "*"));
                }
            }else{
                configSystemProxy();
            }

        } else {
            LOG.info("Conexion sin proxy.");
        }
    }

    /**
     * Asks ProxyDetector for the proxy that applies to the server URL. A null result means a
     * direct connection and leaves any previously set proxy properties unchanged.
     */
    private void configSystemProxy() {
        try {
            LOG.info("Usuario define que se utilice proxy del sistema");
            InetSocketAddress proxy = ProxyDetector.getSystemProxy(new URL(getServerUrl()));
            if (proxy != null) {
                System.setProperty("http.proxyHost", proxy.getHostName());
                System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
                System.setProperty("https.proxyHost", proxy.getHostName());
                System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
            }
            if (proxy != null) {
                LOG.info("Detectado proxy del sistema " + proxy.getHostName() + ":" + proxy.getPort());
            } else {
                LOG.info("Detectado proxy del sistema DIRECT");
            }

        } catch (MalformedURLException e) {
            // Reached only when the server URL is malformed. The error is logged and no proxy is
            // configured.
            LOG.error("Error al obtener proxy systema ", e);
        }

    }

    private void loadLocalhost() {
        LOG.debug("Iniciando loadLocalhost.");
        // Replaces the default hostname verifier for every later HttpsURLConnection in the JVM.
        // Hostname acceptance then follows verifyHostname.
        HttpsURLConnection.setDefaultHostnameVerifier(LocalHostnameVerifier.INSTANCE);
        LOG.debug("Fin loadLocalhost.");
    }

    /**
     * Accepts a host name only when Utils.isLocalHost says it is local; the SSL session is not
     * examined.
     */
    static boolean verifyHostname(String hostname, SSLSession sslSession) {
        return Utils.isLocalHost(hostname);
    }

    /**
     * createKeyManagers treats a null return from this dialog as the user choosing no certificate.
     */
    private Object showComboCertificates(Object[] objects){
        return controller.showComboCertificates(objects);

    }

    /**
     * Genera el KeyManager. El KeyStore contendrá las claves y seleccionaremos solo las que tengan el mismo alias que
     * el certificado elegido por el usuario.
     *
     * @param password que se utiliza para obtener las claves.
     * @return KeyManager necesario para la conexión.
     */
    private KeyManager[] createKeyManagers(char[] password) {
        LOG.debug("Iniciando createKeyManagers.");
        KeyManager[] returnValue = null;

        SignerUnity seleccionado = null;

        KeyStore keyStore = null;
        List<SignerUnity> arrayAlias = null;
        int tries = 0;
        // Se intenta obtener el KeyStore con nuestras claves, como mucho tres veces.
        do {
            // Each attempt calls the model again with the same password and controller. The loop
            // stops at the first non-null store or after three calls.
            keyStore = controller.getModel().getKeyStoreForLogin(password, controller);
            tries++;
        } while (keyStore == null && tries < 3);
        if (keyStore != null) {
            // tries - 1 counts the failed attempts before success. For example, a store obtained
            // on the second call logs 1.
            LOG.info("keyStore se crea tras " + (tries - 1) + " intentos.");
            Enumeration<String> aliasEnumeration;
            aliasEnumeration = getAliases(keyStore);

            int tipoOperacion = 2;

            // Only certificates that pass filterValidCertificates are offered. A null list skips
            // to returning null, while an empty list throws NoCertificateException to the caller.
            arrayAlias = SignerController.filterValidCertificates(controller, keyStore, aliasEnumeration, true, tipoOperacion);
            if (arrayAlias != null) {
                if (arrayAlias.isEmpty()) {
                    throw new dorsaZo.src.u437u430.NoCertificateException();
                }
                // The dialog receives the SignerUnity objects themselves, and the chosen one
                // supplies the alias used below.
                seleccionado = (SignerUnity) showComboCertificates(arrayAlias.toArray());
                if (seleccionado != null) {
                    KeyManagerFactory kmf = createKeyManagerFactory();
                    if (kmf != null) {
                        // The factory is initialised with the whole store; limiting it to the
                        // chosen alias happens in the wrapping step.
                        initKeyManagerFactory(keyStore, kmf);
                        return createKeyManagersWithAlias(kmf, seleccionado.getAlias());
                    }
                }
            }
        }
        LOG.debug("Fin createKeyManagers.");
        // Reached with null when the store could not be obtained, no list was returned, nothing
        // was selected or no factory could be created.
        return returnValue;
    }

    private void initKeyManagerFactory(KeyStore keyStore, KeyManagerFactory kmf) {
        try {
            // Keys are requested with a null password. Any failure here is logged and not
            // propagated to createKeyManagers.
            kmf.init(keyStore, null);
        } catch (UnrecoverableKeyException e) {
            LOG.error("Alguna de las Keys de nuestro KeyStore no ha podido recuperarse.", e);
        } catch (KeyStoreException e) {
            LOG.error("Ha habido una excepcion en el KeyStore", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Se ha producido un error al intentar obtener el algoritmo por defecto de nuestro KeyManagerFactory.", e);
        }
    }

    private KeyManagerFactory createKeyManagerFactory() {
        KeyManagerFactory kmf = null;
        try {
            // Returns null when the default algorithm is unavailable; createKeyManagers checks for
            // that before using it.
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Se ha producido un error al intentar obtener el algoritmo por defecto de la clase KeyManagerFactory para crear nuestro KeyManager", e);
        }
        return kmf;
    }

    private Enumeration<String> getAliases(KeyStore ks) {
        try {
            return ks.aliases();
        } catch (KeyStoreException e) {
            LOG.error("Excepcion en el KeyStore al intentar extraer los alias de los certificados almacenados.", e);
            // After the dialog, null is returned and passed as the alias enumeration to
            // filterValidCertificates.
            SimpleSwingBrowser.showError("Se ha producido un error al obtener los alias del almacen de certificados.");
        }
        return null;
    }

    /**
     * Creamos un KeyManager con las claves del KeyStore correspondientes al alias.
     *
     * @param kmf         KeyManagerFactory
     * @param seleccionado  Alias para el certificado.
     * @return KeyManager creado.
     */
    private KeyManager[] createKeyManagersWithAlias(KeyManagerFactory kmf, String seleccionado) {
        LOG.debug("Iniciando createKeyManagersWithAlias.");

        KeyManager[] kmsOld = kmf.getKeyManagers();
        KeyManager[] kms = null;

        ArrayList<LexnetKeyManager> kmsV = new ArrayList<>();
        // Managers that are not X509KeyManager are dropped, and each X509 one is wrapped with the
        // selected alias.
        for (int i = 0; i < kmsOld.length; i++) {
            if (kmsOld[i] instanceof X509KeyManager) {
                kmsV.add(new LexnetKeyManager((X509KeyManager) kmsOld[i], seleccionado));
            }
        }
        // The array has one slot per wrapped manager and is empty if the factory offered no X509
        // managers.
        kms = new KeyManager[kmsV.size()];
        for (int i = 0; i < kmsV.size(); i++) {
            kms[i] = kmsV.get(i);
        }
        LOG.debug("Fin createKeyManagersWithAlias.");
        return kms;
    }

    /**
     * Crea el contexto SSL con los KeyManagers y TrustManagers recibidos y posteriormente se utilizara al crear la
     * conexión.
     *
     * @param kms Array de KeyManager.
     * @param trustCerts Array de TrustManager.
     * @return Contexto SSL.
     *
     */
    private SSLContext createSSLContext(KeyManager[] kms, TrustManager[] trustCerts) {
        LOG.debug("Iniciando createSSLContext.");
        SSLContext ctx = null;
        try {
            // A failed lookup leaves ctx null, which initSSL reports as a failed start.
            ctx = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No se encuentra el algoritmo para crear la instancia SSL.", e);
        }
        if (ctx != null) {
            try {
                // A fresh SecureRandom seeds the context. kms is null for connections that do not
                // use client certificates.
                ctx.init(kms, trustCerts,
                    new SecureRandom());
            } catch (KeyManagementException e) {
                LOG.error("Se ha producido un error en el KeyManagement al iniciar el contexto de la conexion SSL.", e);
            }
        }
        LOG.debug("Fin createSSLContext.");
        return ctx;
    }

    /**
     * Crea el trustManager utilizado si la configuración así lo indica. Los certificados del servidor se
     * siguen validando contra nuestro trust store.
     *
     * @return Array de trustManagers.
     */
    private TrustManager[] createTrustAllManagers() {
        LOG.debug("Iniciando trustAllCerts.");

        // Server checks are delegated to element 0 of the combined manager, so server chains are
        // still judged only by the application's trust store.
        final TrustManager[] trustStoreManagers = createDefaultTrustManagers();
        LOG.debug("Fin trustAllCerts.");
        return new TrustManager[]{new X509TrustManager() {
            // Never assigned, so getAcceptedIssuers returns null.
            private X509Certificate[] acceptedIssuers = null;

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return acceptedIssuers;
            }

            @Override
            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                ((X509TrustManager) trustStoreManagers[0]).checkServerTrusted(certs, authType);
            }
        }};
    }

    /**
     * Configura la conexión si está configurada para trabajar con SSL.
     *
     * @param sslType Indica si la conexión no es segura 1, o es segura 2 y necesita autenticación mediante
     *                certificado.
     * @param password Password para acceder al keyStore cuando hay que generar el KeyManager a partir del almacen que
     *                 contiene el certificado.
     */
    public final boolean initSSL(int sslType, char[] password) {
        LOG.debug("Iniciando initSSL." + sslType);

        // When the build flag is set, the hostname verifier is replaced before any context is
        // created.
        if(dorsaZo.src.u438u441.BuildFlags.ACCEPT_LOCALHOST.equals(true)) {
            LOG.info("Segun la configuración, aceptaremos conexiones a localhost (tambien a las ips que se consideren por el equipo de desarrollo).");
            loadLocalhost();
        }
        TrustManager[] trustManagers;
        // Both branches check server chains against the application's store. They differ in
        // accepted issuers and client checks.
        if (dorsaZo.src.u438u441.BuildFlags.TRUST_ALL_CERTIFICATES) {
            LOG.info("Segun la configuración, aceptaremos los certificados de servidor de nuestro trust store.");
            trustManagers = createTrustAllManagers();
        } else {
            LOG.info("Segun la configuración, aceptaremos solo los certificados de servidor, almacenados en nuestro" +
                    "trust store.");
            trustManagers = createDefaultTrustManagers();
        }

        // Only sslType 2 builds client key managers; any other value, not only 1, creates a
        // context without them.
        if (sslType == 2) {
            // Se crea el KeyManager.
            KeyManager[] keyManagers = createKeyManagers(password);
            // If certificate selection fails, sslContext keeps its previous value and the method
            // returns false.
            if (keyManagers != null) {
                // El SSLContext es el que se usara para cargar la conexión.
                sslContext = createSSLContext(keyManagers, trustManagers);
                if (sslContext != null) {
                    // Metemos el socket en la conexión.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    LOG.debug("Fin initSSL.");
                    return true;
                }
            }
        } else {
            sslContext = createSSLContext(null, trustManagers);
            if (sslContext != null) {
                // Metemos el socket en la conexión.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                LOG.debug("Fin initSSL.");
                return true;
            }
        }
        LOG.warn("No se ha podido iniciar la conexi\ufffdn SSL.");
        LOG.debug("Fin initSSL.");
        return false;
    }

    /**
     * Returns true only for HTTP 200. Any other code, a failed open or a response code of 0 yields
     * false. Some failures propagate as runtime exceptions from getResponseCode.
     */
    public boolean hayConexion(String url) {
        HttpURLConnection conn = null;
        try {
            // openConnection does not contact the server; the request and any TLS handshake happen
            // in getResponseCode.
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            LOG.error("Error de conexión con el servidor. Url mal formada: " + url, e);
        } catch (IOException e) {
            LOG.error("Fallo al obtener el código respuesta del servidor: " + url, e);
        }

        if (conn != null) {
            // A value of 0 means the request failed without being turned into one of the specific
            // exceptions.
            int codResponse = getResponseCode(conn);

            LOG.info("El código de respuesta del servidor a la url " + url + " es " + codResponse);
            if (codResponse != 0) {
                if (codResponse == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    LOG.error("La respuesta del servidor no ha sido satisfactoria. Codigo respuesta = " + codResponse
                            + ". No existe conexión a la url " + url);
                    return false;
                }
            }
        } else {
            LOG.error("No se ha podido crear una conexion conn = null");
            return false;
        }
        return false;
    }

    /**
     * The order of the catch blocks matters. SSLHandshakeException extends SSLException, and both,
     * like SocketException, are IOExceptions, so each specific handler must come before the
     * broader ones.
     */
    private int getResponseCode(HttpURLConnection conn){

        int codResponse=0;
        try {
            codResponse = conn.getResponseCode();
        } catch (SSLHandshakeException e){
            LOG.error("Fallo al obtener el código respuesta del servidor. (SSLHandshakeException) --> ", e);
            // A handshake failure caused by a SignatureException whose message contains that
            // phrase is turned into PinCancelledException.
            if(e.getCause() instanceof SignatureException
                    && e.getCause().getMessage().contains("La acción fue cancelada por el usuario.")) {
                throw new dorsaZo.src.u437u430.PinCancelledException();
            }
        } catch (SocketException e){
            LOG.error("Fallo al obtener el código respuesta del servidor. (SocketException) --> ", e);
            // A reset connection is turned into ConnectionResetException; other socket errors fall
            // through and return 0.
            if(e.getMessage().contains("Connection reset"))
                throw new ConnectionResetException();
        } catch (SSLException e){
            LOG.error("Fallo al obtener el código respuesta del servidor. (SSLException) --> ", e);
            // The KeyManagerException is thrown again as a new instance, without the original
            // exception attached as its cause.
            if(e.getCause() instanceof dorsaZo.src.u434u43e.KeyManagerException)
                throw new dorsaZo.src.u434u43e.KeyManagerException();
        } catch (IOException e) {
            LOG.error("Fallo al obtener el código respuesta del servidor. (IOException) --> ", e);
        }

        return codResponse;
    }

    /**
     * Joins domain and user with File.separator only when authDom is non-empty; otherwise authUser
     * is returned as is, possibly null.
     */
    private String buildUser(Properties properties){
        if (properties.getProperty("authDom") != null && !properties.getProperty("authDom").isEmpty()){
            return properties.getProperty("authDom") + File.separator + properties.getProperty("authUser");
        }
        else return properties.getProperty("authUser");
    }
}
