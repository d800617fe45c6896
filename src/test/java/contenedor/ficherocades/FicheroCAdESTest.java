/*
 * Checks the byte layout that FicheroCAdES writes for a message header followed by its
 * attachments. It builds four attachments, writes them out, and reads the stream back field by
 * field with DataInputStream. It then compares getHash with SHA-256 over the written bytes, once
 * with the header signature included and once with that signature replaced by a zero length and no
 * bytes. A second test expects the TransferServiceImpl constructor to throw HttpsTransferException
 * for a server URL with no scheme.
 */
package contenedor.ficherocades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

import dorsaZo.src.u43au430u442u44c.HttpsTransferException;
import dorsaZo.src.u43bu435.CabeceraAdjunto;
import dorsaZo.src.u43bu435.CabeceraMensaje;
import model.beans.BeanParametros;

/** Contenedor del envío: bytes, longitud y resumen; base de la transferencia. */
public class FicheroCAdESTest {

	/**
	 * Builds one attachment. Number 1 gets format 2, every other number gets format 1, and the
	 * codification is always 3. The name length is the char count, which matches the bytes read
	 * back only because names are decoded as ISO-8859-1, one byte per char. Signature fields are
	 * set only for a non-null firma, and the reader later expects a zero-length signature for the
	 * other attachments.
	 */
	private static FicheroAdjunto adjunto(int numero, String nombre, byte[] firma, byte[] datos) {
		CabeceraAdjunto c = new CabeceraAdjunto();
		c.setNumero((short) numero);
		c.setFormato((short) (numero == 1 ? 2 : 1));
		c.setCodificacion((short) 3);
		c.setNombre(nombre);
		c.setLongitudNombre((short) nombre.length());
		if (firma != null) {
			c.setFirma(firma);
			c.setLongitudFirma(firma.length);
		}
		c.setLongitudContenido(datos.length);
		FicheroAdjunto a = new FicheroAdjunto();
		a.setData(datos);
		a.setCabeceraFichero(c);
		return a;
	}

	@Test
	public void bytesLongitudYResumenSegunElFormato() throws Exception {
		FicheroCAdES f = new FicheroCAdES();
		f.setFicherosAdjuntos(new ArrayList<>());
		f.getFicherosAdjuntos().add(adjunto(1, "XML_LEXNET", null, "<Mensaje/>".getBytes(StandardCharsets.UTF_8)));
		f.getFicherosAdjuntos().add(adjunto(2, "escrito.pdf", new byte[] { 9, 8, 7 }, new byte[] { 1, 2, 3, 4, 5 }));
		f.getFicherosAdjuntos().add(adjunto(3, "anexo ñ.pdf", null, new byte[] { 6, 7 }));
		f.getFicherosAdjuntos().add(adjunto(4, "vacío.txt", null, new byte[0]));
		CabeceraMensaje m = new CabeceraMensaje();
		m.setVersion((short) 2);
		m.setFecha(1234567890123L);
		m.setNumeroAdjuntos((short) 4);
		f.setCabeceraPrincipal(m);
		m.setLongitudTotal(f.getLength());
		byte[] firma = { 42, 43, 44, 45 };
		m.setFirma(firma);
		m.setLongitudFirma(firma.length);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		f.writeTo(os);
		byte[] b = os.toByteArray();
		// getLength called now includes the 4 signature bytes set above, so it follows the header
		// fields at call time and must equal the full written size.
		assertEquals(f.getLength(), b.length);

		// The header reads back in this order: short version, long date, short attachment count,
		// int total length, then an int signature length followed by that many signature bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		assertEquals(2, in.readShort());
		assertEquals(1234567890123L, in.readLong());
		assertEquals(4, in.readShort());
		assertEquals(b.length - firma.length, in.readInt());
		assertArrayEquals(firma, in.readNBytes(in.readInt()));
		String[] nombres = { "XML_LEXNET", "escrito.pdf", "anexo ñ.pdf", "vacío.txt" };
		// "<Mensaje/>" is 10 bytes in UTF-8, then 5 and 2 bytes. The empty attachment still
		// carries its int length of 0.
		int[] longitudes = { 10, 5, 2, 0 };
		for (int i = 0; i < 4; i++) {
			// Each attachment reads back as short number, short format, short codification, a
			// short-prefixed name, an int-prefixed signature (3 bytes only for the second
			// attachment) and int-prefixed content.
			assertEquals(i + 1, in.readShort());
			assertEquals(i == 0 ? 2 : 1, in.readShort());
			assertEquals(3, in.readShort());
			assertEquals(nombres[i], new String(in.readNBytes(in.readShort()), StandardCharsets.ISO_8859_1));
			assertEquals(i == 1 ? 3 : 0, in.readNBytes(in.readInt()).length);
			assertEquals(longitudes[i], in.readNBytes(in.readInt()).length);
		}
		// No bytes may follow the last attachment.
		assertEquals(0, in.available());

		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		assertArrayEquals(sha.digest(b), f.getHash(true, "SHA-256"));
		ByteArrayOutputStream sinFirma = new ByteArrayOutputStream();
		// The unsigned hash input is rebuilt by hand. Bytes 0–15 are version (2) + date (8) +
		// count (2) + total (4). Four zero bytes then stand for a signature length of 0, and the 4
		// signature bytes at offsets 20–23 are skipped, so copying resumes at 20 + 4 = 24.
		sinFirma.write(b, 0, 16);
		sinFirma.write(new byte[4]);
		sinFirma.write(b, 20 + firma.length, b.length - 20 - firma.length);
		assertArrayEquals(sha.digest(sinFirma.toByteArray()), f.getHash(false, "SHA-256"));
	}

	@Test(expected = HttpsTransferException.class)
	public void urlDelServidorMalFormada() throws Exception {
		Properties p = new Properties();
		// The URL has no scheme, so building the service must fail. The same Properties object is
		// passed for both property arguments.
		p.setProperty("https.url", "localhost:8443/sin-esquema");
		BeanParametros parametros = new BeanParametros();
		parametros.setPostSize("4096");
		new dorsaZo.src.u43au430u442u44c.TransferServiceImpl(p, p, parametros);
	}
}
