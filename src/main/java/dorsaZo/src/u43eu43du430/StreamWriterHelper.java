package dorsaZo.src.u43eu43du430;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Escritura en un flujo de salida.
 */
public final class StreamWriterHelper {

	private StreamWriterHelper() {
	}

	/** Copia length bytes de is, tras saltar offset bytes, en os. */
	public static void copyRange(final InputStream is, final OutputStream os, final int offset, final int length)
			throws IOException {
		// The whole range is held in memory before writing. If the stream ends early, fewer than
		// length bytes are written, with no error.
		os.write(StreamReaderHelper.readBytes(is, offset, length));
	}

	public static void writeBytes(final OutputStream os, final byte[] data)
			throws dorsaZo.src.u441u443.AppFileIOException {
		try {
			// IOException is wrapped so callers only deal with AppFileIOException.
			os.write(data);
		} catch (final IOException e) {
			throw new dorsaZo.src.u441u443.AppFileIOException("Error al escribir los datos", e);
		}
	}
}
