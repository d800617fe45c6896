/*
 * Checks through Model where downloads land when the user property downloadFolder is set: a name
 * without an extension is expected to gain .pdf, a folder that does not exist is expected to fall
 * back to a save dialog whose cancellation gives null, and names that leave the folder are
 * expected to resolve to null. Each test writes the shared Config user properties, and limpiar
 * removes them afterwards.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import controller.Controller;

import dorsaZo.src.u440u43e.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.SimpleSwingBrowser;

/** Descarga de ficheros en la carpeta de descargas (trabajo 7). */
public class DescargaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void limpiar() {
		// The properties come from a static getter, so a value set by one test stays visible to
		// the next test unless it is removed here.
		Config.getUserProperties().remove("downloadFolder");
		Config.getUserProperties().remove("informDescarga");
	}

	@Test
	public void descargaEnLaCarpetaConYSinExtension() throws Exception {
		final File origen = tmp.newFile("origen");
		Files.write(origen.toPath(), "contenido".getBytes());
		final File carpeta = tmp.newFolder("descargas");
		Config.getUserProperties().setProperty("downloadFolder", carpeta.getPath());
		Config.getUserProperties().setProperty("informDescarga", "false");
		final Model model = new Model();
		model.downloadGeneralFile(origen.toURI().toString(), "escrito.xml");
		// This name has no extension: the assertions below expect the file saved as
		// justificante.pdf, while escrito.xml keeps its own extension.
		model.downloadGeneralFile(origen.toURI().toString(), "justificante");
		assertArrayEquals("contenido".getBytes(), Files.readAllBytes(new File(carpeta, "escrito.xml").toPath()));
		assertArrayEquals("contenido".getBytes(), Files.readAllBytes(new File(carpeta, "justificante.pdf").toPath()));
	}

	@Test
	public void carpetaDeDescargasBorradaAbreElDialogoDeGuardar() throws Exception {
		final Model model = new Model();
		// The view is built on the Swing thread and attached to the model before saveFile is
		// called on it.
		SwingUtilities.invokeAndWait(() -> model.setView(new SimpleSwingBrowser(new Controller(model))));
		// This points the download folder at a directory that is never created, so saveFile cannot
		// write straight into it.
		Config.getUserProperties().setProperty("downloadFolder", new File(tmp.getRoot(), "borrada").getPath());
		final CompletableFuture<File> elegido = new CompletableFuture<>();
		// saveFile runs on the JavaFX thread, and the future carries its result or its exception
		// back to the test thread.
		Platform.runLater(() -> {
			try {
				elegido.complete(model.getView().saveFile("escrito.pdf"));
			} catch (final Throwable e) {
				elegido.completeExceptionally(e);
			}
		});
		// El diálogo nativo (GTK, clase "java") se cancela con Escape.
		final Process escape = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--classname", "^java$",
				"windowfocus", "--sync", "key", "Escape").start();
		try {
			// Cancelling the dialog is expected to give null, and the 30 s limit fails the test if
			// the dialog never shows or never closes.
			assertNull(elegido.get(30, TimeUnit.SECONDS));
		} finally {
			// This stops xdotool if it is still waiting for a visible window.
			escape.destroy();
		}
	}

	@Test
	public void nombreQueSaleDeLaCarpeta() throws Exception {
		final File carpeta = tmp.newFolder("descargas");
		// '..' climbing out of the folder and '.' naming the folder itself are both expected to
		// give null.
		assertNull(new Model().resolveInFolder(carpeta.getPath(), "../fuera.pdf"));
		assertNull(new Model().resolveInFolder(carpeta.getPath(), "."));
		assertEquals(new File(carpeta, "a.pdf").getAbsoluteFile(), new Model().resolveInFolder(carpeta.getPath(), "a.pdf"));
	}
}
