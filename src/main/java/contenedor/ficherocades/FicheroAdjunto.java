/*
 * Holds one attachment of a container: a header plus content kept either in memory or as a byte
 * range of a file on disk. When file is non-null, getData and writeTo read getLongitudContenido
 * bytes starting at offset from that file; otherwise they use the data array. writeTo emits the
 * header before the content, and getLength sums header length and announced content length, so
 * both need the header set first.
 */
package contenedor.ficherocades;

import controller.connectionSSL.ConnectionLexnet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dorsaZo.src.u43eu43du430.StreamReaderHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FicheroAdjunto {
	private static final Logger LOG = LogManager.getLogger(ConnectionLexnet.class);

	// Cabeceras
	private dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero;

	/**
	 * In-memory content, returned by getData only when file is null.
	 */
	private byte[] data;
	// Desplazamiento del contenido dentro de file
	private int offset;

	/**
	 * Path of a file whose bytes from offset onward hold the content.
	 */
	private String file;

	private String cachedFile;

	public FicheroAdjunto() {

	}

	public dorsaZo.src.u43bu435.CabeceraAdjunto getCabeceraFichero() {
		return cabeceraFichero;
	}

	public void setCabeceraFichero(dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero) {
		this.cabeceraFichero = cabeceraFichero;
	}

	public byte[] getData() {

		// A non-null file wins over data here; the range read runs from offset for the header's
		// announced content length.
		if (file != null) {
			try (InputStream is = new FileInputStream(file);) {
				return StreamReaderHelper.readBytes(is, offset, getCabeceraFichero().getLongitudContenido());
			} catch (FileNotFoundException e) {
				LOG.error("Exception type FileNotFoundException " + "in contenedor.ficherocades.FicheroAdjunto.getData"
						+ "()", e);
				// Read failures are logged and turned into a null result instead of an exception.
				return null;
			} catch (IOException e) {
				LOG.error("Exception type IOException " + "in contenedor.ficherocades.FicheroAdjunto.getData" + "()", e);
				return null;
			}
		} else {
			return data;
		}
	}

	public void setData(byte[] data) {
		this.data = data;
		this.cachedFile = null;
	}

	public void writeTo(OutputStream outputStream) throws dorsaZo.src.u441u443.AppFileIOException {
		try {
			// The header is always written first; its failure is rethrown wrapped with a
			// serialization message.
			cabeceraFichero.writeTo(outputStream);
		} catch (final dorsaZo.src.u441u443.AppFileIOException e) {
			throw new dorsaZo.src.u441u443.AppFileIOException("Error desconocido al serializar FicheroAdjunto", e);
		}

		// Content is written only when the header announces a positive length and some source
		// exists; with length 0 only the header is written.
		if ((cabeceraFichero.getLongitudContenido() > 0)
				&& ((data != null && data.length > 0) || (file != null))) {
			// Unlike getData, data wins here when both sources are set; the file is streamed only
			// when data is null.
			if ((file != null) && (data == null)) {
				try (FileInputStream is = new FileInputStream(file)) {
					dorsaZo.src.u43eu43du430.StreamWriterHelper.copyRange(is, outputStream, offset,
							getCabeceraFichero().getLongitudContenido());
				} catch (IOException e) {
					LOG.error("Exception type IOException " + "in contenedor.ficherocades.FicheroAdjunto.writeObject" + "()",
							e);
					throw new dorsaZo.src.u441u443.AppFileIOException("Error desconocido al serializar FicheroAdjunto", e);
				}
			} else {
				dorsaZo.src.u43eu43du430.StreamWriterHelper.writeBytes(outputStream, data);
			}
		}
	}

	public int getLength() {
		// Header bytes plus announced content length, e.g. a 40-byte header and 1000 bytes of
		// content give 1040.
		int ret = cabeceraFichero.getLength();

		ret += cabeceraFichero.getLongitudContenido();

		return ret;
	}

	@Override
	public String toString() {
		return "FicheroAdjunto [cabeceraFichero=" + cabeceraFichero + ", offset=" + offset
				+ ", file=" + file + "]";
	}
}
