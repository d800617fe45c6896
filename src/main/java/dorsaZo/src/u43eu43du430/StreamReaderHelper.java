package dorsaZo.src.u43eu43du430;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lectura de un tramo de un flujo.
 */
public final class StreamReaderHelper {

	private StreamReaderHelper() {
	}

	/** Lee length bytes tras saltar offset bytes. */
	public static byte[] readBytes(final InputStream is, final int offset, final int length) throws IOException {
		// skipNBytes throws EOFException if the stream ends first. readNBytes returns fewer than
		// length bytes at end of stream.
		is.skipNBytes(offset);
		return is.readNBytes(length);
	}
}
