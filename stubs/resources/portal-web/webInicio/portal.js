// Portal de pruebas (stand-in) para ejecuciones locales y tests: NO es el portal real.
// Común a todas las páginas: parámetros de sesión para window.java, ganchos que llama el programa y utilidades.
var CTX = "/lexnetWeb";

function meta(n) { var m = document.querySelector('meta[name="' + n + '"]'); return m ? m.content : ""; }
function param(n, d) {
  var m = new RegExp("[?&]" + n + "=([^&]*)").exec(location.search);
  return m ? decodeURIComponent(m[1].replace(/\+/g, " ")) : d;
}
function hayJava() { return typeof window.java !== "undefined" && window.java !== null; }
function mostrar(t) { var r = document.getElementById("resultado"); if (r) { r.textContent += t + "\n"; } }
function estado(t) { var e = document.getElementById("estado"); if (e) { e.textContent = t; } }
function b64(texto) { return btoa(unescape(encodeURIComponent(texto))); }
function origen() { return location.protocol + "//" + location.host; }

// $ mínimo (lo justo para $("#buttonFirmaRecibi").attr('disabled', false))
if (typeof window.$ === "undefined") {
  window.$ = function (sel) {
    var el = document.querySelector(sel);
    return {
      el: el,
      attr: function (k, v) {
        if (!el) { return this; }
        if (v === undefined) { return el.getAttribute(k); }
        if (v === false || v === null) { el.removeAttribute(k); } else { el.setAttribute(k, v === true ? k : v); }
        return this;
      },
      val: function (v) { if (v === undefined) { return el ? el.value : undefined; } if (el) { el.value = v; } return this; }
    };
  };
}

// Parámetros de la sesión y del mensaje (setters de model/Model.java)
function sesion() {
  var m = window.java.getModel();
  m.setCsrfToken(meta("_csrf"));
  m.setCookies("JSESSIONID=" + meta("_sesion"));
  m.setHttpsURL(origen());
  m.setContextRoot(CTX);
  m.setPostSize(param("postSize", "4096"));
  m.setDniLogado("00000000T");
  m.setCertSubjectDN("CN=FIRMANTE DE PRUEBAS 00000000T, C=ES");
  m.setCertSerialNumber("1");
  m.setIssuerDN("CN=FIRMANTE DE PRUEBAS 00000000T, C=ES");
  m.setIdSujetoLogado("1");
  m.setIdRolLogado("1");
  m.setIdSujetoEntidadLogado("1");
  m.setAccessControl("PRUEBAS");
  m.setSignMessageDigest("SHA-256");
  m.setFirmaEntidad(param("firmaEntidad", "0"));
  m.setMainDocExt("pdf");
  m.setAnexedDocExt("pdf~jpg~jpeg~tif~rtf~odt~zip");
  m.setAnexedDocExt2("pdf~jpg~jpeg~tif~rtf~odt~zip");
  m.setMaxMainDocSize(String(LIMITE_PRINCIPAL));
  m.setMaxTotalDocSize(String(LIMITE_TOTAL));
  m.setFichRecibiPdf("true");
  m.setFirmaPades("true");
  m.setIdMensajesPaDES("1~2");
  m.setTextoFirmaPades("Firmado en el portal de pruebas");
}

// Ganchos que llama el programa (las páginas pueden redefinirlos)
function cargaBorrador() { }
function cargarLengua() { var i = param("idioma", ""); if (i) { mostrar("Idioma elegido: " + i); } }
function ejecutaSignerAcuse() { }
function procesandoOn() { estado("Procesando…"); }
function procesandoOff() { estado(""); if (window.alTerminar) { alTerminar(); } }
function quitarConfirmacionMac() { mostrar("quitarConfirmacionMac()"); }
function conectar() { accesoTarjeta(); }
function abrirDocumento(codificado) {
  var ruta = decodeURIComponent(escape(atob(codificado)));
  mostrar("Abrir " + ruta + ": " + window.java.getModel().openDocument(ruta));
}

window.onload = function () {
  if (!hayJava()) { estado("Página abierta fuera del programa: no hay window.java."); return; }
  estado("");
  try { sesion(); } catch (e) { mostrar("Error al fijar los parámetros: " + e); }
  if (window.iniciar) { iniciar(); }
  // ?auto=1 lanza la acción de la página una vez (para pruebas sin ratón)
  if (param("auto", "") === "1" && window.accion && !window.accionHecha) { window.accionHecha = true; setTimeout(accion, 0); }
};

// Acceso con tarjeta: lector, ventana del PIN y connectionSSL(2, pin)
function accesoTarjeta() {
  var m = window.java.getModel();
  var r = String(m.checkSmartCardReader());
  mostrar("checkSmartCardReader: " + r);
  if (r === "0") { m.showLoginView(true); return; }
  var p = r.split("@");
  m.checkErrorsFromSmartCard(parseInt(p[0], 10), p.length > 1 ? p[1] : "");
}

// Selector de ficheros del programa: "ruta~tamaño~EXT~LEGIBLE_OK~hash|…", "null|" por rechazado
// Límites de tamaño de la página: el programa devuelve el tamaño de cada fichero y la página lo compara
var LIMITE_PRINCIPAL = 10485760, LIMITE_TOTAL = 31457280;
function adjuntar(tipo) {
  var r = String(window.java.getModel().selectFile(String(tipo)));
  mostrar("selectFile(" + tipo + "): " + r);
  if (r === "userCancelAction") { return []; }
  return r.split("|").filter(function (s) { return s; }).map(function (s) {
    var c = s.split("~");
    var grande = Number(c[1]) > (tipo === 0 ? LIMITE_PRINCIPAL : LIMITE_TOTAL);
    return { ruta: c[0], tam: c[1] || "", ext: c[2] || "", estado: c.length > 3 ? (grande ? "EXCEDE_TAMAÑO" : c[3]) : "RECHAZADO", hash: c[4] || "" };
  });
}
function nombreDe(ruta) { return ruta.split(/[\\/]/).pop(); }

// Una fila de .tablaAdjuntos: dos celdas col-Adjuntos-2 (enlace y tamaño), como espera copyAttachment
function fila(tabla, f) {
  var tr = document.getElementById(tabla).insertRow(-1);
  var ok = f.estado === "LEGIBLE_OK";
  tr.innerHTML = '<td class="col-Adjuntos-2"><a href="#"></a></td><td class="col-Adjuntos-2"></td><td></td><td></td>';
  var a = tr.cells[0].firstChild;
  a.textContent = ok ? nombreDe(f.ruta) : "(rechazado)";
  if (ok) { a.setAttribute("onclick", "abrirDocumento('" + b64(f.ruta) + "'); return false;"); }
  tr.cells[1].textContent = f.tam;
  tr.cells[2].textContent = f.ext;
  tr.cells[3].textContent = f.estado;
}
