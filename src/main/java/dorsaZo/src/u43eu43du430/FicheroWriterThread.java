/*
 * Writes a FicheroCAdES into a PipedOutputStream on its own thread. A pipe blocks the writer once
 * its buffer fills, so another thread must drain it.
 */
package dorsaZo.src.u43eu43du430;

import contenedor.ficherocades.FicheroCAdES;

import java.io.PipedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hilo que escribe un FicheroCAdES en un PipedOutputStream mientras otro hilo
 * lo lee.
 */
public class FicheroWriterThread extends Thread {

	private static final Logger LOG = LogManager.getLogger(FicheroWriterThread.class);

	private final FicheroCAdES fichero;
	private final PipedOutputStream salida;
	private final boolean incluirFirma;
	/**
	 * Volatile so the reading thread sees a failure set by run. It becomes true on any exception
	 * from writeTo, which is logged rather than rethrown.
	 */
	private volatile boolean fallo;

	public FicheroWriterThread(final FicheroCAdES fichero, final PipedOutputStream salida, final boolean incluirFirma) {
		this.fichero = fichero;
		this.salida = salida;
		this.incluirFirma = incluirFirma;
	}

	@Override
	public void run() {
		try {
			fichero.writeTo(salida, incluirFirma);
		} catch (final Exception e) {
			LOG.error("Error al escribir el FicheroCAdES", e);
			fallo = true;
		}
	}

	/** Indica si la escritura ha fallado. */
	public boolean hasFailed() {
		return fallo;
	}
}
