// Portal de pruebas (stand-in) para ejecuciones locales y tests: NO es el portal real.
// Lee el contenedor que sube el programa y comprueba su firma CAdES con BouncyCastle.
package stubs.portal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

final class Contenedor {

	/** Motivo de rechazo: `codigo` viaja como clientError en la respuesta RECHAZADO. */
	static final class Rechazo extends Exception {
		private static final long serialVersionUID = 1L;
		final String codigo;

		Rechazo(String codigo, String detalle) {
			super(detalle);
			this.codigo = codigo;
		}
	}

	static final class Adjunto {
		short numero;
		short formato;
		short codificacion;
		String nombre;
		byte[] firma;
		byte[] cuerpo;
	}

	/** version(2) fecha(8) adjuntos(2) longitudTotal(4): los bytes que preceden a la longitud de firma. */
	private static final int CABECERA_FIJA = 16;
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	short version;
	long fecha;
	int longitudTotal;
	byte[] firma;
	final List<Adjunto> adjuntos = new ArrayList<>();
	String firmante;
	private byte[] bytes;
	private int inicioAdjuntos;

	private Contenedor() {
	}

	static Contenedor leer(byte[] b) throws Rechazo {
		Contenedor c = new Contenedor();
		c.bytes = b;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		try {
			c.version = in.readShort();
			c.fecha = in.readLong();
			int n = in.readUnsignedShort();
			c.longitudTotal = in.readInt();
			c.firma = bloque(in, in.readInt());
			c.inicioAdjuntos = CABECERA_FIJA + 4 + c.firma.length;
			if (n < 1) {
				throw new Rechazo("contenedorMalFormado", "el mensaje no declara adjuntos");
			}
			for (int i = 0; i < n; i++) {
				Adjunto a = new Adjunto();
				a.numero = in.readShort();
				a.formato = in.readShort();
				a.codificacion = in.readShort();
				a.nombre = new String(bloque(in, in.readUnsignedShort()), "ISO-8859-1");
				a.firma = bloque(in, in.readInt());
				a.cuerpo = bloque(in, in.readInt());
				c.adjuntos.add(a);
			}
			if (in.available() > 0) {
				throw new Rechazo("contenedorMalFormado", "sobran " + in.available() + " bytes tras el adjunto " + n);
			}
		} catch (IOException e) {
			throw new Rechazo("contenedorMalFormado", "contenedor truncado (" + b.length + " bytes)");
		}
		return c;
	}

	private static byte[] bloque(DataInputStream in, int n) throws IOException, Rechazo {
		if (n < 0 || n > in.available()) {
			throw new Rechazo("contenedorMalFormado", "longitud " + n + " fuera del contenedor");
		}
		byte[] r = new byte[n];
		in.readFully(r);
		return r;
	}

	/** El contenedor tal como se firmó: longitud de firma 0 y sin los bytes de la firma. */
	byte[] sinFirma() {
		byte[] r = new byte[bytes.length - firma.length];
		System.arraycopy(bytes, 0, r, 0, CABECERA_FIJA); // los 4 bytes siguientes quedan a 0
		System.arraycopy(bytes, inicioAdjuntos, r, CABECERA_FIJA + 4, bytes.length - inicioAdjuntos);
		return r;
	}

	/**
	 * La firma del mensaje es un CMS SignedData (CAdES) separado. Vale si cubre el contenedor sin
	 * firma (o su SHA-256, cuando se firmó el hash como si fuera el contenido).
	 */
	void verificarFirma() throws Rechazo {
		if (firma.length == 0) {
			throw new Rechazo("firmaNoValida", "el mensaje no lleva firma CAdES");
		}
		CMSSignedData sd;
		try {
			sd = new CMSSignedData(firma);
		} catch (CMSException | RuntimeException e) {
			throw new Rechazo("firmaNoValida", "la firma no es un CMS SignedData: " + e.getMessage());
		}
		byte[] contenido = sinFirma();
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(contenido);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (sd.getSignedContent() != null) { // firma con el contenido dentro
			Object dentro = sd.getSignedContent().getContent();
			boolean coincide = dentro instanceof byte[]
					&& (Arrays.equals((byte[]) dentro, contenido) || Arrays.equals((byte[]) dentro, hash));
			if (coincide && verifica(sd)) {
				return;
			}
		} else {
			for (byte[] datos : Arrays.asList(contenido, hash)) {
				try {
					if (verifica(new CMSSignedData(new CMSProcessableByteArray(datos), firma))) {
						return;
					}
				} catch (CMSException e) {
					// se prueba la siguiente forma
				}
			}
		}
		throw new Rechazo("firmaNoValida", "la firma CAdES no corresponde al contenedor");
	}

	private boolean verifica(CMSSignedData sd) {
		@SuppressWarnings("unchecked")
		Store<X509CertificateHolder> certs = sd.getCertificates();
		Collection<SignerInformation> firmantes = sd.getSignerInfos().getSigners();
		if (firmantes.isEmpty()) {
			return false;
		}
		try {
			for (SignerInformation si : firmantes) {
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> cs = certs.getMatches(si.getSID());
				if (cs.isEmpty()) {
					return false;
				}
				X509CertificateHolder cert = cs.iterator().next();
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
					return false;
				}
				firmante = cert.getSubject().toString();
			}
			return true;
		} catch (Exception e) { // resumen distinto, certificado ilegible, algoritmo desconocido
			return false;
		}
	}
}
