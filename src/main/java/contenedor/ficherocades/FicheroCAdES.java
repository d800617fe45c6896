/*
 * Models a whole container: a main header followed by its attachments, serialized in that order by
 * writeTo and measured by getLength. getHash digests that serialization without holding it in
 * memory. A FicheroWriterThread is given this object, the writing end of a pipe and the
 * incluirFirmaCades flag, while the calling thread reads the other end through a
 * DigestInputStream. The flag is handed on to the main header's writeTo.
 */
package contenedor.ficherocades;

import controller.connectionSSL.ConnectionLexnet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import dorsaZo.src.u43bu435.CabeceraMensaje;
import dorsaZo.src.u43eu43du430.FicheroWriterThread;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FicheroCAdES {
	private static final Logger LOG = LogManager.getLogger(ConnectionLexnet.class);

	private CabeceraMensaje cabeceraPrincipal;
	private List<FicheroAdjunto> ficherosAdjuntos;
	private String fileName;

	public CabeceraMensaje getCabeceraPrincipal() {
		return cabeceraPrincipal;
	}

	public void setCabeceraPrincipal(CabeceraMensaje cabeceraPrincipal) {
		this.cabeceraPrincipal = cabeceraPrincipal;
	}

	public List<FicheroAdjunto> getFicherosAdjuntos() {
		return ficherosAdjuntos;
	}

	public void setFicherosAdjuntos(List<FicheroAdjunto> ficherosAdjuntos) {
		this.ficherosAdjuntos = ficherosAdjuntos;
	}

	public int getLength() {
		int ret = cabeceraPrincipal.getLength();
		// Iterates by the header's getNumeroAdjuntos, not the list size, so the list must hold at
		// least that many entries; e.g. header 100 plus attachments of 50 and 70 gives 220.
		for (int i = 0; i < cabeceraPrincipal.getNumeroAdjuntos(); i++) {
			final FicheroAdjunto ficheroAdjunto = ficherosAdjuntos.get(i);
			ret += ficheroAdjunto.getLength();
		}
		return ret;
	}

	public void writeTo(OutputStream outputStream) throws dorsaZo.src.u441u443.AppFileIOException {
		// The single-argument form passes true for incluirFirmaCades.
		writeTo(outputStream, true);
	}

	public void writeTo(OutputStream outputStream, boolean incluirFirmaCades)
			throws dorsaZo.src.u441u443.AppFileIOException {
		try {
			// Main header first, then each attachment in list order; a null list writes only the
			// header.
			cabeceraPrincipal.writeTo(outputStream, incluirFirmaCades);

			if (ficherosAdjuntos != null) {
				for (FicheroAdjunto ficheroAdjunto : ficherosAdjuntos) {
					ficheroAdjunto.writeTo(outputStream);
				}
			}

			// The caller's stream is closed even on success, so nothing can be appended after
			// writeTo returns.
			outputStream.close();
		} catch (final dorsaZo.src.u441u443.AppFileIOException e) {
			throw e;
		} catch (Exception e) {
			throw new dorsaZo.src.u441u443.AppFileIOException("Error desconocido al deserializar FicheroCAdES Exception", e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (final IOException e) {
				LOG.error("Error FicheroCAdES", e);
			}
		}
	}

	public byte[] getHash(boolean incluirFirmaCades, final String hash) throws dorsaZo.src.u441u443.AppIOException {
		byte[] ret;
		DigestInputStream digestInputStream = null;
		try (final PipedInputStream pipedInputStream = new PipedInputStream();
				final PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream)) {

			final MessageDigest messageDigest;

			// A new BouncyCastle provider supplies the algorithm named by hash; an unknown name
			// raises NoSuchAlgorithmException, rewrapped below.
			messageDigest = MessageDigest.getInstance(hash, new BouncyCastleProvider());

			messageDigest.reset();
			// Every byte read through this stream updates messageDigest, so the digest covers
			// exactly what the writer thread puts into the pipe.
			digestInputStream = new DigestInputStream(pipedInputStream, messageDigest);

			// Lanzamos un escritor en streaming de fichero con los parametros
			// pasados
			final FicheroWriterThread escritor = new FicheroWriterThread(this, pipedOutputStream, incluirFirmaCades);
			escritor.start();

			boolean seguir = true;
			final byte[] bufferIn = new byte[1024];

			// Reads until end of stream, which comes when the writer closes its end, or stops
			// early once the writer reports failure; the bytes read are discarded.
			while (seguir) {
				// Comprobar si el productor ya acabo
				if (escritor.hasFailed()) {
					seguir = false;
				} else {
					// Leemos el fichero
					seguir = (digestInputStream.read(bufferIn) != -1);
				}
			}

			// Taken after the loop, so after a writer failure it covers only the bytes read up to
			// that point.
			ret = messageDigest.digest();

		} catch (final NoSuchAlgorithmException e) {
			throw new dorsaZo.src.u441u443.AppIOException(
					"Error NoSuchAlgorithmException desconocido al crear el hash del FicheroCAdES", e);
		} catch (final IOException e) {
			throw new dorsaZo.src.u441u443.AppIOException(
					"Error IOException desconocido al crear el hash del FicheroCAdES", e);
		} finally {
			try {
				// Closing the digest stream also closes the piped input it wraps.
				if (digestInputStream != null) {
					digestInputStream.close();
				}
			} catch (final IOException e) {
				LOG.error("Error FicheroCAdES", e);
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return "FicheroCAdES [cabeceraPrincipal=" + cabeceraPrincipal + ", ficherosAdjuntos=" + ficherosAdjuntos
				+ ", fileName=" + fileName + "]";
	}

}
