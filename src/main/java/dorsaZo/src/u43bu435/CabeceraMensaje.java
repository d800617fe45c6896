package dorsaZo.src.u43bu435;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cabecera del mensaje de un FicheroCAdES: versión(2) fecha(8) adjuntos(2)
 * longitud total(4) longitud de la firma(4) firma. Sin la firma se escribe
 * con longitud 0.
 */
public class CabeceraMensaje {

	/** Bytes de los campos de longitud fija. */
	private static final int LONGITUD_FIJA = 2 + 8 + 2 + 4 + 4;

	private short version;
	private long fecha;
	private short numeroAdjuntos;
	private int longitudTotal;
	private int longitudFirma;
	private byte[] firma;

	public void setVersion(final short version) {
		this.version = version;
	}

	public void setFecha(final long fecha) {
		this.fecha = fecha;
	}

	public short getNumeroAdjuntos() {
		return numeroAdjuntos;
	}

	public void setNumeroAdjuntos(final short numeroAdjuntos) {
		this.numeroAdjuntos = numeroAdjuntos;
	}

	public void setLongitudTotal(final int longitudTotal) {
		this.longitudTotal = longitudTotal;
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

	/** Bytes que escribe writeTo con la firma. */
	public int getLength() {
		// This counts the signature even when writeTo is called with incluirFirma false. In that
		// case the written size is only the fixed 20 bytes; with a 128-byte signature this returns
		// 148.
		return LONGITUD_FIJA + (firma != null ? longitudFirma : 0);
	}

	public void writeTo(final OutputStream os, final boolean incluirFirma)
			throws dorsaZo.src.u441u443.AppFileIOException {
		// The signature is written only if requested and present. Otherwise its length is written
		// as 0 and no signature bytes follow.
		final boolean conFirma = incluirFirma && firma != null;
		try {
			final DataOutputStream out = new DataOutputStream(os);
			out.writeShort(version);
			out.writeLong(fecha);
			out.writeShort(numeroAdjuntos);
			out.writeInt(longitudTotal);
			out.writeInt(conFirma ? longitudFirma : 0);
			if (conFirma) {
				out.write(firma, 0, longitudFirma);
			}
			// Flushes without closing, so os can receive the attachments next.
			out.flush();
		} catch (final IOException e) {
			throw new dorsaZo.src.u441u443.AppFileIOException("Error al serializar la cabecera del mensaje", e);
		}
	}
}
