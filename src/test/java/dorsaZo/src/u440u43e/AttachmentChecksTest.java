/*
 * Exercises Utils checks on attachments: the extension mask, whether a file is a readable PDF, PDF
 * detection by path, and zip contents. PDFs are made with PDFBox. Each zip holds a single entry
 * under "carpeta/" whose bytes are always 'M','Z', so only the entry name differs between the
 * cases. Mask 0 accepts PDF but not ZIP, and mask 1 accepts ZIP but not DOCX.
 */
package dorsaZo.src.u440u43e;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Comprobaciones de los ficheros adjuntos (trabajo 4). */
public class AttachmentChecksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Un PDF legible de una página. */
	public static File pdf(final File file) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(file);
		}
		return file;
	}

	/**
	 * The zip is named after its entry, so each entry name can be used only once per test in the
	 * per-test folder. Placing the entry under a subfolder means the check has to look inside
	 * subfolders.
	 */
	private File zip(final String entry) throws Exception {
		final File file = tmp.newFile(entry + ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			zos.putNextEntry(new ZipEntry("carpeta/" + entry));
			zos.write(new byte[] { 'M', 'Z' });
			zos.closeEntry();
		}
		return file;
	}

	@Test
	public void extensionMask() {
		assertTrue(Utils.checkExtensionMask("PDF", 0));
		assertTrue(Utils.checkExtensionMask("ZIP", 1));
		assertFalse(Utils.checkExtensionMask("ZIP", 0));
		assertFalse(Utils.checkExtensionMask("DOCX", 1));
	}

	@Test
	public void mainDocumentMustBeReadablePdf() throws Exception {
		assertTrue(Utils.validateAttachment(pdf(tmp.newFile("a.pdf")), "PDF", 0));
		final File roto = tmp.newFile("roto.pdf");
		Files.write(roto.toPath(), "esto no es un PDF".getBytes());
		assertFalse(Utils.validateAttachment(roto, "PDF", 0));
	}

	@Test
	public void pdfByContentType() {
		// Neither path exists on disk, so the result can come only from the path itself.
		assertTrue(Utils.isPdfFile("/tmp/escrito.pdf"));
		assertFalse(Utils.isPdfFile("/tmp/escrito"));
	}

	@Test
	public void zipWithExecutableIsRejected() throws Exception {
		assertFalse(Utils.validateAttachment(zip("programa.exe"), "ZIP", 1));
		assertTrue(Utils.validateAttachment(zip("nota.rtf"), "ZIP", 1));
	}

	@Test
	public void zipThatCannotBeReadIsRejected() throws Exception {
		final File cortado = zip("nota.rtf");
		// Keeping only the first 40 bytes cuts off the end of the archive. A path that does not
		// exist must be rejected as well.
		Files.write(cortado.toPath(), Arrays.copyOf(Files.readAllBytes(cortado.toPath()), 40));
		assertFalse(Utils.validateAttachment(cortado, "ZIP", 1));
		assertFalse(Utils.validateAttachment(new File(tmp.getRoot(), "no.zip"), "ZIP", 1));
	}
}
