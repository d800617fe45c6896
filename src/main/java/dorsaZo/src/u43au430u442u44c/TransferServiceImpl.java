/*
 * Implements the client side of an HTTPS file-transfer exchange with a server. upload splits a
 * byte array into fixed-size fragments and posts each one as a multipart form to upload.do,
 * steering its loop by a state word parsed from each reply. The download paths post a file name to
 * download.do and either return the reply bytes or write them to disk. Every request sends the
 * session cookie and CSRF token from inherited state as headers, with the client's own cookie
 * handling turned off. createHttpClient builds one client per instance on first use, and all
 * requests share it.
 */
package dorsaZo.src.u43au430u442u44c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.http.HTTPException;

import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.ProxyDetector;

import model.beans.BeanParametros;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import services.TransferService;

import view.SimpleSwingBrowser;

/**
 * The fields url, contextRoot, cookie, csrfToken, accessControl and parametros used below are not
 * declared in this class and are read from inherited state.
 */
public class TransferServiceImpl extends AbstractTransferService implements TransferService {

	private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(TransferServiceImpl.class);
	
	// CONSTANTES
	protected static final Map<String, Boolean> FLAGS = new HashMap<String, Boolean>();
	static {
		// Seven keys are put once, when the class loads, into this static map shared by every
		// instance.
		FLAGS.put("cookie.jsessionid", Boolean.TRUE);
		FLAGS.put("https.postSize", Boolean.FALSE);
		FLAGS.put("cert.subjectDN", Boolean.TRUE);
		FLAGS.put("cert.serialNumber", Boolean.TRUE);
		FLAGS.put("cert.issuerDN", Boolean.TRUE);
		FLAGS.put("https.url", Boolean.FALSE);
		FLAGS.put("https.url.contextroot", Boolean.FALSE);
	}
	
	// ATRIBUTOS INSTANCIA
	private int fragmentSize;
	/**
	 * Built lazily by createHttpClient and then kept for the life of the instance, so later
	 * changes to the proxy user properties don't reach this instance.
	 */
	private HttpClient httpClient;
	
	/**
	 * Inicializar datos
	 * 
	 * @param configuracion
	 * @param propiedades
	 * @param parametros
	 * @throws HttpsTransferException
	 */
	public TransferServiceImpl(final Properties configuracion, final Properties propiedades, final BeanParametros parametros)
			throws HttpsTransferException {
		super(configuracion, propiedades, parametros);
		// postSize must be a decimal integer, or parseInt throws NumberFormatException out of the
		// constructor. It sets the byte size of every upload fragment except possibly the last.
		this.fragmentSize = Integer.parseInt(parametros.getPostSize());		
	}

	/**
	 * Returns a bean only when the server answers FINAL or ERRORENSERVIDOR. Every other way out of
	 * the fragment loop ends in an exception.
	 */
	@Override
	public model.beans.ResultadoEnvioBean upload(byte[] smime, String idEnvio, String nameFich, boolean binary) throws HttpsTransferException, SocketException 
	{
		logger.info("TransferService.uploadSMIME launched");
		model.beans.ResultadoEnvioBean resultadoEnvioBean = new model.beans.ResultadoEnvioBean();
		try {
			final double len = smime.length;
			int numFragments = 1;

			// Input no larger than one fragment, including an empty array, is sent as a single
			// fragment.
			if (len > this.fragmentSize) {
				double tmp1 = len / this.fragmentSize;
				double tmp2 = len % this.fragmentSize;
				// This computes the ceiling of len / fragmentSize. For example, len 2500 with size
				// 1000 gives remainder 500, so (2500 - 500) / 1000 + 1 = 3. len 2000 gives
				// remainder 0, so tmp1 = 2.
				numFragments = (int) ((tmp2 > 0.0) ? ((len - tmp2) / this.fragmentSize + 1.0) : tmp1);
			}

			// Keeps the protocol, host and port of the configured URL and replaces its path with
			// contextRoot plus /upload.do, which drops any path or query the URL carried.
			final URL urlPost = new URL(this.url.getProtocol(), this.url.getHost(),
					this.url.getPort(), contextRoot + "/upload.do");
			String jobId = null;

			logger.info("Peticion de uploadSMIME a :" + urlPost.toString());
			logger.info("Uploading smime[" + len + " bytes] in " + numFragments + " fragments to "
					+ urlPost.toURI().toString() + ".");

			// Upload the file in fragments
			int i = 0;
			// Indices 0 to numFragments - 1 send data. Index numFragments sends one closing
			// request with no payload. The reply handlers can move i backwards, so the number of
			// requests isn't fixed.
			while (i < numFragments + 1) {
				HttpResponse response = null;
				// With IGNORE_COOKIES the client neither stores nor adds cookies, so the Cookie
				// header set just below is the only one sent.
				RequestConfig params = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
				// Open a connection and send the request
				
				HttpPost filePost = new HttpPost(urlPost.toURI().toString());
				filePost.setConfig(params);
				filePost.setHeader("Cookie", cookie);
				filePost.setHeader("X-CSRF-TOKEN", csrfToken);
				
		        List <NameValuePair> formFields = new ArrayList <NameValuePair>();

		        formFields.add(new BasicNameValuePair("ACCESSCONTROL", accessControl));        
		        formFields.add(new BasicNameValuePair("_csrf", csrfToken));
		        
		        
				StringBody _accesControl = new StringBody(accessControl, ContentType.MULTIPART_FORM_DATA);
				StringBody dnDestino = new StringBody("", ContentType.TEXT_PLAIN);
				// idEnvio is sent as both idEnvio and jobId. The jobId returned by the server is
				// used only in the result URL and is never sent back.
				StringBody envio = new StringBody(idEnvio, ContentType.TEXT_PLAIN);
				StringBody job = new StringBody(idEnvio, ContentType.TEXT_PLAIN);
				StringBody totalTrozos = new StringBody(Integer.toString(numFragments), ContentType.TEXT_PLAIN);
				StringBody nameFichCBC = new StringBody(nameFich, ContentType.TEXT_PLAIN);
				StringBody _csrf = new StringBody(csrfToken, ContentType.TEXT_PLAIN);
				
				
				// Prepare SMIME-Uploading request
				ByteArrayBody theFile = null;
				StringBody pctgSP = null;
				StringBody trozoSP = null;
				byte[] theFileData = null;
				String file = new String();
				
				// Data fragments come from smime at offset fragmentSize * i. The else branch
				// builds the closing request.
				if (i < numFragments)
				{
					// Every fragment except the last carries exactly fragmentSize bytes.
					if(numFragments > i+1)
					{
						logger.info("Uploading " + this.fragmentSize + " bytes for  fragment #" + i + ".");
						theFileData = new byte[this.fragmentSize];
						System.arraycopy(smime, this.fragmentSize * i, theFileData, 0, this.fragmentSize);
					}
					else
					{
						// The last fragment carries the remainder. With len 2500, size 1000 and i
						// = 2, that is 500 bytes copied from offset 2000.
						logger.info("Uploading " + (len - (this.fragmentSize * i)) + " bytes for  fragment #" + i + ".");
						theFileData = new byte[(int) (len - (this.fragmentSize  * i))];
						System.arraycopy(smime, this.fragmentSize * i, theFileData, 0, (int) (len - (this.fragmentSize * i)));
					}
	
					// trozo is 1-based on the wire, so fragment index 0 is sent as "1".
					trozoSP = new StringBody("" + (i + 1), ContentType.TEXT_PLAIN);
					file = "theFile";
					// Text mode labels the part message/rfc822 in ISO-8859-1. Binary mode uses
					// application/octet-stream.
					if (!binary) {
						theFile = new ByteArrayBody(theFileData, ContentType.create("message/rfc822", "ISO-8859-1"), "theFile");
					} else {
						theFile = new ByteArrayBody(theFileData, ContentType.DEFAULT_BINARY, "theFile");
					}
	
					// Integer division. With 3 fragments the percentages sent are 33, 66 and 100.
					pctgSP = new StringBody("" + ((i + 1) * 100) / numFragments, ContentType.TEXT_PLAIN);
				}
				else
				{
					// The closing request sends an empty part named noFile, trozo equal to
					// numFragments (the same number as the last data fragment) and pctg 100. With
					// 3 fragments it sends trozo "3".
					theFileData = "".getBytes();
					file = "noFile";
					if (!binary) {
						theFile = new ByteArrayBody(theFileData, ContentType.create("message/rfc822", "ISO-8859-1"), "noFile");
					} else {
						theFile = new ByteArrayBody(theFileData, ContentType.DEFAULT_BINARY, "noFile");
					}
					
					trozoSP = new StringBody(""+i, ContentType.TEXT_PLAIN);
					pctgSP = new StringBody("100", ContentType.TEXT_PLAIN);
				}
				
				// The file part's name is theFile or noFile, matching the file-name label given to
				// the body.
				HttpEntity reqEntity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)				
				.addPart("ACCESSCONTROL", _accesControl)
				.addPart("_csrf", _csrf)
				.addPart("dnDestino", dnDestino)
				.addPart("idEnvio", envio)
				.addPart("jobId", job)
				.addPart("trozo", trozoSP)
				.addPart("totalTrozos", totalTrozos)
				.addPart("pctg", pctgSP)
				.addPart("nameFichCBC", nameFichCBC)
				.addPart(file, theFile)
				.build();		
			
				filePost.setEntity(reqEntity);

				boolean continueLoop = false;

				// Exceptions from execute leave the loop and reach the catch blocks at the end of
				// the method.
				response = createHttpClient().execute(filePost);
				int status = response.getStatusLine().getStatusCode();

				// The whole reply body is read before the redirect check. stream always holds the
				// body of the last reply received.
				String stream = Utils.inputStreamToString(response.getEntity().getContent());
				
				int cont = 0;
				// On 301 or 302 the same upload.do URL is posted again, not the Location target.
				// This allows up to 4 more attempts, so 5 requests in all for one fragment.
				while((status == 301 || status == 302) && cont < 4)
				{
					
					HttpPost filePost2 = new HttpPost(urlPost.toURI().toString());
					RequestConfig params2 = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
					filePost2.setConfig(params2);
					filePost2.setHeader("Cookie", cookie);
					filePost2.setHeader("X-CSRF-TOKEN", csrfToken);
					
					// The repeated request differs from the first. It has no ACCESSCONTROL part,
					// uses the default multipart mode, and adds the file through addBinaryBody as
					// application/octet-stream with no file name.
					HttpEntity reqEntity2 = MultipartEntityBuilder.create()
						.addPart("_csrf", _csrf)
						.addPart("dnDestino", dnDestino)
						.addPart("idEnvio", envio)
						.addPart("jobId", job)
						.addPart("trozo", trozoSP)
						.addPart("totalTrozos", totalTrozos)
						.addPart("pctg", pctgSP)
						.addPart("nameFichCBC", nameFichCBC)
						.addBinaryBody(file, theFileData)
						.build();
				
					filePost2.setEntity(reqEntity2);	
					response = createHttpClient().execute(filePost2);
					status = response.getStatusLine().getStatusCode();
					
					logger.info("Reintento Uploading to fragment #" + i + " to " + urlPost.toURI().toString()
							+ " :status[" + status + "] " + response.getLastHeader("Location"));
					
	
					stream  = Utils.inputStreamToString(response.getEntity().getContent());
					// cont is incremented inside this log call, so this statement is what bounds
					// the redirect loop and must not be removed.
					logger.info("####### Status " + status + " reintento " + (cont++) + " " + response.getLastHeader("Location"));
				}
				
				logger.debug(
						"Uploading fragment #" + i + " to " + urlPost.toURI().toString() + ": status[" + status + "] ");
				logger.debug("Uploading fragment #" + i + " to " + urlPost.toURI().toString() + ": Received HTTP status["
						+ status + "] and data[" + response + "].");
				
	
					// Only a 200 reply is parsed. Any other final status is logged below and i
					// then advances to the next fragment.
					if (status == 200) {
						String jobidResponse;
						String stateResponse;
						String repeatFragmentResponse;
						String clientErrorResponse;
						String idLexnet;
						String fechaSellado;
						
						
						// The reply must contain <BODY>, seven semicolon-separated fields, then
						// </BODY>, all on one line, because . doesn't match line breaks. Extra
						// semicolons land in the first group, since it is greedy. For example,
						// <BODY>J1;SIGUIENTE;;x;;;</BODY> gives jobId J1 and state SIGUIENTE, with
						// the other fields empty.
						Pattern pattern = Pattern.compile(".*<BODY>(.*);(.*);(.*);(.*);(.*);(.*);(.*)</BODY>.*");
						Matcher matcher = pattern.matcher(stream);
						
						if(!matcher.find() || matcher.groupCount() != 7)
						{
							final String msg = "Error while uploading fragment #" + i + " SMIME: response incorrect.";
							logger.error(msg);
							throw new HttpsTransferException(msg);
						}
						
						jobidResponse = matcher.group(1);
						stateResponse = matcher.group(2);
						repeatFragmentResponse = matcher.group(3);
						// The fourth field is not read.
						clientErrorResponse = matcher.group(5);
						idLexnet = matcher.group(6);
						fechaSellado = matcher.group(7);
	
						// jobId is fixed by the first 200 reply and ignored in later ones.
						if (jobId == null) {
							jobId = jobidResponse;
						}
	
						if ("FINAL".equalsIgnoreCase(stateResponse)) {
							logger.info("TransferServiceImpl.uploadSMIME fragments successful");
							// The result is a relative path, contextRoot/estadoEnvio.do, followed
							// by a URL-encoded query. An empty field gives an empty value, such as
							// clientError=.
							final String query = MessageFormat.format(
								"jobId={0}&postStatus={1}&clientError={2}&idLexnet={3}&fechaSellado={4}",
								URLEncoder.encode(jobId, "UTF-8"), 
								URLEncoder.encode("FINAL", "UTF-8"),
								URLEncoder.encode(clientErrorResponse, "UTF-8"), 
								URLEncoder.encode(idLexnet, "UTF-8"), 
								URLEncoder.encode(fechaSellado, "UTF-8"));
							final String url = new StringBuilder().append(contextRoot).append("/estadoEnvio.do").append("?")
									.append(query).toString();
							resultadoEnvioBean.setResponse(url);
							resultadoEnvioBean.setIdLexnet(idLexnet);
							resultadoEnvioBean.setFechaSellado(fechaSellado);
							logger.info("uploadSMIME " + resultadoEnvioBean.toStringFormateado());
							return resultadoEnvioBean;
						} else if ("SIGUIENTE".equalsIgnoreCase(stateResponse)) {
							logger.info("TransferServiceImpl.uploadSMIME fragment #" + i + " successful");
							// A SIGUIENTE answer to the closing request sets i back to the last
							// data fragment without incrementing it. That fragment and the closing
							// request are then sent again: with 3 fragments, i goes 3, 2, 3.
							if (numFragments == i) {
								i = numFragments - 1;
								continueLoop = true;
							}
						} else if ("RECHAZADO".equalsIgnoreCase(stateResponse)) {
							final String msg = "Error while uploading fragment #" + i + ": rejected.";
							logger.error(msg);
							throw new HttpsTransferException(msg);
						} else if ("JOBIDINCORRECTO".equalsIgnoreCase(stateResponse)) {
							final String msg = "Error while uploading fragment #" + i + ": jobid incorrect.";
							logger.error(msg);
							throw new HttpsTransferException(msg);
						} else if ("TO".equalsIgnoreCase(stateResponse)) {
							logger.info("Waiting for job\u00c3\u201a\u00c2\u00b4s end.");
							// TO resets i the same way whatever fragment was just sent, so the
							// last fragment and the closing request are sent again.
							i = numFragments - 1;
							continueLoop = true;
						} else if ("TODEFINITIVO".equalsIgnoreCase(stateResponse)) {
							final String msg = "Error while uploading fragment #" + i + ": timeout definitive.";
							logger.error(msg);
							throw new HttpsTransferException(msg);
						} else if ("REPETIRANTERIOR".equalsIgnoreCase(stateResponse)) {
							logger.error("Error while uploading fragment #" + i + ": repeat last.");
							// Without the increment, the next pass sends the previous fragment. At
							// i = 2, fragment 1 is sent next and then fragment 2 again.
							i--;
							continueLoop = true;
						} else if ("REPETIRPORID".equalsIgnoreCase(stateResponse)) {
							int id = parseRepeatFragment(repeatFragmentResponse,  numFragments);
							logger.error("Error while uploading fragment #" + i + ": repeat since " + id + ".");
							// The 0-based index from parseRepeatFragment becomes the next fragment
							// sent, and the upload continues in order from there.
							i = id;
							continueLoop = true;
						}
						else if ("ERRORENSERVIDOR".equalsIgnoreCase(stateResponse)) {
							// Unlike FINAL, only response is set on the bean, so idLexnet and
							// fechaSellado keep whatever a new bean holds.
							final String query = MessageFormat.format(
									"jobId={0}&postStatus={1}&clientError={2}&idLexnet={3}&fechaSellado={4}",
									URLEncoder.encode(jobId, "UTF-8"),
									URLEncoder.encode("ERRORENSERVIDOR", "UTF-8"), 
									URLEncoder.encode(clientErrorResponse, "UTF-8"),
									URLEncoder.encode(idLexnet, "UTF-8"),
									URLEncoder.encode(fechaSellado, "UTF-8"));
								final String url = new StringBuilder().append(contextRoot).append("/estadoEnvio.do").append("?")
										.append(query).toString();
								resultadoEnvioBean.setResponse(url);
								logger.info("uploadSMIME " + resultadoEnvioBean.toStringFormateado());
								return resultadoEnvioBean;
						}
					} else {
						logger.error("Error while uploading fragment #" + i + ": received HTTP status[" + status + "]. ");
					}
					// Advances one step after a non-200 status, a plain SIGUIENTE or an
					// unrecognised state word.
					if (!continueLoop) {
						i++;
					}
			}
	
			// Reached when i passes numFragments without a FINAL or ERRORENSERVIDOR reply.
			final String msg = "Error while uploading SMIME";
			logger.error(msg);
			throw new HttpsTransferException(msg);
		}
		catch(NoRouteToHostException ne)
		{
			// NoRouteToHostException is a subclass of SocketException, so it is caught first to
			// log its own message. Both are rethrown unchanged, as the signature declares
			// SocketException.
			final String msg = "Error while uploading , se pierde conexion";
			logger.error(msg, ne);
			throw ne;
		}
		catch(SocketException se)
		{
			final String msg = "Error while uploading , error en el socket";
			logger.error(msg, se);
			throw se;
		}
		catch (Exception e) {
			// Every other exception, including those thrown inside the loop, is wrapped in a new
			// HttpsTransferException with the original as its cause.
			final String msg = "Error while uploading SMIME";
			logger.error(msg, e);
			throw new HttpsTransferException(msg, e);
		}
	}

	/**
	 * Turns the server's 1-based fragment number into a loop index. With 5 fragments, "3" gives 2,
	 * "0" or "9" gives 4 (the last fragment), and non-numeric text gives 0.
	 */
	private int parseRepeatFragment(final String repeatFragmentResponse, final int numFragments) {
		int id = 0;
		try {
			id = Integer.parseInt(repeatFragmentResponse) - 1;
			if (id <= -1 || id >= numFragments) {
				id = numFragments - 1;
			}
		} catch (final NumberFormatException e) {
			id = 0;
		}
		return id;
	}
	
	@Override
	public boolean downloadToFolder(final String nameFile, final String pathDestino, boolean esRecibi, boolean esCorrecion)
			throws services.TransferException, URISyntaxException {

		// Sends no destination name and always sets borrar to true.
		return this.downloadToFolder(nameFile, pathDestino, null, esRecibi, esCorrecion, true);
	}
	@Override
	public boolean downloadToFolder(final String nameFile, final String pathDestino, boolean esRecibi, boolean esCorrecion, boolean borrar)
			throws services.TransferException, URISyntaxException {

		// Same as the other overload, but the caller chooses borrar.
		return this.downloadToFolder(nameFile, pathDestino, null, esRecibi, esCorrecion, borrar);
	}

	/**
	 * Returns the body of a 200 reply, or null for any other status, an HTTPException or an
	 * IOException. pathDestino appears only in a log message.
	 */
	@Override
	public byte[] download(final String nameFile, final String pathDestino, final String destFileName, boolean esRecibi, boolean esCorrecion, boolean borrar)
			throws services.TransferException, URISyntaxException {
		logger.debug("ENTRO EN downloadFichero()" + nameFile);
		int status = 0;
		File file = null;
		try {
			final URL urlPost = new URL(this.url.getProtocol(), this.url.getHost(), this.url.getPort(),
					contextRoot + "/download.do");
			
			HttpPost filePost = new HttpPost(urlPost.toURI().toString());
			RequestConfig params = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
			filePost.setConfig(params);
			filePost.setHeader("Cookie", cookie);
			filePost.setHeader("X-CSRF-TOKEN", csrfToken);
			
			StringBody _csrf = new StringBody(csrfToken, ContentType.TEXT_PLAIN);
			StringBody delete = null;
			StringBody _accesControl = new StringBody(accessControl, ContentType.TEXT_PLAIN);
			StringBody fileParam = new StringBody(nameFile, ContentType.TEXT_PLAIN);
	
			// When borrar is true the form gains a part d with the text "false". When borrar is
			// false, no d part is sent.
			if(borrar)
			{
				delete= new StringBody(Boolean.FALSE.toString(),ContentType.TEXT_PLAIN);
			}
			
			logger.debug("Peticion de downloadFichero a :" + urlPost.toString());
			
	
			HttpEntity reqEntity = null;
	
			try
			{
				if (delete == null) 
				{						
					reqEntity = MultipartEntityBuilder.create()
					.addPart("_csrf", _csrf)
					.addPart("ACCESSCONTROL", _accesControl)	
					.addPart("fichero", fileParam)
					.build();
				} 
				else 
				{
					reqEntity = MultipartEntityBuilder.create()
					.addPart("_csrf", _csrf)
					.addPart("d", delete)
					.addPart("ACCESSCONTROL", _accesControl)	
					.addPart("fichero", fileParam)
					.build();
				}
				filePost.setEntity(reqEntity);
				// Write the HTTP head
				HttpResponse response = createHttpClient().execute(filePost);
				status = response.getStatusLine().getStatusCode();
				
				// The whole reply body is loaded into memory. A 301 or 302 is not retried here and
				// ends as null.
				if (status == 200) 
				{
					final byte[] res  = Utils.inputStreamToBytes(response.getEntity().getContent());
					
					return res;
				} 
				else
				{
					final String msg = "ERROR AL CONEXTAR CON SERVIDOR. ERROR " + status;
					logger.error(msg);
				}
			} 
			catch (HTTPException e) 
			{
				// These failures are only logged. Control falls through to the final return null.
				final String msg = "ERROR OBTENIENDO CONEXION CON EL SERVIDOR";
				logger.error(msg, e);
			}
			catch (IOException e)
			{
				final String msg = "ERROR ESCRIBIENDO EL FICHERO " + nameFile + "EN DISCO.En ruta: " + pathDestino + " \n "
						+ e;
				logger.error(msg, e);
			} finally {
				// Runs on every path out of the inner try, including the return of the body.
				filePost.releaseConnection();
			}
	
		} catch (MalformedURLException e) {
			// Only a malformed URL is wrapped. A URISyntaxException from toURI leaves the method
			// as declared.
			final String msg = "ERROR OBTENIENDO EL FICHERO " + nameFile + "DEL SERVIDOR";
			logger.error(msg, e);
			throw new HttpsTransferException(msg, e);
		}
		logger.debug("FIN EN downloadFichero(): " + file);
		return null;
	}
	
	/**
	 * Builds the same download form as download, but writes the result to disk through
	 * sendDownloadRequest. Any exception, including a failed write setup, is rethrown as HttpsTransferException.
	 */
	public boolean downloadToFolder(final String nameFile, final String pathDestino, final String destFileName, boolean esRecibi, boolean esCorrecion, boolean borrar)throws services.TransferException, URISyntaxException {
		logger.info("ENTRO EN downloadFichero()" + nameFile);
		boolean ok = false;
		try {
			final URL urlPost = new URL(this.url.getProtocol(), this.url.getHost(), this.url.getPort(),
					contextRoot + "/download.do");
			
			HttpPost filePost = new HttpPost(urlPost.toURI().toString());
			RequestConfig params = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
			filePost.setConfig(params);
			filePost.setHeader("Cookie", cookie);
			filePost.setHeader("X-CSRF-TOKEN", csrfToken);
			
			StringBody _csrf = new StringBody(csrfToken, ContentType.TEXT_PLAIN);
			StringBody delete = null;
			StringBody _accesControl = new StringBody(accessControl, ContentType.TEXT_PLAIN);
			StringBody fileParam = new StringBody(nameFile, ContentType.TEXT_PLAIN);
	
			// Same d part rule as in download: present only when borrar is true.
			if(borrar)
			{
				delete= new StringBody(Boolean.FALSE.toString(),ContentType.TEXT_PLAIN);
			}
			
			logger.debug("Peticion de downloadFichero a :" + urlPost.toString());
	
			HttpEntity reqEntity = null;
	
			if (delete == null) 
			{						
				reqEntity = MultipartEntityBuilder.create()
				.addPart("_csrf", _csrf)
				.addPart("ACCESSCONTROL", _accesControl)	
				.addPart("fichero", fileParam)
				.build();
			} 
			else 
			{
				reqEntity = MultipartEntityBuilder.create()
				.addPart("_csrf", _csrf)
				.addPart("d", delete)
				.addPart("ACCESSCONTROL", _accesControl)	
				.addPart("fichero", fileParam)
				.build();
			}
			filePost.setEntity(reqEntity);
				
			logger.info("Peticion de downloadFichero a :" + urlPost.toString());
			logger.info("Peticion de downloadFichero a :" + urlPost.toString());
			
			// esCorrecion is passed before esRecibi, matching the parameter order of
			// sendDownloadRequest.
			ok = sendDownloadRequest(filePost, urlPost.toURI().toString(), nameFile, pathDestino, destFileName, esCorrecion,
					esRecibi);
			return ok;
				
		} catch (final Exception e) {
			// This catch also catches URISyntaxException, so despite the signature this overload
			// reports every failure as HttpsTransferException.
			final String msg = "ERROR OBTENIENDO EL FICHERO " + nameFile + "DEL SERVIDOR";
			logger.error(msg, e);
			throw new HttpsTransferException(msg, e);
		}

	}

	/**
	 * Returns true only when the server answered 200 and the file was written; a failed request
	 * gives false and leaves the destination as it was, a failed write gives false.
	 */
	private boolean sendDownloadRequest(final HttpPost filePost, final String urlPost, final String nameFile,
			final String pathDestino, final String destFileName, boolean esCorrecion, boolean esRecibi) 
	{
		int status = 0;
		File file = null;
		boolean ok = false;
		byte[] res = null;
				
		// status enters as 0. executeWithRetries works on its own copy, and the value here is
		// never updated.
		res = executeWithRetries(status, urlPost, filePost);
		
		if (res == null) {
			logger.error("Respuesta nula del servidor.");
			filePost.releaseConnection();
			return false;
		}
		// The destination is chosen and written only after a 200 body has arrived.
		file = resolveDestination(destFileName, pathDestino, nameFile, esCorrecion, esRecibi);
		ok = writeFile(file, res, nameFile, pathDestino); 
		
		// Released after the write whether or not it succeeded.
		filePost.releaseConnection();

		logger.info("FIN EN downloadFichero(): " + file);
		return ok;
	}

	/**
	 * Picks the output file. A non-empty destFileName wins. Otherwise esRecibi gives a fixed
	 * receipt name. Otherwise the server-side nameFile is used.
	 */
	private File resolveDestination(final String destFileName, final String pathDestino, final String nameFile,
			boolean esCorrecion, boolean esRecibi) {
		File file = null;
		// Generate the destination file		
		if (destFileName != null && !"".equalsIgnoreCase(destFileName)) {
			// An empty destFileName counts as absent and falls through to the flag-based names.
			file = new File(pathDestino, destFileName);
		} else {
			logger.info("El nombre del fichero a descargar es " + nameFile);
			// esRecibi is checked before esCorrecion, so when both are true the receipt name is
			// used. fichRecibiPdf "true" in any case gives Recibi.pdf. Any other value, including
			// null, gives Recibi.rtf.
			if (esRecibi) {
				// The receipt file name is fixed; its extension (.pdf or .rtf) depends on the
				// configured flag read from parametros.
				file = new File(pathDestino + File.separator
						+ (Boolean.valueOf(parametros.getFichRecibiPdf()).booleanValue() ? "Recibi.pdf" : "Recibi.rtf"));
			} else if (esCorrecion) {
				// A correction and a plain download resolve to the same path,
				// pathDestino/nameFile.
				file = new File(pathDestino + File.separator + nameFile);
			} else {
				file = new File(pathDestino + File.separator + nameFile);
			}
		}
		return file;
	}

	/**
	 * status is a by-value copy and serves only as the loop variable. It keeps its previous value
	 * when execute fails and response stays null. Gives null unless the last answer was a 200.
	 */
	private byte[] executeWithRetries(int status, final String urlPost, final HttpPost filePost)
	{
		int cont = 0;
		byte [] res = null;
		// The same HttpPost is executed again on 301 or 302, up to 4 attempts in total. The body
		// read on the last attempt is returned when its status is 200.
		do {
			HttpResponse response = null;
			try {
				// Failures only print a stack trace. If the first attempt fails, status is still
				// 0, the loop stops and null is returned.
				response = createHttpClient().execute(filePost);
			} catch (final ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
			if (response != null) {
				status = response.getStatusLine().getStatusCode();
			}
			logger.info("Reintento " + cont + " downloadFichero to " + urlPost + " : status[" + status + "] "
					+ filePost.getFirstHeader("Location"));
			try {
				// The body is read on every attempt, redirect replies included. Only the bytes
				// from the last attempt survive.
				res = response != null ? Utils.inputStreamToBytes(response.getEntity().getContent()) : null;
			} catch (IOException e) {
				logger.error("IOException", e);
			}
			// cont is incremented inside this log call, and the loop condition depends on it.
			logger.info("####### Status " + status + " reintento " + (cont++));
		} while ((status == 301 || status == 302) && cont < 4);
		
		if (status != 200) {
			logger.error("ERROR AL CONEXTAR CON SERVIDOR. ERROR " + status);
			return null;
		}
		return res;
	}

	/**
	 * Write errors are logged and give false. The file is created or truncated before writing.
	 */
	private boolean writeFile(final File file, byte[] res, final String nameFile, final String pathDestino) {
		// Try-with-resources closes the stream whether the write succeeds or throws.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(res);
			return true;
		} catch (final IOException e) {
			final String msg = "ERROR ESCRIBIENDO EL FICHERO " + nameFile + "EN DISCO.En ruta: " + pathDestino + " \n "
					+ e;
			logger.error(msg, e);
			return false;
		}
	}

	/**
	 * Returns the cached client, or builds it once. Without the proxy property it connects
	 * directly. With proxySystem it uses a detected system proxy. Otherwise it uses the proxyHost
	 * and proxyPort properties.
	 */
	private HttpClient createHttpClient() {
		boolean proxyOK = false;

		SSLContextBuilder builder = new SSLContextBuilder();
		try {
			builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
		} catch (NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmException getClient ", e);
		} catch (KeyStoreException e) {
			logger.error("KeyStoreException getClient ", e);
		}
		if (httpClient == null) {
			// Retries a request up to 3 times after an I/O failure, including requests that were
			// already sent.
			final HttpRequestRetryHandler rh = new DefaultHttpRequestRetryHandler(3, true);
			logger.info("Comprobamos si usamos proxy para la URL " + this.url.toString() + this.url.getFile());
			// Both proxy switches count as on only when they are exactly the lower-case text
			// "true".
			String hayProxy = dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxy");
			// TLS uses the SSL context held by the browser controller, and host names are checked
			// with the library's default verifier.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
					SimpleSwingBrowser.getController().getSSLContext(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			if (hayProxy != null && hayProxy.equals("true")) {
				String autoProxy = dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxySystem");
				if (autoProxy != null && autoProxy.equals("true")) {
					proxyOK = configureSystemProxy(sslsf, rh);
				} else {
					proxyOK = configureManualProxy(sslsf, rh);
				}
			}
			else
			{
				// No proxy is configured, so the client connects straight to the server.
				httpClient = HttpClients.custom()
						.setRetryHandler(rh)
						.setSSLSocketFactory(sslsf)
						.build();				
			}
			logger.info(
					"Se usa proxy para la URL " + this.url.toString() + this.url.getFile() + " " + proxyOK);
		}
		return httpClient;
	}

	private String buildAuthUser(Properties properties) {

		if ((properties.getProperty("authDom") != null) && (!properties.getProperty("authDom").isEmpty())) {
			return properties.getProperty("authDom") + File.separator + properties.getProperty("authUser");
		}
		return properties.getProperty("authUser");

	}

	/**
	 * Returns true only when a system proxy was found for the URL and the client was built to use
	 * it.
	 */
	private boolean configureSystemProxy(SSLConnectionSocketFactory sslsf, HttpRequestRetryHandler rh) {

		logger.info("Usuario define que sse utilice proxy del sistema");
		boolean proxyOK = false;
		// If no system proxy is found for the URL, the client connects directly and false is
		// returned.
		final InetSocketAddress proxy = ProxyDetector.getSystemProxy(this.url);
		// When no proxy is detected, the fallthrough builds a direct client and reports false.
		if (proxy != null) {
			httpClient = HttpClients.custom()
					.setRetryHandler(rh)
					.setSSLSocketFactory(sslsf)
					.setProxy(new HttpHost(proxy.getHostName(), proxy.getPort()))
					.build();
			if (httpClient != null) {
				return true;
			}
			return false;
		}
		httpClient = HttpClients.custom()
				.setRetryHandler(rh)
				.setSSLSocketFactory(sslsf)
				.build();
		return proxyOK;
	}

	private boolean configureManualProxy(SSLConnectionSocketFactory sslsf, HttpRequestRetryHandler rh) {
		Properties properties = dorsaZo.src.u440u43e.Config.getUserProperties();
		// Authentication
		if (!properties.getProperty("authUser").isEmpty()) {

			// Credentials apply only to the proxy's own host and port, not to the target server.
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// The proxy can challenge with either BASIC or DIGEST authentication.
			Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
					.register(AuthSchemes.BASIC, new BasicSchemeFactory())
					.register(AuthSchemes.DIGEST, new DigestSchemeFactory())
					.build();
			credentialsProvider.setCredentials(new AuthScope(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyHost"),
					Integer.parseInt(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyPort"))),
					new UsernamePasswordCredentials(buildAuthUser(properties), properties.getProperty("authPassword")));

			httpClient = HttpClients.custom()
					.setRetryHandler(rh)					
					.setSSLSocketFactory(sslsf)
					
					.setProxy(new HttpHost(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyHost"),
							Integer.parseInt(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyPort"))))
					.setDefaultCredentialsProvider(credentialsProvider)
					.setDefaultAuthSchemeRegistry(authSchemeRegistry)
					.setDefaultCredentialsProvider(credentialsProvider)
					.build();

		} else {	
			// With an empty authUser the proxy is used without credentials.
			httpClient = HttpClients.custom()
				.setRetryHandler(rh)
				.setSSLSocketFactory(sslsf)
				.setProxy(new HttpHost(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyHost"),
						Integer.parseInt(dorsaZo.src.u440u43e.Config.getUserProperties().getProperty("proxyPort"))))
				.build();
		}
		// The result feeds only the proxy log message in createHttpClient.
		if (httpClient != null) {
			return true;
		}
		return false;
	}
}
