package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dorsaZo.src.u440u43e.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Descarga de ficheros en la carpeta de descargas (trabajo 7). */
public class DescargaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void limpiar() {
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
		model.downloadGeneralFile(origen.toURI().toString(), "justificante");
		assertArrayEquals("contenido".getBytes(), Files.readAllBytes(new File(carpeta, "escrito.xml").toPath()));
		assertArrayEquals("contenido".getBytes(), Files.readAllBytes(new File(carpeta, "justificante.pdf").toPath()));
	}

	@Test
	public void nombreQueSaleDeLaCarpeta() throws Exception {
		final File carpeta = tmp.newFolder("descargas");
		assertNull(new Model().resolveInFolder(carpeta.getPath(), "../fuera.pdf"));
		assertNull(new Model().resolveInFolder(carpeta.getPath(), "."));
		assertEquals(new File(carpeta, "a.pdf").getAbsoluteFile(), new Model().resolveInFolder(carpeta.getPath(), "a.pdf"));
	}
}
