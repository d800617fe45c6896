/*
 * Drives the Preferences and About dialogs from the main window's menu bar. ventana builds the
 * window once for the class. The @After method sets the language back to es_ES, reloads the view,
 * and clears and deletes the user properties, so each test starts in Spanish with nothing saved.
 * abrir and guardadas are public static and are also used by ProxyPanelTest. The tests check
 * language and text size being saved and the menus relabelled, a saved language shown in the
 * combo, chosen folders being saved, and the About dialog.
 */
package dorsaZo.src.u448u43bu430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import controller.Controller;

import dorsaZo.src.u430.DownloadPanel;
import dorsaZo.src.u430.IncidenciasPanel;
import dorsaZo.src.u430.PreferencesPanel;
import dorsaZo.src.u440u43e.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.Model;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.SimpleSwingBrowser;
import view.Ventanas;

/** Preferencias (trabajo 11) y Acerca de (trabajo 12), desde el menú de la ventana principal. */
public class ConfigWindowTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Controller controller;

	@BeforeClass
	public static void ventana() throws Exception {
		final Model model = new Model();
		controller = new Controller(model);
		SwingUtilities.invokeAndWait(() -> model.setView(new SimpleSwingBrowser(controller)));
	}

	@After
	public void castellanoYSinPreferencias() throws Exception {
		final Properties es = new Properties();
		es.setProperty("idioma", "es_ES");
		controller.cambiarPropertiesIdioma(es);
		// recargarVista runs on the event thread so the menus take the Spanish labels again before
		// the next test.
		SwingUtilities.invokeAndWait(() -> SimpleSwingBrowser.getPrincipalWindow().recargarVista());
		Config.getUserProperties().clear();
		new File(Config.USER_PROPERTIES_PATH).delete();
	}

	private static JMenuBar menu() {
		return SimpleSwingBrowser.getPrincipalWindow().getJMenuBar();
	}

	/** Pulsa la opción del menú y espera el diálogo que abre. */
	public static JDialog abrir(final int menu, final int opcion, final String titulo) throws Exception {
		// invokeLater returns at once, so the test thread is free to wait for the dialog while the
		// click runs on the event thread. The tests use menu 0, item 0 for Preferences and menu 1,
		// item 0 for About.
		SwingUtilities.invokeLater(menu().getMenu(menu).getItem(opcion)::doClick);
		return Ventanas.dialogo(titulo);
	}

	public static Properties guardadas() throws Exception {
		final Properties p = new Properties();
		// Reads the file that saving writes rather than Config's in-memory properties, so it
		// checks what actually persisted. It throws if nothing has been saved yet.
		try (InputStream is = new FileInputStream(Config.USER_PROPERTIES_PATH)) {
			p.load(is);
		}
		return p;
	}

	@Test
	public void idiomaYTamanoDelTextoGuardadosYMenuReetiquetado() throws Exception {
		final JDialog config = abrir(0, 0, "Configuración");
		final JPanel panel = Ventanas.buscar(config, PreferencesPanel.class, p -> true);
		Ventanas.enEdt(() -> {
			Ventanas.buscar(panel, JComboBox.class, c -> true).setSelectedItem("Català");
			// A slider value of 60 is expected to be saved as fontSize=60 and, on the next page
			// load, to set font-size: 122% on the body.
			Ventanas.buscar(panel, JSlider.class, s -> true).setValue(60);
			return null;
		});
		Ventanas.pulsar(panel, "Guardar");
		Ventanas.cerrada(config);
		// The menus must show Catalan labels right after saving, without a restart.
		assertEquals("Preferències", Ventanas.enEdt(() -> menu().getMenu(0).getItem(0).getText()));
		assertEquals("Quant a", Ventanas.enEdt(() -> menu().getMenu(1).getItem(0).getText()));
		assertEquals("ca_ES", guardadas().getProperty("idioma"));
		assertEquals("60", guardadas().getProperty("fontSize"));
		Ventanas.cargar("<html><body>texto</body></html>");
		assertEquals("font-size: 122%;", Ventanas.script("document.body.getAttribute('style')"));
	}

	@Test
	public void idiomaGuardadoSeMuestraYSeConserva() throws Exception {
		// The language is set only in memory. The combo must show Català, opening the dialog must
		// leave the value unchanged, and Cancelar closes it without saving.
		Config.getUserProperties().setProperty("idioma", "ca_ES");
		final JDialog config = abrir(0, 0, "Configuración");
		final JPanel panel = Ventanas.buscar(config, PreferencesPanel.class, p -> true);
		assertEquals("Català", Ventanas.enEdt(() -> Ventanas.buscar(panel, JComboBox.class, c -> true).getSelectedItem()));
		assertEquals("ca_ES", Config.getUserProperties().getProperty("idioma"));
		Ventanas.pulsar(panel, "Cancelar");
		Ventanas.cerrada(config);
	}

	@Test
	public void carpetasDeDescargasEIncidenciasElegidasYGuardadas() throws Exception {
		// The same steps run for both panels. The panel is found by type through isInstance, and
		// the property key is paired with it by index.
		final Class<?>[] paneles = { DownloadPanel.class, IncidenciasPanel.class };
		final String[] claves = { "downloadFolder", "downloadIncidencia" };
		for (int i = 0; i < paneles.length; i++) {
			final Class<?> tipo = paneles[i];
			final File carpeta = tmp.newFolder();
			final JDialog config = abrir(0, 0, "Configuración");
			final JPanel panel = Ventanas.buscar(config, JPanel.class, tipo::isInstance);
			Ventanas.pulsar(panel, "Examinar...");
			// Waits for the dialog whose title contains "carpeta" and that holds a JFileChooser;
			// the selection is approved on the event thread.
			final JDialog dialogo = Ventanas.dialogo("carpeta",
					d -> Ventanas.buscar(d, JFileChooser.class, c -> true) != null);
			Ventanas.enEdt(() -> {
				final JFileChooser chooser = Ventanas.buscar(dialogo, JFileChooser.class, c -> true);
				chooser.setSelectedFile(carpeta);
				chooser.approveSelection();
				return null;
			});
			Ventanas.cerrada(dialogo);
			// The text field must show the chosen path before saving. After Guardar it must be
			// stored under that panel's key.
			assertEquals(carpeta.getPath(), Ventanas.enEdt(() -> Ventanas.buscar(panel, JTextField.class, t -> true).getText()));
			Ventanas.pulsar(panel, "Guardar");
			Ventanas.cerrada(config);
			assertEquals(carpeta.getPath(), guardadas().getProperty(claves[i]));
		}
	}

	@Test
	public void acercaDeConVersionEIcono() throws Exception {
		final JDialog about = abrir(1, 0, "Acerca de");
		// Finds the label whose text starts with "Versión", checks its exact text and that it has
		// an icon, then closes the dialog with Aceptar.
		final JLabel version = Ventanas.buscar(about, JLabel.class, l -> l.getText().startsWith("Versión"));
		assertEquals("Versión 1.9.3.2", version.getText());
		assertNotNull(version.getIcon());
		Ventanas.pulsar(about, "Aceptar");
		Ventanas.cerrada(about);
	}
}
