// Portal de pruebas (stand-in) para ejecuciones locales y tests: NO es el portal real.
// Lector mínimo de cuerpos multipart/form-data.
package stubs.portal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

	/** Una parte del formulario: nombre del campo, nombre de fichero (o null) y bytes. */
	static final class Parte {
		final String nombre;
		final String fichero;
		final String tipo;
		final byte[] datos;

		Parte(String nombre, String fichero, String tipo, byte[] datos) {
			this.nombre = nombre;
			this.fichero = fichero;
			this.tipo = tipo;
			this.datos = datos;
		}

		String texto() {
			Charset cs = StandardCharsets.UTF_8;
			Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(tipo == null ? "" : tipo);
			if (m.find()) {
				try {
					cs = Charset.forName(m.group(1));
				} catch (RuntimeException e) {
					// se queda UTF-8
				}
			}
			return new String(datos, cs);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|([^;\\s]+))");
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private Multipart() {
	}

	/** Devuelve las partes por nombre de campo (la última gana si un nombre se repite). */
	static Map<String, Parte> leer(String contentType, byte[] cuerpo) throws IOException {
		Matcher mb = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !mb.find()) {
			throw new IOException("No es multipart/form-data: " + contentType);
		}
		String boundary = mb.group(2) != null ? mb.group(2) : mb.group(3);
		byte[] inicio = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] separador = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] finCabecera = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Parte> partes = new LinkedHashMap<>();

		int pos = indexOf(cuerpo, inicio, 0);
		if (pos < 0) {
			throw new IOException("Cuerpo multipart sin delimitador");
		}
		pos += inicio.length;
		while (true) {
			if (pos + 1 < cuerpo.length && cuerpo[pos] == '-' && cuerpo[pos + 1] == '-') {
				return partes; // delimitador final
			}
			if (pos + 1 < cuerpo.length && cuerpo[pos] == '\r' && cuerpo[pos + 1] == '\n') {
				pos += 2;
			}
			int fc = indexOf(cuerpo, finCabecera, pos);
			if (fc < 0) {
				throw new IOException("Parte multipart sin cabeceras completas");
			}
			String cabeceras = new String(cuerpo, pos, fc - pos, StandardCharsets.UTF_8);
			int ini = fc + finCabecera.length;
			int fin = indexOf(cuerpo, separador, ini);
			if (fin < 0) {
				throw new IOException("Parte multipart sin cerrar");
			}
			String nombre = null;
			String fichero = null;
			String tipo = null;
			for (String linea : cabeceras.split("\r\n")) {
				String l = linea.toLowerCase();
				if (l.startsWith("content-disposition:")) {
					Matcher mn = NAME.matcher(linea);
					nombre = mn.find() ? mn.group(1) : null;
					Matcher mf = FILENAME.matcher(linea);
					fichero = mf.find() ? mf.group(1) : null;
				} else if (l.startsWith("content-type:")) {
					tipo = linea.substring("content-type:".length()).trim();
				}
			}
			if (nombre != null) {
				partes.put(nombre, new Parte(nombre, fichero, tipo, Arrays.copyOfRange(cuerpo, ini, fin)));
			}
			pos = fin + separador.length;
		}
	}

	static int indexOf(byte[] datos, byte[] patron, int desde) {
		externo:
		for (int i = Math.max(desde, 0); i <= datos.length - patron.length; i++) {
			for (int j = 0; j < patron.length; j++) {
				if (datos[i + j] != patron[j]) {
					continue externo;
				}
			}
			return i;
		}
		return -1;
	}
}
