/*
 * Drives the program's window to check attachment validation, opening a document from the page,
 * and draft copies whose links are written into the loaded page. All tests share one Model and
 * view, created once on the Swing thread. enFx runs work on the JavaFX thread, waits up to 30 s
 * for its value and rethrows any failure.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import controller.Controller;

import dorsaZo.src.u440u43e.AttachmentChecksTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javax.swing.SwingUtilities;

import model.Model;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Adjuntar (trabajo 4) y borrador (trabajo 9) en la ventana del programa. */
public class DocumentosTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and built once in ventana, so the window is not recreated for each
	 * test.
	 */
	private static Model model;

	@BeforeClass
	public static void ventana() throws Exception {
		model = new Model();
		SwingUtilities.invokeAndWait(() -> model.setView(new SimpleSwingBrowser(new Controller(model))));
	}

	/**
	 * A failure in tarea completes the future exceptionally, so get rethrows it as an
	 * ExecutionException instead of losing it on the FX thread.
	 */
	private static <T> T enFx(final java.util.concurrent.Callable<T> tarea) throws Exception {
		final CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(tarea.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		return f.get(30, TimeUnit.SECONDS);
	}

	@Test
	public void respuestaParaDosFicheros() throws Exception {
		final File pdf = AttachmentChecksTest.pdf(tmp.newFile("anexo.pdf"));
		final File docx = tmp.newFile("anexo.docx");
		final String hash = DigestUtils.sha1Hex(Files.readAllBytes(pdf.toPath())).toUpperCase();
		// The expected reply describes only the PDF, as path~length~PDF~LEGIBLE_OK~upper-case
		// SHA-1 followed by |null|, with no entry for the empty docx when the second argument is
		// 1.
		assertEquals(pdf.getAbsolutePath() + "~" + pdf.length() + "~PDF~LEGIBLE_OK~" + hash + "|null|",
				model.getView().validateFiles(Arrays.asList(pdf, docx), 1));
	}

	@Test
	public void abrirDesdeLaPaginaNoBloquea() throws Exception {
		final File doc = tmp.newFile("documento.dzprueba");
		// openDocument is called on the JavaFX thread, as it would be from the page, and the 30 s
		// wait in enFx fails the test if the call blocks.
		assertTrue(enFx(() -> model.openDocument(doc.getPath())));
	}

	@Test
	public void borradorApuntaALasCopias() throws Exception {
		final String fila = "<table class='tablaAdjuntos'><tr><td class='col-Adjuntos-2'><a>doc</a></td></tr></table>";
		// The expected string shows index 0 filling docPrincipal and the first row's link, and
		// index 1 filling the second row's link.
		Ventanas.cargar("<html><body><input id='docPrincipal'>" + fila + fila + "</body></html>");
		final File principal = AttachmentChecksTest.pdf(tmp.newFile("principal.pdf"));
		final File anexo = tmp.newFile("anexo.rtf");
		final String borrador = new File(tmp.getRoot(), "borradores/1").getPath();
		// The draft directory is created before any attachment is copied into it.
		model.createDraftDirectory(borrador);
		// Both copies and the script run in one FX task, so the page is read only after both
		// copies have updated it.
		final String enlaces = enFx(() -> {
			model.copyAttachment(principal.getPath(), borrador, 0);
			model.copyAttachment(anexo.getPath(), borrador, 1);
			return (String) SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("document.getElementById('docPrincipal').value + '|'"
					+ " + Array.from(document.querySelectorAll('.col-Adjuntos-2 a')).map(a => a.getAttribute('onclick')).join('|')");
		});
		final File copiaPrincipal = new File(borrador, "principal.pdf");
		final File copiaAnexo = new File(borrador, "anexo.rtf");
		assertTrue(copiaPrincipal.isFile() && copiaAnexo.isFile());
		assertEquals(copiaPrincipal.getAbsolutePath() + "|" + abrir(copiaPrincipal) + "|" + abrir(copiaAnexo), enlaces);
	}

	private static String abrir(final File copia) {
		// Links carry the copy's absolute path in Base64 of its default-charset bytes, for example
		// /tmp/a gives abrirDocumento('L3RtcC9h').
		return "abrirDocumento('" + Base64.getEncoder().encodeToString(copia.getAbsolutePath().getBytes()) + "')";
	}
}
