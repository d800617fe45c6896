/*
 * Saves a manual proxy through the proxy panel of the Preferences dialog. It then checks the
 * stored user properties, the https.proxy system properties, and that a TransferServiceImpl built
 * afterwards opens a CONNECT tunnel to a local ServerSocket acting as the proxy. Selecting no
 * proxy must then store proxy=false. The finally block stops the portal and clears the system
 * properties, the default Authenticator and the saved user properties so other tests start without
 * a proxy.
 */
package dorsaZo.src.u430;

import static org.junit.Assert.assertEquals;

import controller.Controller;

import dorsaZo.src.u43au430u442u44c.TransferServiceImpl;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u448u43bu430.ConfigWindowTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.Model;

import org.junit.Test;

import stubs.portal.PortalStandIn;
import view.SimpleSwingBrowser;
import view.Ventanas;

/** Pestaña del proxy (trabajo 11): lo guardado llega a configProxy y al cliente del servicio de transferencias. */
public class ProxyPanelTest {

	/** Elige el tipo de proxy (y los campos), guarda y cierra el aviso de reiniciar. */
	private static void guardar(final String tipo, final String... campos) throws Exception {
		final JDialog config = ConfigWindowTest.abrir(0, 0, "Configuración");
		final ProxyPanel panel = Ventanas.buscar(config, ProxyPanel.class, p -> true);
		Ventanas.enEdt(() -> {
			Ventanas.buscar(panel, JRadioButton.class, b -> b.getText().equals(tipo)).doClick();
			final List<JTextField> textos = Ventanas.todos(panel, JTextField.class);
			for (int i = 0; i < campos.length; i++) {
				textos.get(i).setText(campos[i]);
			}
			return null;
		});
		Ventanas.pulsar(panel, "Guardar");
		final JDialog aviso = Ventanas.dialogo("reiniciar la aplicación");
		SwingUtilities.invokeLater(aviso::dispose);
		Ventanas.cerrada(aviso);
		Ventanas.enEdt(() -> null);
	}

	@Test
	public void proxyManualLlegaAlSistemaYAlClienteDeTransferenciasYSeQuita() throws Exception {
		final PortalStandIn portal = PortalStandIn.start(0);
		System.setProperty("servidor.url", portal.getOrigin());
		// Binds a free loopback port with a backlog of 5; the test reads the first request that
		// reaches it.
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final Model model = new Model();
			final Controller controller = new Controller(model);
			SwingUtilities.invokeAndWait(() -> model.setView(new SimpleSwingBrowser(controller)));
			// Connection and SSL are set up as at start-up before the proxy is changed.
			controller.initConnection();
			controller.connectionSSL(1, null);

			final String puerto = String.valueOf(proxy.getLocalPort());
			guardar("Configuración manual del proxy", "127.0.0.1", puerto, "usuario", "clave", "DOMINIO");
			final Properties guardadas = ConfigWindowTest.guardadas();
			assertEquals("true", guardadas.getProperty("proxy"));
			assertEquals("false", guardadas.getProperty("proxySystem"));
			assertEquals("127.0.0.1:" + puerto, guardadas.getProperty("proxyHost") + ":" + guardadas.getProperty("proxyPort"));
			assertEquals("usuario clave DOMINIO", guardadas.getProperty("authUser") + " "
					+ guardadas.getProperty("authPassword") + " " + guardadas.getProperty("authDom"));
			assertEquals("127.0.0.1:" + puerto, System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));

			// These parameters are set before the service is built from
			// controller.getParametros().
			model.setPostSize("4096");
			model.setCsrfToken("csrf");
			final Properties propiedades = new Properties();
			propiedades.setProperty("https.url", portal.getOrigin());
			propiedades.setProperty("https.url.contextroot", "/lexnetWeb");
			final TransferServiceImpl servicio = new TransferServiceImpl(Config.CONFIG_PROPERTIES, propiedades, controller.getParametros());
			// The download runs on a daemon thread because it waits on a proxy that never answers.
			// Being a daemon, the thread cannot keep the JVM alive after the test.
			final Thread descarga = new Thread(() -> {
				try {
					servicio.download("Notificacion.pdf", "", "", false, false, false);
				} catch (Exception e) {
					// Sin proxy de verdad la descarga falla: basta con que lo intente por él.
				}
			});
			descarga.setDaemon(true);
			descarga.start();
			// accept gives up after 20 seconds, which fails the test if the client never uses the
			// proxy.
			proxy.setSoTimeout(20000);
			try (Socket s = proxy.accept()) {
				// The first request line must be a CONNECT to the portal's port, which shows the
				// HTTPS download went through the saved proxy.
				assertEquals("CONNECT localhost:" + portal.getPort() + " HTTP/1.1",
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			}

			guardar("Sin proxy");
			assertEquals("false", ConfigWindowTest.guardadas().getProperty("proxy"));
			Ventanas.cargar("<html></html>"); // que WebKit no siga cargando del portal cuando se pare
		} finally {
			portal.stop();
			for (final String p : new String[] { "servidor.url", "http.proxyHost", "http.proxyPort", "https.proxyHost",
					"https.proxyPort" }) {
				System.clearProperty(p);
			}
			// Removes the default Authenticator, which the saved user and password may have set.
			Authenticator.setDefault(null);
			Config.getUserProperties().clear();
			new File(Config.USER_PROPERTIES_PATH).delete();
		}
	}
}
