/*
 * Serializes the header of one attachment in big-endian order through a DataOutputStream.
 * getLength reports how many bytes that takes, without the content that follows. The length fields
 * are set separately from the name and signature they describe, so callers must keep them
 * consistent before calling writeTo.
 */
package dorsaZo.src.u43bu435;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Cabecera de un adjunto de un FicheroCAdES: número(2) formato(2)
 * codificación(2) longitud del nombre(2) nombre (ISO-8859-1) longitud de la
 * firma(4) firma longitud del contenido(4). El contenido va detrás.
 */
public class CabeceraAdjunto {

	/** Bytes de los campos de longitud fija. */
	private static final int LONGITUD_FIJA = 2 + 2 + 2 + 2 + 4 + 4;

	private short numero;
	private short formato;
	private short codificacion;
	private short longitudNombre;
	private String nombre = "";
	private int longitudFirma;
	private byte[] firma;
	private int longitudContenido;

	public void setNumero(final short numero) {
		this.numero = numero;
	}

	public void setFormato(final short formato) {
		this.formato = formato;
	}

	public void setCodificacion(final short codificacion) {
		this.codificacion = codificacion;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(final String nombre) {
		this.nombre = nombre;
	}

	public void setLongitudNombre(final short longitudNombre) {
		this.longitudNombre = longitudNombre;
	}

	public byte[] getFirma() {
		return firma;
	}

	public void setFirma(final byte[] firma) {
		this.firma = firma;
	}

	public void setLongitudFirma(final int longitudFirma) {
		this.longitudFirma = longitudFirma;
	}

	public int getLongitudContenido() {
		return longitudContenido;
	}

	public void setLongitudContenido(final int longitudContenido) {
		this.longitudContenido = longitudContenido;
	}

	/** Bytes que escribe writeTo, sin el contenido. */
	public int getLength() {
		// With a signature, the total is the 16 fixed bytes plus both variable fields; for
		// example, a 10-byte name and a 256-byte signature give 16 + 10 + 256 = 282. Without a
		// signature, its length is not counted, matching the 0 that writeTo writes.
		return LONGITUD_FIJA + longitudNombre + (firma != null ? longitudFirma : 0);
	}

	public void writeTo(final OutputStream os) throws dorsaZo.src.u441u443.AppFileIOException {
		try {
			final DataOutputStream out = new DataOutputStream(os);
			out.writeShort(numero);
			out.writeShort(formato);
			out.writeShort(codificacion);
			out.writeShort(longitudNombre);
			// Writes exactly longitudNombre bytes of the ISO-8859-1 name, so that value must not
			// exceed the byte count of the encoded name.
			out.write(nombre.getBytes(StandardCharsets.ISO_8859_1), 0, longitudNombre);
			out.writeInt(firma != null ? longitudFirma : 0);
			if (firma != null) {
				out.write(firma, 0, longitudFirma);
			}
			out.writeInt(longitudContenido);
			// The stream is flushed but not closed, so the caller's stream stays open for the
			// content that follows.
			out.flush();
		} catch (final IOException e) {
			throw new dorsaZo.src.u441u443.AppFileIOException("Error al serializar la cabecera del adjunto", e);
		}
	}
}
