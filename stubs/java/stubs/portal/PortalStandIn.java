// Portal de pruebas (stand-in) para ejecuciones locales y tests: NO es el portal real.
// Servidor HTTPS en localhost con las páginas y los servicios que usa el programa.
package stubs.portal;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Arranque: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubs.portal.PortalStandIn [-Dportal.port=8443]}. Con {@code java} directamente,
 * el puerto también puede ir como primer argumento numérico.
 */
public final class PortalStandIn {

	static final String CTX = "/lexnetWeb";
	static final String INICIO = CTX + "/webInicio/index.html";
	private static final String WEB = "portal-web";

	/** Un envío aceptado: identificador, fecha de sellado y documentos recibidos. */
	static final class Envio {
		final String id;
		final long fechaSellado;
		final String firmante;
		final List<String> documentos = new ArrayList<>();

		Envio(String id, long fechaSellado, String firmante) {
			this.id = id;
			this.fechaSellado = fechaSellado;
			this.firmante = firmante;
		}
	}

	private final HttpsServer server;
	private final ExecutorService hilos = Executors.newFixedThreadPool(4);
	private final SecureRandom azar = new SecureRandom();
	private final AtomicLong contador = new AtomicLong(20250000);
	/** JSESSIONID → token CSRF. */
	private final Map<String, String> sesiones = new ConcurrentHashMap<>();
	/** sesión|jobId → trozos recibidos (número de trozo → bytes). */
	private final Map<String, TreeMap<Integer, byte[]>> trabajos = new ConcurrentHashMap<>();
	private final Map<String, Integer> totales = new ConcurrentHashMap<>();
	/** Documentos que el portal guarda y sirve por nombre en download.do. */
	private final Map<String, byte[]> documentos = new ConcurrentHashMap<>();
	private final Map<String, Envio> envios = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Path carpeta;

	private PortalStandIn(int puerto) throws Exception {
		carpeta = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "portal-standin"));
		documentosIniciales();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
		server.createContext("/", this::atender);
		server.setExecutor(hilos);
	}

	/** Arranca en el puerto dado (0: uno libre). */
	public static PortalStandIn start(int puerto) throws Exception {
		PortalStandIn p = new PortalStandIn(puerto);
		p.server.start();
		return p;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Origen, sin ruta: https://localhost:puerto */
	public String getOrigin() {
		return "https://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
		hilos.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int puerto = Integer.getInteger("portal.port", 8443);
		for (String a : args) { // exec:java recibe también los argumentos del arranque del programa
			if (a.matches("\\d{1,5}")) {
				puerto = Integer.parseInt(a);
				break;
			}
		}
		PortalStandIn p = start(puerto);
		CountDownLatch fin = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			p.stop();
			System.out.println("Portal de pruebas detenido.");
			fin.countDown();
		}));
		System.out.println("Portal de pruebas (no es el portal real) escuchando en " + p.getOrigin() + INICIO);
		System.out.println("Documentos recibidos en " + p.carpeta + "; Ctrl+C para detenerlo.");
		fin.await();
	}

	private static SSLContext contextoSsl() throws Exception {
		char[] clave = System.getProperty("portal.keystore.password", "standin-portal").toCharArray();
		String ruta = System.getProperty("portal.keystore");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = ruta != null ? new FileInputStream(ruta)
				: PortalStandIn.class.getResourceAsStream("/portal-standin.p12")) {
			if (in == null) {
				throw new IOException("No se encuentra portal-standin.p12 en el classpath");
			}
			ks.load(in, clave);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private void documentosIniciales() {
		documentos.put("Recibi.pdf", pdf("Recibí de la notificación de pruebas"));
		documentos.put("Recibi_1.pdf", pdf("Recibí de la notificación 1 (portal de pruebas)"));
		documentos.put("Recibi_2.pdf", pdf("Recibí de la notificación 2 (portal de pruebas)"));
		documentos.put("Recibi.rtf", "{\\rtf1\\ansi Recibi de la notificacion de pruebas\\par}".getBytes(StandardCharsets.US_ASCII));
		documentos.put("Justificante.pdf", pdf("Justificante de envío (portal de pruebas)"));
		documentos.put("Notificacion.pdf", pdf("Notificación de pruebas"));
		documentos.put("Instrucciones.txt", "Fichero de texto del portal de pruebas.\n".getBytes(StandardCharsets.UTF_8));
	}

	/** Un PDF de una página escrito a mano (texto en Latin-1, fuente Helvetica). */
	public static byte[] pdf(String texto) {
		String linea = "BT /F1 14 Tf 72 720 Td (" + texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objetos = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + linea.length() + " >>\nstream\n" + linea + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] posiciones = new int[objetos.length];
		for (int i = 0; i < objetos.length; i++) {
			posiciones[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
		for (int p : posiciones) {
			sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", p));
		}
		sb.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- peticiones

	private void atender(HttpExchange ex) {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		try {
			if (ruta.equals("/") || ruta.equals(CTX) || ruta.equals(CTX + "/")) {
				ex.getResponseHeaders().set("Location", INICIO);
				responder(ex, 302, "text/plain", new byte[0]);
			} else if (!ruta.startsWith(CTX + "/")) {
				responder(ex, 404, "text/plain; charset=UTF-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(metodo) && !sesionValida(ex)) {
				log(metodo + " " + ruta + " -> 403");
				responder(ex, 403, "text/plain; charset=UTF-8", "Sesión o token CSRF no válidos".getBytes(StandardCharsets.UTF_8));
			} else {
				switch (ruta.substring(CTX.length())) {
				case "/upload.do" -> subida(ex);
				case "/download.do" -> descarga(ex);
				case "/estadoEnvio.do" -> html(ex, 200, conSesion(ex, estadoEnvio(consulta(ex))));
				case "/formulario.do" -> html(ex, 200, conSesion(ex, formulario(consulta(ex))));
				case "/envios.do" -> responder(ex, 200, "text/plain; charset=UTF-8", listaEnvios().getBytes(StandardCharsets.UTF_8));
				default -> estatico(ex, ruta.substring(CTX.length()));
				}
			}
		} catch (Exception e) {
			log("Error atendiendo " + metodo + " " + ruta + ": " + e);
			try {
				responder(ex, 500, "text/plain; charset=UTF-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignorada) {
				ex.close();
			}
		}
	}

	private boolean sesionValida(HttpExchange ex) {
		String sid = cookie(ex, "JSESSIONID");
		String token = ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
		return sid != null && token != null && token.equals(sesiones.get(sid));
	}

	private static String cookie(HttpExchange ex, String nombre) {
		for (String cab : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : cab.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(nombre)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/** POST upload.do: trozos del contenedor y, al final, la parte vacía noFile. */
	private void subida(HttpExchange ex) throws IOException {
		Map<String, Multipart.Parte> p = Multipart.leer(ex.getRequestHeaders().getFirst("Content-Type"), cuerpo(ex));
		String jobId = campo(p, "jobId").replaceAll("[;\\r\\n<>]", "");
		String clave = cookie(ex, "JSESSIONID") + "|" + jobId;
		Multipart.Parte datos = p.get("theFile");
		if (jobId.isEmpty()) {
			cuerpoRespuesta(ex, jobId, "JOBIDINCORRECTO", "", "sinJobId", "", "");
		} else if (datos != null) {
			int trozo = entero(campo(p, "trozo"));
			int total = entero(campo(p, "totalTrozos"));
			if (trozo < 1 || total < 1 || trozo > total) {
				cuerpoRespuesta(ex, jobId, "RECHAZADO", "", "trozoIncorrecto", "", "");
				return;
			}
			if (trozo == 1) { // un trozo 1 empieza siempre un envío nuevo
				trabajos.put(clave, new TreeMap<>());
				totales.put(clave, total);
			}
			TreeMap<Integer, byte[]> trozos = trabajos.get(clave);
			if (trozos == null) {
				cuerpoRespuesta(ex, jobId, "JOBIDINCORRECTO", "", "trabajoDesconocido", "", "");
				return;
			}
			synchronized (trozos) {
				trozos.put(trozo, datos.datos);
			}
			log("upload.do jobId=" + jobId + " trozo " + trozo + "/" + total + " (" + datos.datos.length + " bytes) -> SIGUIENTE");
			cuerpoRespuesta(ex, jobId, "SIGUIENTE", "", "noerror", "", "");
		} else if (p.containsKey("noFile")) {
			cierre(ex, clave, jobId, campo(p, "nameFichCBC"));
		} else {
			cuerpoRespuesta(ex, jobId, "RECHAZADO", "", "peticionIncorrecta", "", "");
		}
	}

	private void cierre(HttpExchange ex, String clave, String jobId, String nombreFich) throws IOException {
		TreeMap<Integer, byte[]> trozos = trabajos.get(clave);
		if (trozos == null) {
			cuerpoRespuesta(ex, jobId, "JOBIDINCORRECTO", "", "trabajoDesconocido", "", "");
			return;
		}
		ByteArrayOutputStream todo = new ByteArrayOutputStream();
		synchronized (trozos) {
			int total = totales.get(clave);
			for (int i = 1; i <= total; i++) {
				if (!trozos.containsKey(i)) {
					log("upload.do jobId=" + jobId + ": falta el trozo " + i + " -> REPETIRPORID");
					cuerpoRespuesta(ex, jobId, "REPETIRPORID", String.valueOf(i), "noerror", "", "");
					return;
				}
				todo.write(trozos.get(i));
			}
		}
		trabajos.remove(clave);
		totales.remove(clave);
		Contenedor c;
		try {
			c = Contenedor.leer(todo.toByteArray());
			c.verificarFirma();
		} catch (Contenedor.Rechazo r) {
			log("upload.do jobId=" + jobId + " (" + todo.size() + " bytes) -> RECHAZADO: " + r.codigo + ", " + r.getMessage());
			cuerpoRespuesta(ex, jobId, "RECHAZADO", "", r.codigo, "", "");
			return;
		}
		Envio e = guardar(c, todo.toByteArray());
		log("upload.do jobId=" + jobId + " (" + todo.size() + " bytes, " + c.adjuntos.size() + " adjuntos"
				+ (nombreFich.isEmpty() ? "" : ", " + nombreFich) + ", firmante " + c.firmante + ") -> FINAL " + e.id);
		if (c.longitudTotal != todo.size() - c.firma.length) {
			log("  aviso: longitudTotal " + c.longitudTotal + " != contenedor sin firma " + (todo.size() - c.firma.length));
		}
		cuerpoRespuesta(ex, jobId, "FINAL", "", "noerror", e.id, String.valueOf(e.fechaSellado));
	}

	private Envio guardar(Contenedor c, byte[] bruto) throws IOException {
		Envio e = new Envio(String.valueOf(contador.incrementAndGet()), System.currentTimeMillis(), c.firmante);
		Path dir = Files.createDirectories(carpeta.resolve("envio-" + e.id));
		Files.write(dir.resolve("contenedor.bin"), bruto);
		for (Contenedor.Adjunto a : c.adjuntos) {
			String nombre = e.id + "_" + a.numero + "_" + Paths.get(a.nombre.replace('\\', '/')).getFileName()
					.toString().replaceAll("[^\\p{L}\\p{N}._-]", "_");
			Files.write(dir.resolve(nombre), a.cuerpo);
			documentos.put(nombre, a.cuerpo);
			e.documentos.add(nombre);
		}
		envios.put(e.id, e);
		return e;
	}

	/** download.do: POST multipart del programa (fichero=nombre) o GET ?fichero=nombre de una página. */
	private void descarga(HttpExchange ex) throws IOException {
		String nombre = "POST".equals(ex.getRequestMethod())
				? campo(Multipart.leer(ex.getRequestHeaders().getFirst("Content-Type"), cuerpo(ex)), "fichero")
				: consulta(ex).getOrDefault("fichero", "");
		byte[] datos = documentos.get(nombre);
		log(ex.getRequestMethod() + " download.do fichero=" + nombre + " -> " + (datos == null ? "404" : "200"));
		if (datos == null) {
			responder(ex, 404, "text/plain; charset=UTF-8", ("No existe el fichero " + nombre).getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + nombre + "\"");
		responder(ex, 200, tipo(nombre, "application/octet-stream"), datos);
	}

	private String estadoEnvio(Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<h1>Estado del envío</h1><table border=\"1\">");
		for (String k : List.of("jobId", "postStatus", "clientError", "idLexnet", "fechaSellado")) {
			sb.append("<tr><th>").append(k).append("</th><td id=\"").append(k).append("\">")
					.append(esc(q.getOrDefault(k, ""))).append("</td></tr>");
		}
		sb.append("</table>");
		if (q.getOrDefault("fechaSellado", "").matches("\\d+")) {
			sb.append("<p>Sellado: ").append(new Date(Long.parseLong(q.get("fechaSellado")))).append("</p>");
		}
		Envio e = envios.get(q.getOrDefault("idLexnet", ""));
		if (e != null) {
			sb.append("<p>Firmante: ").append(esc(e.firmante)).append("</p><ul>");
			e.documentos.forEach(d -> sb.append("<li>").append(esc(d)).append("</li>"));
			sb.append("</ul>");
		}
		return pagina("Estado del envío", sb.toString());
	}

	private static String formulario(Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<h1>Formulario recibido</h1><table border=\"1\">");
		q.forEach((k, v) -> sb.append("<tr><th>").append(esc(k)).append("</th><td id=\"").append(esc(k)).append("\">")
				.append(esc(v)).append("</td></tr>"));
		return pagina("Formulario recibido", sb.append("</table>").toString());
	}

	private String listaEnvios() {
		StringBuilder sb = new StringBuilder();
		synchronized (envios) {
			envios.values().forEach(e -> sb.append(e.id).append(';').append(e.fechaSellado).append(';')
					.append(e.firmante).append(';').append(String.join(",", e.documentos)).append('\n'));
		}
		return sb.toString();
	}

	/** Páginas de stubs/resources/portal-web; en .html y .do se ponen la sesión y el token CSRF. */
	private void estatico(HttpExchange ex, String rel) throws IOException {
		InputStream in = rel.contains("..") || !rel.matches(".*\\.(html|do|js|css)")
				? null : PortalStandIn.class.getResourceAsStream("/" + WEB + rel);
		if (in == null) {
			responder(ex, 404, "text/plain; charset=UTF-8", ("No encontrado: " + rel).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] datos;
		try (in) {
			datos = in.readAllBytes();
		}
		if (rel.endsWith(".html") || rel.endsWith(".do")) {
			html(ex, 200, conSesion(ex, new String(datos, StandardCharsets.UTF_8)));
		} else {
			responder(ex, 200, tipo(rel, "text/plain"), datos);
		}
	}

	/** Abre sesión si hace falta (cookie JSESSIONID) y pone su id y su token CSRF en la página. */
	private String conSesion(HttpExchange ex, String html) {
		String sid = cookie(ex, "JSESSIONID");
		if (sid == null || !sesiones.containsKey(sid)) {
			sid = aleatorio();
			sesiones.put(sid, aleatorio());
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=" + CTX + "; Secure; HttpOnly");
		}
		return html.replace("@@JSESSIONID@@", sid).replace("@@CSRF@@", sesiones.get(sid));
	}

	// ---------------------------------------------------------------- utilidades

	private void cuerpoRespuesta(HttpExchange ex, String... campos) throws IOException {
		// jobId;estado;repetir;x;clientError;idEnvioPortal;fechaSelladoMillis
		String[] c = { campos[0], campos[1], campos[2], "0", campos[3], campos[4], campos[5] };
		responder(ex, 200, "text/html; charset=UTF-8", ("<BODY>" + String.join(";", c) + "</BODY>").getBytes(StandardCharsets.UTF_8));
	}

	private static String campo(Map<String, Multipart.Parte> p, String nombre) {
		Multipart.Parte parte = p.get(nombre);
		return parte == null ? "" : parte.texto().trim();
	}

	private static int entero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static byte[] cuerpo(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> consulta(HttpExchange ex) {
		Map<String, String> r = new LinkedHashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String par : q.split("&")) {
				String[] kv = par.split("=", 2);
				r.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return r;
	}

	private String aleatorio() {
		byte[] b = new byte[16];
		azar.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String tipo(String nombre, String porDefecto) {
		String n = nombre.toLowerCase();
		return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".rtf") ? "application/rtf"
				: n.endsWith(".txt") ? "text/plain; charset=UTF-8" : n.endsWith(".js") ? "text/javascript; charset=UTF-8"
				: n.endsWith(".css") ? "text/css; charset=UTF-8" : porDefecto;
	}

	/** Página generada (en la raíz del contexto) con portal.js: ganchos y onload como las estáticas. */
	private static String pagina(String titulo, String cuerpo) {
		return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"UTF-8\"><title>" + titulo
				+ " - Portal de pruebas</title><meta name=\"_csrf\" content=\"@@CSRF@@\"><meta name=\"_sesion\" content=\"@@JSESSIONID@@\">"
				+ "<link rel=\"stylesheet\" href=\"webInicio/portal.css\"><script src=\"webInicio/portal.js\"></script></head><body>"
				+ "<p class=\"aviso\">Portal de pruebas: no es el portal real. <a href=\"webInicio/index.html\">Inicio</a> · "
				+ "<a href=\"MenuInicio.do\">Menú</a></p><p id=\"estado\"></p>" + cuerpo
				+ "<pre id=\"resultado\"></pre></body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void html(HttpExchange ex, int codigo, String html) throws IOException {
		responder(ex, codigo, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void responder(HttpExchange ex, int codigo, String tipo, byte[] datos) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
		if (datos.length > 0) {
			ex.getResponseBody().write(datos);
		}
		ex.close();
	}

	private static void log(String s) {
		System.out.println("[portal] " + s);
	}
}
