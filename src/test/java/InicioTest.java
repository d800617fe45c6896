/*
 * Integration tests that start the whole application against a local portal served by
 * PortalStandIn. They check the main window, the connection error dialog, card access without a
 * reader, the Java version check and protocoloAdecuado. The class setup starts the server and the
 * application once and waits for the page to publish the session, so all tests share one running
 * window and must leave no dialog open. js and cerrarDialogo reach JavaFX and Swing on their own
 * threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import controller.Controller;
import controller.connectionSSL.ConnectionLexnet;

import dorsaZo.src.u432.JavaVersionFrame;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u441u442u430.SystemUtils;

import java.awt.Frame;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.portal.PortalStandIn;
import view.SimpleSwingBrowser;
import view.windows.principal.PrincipalWindow;

/** Arranque del programa (trabajo 1), acceso con tarjeta sin lector (trabajo 3) y versión de Java (trabajo 2). */
public class InicioTest {

	private static PortalStandIn portal;

	private static PrincipalWindow ventana;

	@BeforeClass
	public static void arrancar() throws Exception {
		// Port 0 lets the server pick a free port, and servidor.url is set to its origin before
		// main starts the application.
		portal = PortalStandIn.start(0);
		System.setProperty("servidor.url", portal.getOrigin());
		DorsaZo.main(new String[0]);
		// La página recibe window.java y su onload fija los parámetros de la sesión en el modelo.
		esperar(() -> SimpleSwingBrowser.getController() != null
				&& "00000000T".equals(SimpleSwingBrowser.getController().getParametros().getDniLogado()));
		ventana = SimpleSwingBrowser.getPrincipalWindow();
	}

	@AfterClass
	public static void parar() {
		portal.stop();
	}

	@Test
	public void arrancaConLaPaginaDeInicioYWindowJava() throws Exception {
		assertTrue(ventana.getTitle(), ventana.getTitle().endsWith(" v.1.9.3.2 (64 bits)"));
		final JMenuBar menu = ventana.getJMenuBar();
		assertEquals(Config.getLanguageProperty("Menu_titulo"), menu.getMenu(0).getText());
		assertEquals(Config.getLanguageProperty("Menu_preferencias"), ((JMenuItem) menu.getMenu(0).getMenuComponent(0)).getText());
		assertEquals(Config.getLanguageProperty("Menu_incidencia"), ((JMenuItem) menu.getMenu(0).getMenuComponent(2)).getText());
		assertEquals(Config.getLanguageProperty("Menu_acercaDe"), ((JMenuItem) menu.getMenu(1).getMenuComponent(0)).getText());
		// The start page must be loaded from the portal and must have received the window.java
		// bridge.
		assertEquals(portal.getOrigin() + "/lexnetWeb/webInicio/index.html", js("location.href"));
		assertEquals("object", js("typeof window.java"));
	}

	@Test
	public void sinServidorApareceElErrorDeConexion() throws Exception {
		// Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
		// the start-up connection attempt fails.
		try (ServerSocket libre = new ServerSocket(0)) {
			System.setProperty("servidor.url", "https://localhost:" + libre.getLocalPort());
		}
		try {
			// Runs on the Swing thread and waits for completion; the finally block restores the
			// portal URL for the other tests.
			SwingUtilities.invokeAndWait(DorsaZo::startApplication);
			cerrarDialogo(Config.getLanguageProperty("simpleSwingBrowser.noConnect"));
		} finally {
			System.setProperty("servidor.url", portal.getOrigin());
		}
	}

	@Test
	public void accesoConTarjetaSinLectorAvisaDeQueNoHayCertificados() throws Exception {
		js("accesoTarjeta()");
		// Expects the page to report "checkSmartCardReader: 1" and then the dialog that
		// Controller.connectionSSL shows when it catches NoCertificateException.
		assertTrue(js("document.getElementById('resultado').textContent").toString().contains("checkSmartCardReader: 1"));
		cerrarDialogo(Config.getLanguageProperty("javaFX.error.no.certificates.found"));
	}

	@Test
	public void versionDeJava() throws Exception {
		final String real = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "17.0.15");
			assertTrue(SystemUtils.controlVersionJava());
			System.setProperty("java.version", "25.0.1");
			final boolean[] aceptada = { true };
			// The rejecting case runs on the Swing thread because it opens a JavaVersionFrame,
			// which the loop below finds and disposes after the real version is restored.
			SwingUtilities.invokeAndWait(() -> aceptada[0] = SystemUtils.controlVersionJava());
			assertFalse(aceptada[0]);
		} finally {
			System.setProperty("java.version", real);
		}
		Frame aviso = null;
		for (final Frame f : Frame.getFrames()) {
			aviso = f instanceof JavaVersionFrame && f.isShowing() ? f : aviso;
		}
		assertNotNull(aviso);
		aviso.dispose();
	}

	@Test
	public void protocoloAdecuado() {
		final Controller controller = SimpleSwingBrowser.getController();
		final String servidor = ConnectionLexnet.getServerUrl();
		assertTrue(controller.protocoloAdecuado(servidor + "/lexnetWeb/MenuInicio.do"));
		assertFalse(controller.protocoloAdecuado("https://otro.example/lexnetWeb/MenuInicio.do"));
		// Rejected because "@" is not the "/" that must follow the server URL, so a host placed
		// after it is refused.
		assertFalse(controller.protocoloAdecuado(servidor + "@otro.example/lexnetWeb/MenuInicio.do"));
		assertFalse(controller.protocoloAdecuado(servidor.replace("https:", "http:") + "/lexnetWeb/MenuInicio.do"));
		assertFalse(controller.protocoloAdecuado(null));
	}

	private static Object js(final String script) throws Exception {
		// WebEngine must be used on the JavaFX thread, so the script runs there through a
		// FutureTask while this thread waits up to 30 seconds.
		final FutureTask<Object> tarea = new FutureTask<>(() -> ventana.getEngine().executeScript(script));
		Platform.runLater(tarea);
		return tarea.get(30, TimeUnit.SECONDS);
	}

	private static void esperar(final Supplier<Boolean> condicion) throws InterruptedException {
		// Polls every 100 ms for at most 600 tries, about 60 seconds, then asserts the condition
		// once more so that a timeout fails the test.
		for (int i = 0; i < 600 && !condicion.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condicion.get());
	}

	/** Espera el diálogo de error con el mensaje dado y lo cierra. */
	private static void cerrarDialogo(final String mensaje) throws InterruptedException {
		final JDialog[] dialogo = new JDialog[1];
		esperar(() -> {
			for (final Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
						&& mensaje.equals(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage())) {
					dialogo[0] = (JDialog) w;
				}
			}
			return dialogo[0] != null;
		});
		// Disposed later on the Swing thread, which owns the dialog.
		SwingUtilities.invokeLater(dialogo[0]::dispose);
	}
}
