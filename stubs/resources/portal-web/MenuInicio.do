<!-- Portal de pruebas (stand-in) para ejecuciones locales y tests: NO es el portal real. -->
<!DOCTYPE html>
<html lang="es">
<head>
<meta charset="UTF-8">
<title>Menú principal - Portal de pruebas</title>
<meta name="_csrf" content="@@CSRF@@">
<meta name="_sesion" content="@@JSESSIONID@@">
<link rel="stylesheet" href="webInicio/portal.css">
<script src="webInicio/portal.js"></script>
</head>
<body>
<p class="aviso">Portal de pruebas: no es el portal real. <a href="webInicio/index.html">Inicio</a> · <a href="MenuInicio.do">Menú</a></p>
<h1>Menú principal</h1>
<p id="estado"></p>
<p>Sesión iniciada en el portal de pruebas.</p>
<script>
// Sesión del usuario logado (los 21 campos que lee el informe de incidencia); sin usuario autorizado
var datosSesion = "1, 00000000T, Pruebas, Portal, Usuaria, 1, Abogado, -, -, -, -, -, -, Tarjeta, 1, 2, 1, Colegio, -, Ejerciente, Juzgado";
var datosSesionSuplantacion = " , , , , , , , , , , , , , , , , , , , , ";
</script>
<ul>
<li><a href="webInicio/adjuntar.html">Adjuntar documentos</a></li>
<li><a href="webInicio/envio.html">Firmar y enviar un escrito</a></li>
<li><a href="webInicio/recibis.html">Firmar y enviar recibís</a></li>
<li><a href="webInicio/descarga.html">Descargar ficheros</a></li>
<li><a href="webInicio/abrir.html">Abrir un documento local</a></li>
<li><a href="webInicio/borrador.html">Guardar un borrador</a></li>
</ul>
<h2>Resultado</h2>
<pre id="resultado"></pre>
</body>
</html>
