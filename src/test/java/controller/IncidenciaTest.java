/*
 * Drives the incident-report flow on a real SimpleSwingBrowser window. A test page is loaded,
 * default folders are set, the page HTML is written and the screen is captured; Controller then
 * builds the zip and the dialog naming its path is awaited and closed. Zip entries are read into a
 * sorted map, and the helper checks that the three working files were removed from the base
 * folder. The tests check the user section of PropiedadesDelSistema.txt with and without session
 * data in the page, and that a missing log folder shows the error dialog and leaves no zip. One
 * Model and Controller, built in ventana, are shared by every test.
 */
package controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import model.Model;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.SimpleSwingBrowser;
import view.Ventanas;

/** Informe de incidencia (trabajo 10): lo que hace el menú y luego el botón Aceptar. */
public class IncidenciaTest {

	/** Sesión con los 21 campos que lee Model: id, dni, apellidos, nombre, rol… */
	static final String SESION = "7, 12345678Z, Garcia, Lopez, Ana, 3, Procurador, a, b, c, d, e, f, Tarjeta, 9, 4, 8,"
			+ " Colegio, x, Ejerciente, Juzgado";

	/**
	 * A single temporary folder is shared by the whole class. Each newFile call gives a distinct
	 * file, so reports from different tests do not collide.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Model model;
	private static Controller controller;

	@BeforeClass
	public static void ventana() throws Exception {
		model = new Model();
		controller = new Controller(model);
		// The view is built on the Swing event thread. invokeAndWait blocks until it is set on the
		// model, before any test runs.
		SwingUtilities.invokeAndWait(() -> model.setView(new SimpleSwingBrowser(controller)));
	}

	/** Carga la página, sigue los pasos del menú y del botón Aceptar y devuelve el zip. */
	private static Map<String, String> informe(final String script) throws Exception {
		// Only the page script varies between tests; it is where the session variables the report
		// reads are defined.
		Ventanas.cargar("<html><body><p id='marca'>Pagina de prueba</p><script>" + script + "</script></body></html>");
		// Folders are set before createHtml and captureScreen write into model.getBaseUrl(), whose
		// page and screenshot files the zip later contains.
		controller.defaultFolders();
		model.createHtml();
		model.captureScreen(SimpleSwingBrowser.getPrincipalWindow().getWidth(),
				SimpleSwingBrowser.getPrincipalWindow().getHeight());
		final File zip = tmp.newFile();
		controller.creadorAdjuntoIncidencia(zip.getPath());
		// Waits for the information dialog that shows the zip's absolute path. It is disposed
		// later on the event thread, so the test thread is not blocked by it.
		final JDialog info = Ventanas.dialogo(zip.getAbsolutePath());
		SwingUtilities.invokeLater(info::dispose);
		final Map<String, String> entradas = new TreeMap<>();
		try (ZipFile z = new ZipFile(zip)) {
			for (final ZipEntry e : Collections.list(z.entries())) {
				// ISO-8859-1 maps every byte to one char. Binary entries such as the JPEG
				// therefore load without decoding errors, and their string length equals their
				// byte count.
				entradas.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		// Once the zip is built, none of the three working files may remain in the base folder.
		for (final String f : new String[] { "PropiedadesDelSistema.txt", "PantallaDeError.jpg", "PaginaDeError.html" }) {
			assertFalse(f + " sigue en la carpeta de incidencias", new File(model.getBaseUrl(), f).exists());
		}
		return entradas;
	}

	@Test
	public void zipConLogsInformeCapturaYPaginaDelUsuarioLogado() throws Exception {
		final Map<String, String> zip = informe("var datosSesion = '" + SESION + "';"
				+ " var datosSesionSuplantacion = '" + " ,".repeat(20) + " ';");
		assertTrue(zip.keySet().toString(), zip.keySet().stream().anyMatch(n -> n.endsWith(".log")));
		assertTrue(zip.get("PantallaDeError.jpg").length() > 0);
		assertTrue(zip.get("PaginaDeError.html").contains("<p id=\"marca\">Pagina de prueba</p>"));
		final String txt = zip.get("PropiedadesDelSistema.txt");
		// Report lines use padded labels and CRLF endings. The surname line joins fields 3 and 4
		// of SESION ("Garcia Lopez"), and the organ type comes from the last field.
		assertTrue(txt, txt.contains("|Nombre=                     |Ana\r\n"));
		assertTrue(txt, txt.contains("|Apellidos=                  |Garcia Lopez\r\n"));
		assertTrue(txt, txt.contains("|Tipo Organo =               |Juzgado\r\n"));
		assertFalse(txt, txt.contains("usuario Autorizado"));
		assertTrue(txt, txt.contains("|java.version=|" + System.getProperty("java.version")));
	}

	@Test
	public void sinSesionEnLaPaginaElInformeNoTraeUsuario() throws Exception {
		// An empty script defines no session variables, so only the system-properties section
		// appears.
		final String txt = informe("").get("PropiedadesDelSistema.txt");
		assertFalse(txt, txt.contains("Propiedades  del usuario"));
		assertTrue(txt, txt.contains("Propiedades de Sistema del usuario"));
	}

	@Test
	public void sinCarpetaDeLogsMuestraElError() throws Exception {
		// Folders are reset first so the base folder exists. user.home then points at an empty
		// temporary folder, so no log folder is found there. The finally block restores the real
		// home for later tests even if report creation throws.
		controller.defaultFolders();
		final File zip = new File(tmp.getRoot(), "sinlogs.zip");
		final String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder().getPath());
		try {
			model.createZipReport(model.getBaseUrl() + "PropiedadesDelSistema.txt", zip.getPath());
		} finally {
			System.setProperty("user.home", home);
		}
		// The error dialog must appear, and no zip file may be left behind.
		final JDialog error = Ventanas.dialogo("Se ha producido un error al generar el reporte de incidencia");
		SwingUtilities.invokeLater(error::dispose);
		assertFalse(zip.exists());
	}
}
