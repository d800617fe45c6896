/*
 * Runs jobs against a local portal started by PortalStandIn on a free port, with servidor.url
 * pointed at it. Setup makes a PKCS12 holding one valid and one expired RSA certificate, builds
 * the real window with connection and SSL set up, and waits for the JavaFX engine to finish
 * loading a page. Tests open portal pages under a unique URL, run the page's accion(), hand a
 * certificate to Controller, then poll the page or count the lines of envios.do. Portal,
 * controller, folder and signer are static and shared, so tests compare submission counts before
 * and after rather than absolute values.
 */
package controller.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aowagie.text.pdf.PdfReader;

import controller.Controller;
import dorsaZo.src.u440u43e.Config;
import model.Model;
import model.beans.ResultadoEnvioBean;
import services.TransferService;
import stubs.portal.PortalStandIn;
import view.SimpleSwingBrowser;

/**
 * Jobs 5 and 6 against the stand-in portal: the program's window and pages as DorsaZo starts them;
 * the certificate the dialog would hand over comes from a PKCS#12 made here (no card on Linux).
 */
public class FirmaEnvioTest {

	private static final String DNI = "00000000T";
	private static PortalStandIn portal;
	private static Controller controller;
	private static Path dir;
	private static SignerUnity firmante;

	@BeforeClass
	public static void arrancar() throws Exception {
		// Port 0 lets the portal bind any free port. getOrigin then carries the actual one.
		portal = PortalStandIn.start(0);
		System.setProperty("servidor.url", portal.getOrigin());
		dir = Files.createTempDirectory("firma");
		keytool("firma " + DNI, "-validity", "30");
		keytool("caducado " + DNI, "-startdate", "-2y", "-validity", "30");
		Model model = new Model();
		controller = new Controller(model);
		SwingUtilities.invokeAndWait(() -> {
			SimpleSwingBrowser view = new SimpleSwingBrowser(controller);
			model.setView(view);
			view.initConnection();
			view.initSSL(1, null);
		});
		// Polls up to 600 times at 100 ms, about 60 seconds, for a location and a SUCCEEDED load.
		// Each check runs on the JavaFX thread through fx.
		for (int i = 0; i < 600 && !fx(() -> engine() != null && engine().getLocation() != null
				&& engine().getLoadWorker().getState() == Worker.State.SUCCEEDED); i++) {
			Thread.sleep(100);
		}
		firmante = certificados().get(0);
	}

	@AfterClass
	public static void parar() throws Exception {
		// Every window is disposed on the event thread before the portal stops.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		portal.stop();
	}

	/**
	 * Adds an RSA 2048 key pair whose CN is the upper-cased alias, with the validity options
	 * appended after the fixed ones. inheritIO shows keytool's output, and the exit code must be
	 * 0.
	 */
	private static void keytool(String alias, String... validez) throws Exception {
		String[] base = { System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				dir.resolve("firmas.p12").toString(), "-storetype", "PKCS12", "-storepass", "secreto", "-alias", alias,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias.toUpperCase() + ", C=ES", "-ext",
				"KeyUsage=digitalSignature,nonRepudiation" };
		String[] cmd = new String[base.length + validez.length];
		System.arraycopy(base, 0, cmd, 0, base.length);
		System.arraycopy(validez, 0, cmd, base.length, validez.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** The key store as a card gives it: keys read without a password. */
	private static List<SignerUnity> certificados() throws Exception {
		// A provider instance is passed directly, so nothing needs registering. The store password
		// is used only to load; entries are then read through the filter.
		KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		try (InputStream in = new FileInputStream(dir.resolve("firmas.p12").toFile())) {
			ks.load(in, "secreto".toCharArray());
		}
		// The arguments false and 0 give the signing selection these tests use, unlike the true
		// and 2 used for login certificates.
		return SignerController.filterValidCertificates(controller, ks, ks.aliases(), false, 0);
	}

	private static WebEngine engine() {
		return SimpleSwingBrowser.getPrincipalWindow().getEngine();
	}

	/** Runs on the JavaFX thread after everything queued there before. */
	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		// Waits at most 120 seconds. An exception thrown inside the task reaches the caller
		// wrapped in ExecutionException, which accionDeLaPagina relies on.
		return t.get(120, TimeUnit.SECONDS);
	}

	private static Object js(String script) throws Exception {
		return fx(() -> engine().executeScript(script));
	}

	private static void abrir(String pagina) throws Exception {
		// Appends a nanoTime "carga" parameter with "?" or "&" depending on whether a query is
		// already present; for example "envio.html?x=1" becomes "envio.html?x=1&carga=123".
		// Waiting for this exact string in location.href keeps an earlier page from satisfying the
		// wait.
		String url = pagina + (pagina.contains("?") ? "&" : "?") + "carga=" + System.nanoTime();
		fx(() -> {
			engine().load(portal.getOrigin() + "/lexnetWeb/webInicio/" + url);
			return null;
		});
		esperar("location.href.indexOf('" + url + "') >= 0 && document.readyState == 'complete'");
	}

	private static void esperar(String condicion) throws Exception {
		// Polls up to 300 times at 100 ms. The final assert uses the condition as its message if
		// it is still false.
		for (int i = 0; i < 300 && !Boolean.TRUE.equals(js(condicion)); i++) {
			Thread.sleep(100);
		}
		assertEquals(condicion, Boolean.TRUE, js(condicion));
	}

	/** The page's own action; its java.firmar stops where the code stops without a card. */
	private static void accionDeLaPagina() throws Exception {
		try {
			js("accion()");
		} catch (java.util.concurrent.ExecutionException sinTarjeta) {
			// no certificate from any card on this machine
		}
	}

	private static Path pdf(String nombre) throws Exception {
		Path p = dir.resolve(nombre);
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(p.toFile());
		}
		return p;
	}

	private static int envios() throws Exception {
		try (InputStream in = new URL(portal.getOrigin() + "/lexnetWeb/envios.do").openStream()) {
			// Counts the lines of the submission list. Splitting with limit -1 keeps the trailing
			// empty part, so "a\nb\n" gives 3 parts, minus 1 = 2, and an empty body gives 0.
			return new String(in.readAllBytes()).split("\n", -1).length - 1;
		}
	}

	/** The program's error dialog (closed here once seen). */
	private static boolean errorMostrado() throws Exception {
		// Looks for up to about 10 seconds for a showing dialog whose title is the localized
		// APP_ERROR text. Disposing it keeps it from being found again by a later test.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog
						&& Config.getLanguageProperty("javaFX.error.APP_ERROR").equals(((Dialog) w).getTitle())) {
					w.dispose();
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * After the page action, the certificate is handed over with false; the receipt tests pass
	 * true. Returns the page's atributoError value once the estado element is empty; an empty
	 * string means success.
	 */
	private static String firmarYEnviar(String principal, String anexos, String firmaEntidad) throws Exception {
		abrir("envio.html?firmaEntidad=" + firmaEntidad + "&principal=" + principal + "&anexos=" + anexos);
		accionDeLaPagina();
		controller.setCertificateToSign(firmante, false);
		esperar("document.getElementById('estado').textContent == ''");
		return (String) js("document.getElementById('atributoError').value");
	}

	/** The page's parameters, then the submission signed as the background task signs it. */
	private static Object firmarEscrito(Path principal, SignerUnity certificado) throws Exception {
		abrir("envio.html?firmaEntidad=0&principal=" + principal + "&anexos=");
		accionDeLaPagina();
		SignerController.setLastSignerCertificate(certificado);
		return fx(() -> new SignerController(controller).signSubmission());
	}

	@Test
	public void soloCertificadosVigentesConElDni() throws Exception {
		List<SignerUnity> lista = certificados();
		assertEquals(1, lista.size());
		assertEquals("firma " + DNI.toLowerCase(), lista.get(0).getAlias());
	}

	@Test
	public void escritoPadesConUnAnexoSubidoEnTrozosYDescargado() throws Exception {
		Path anexo = pdf("anexo.pdf");
		assertEquals("", firmarYEnviar(pdf("escrito.pdf").toString(), anexo.toString(), "0"));
		String respuesta = controller.getUltimoResultado().getResponse();
		// The response must have postStatus=FINAL, clientError=noerror and a numeric idLexnet,
		// which replaceAll then isolates.
		assertTrue(respuesta, respuesta.matches(".*postStatus=FINAL&clientError=noerror&idLexnet=\\d+&.*"));
		String id = respuesta.replaceAll(".*idLexnet=(\\d+)&.*", "$1");

		TransferService ts = new SignerController(controller).getTransferService();
		// On the portal the main document is stored as id_2_… and the first annex as id_3_…. The
		// main document carries exactly one PDF signature, the annex comes back byte for byte, and
		// an unknown name returns null.
		byte[] principal = ts.download(id + "_2_escrito.pdf", "", "", false, true, false);
		assertEquals(1, new PdfReader(principal).getAcroFields().getSignatureNames().size());
		assertArrayEquals(Files.readAllBytes(anexo), ts.download(id + "_3_anexo.pdf", "", "", false, true, false));
		assertNull(ts.download("no-existe.pdf", "", "", false, true, false));
	}

	@Test
	public void descargaAlDiscoSoloSiLlegaYSeEscribe() throws Exception {
		TransferService ts = new SignerController(controller).getTransferService();
		// Each case is covered. A missing file returns false and writes nothing, a target folder
		// that does not exist returns false, and an existing receipt written to an existing folder
		// returns true.
		assertFalse(ts.downloadToFolder("no-existe.pdf", dir.toString(), false, false));
		assertFalse(Files.exists(dir.resolve("no-existe.pdf")));
		assertFalse(ts.downloadToFolder("Recibi_1.pdf", dir.resolve("no-hay").toString(), false, false));
		assertTrue(ts.downloadToFolder("Recibi_1.pdf", dir.toString(), false, false));
	}

	@Test
	public void proxyDelSistemaQueNoTieneProxyParaElPortal() throws Exception {
		// Turns on system-proxy mode in the shared Config. The finally block removes both keys and
		// java.net.useSystemProxies, so later tests run without a proxy.
		Config.getUserProperties().setProperty("proxy", "true");
		Config.getUserProperties().setProperty("proxySystem", "true");
		try {
			assertNotNull(new SignerController(controller).getTransferService().download("Recibi_1.pdf", "", "", false, true, false));
		} finally {
			Config.getUserProperties().remove("proxy");
			Config.getUserProperties().remove("proxySystem");
			System.clearProperty("java.net.useSystemProxies");
		}
	}

	@Test
	public void escritoCadesYaFirmado() throws Exception {
		Path firmado = dir.resolve("firmado.pdf");
		// A fresh PDF is signed first. firmaEntidad=1 then submits it as already signed, which
		// must add exactly one submission.
		Files.write(firmado, SignatureUtils.sign(Files.readAllBytes(pdf("previo.pdf")), firmante, 0, controller.getParametros()));
		int antes = envios();
		assertEquals("", firmarYEnviar(firmado.toString(), "", "1"));
		assertEquals(antes + 1, envios());
	}

	@Test
	public void principalQueNoEsPdf() throws Exception {
		Path txt = Files.writeString(dir.resolve("escrito.txt"), "no es un PDF");
		ResultadoEnvioBean previo = controller.getUltimoResultado();
		int antes = envios();
		// For a non-PDF main document the error dialog must show, the last result must stay the
		// same object, and the portal must receive nothing.
		firmarYEnviar(txt.toString(), "", "0");
		assertTrue(errorMostrado());
		assertSame(previo, controller.getUltimoResultado());
		assertEquals(antes, envios());
	}

	@Test
	public void sinPadesDelPrincipalNoHayEnvioFirmado() throws Exception {
		assertNull(firmarEscrito(Files.writeString(dir.resolve("principal.txt"), "no es un PDF"), firmante));
	}

	@Test
	public void sinCertificadoElegidoNoHayEnvioFirmado() throws Exception {
		assertNull(firmarEscrito(pdf("sinFirmante.pdf"), null));
	}

	@Test
	public void recibisFirmadosYEnviados() throws Exception {
		int antes = envios();
		abrir("recibis.html");
		accionDeLaPagina();
		// true selects the receipt flow. Success means landing on formulario.do with 2 sent and
		// NCAPPLET showing 1, and two more submissions at the portal.
		controller.setCertificateToSign(firmante, true);
		esperar("location.href.indexOf('formulario.do') >= 0 && document.readyState == 'complete'");
		assertEquals("2", js("document.getElementById('numEnviados').textContent"));
		assertEquals("1", js("document.getElementById('NCAPPLET').textContent"));
		assertEquals(antes + 2, envios());
	}

	@Test
	public void recibiQueElPortalNoTiene() throws Exception {
		int antes = envios();
		abrir("recibis.html");
		// The first receipt is renamed to a file the portal lacks and the second is unchecked. The
		// button stays disabled while signing runs, and once it is enabled again an error is
		// expected, with the page still on recibis.html and no submission.
		js("document.querySelectorAll('.notif')[0].value = 'NoExiste.pdf';"
				+ "document.querySelectorAll('.notif')[1].checked = false");
		accionDeLaPagina();
		assertTrue((Boolean) js("document.getElementById('buttonFirmaRecibi').disabled"));
		controller.setCertificateToSign(firmante, true);
		esperar("!document.getElementById('buttonFirmaRecibi').disabled");
		assertTrue(errorMostrado());
		assertTrue((Boolean) js("location.href.indexOf('recibis.html') >= 0"));
		assertEquals(antes, envios());
	}
}
