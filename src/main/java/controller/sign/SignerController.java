package controller.sign;

import com.aowagie.text.pdf.AcroFields;
import com.aowagie.text.pdf.PdfReader;

import contenedor.ficherocades.FicheroCAdES;

import controller.Controller;
import model.beans.ResultadoEnvioBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javafx.scene.web.WebEngine;

import dorsaZo.src.u434u43e.DefaultException;
import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u440u43e.SystemConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import services.TransferService;

import view.SimpleSwingBrowser;

/**
 * Clase con métodos utilizados por el Controller para firmar
 * documentos principales y anexos.
 * Genera la lista de certificados por si cambiamos en login
 * con password
 *
 */
public class SignerController {
    /**
     * Sets the certificate that signWithSelected reuses; passing null makes the next signature
     * open a new key store and ask for a certificate again.
     */
    public static void setLastSignerCertificate(SignerUnity lastSignerCertificate) {
        SignerController.lastSignerCertificate = lastSignerCertificate;
    }

    public static void setLastSignerTif(String lastSignerCertificateTIF) {
        lastSignerTif = lastSignerCertificateTIF;
    }

    /**
     * Static, so the value persists across SignerController instances and is shared by all of
     * them.
     */
    private static String lastSignerTif = null;
    /**
     * Read by sendReceipts without a null check, so it has to be set before it reaches the
     * certificate-type test.
     */
    private static SignerUnity lastSignerCertificate = null;
    /**
     * {@link Controller} en ejecución.
     */
    private Controller controller;

    /**
     * Atributo utilizado para contener la firma del escrito principal
     */
    private byte[] signaturePrincipal = null;

    /**
     * {@link TransferService} en ejecución.
     */
    private TransferService transferService;

    /**
     * Buffer temporal que contiene el documento principal.
     */
    private byte[] principalContent;

    private final static Logger LOG = LogManager.getLogger(SignerController.class);

    /**
     * Crea el controlador de firma.
     * @param c The application {@link Controller}
     */
    public SignerController(Controller c) {
        LOG.debug("Entramos en SignerController)");
        controller = c;

        LOG.info("SignerController creado.");
        LOG.debug("Salimos de SignerController)");
    }

    /**
     * Builds and signs the submission package. Returns null when the key store gives no aliases,
     * when no certificate is chosen, when the main document is not signed in PAdES, or when the
     * CAdES signature of the package fails.
     */
    public FicheroCAdES signSubmission() {
        LOG.debug("Inicio firmarEnvio.");
        FileNameMap fileNameMap = URLConnection.getFileNameMap();

        // se recogen los anexos por si tiene firma CNPs.
        List<contenedor.ficherocades.FicheroAdjunto> anexos = buildAttachments(fileNameMap);
        // Each parameter becomes "" when null, so the split and the equals tests below never get a
        // null.
        String pathDocPrincipal = controller.getParametros().getPathDocPrincipal() != null ? controller.getParametros().getPathDocPrincipal() : "";
        String docPrincipal = controller.getParametros().getNombreDocPrincipal() != null ? controller.getParametros().getNombreDocPrincipal() : "";
        String acusEx = controller.getParametros().getHayExcesoCabida() != null ? controller.getParametros().getHayExcesoCabida() : "";
        // A first field equal to "1" marks the main document as an excess-capacity one that has to
        // be downloaded; for example "1;0;1" gives ["1","0","1"]. An empty string splits to [""],
        // which fails the test.
        String[] acusesExceso = acusEx.split("[;]");

        // The same test is repeated in signCnpRole to send these documents down the detached-CAdES
        // path.
        if ((acusesExceso.length > 0) && (acusesExceso[0].equals("1"))) {
            LOG.info("El documento principal tiene execo de cabida.");
            StringBuilder sb = new StringBuilder(System.getProperty("java.io.tmpdir"));

            // The path is stored as the document name first, so getNombreDocPrincipal() is read again and the
            // download uses that name.
            controller.getParametros().setNombreDocPrincipal(pathDocPrincipal);
            docPrincipal = controller.getParametros().getNombreDocPrincipal() != null ? controller.getParametros().getNombreDocPrincipal() : "";
            try {
                // Download errors are only logged; the code goes on with a path in the temporary
                // directory whether or not the file arrived.
                getTransferService().downloadToFolder(docPrincipal, sb.toString(), false, false, true);
                LOG.info("Se ha descargado el fichero: " + docPrincipal);
            } catch (DefaultException ssle) {
                LOG.error("Error creando SSL para la descarga del fichero: " + docPrincipal, ssle);
            } catch (Exception e) {
                LOG.error("Error en la descarga del fichero: ." + docPrincipal, e);
            }
            // java.io.tmpdir may or may not end with a separator, so one is added before the name
            // is appended.
            if (!sb.toString().endsWith(File.separator)) {
                sb.append(File.separator);
            }
            pathDocPrincipal = sb.toString() + docPrincipal;
            controller.getParametros().setPathDocPrincipal(pathDocPrincipal);
        }
        // Worked out from the final path, so for a downloaded document the temporary-directory
        // path is used.
        String contentType = fileNameMap.getContentTypeFor(pathDocPrincipal);
        // A certificate is picked from a fresh key store only on Windows; on other systems
        // lastSignerCertificate has to be set already.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            KeyStore ks = controller.createKeyStore2SignProcess(controller, controller.detectUserSOJVM());

            Enumeration<String> en = SignatureUtils.getAliases(ks);
            // No aliases means there is nothing to sign with, so the caller gets null.
            if (en == null) {
                return null;
            }
            LOG.debug("SO: " + System.getProperty("os.name")
                      + " [function Signer.aliasDeCertificados()] - Obtenidos alias de certificados para la firma");

            List<SignerUnity> certificatesToSign = getCertificatesToSign(controller, ks);
            if (certificatesToSign != null) {
                LOG.debug("SO: " + System.getProperty("os.name")
                          + "[function Signer.ObtenerCertificadosKeyStore()] - Extraídos alias de certificados válidos para la firma del fichero");
                // Replaces the static signer even when the user cancels the combo, which leaves it
                // null and the submission unsigned.
                lastSignerCertificate = (SignerUnity) controller.showComboCertificates(certificatesToSign.toArray());
            }
        }
        if (lastSignerCertificate == null) {
            return null;
        }
        // A certificate accepted by this test always goes the PAdES-plus-CAdES way, whatever the
        // configured signature type.
        if (Utils.isPseudonym((X509Certificate) lastSignerCertificate.getCertificate())) {
            // Firmo doc.principal en PAdes y el mensaje del envío en CAdES
            LOG.info("El certificado seleccionado para la firma es de pseudonimo(Firma PADES/CADES)");
            return signPadesMessage(pathDocPrincipal, contentType, fileNameMap, anexos);
        }
        try {
            return isSignatureTypeCades() ? signCnpRole(pathDocPrincipal, contentType, fileNameMap, acusesExceso)
                                          : signPadesMessage(pathDocPrincipal, contentType, fileNameMap, anexos);

        } catch (dorsaZo.src.u431u43bu443.MessageRuntimeException e) {
            // Rethrown unchanged so that the caller sees this exception type directly.
            throw e;
        }
    }

    /**
     * A value of "1" selects CAdES. A non-numeric or null value makes Integer.valueOf throw
     * NumberFormatException.
     */
    private boolean isSignatureTypeCades() {
        return Integer.valueOf(controller.getParametros().getFirmaEntidad()).intValue() == 1;
    }

    /**
     * An existing ordinary main document must already carry a PDF signature and is wrapped as a
     * PAdES main document. Excess-capacity documents and documents not on disk are signed as
     * detached CAdES instead.
     */
    private FicheroCAdES signCnpRole(String docPrincipal, String contentType, FileNameMap fileNameMap, String[] acusesExceso) {
        LOG.info("Firma de un rol CNP");

        File fichero = new File(docPrincipal);

        // The file-existence test sends documents that are only on the server to
        // buildCadesEnvelope, where readFile fetches them.
        if (!((acusesExceso.length > 0) && (acusesExceso[0].equals("1"))) && fileExists(fichero)) {
            // Stops the submission with a user message when the PDF has no signature fields.
            if (!hasSignatures(docPrincipal)) {
                LOG.error("El fichero principal no se ha firmado previo envio.");
                throw new dorsaZo.src.u431u43bu443.MessageRuntimeException(Config.getLanguageProperty("javaFX.error.FCySE.NoDocSigned",
                        "El archivo adjuntado no se encuentra firmado. Por favor firme el documento principal y adjunte de nuevo el documento."));
            }
            LOG.info("El fichero principal se ha firmado previo envio.");
            // The attachment list is built again here, so excess-capacity annexes are downloaded
            // once more.
            FicheroCAdES ficheroCAdES = buildPadesMime(contentType, true, readFile(docPrincipal),
                                        buildAttachments(fileNameMap));
            try {
                return signCadesFile(ficheroCAdES);
            } catch (Exception e) {
                LOG.error("Error en la firma CAdES del fichero.", e);
                return null;
            }
        }
        LOG.info("El exceso de cabida o la subsanación se firmaran en cades.");
        try {
            return buildCadesEnvelope(docPrincipal, contentType, buildAttachments(fileNameMap));
        } catch (Exception e) {
            LOG.error("Error en la firma CAdES del fichero principal.", e);
            return null;
        }
    }

    private boolean fileExists(File fichero) {
        return fichero.exists();
    }

    /**
     * Signs the hash of the main document and puts that signature in the document header, then
     * signs the whole package. Attachment numbering is XML = 1, main document = 2, then annexes
     * from 3 on.
     */
    private FicheroCAdES buildCadesEnvelope(String docPrincipal, String contentType, List<contenedor.ficherocades.FicheroAdjunto> anexos) {

        // The result is kept in the field because addMainDocument takes its content from
        // principalContent.
        principalContent = readFile(docPrincipal);

        try {
            // The digest algorithm comes from getSignMessageDigest(); if computeHash returns null, null is what
            // gets signed.
            signaturePrincipal = signCadesBytes(computeHash(principalContent, controller.getParametros().getSignMessageDigest()), controller);
            LOG.info("Firma CADES del documento principal realizada.");
        } catch (dorsaZo.src.u441u443.AppIOException e1) {
            // When hashing fails, signaturePrincipal keeps its earlier value, which may be null or
            // left over from a previous signature.
            LOG.error("Fallo al crear el hash del fichero.", e1);
        }

        Utils.cleanPkcs11(true);

        LOG.info("Genera documento MIME.");
        FicheroCAdES ficheroCAdES = new FicheroCAdES();

        // Inicializo la lista de ficheros de adjuntos
        ficheroCAdES.setFicherosAdjuntos(new ArrayList<>());
        // Cabecera del mensaje
        dorsaZo.src.u43bu435.CabeceraMensaje cabeceraPrincipal = new dorsaZo.src.u43bu435.CabeceraMensaje();
        ficheroCAdES.setCabeceraPrincipal(cabeceraPrincipal);
        // Version 1 here; buildPadesMime uses 2 when the main document carries a PAdES signature.
        cabeceraPrincipal.setVersion((short) 1);
        cabeceraPrincipal.setFecha(new Date().getTime());

        //
        // Insertamos los adjuntos en el fichero (XML).
        //
        short numAdjuntos = 1;
        // The XML always goes in as attachment 1.
        ficheroCAdES = addXmlAttachment(ficheroCAdES, numAdjuntos);
        LOG.info("Insertado el xml de Lexnet.");
        // Attachment number 2 is set aside for the main document.
        numAdjuntos++;

        //
        // Insertamos el documento principal
        //
        ficheroCAdES = addMainDocument(contentType, ficheroCAdES, numAdjuntos, false, signaturePrincipal);
        LOG.info("Insertado el documento principal.");

        //
        // insertamos el resto de adjuntos (si los hay)
        ficheroCAdES = addAttachments(anexos, numAdjuntos, ficheroCAdES);
        LOG.info("insertados los documentos anexos.");
        // Sets the header count to the actual list size and replaces the value that addAttachments
        // wrote.
        cabeceraPrincipal.setNumeroAdjuntos((short) ficheroCAdES.getFicherosAdjuntos().size());

        byte[] firmaFicheroCAdES = null;
        try {
            // The package digest is always taken with SHA-256, whatever the algorithm used for the
            // main document.
            firmaFicheroCAdES = signCadesBytes(ficheroCAdES.getHash(false, "SHA-256"), controller);
            LOG.info("Firma CADES del mensaje realizada.");
            // Called on success and on failure alike, so its effect does not depend on whether
            // signing worked.
            Utils.cleanPkcs11(true);
        } catch (dorsaZo.src.u441u443.AppIOException e) {
            Utils.cleanPkcs11(true);
            LOG.error("Error al obtener el hash del mensaje", e);
        }
        // Pegamos la firma CADES al mensaje
        ficheroCAdES.getCabeceraPrincipal().setFirma(firmaFicheroCAdES);
        ficheroCAdES.getCabeceraPrincipal().setLongitudFirma(ficheroCAdES.getCabeceraPrincipal().getFirma().length);

        LOG.debug("Fin de firmaFicheroCades.");
        return ficheroCAdES;
    }

    /**
     * True only when the PDF opens and its AcroFields list at least one signature name. A file
     * that cannot be read counts as unsigned.
     */
    private boolean hasSignatures(String docPrincipal) {
        PdfReader reader = null;
        try {
            reader = new PdfReader(docPrincipal);
        } catch (IOException e) {
            LOG.info("Error en la lectura del documento principal.", e);
        }

        if (reader != null) {
            AcroFields acroFields = reader.getAcroFields();
            List<String> signatureNames = null;

            if (acroFields != null) {
                signatureNames = acroFields.getSignatureNames();
            }
            if (signatureNames != null && signatureNames.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs the main PDF in PAdES, wraps it as a version-2 package and signs the package in CAdES.
     * Returns null if the main document is not signed in PAdES or the package signature fails.
     */
    private FicheroCAdES signPadesMessage(String docPrincipal, String contentType, FileNameMap fileNameMap, List<contenedor.ficherocades.FicheroAdjunto> anexos) {
        controller.getModel().progressNext();

        // Firmo con PAdES el documento principal
        byte[] pdfSigned = signPrincipalPades(docPrincipal);
        if (pdfSigned == null) {
            return null;
        }
        LOG.info("Se ha firmado el documento principal en PADES.");

        // Construimos el MIME
        FicheroCAdES ficheroCAdES = buildPadesMime(contentType, true, pdfSigned, anexos);

        try {
            ficheroCAdES = signCadesFile(ficheroCAdES);
            LOG.info("Se ha firmado el mensaje principal en CADES.");
            return ficheroCAdES;
        } catch (Exception e) {
            LOG.error("Error en la firma CAdES del fichero.", e);
            return null;
        }
    }

    /**
     * Turns each annexed document into a package attachment. Number and count are left for
     * addAttachments to fill in.
     */
    private List<contenedor.ficherocades.FicheroAdjunto> buildAttachments(FileNameMap fileNameMap) {
        LOG.debug("Insertamos los anexos.");
        List<contenedor.ficherocades.FicheroAdjunto> adjuntos = new ArrayList<contenedor.ficherocades.FicheroAdjunto>();
        List<model.beans.DatoJustificante> annexedDocumentList = getAnnexedDocuments();

        // Procesamos los anexos; si algún anexo es exceso de cabida
        // lo descargamos al temp
        if (!annexedDocumentList.isEmpty()) {
            for (model.beans.DatoJustificante documento : annexedDocumentList) {
                // A flag of "1" marks an excess-capacity annex. It is downloaded by file name into
                // the temporary directory, and its path is pointed at the downloaded copy.
                if (documento.getEsJustificanteCabida().equals("1")) {
                    String rutaDestino = System.getProperty("java.io.tmpdir");
                    File file = new File(documento.getNombre());
                    String nameFile = file.getName();

                    try {
                        // Download failures are only logged; readFile then either reads a file
                        // left from before or asks the server for it.
                        getTransferService().downloadToFolder(nameFile, rutaDestino, false, false, true);
                    } catch (DefaultException ssle) {
                        String msg = "Error creando SSL";
                        LOG.error(msg, ssle);
                    } catch (Exception e) {
                        LOG.error("Error.", e);
                    }
                    if (!rutaDestino.endsWith(File.separator)) {
                        rutaDestino = rutaDestino + File.separator;
                    }
                    documento.setNombre(rutaDestino + nameFile);
                }
                contenedor.ficherocades.FicheroAdjunto ficheroAdjunto = new contenedor.ficherocades.FicheroAdjunto();
                dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero = new dorsaZo.src.u43bu435.CabeceraAdjunto();

                // Obtenemos el tipo MIME del documento. Si no se conoce lo
                // ponemos binario
                String contentType = fileNameMap.getContentTypeFor(documento.getNombre());
                // Indicador mime type binario o no
                boolean binary = true;
                for (String docContentType : Config.TEXT_CONTENT_TYPES) {
                    if (contentType != null && contentType.equalsIgnoreCase(docContentType)) {
                        binary = false;
                        break;
                    }
                }
                short formato = 1;
                if (!binary) {
                    formato = 2;
                }

                // Formato (binario o Base64)
                cabeceraFichero.setFormato(formato);

                // Codificación ASCII
                cabeceraFichero.setCodificacion((short) 5);

                // Nombre del fichero (atachado)
                File documentFile = new File(documento.getNombre());
                cabeceraFichero.setNombre(documentFile.getName());

                // Tamaño del nombre del fichero
                cabeceraFichero.setLongitudNombre((short) cabeceraFichero.getNombre().length());

                // readFile can return null, and then the Base64 step or the length below throws.
                byte[] data = readFile(documento.getNombre());
                if (!binary) {
                    // Si es base64 tiene que venir en base64. Es el formato "Lexnet"
                    data = Base64.encodeBase64(data);
                }
                ficheroAdjunto.setData(data);

                // Longitud del contenido
                cabeceraFichero.setLongitudContenido(ficheroAdjunto.getData().length);
                ficheroAdjunto.setCabeceraFichero(cabeceraFichero);
                adjuntos.add(ficheroAdjunto);

            }
        }
        return adjuntos;
    }

    /**
     * Realiza la firma PaDES del documento principal.
     *
     * @param docPrincipal Nombre de archivo del documento principal a firmar.
     * @return Array de bytes con la firma PaDES del archivo.
     */
    private byte[] signPrincipalPades(String docPrincipal) {

        signaturePrincipal = null;

        LOG.info("Se procede a firmar el documento principal: " + docPrincipal);

        // Leemos el fichero a una variable de tipo byte[]
        byte[] fichero = readFile(docPrincipal);

        // isPdfFile also checks that the PDF is well formed and that the configuration asks for
        // the document to be signed; otherwise null is returned without any signing.
        if (isPdfFile(docPrincipal)) {
            LOG.info("Iniciamos las firma en PAdES del doc. principal  del mensaje con idTipoMensaje "
                     + Utils.parseInteger(controller.getParametros().getIdTipoMensaje()) + " con firma Entidad "
                     + controller.getParametros().getFirmaEntidad());
            LOG.debug("El fichero:" + fichero);

            controller.progressNext();

            try {
                signaturePrincipal = signPades(fichero, controller);
            } catch (dorsaZo.src.u431u43bu443.GenericRuntimeException e) {
                // Rethrown so the caller can handle it; every other failure shows an error in the
                // browser, closes the progress screen and returns null.
                throw e;
            } catch (Exception e) {
                LOG.error("Se produce un error.", e);
                SimpleSwingBrowser.showError("Se ha producido un error en la firma del PDF.");
                controller.disablePantallaProgreso();
                return null;
            }
            if (signaturePrincipal == null) {
                LOG.error("El resultado de la firma del principal es null.");
                return null;
            }

            LOG.info("Firmado el doc. principal del mensaje con idTipoMensaje "
                     + Utils.parseInteger(controller.getParametros().getIdTipoMensaje()) + " en PaDES");
        }

        Utils.cleanPkcs11(Boolean.TRUE);

        controller.progressNext();

        return signaturePrincipal;
    }

    /**
     * Signs and sends one receipt for every message in getNMensaje(), then submits form fm1 with the
     * number sent. An exception re-enables the receipt button and shows an error.
     */
    public void sendReceipts(Controller c) {
        controller = c;
        // Mostramos la pantalla de progreso
        controller.mostrarPantallaProgreso(progressSteps(controller.getParametros().getNMensaje().size()));

        LOG.debug("Inicio enviarRecibis.");

        WebEngine webEngine = SimpleSwingBrowser.getPrincipalWindow().getEngine();
        String nameFicheroRecibi = "";
        try {

            LOG.info("VAMOS A TRATAR " + controller.getParametros().getNMensaje().size() + " MENSAJES");

            nameFicheroRecibi = receiptFileName();

            // Always "HARD"; it is only written to the log.
            String tipoCertificado = "HARD";
            LOG.info("El soporte de certificado para firmar es 1:" + tipoCertificado);

            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                KeyStore ks = controller.createKeyStore2SignProcess(controller, controller.detectUserSOJVM());

                Enumeration<String> en = SignatureUtils.getAliases(ks);
                if (en != null) {
                    LOG.debug("SO: " + System.getProperty("os.name")
                             + " [function Signer.aliasDeCertificados()] - Obtenidos alias de certificados para la firma");

                    List<SignerUnity> certificatesToSign = getCertificatesToSign(controller, ks);
                    if (certificatesToSign != null) {
                        LOG.debug("SO: " + System.getProperty("os.name")
                                 + "[function Signer.ObtenerCertificadosKeyStore()] - Extraídos alias de certificados válidos para la firma del fichero");
                        lastSignerCertificate = (SignerUnity) controller.showComboCertificates(certificatesToSign.toArray());
                    }
                }
            }
            // Throws a NullPointerException, which the catch below handles, when no signer has
            // been chosen; that is the case on systems other than Windows without an earlier
            // selection.
            if (lastSignerCertificate.getCertificate() != null) {
                int typeOfSign = -1;

                if (Utils.isPseudonym((X509Certificate) lastSignerCertificate.getCertificate())) {
                    typeOfSign = 0; // FIRMA PADES
                } else {


                    // With the branches above typeOfSign is always 0 or 1, so the -1 branch and
                    // the default case are never reached.
                    typeOfSign = isSignatureTypeCades() ? 1 : 0; // FIRMA PADES / CADES
                }

                LOG.info("Obtenemos mensajes a firmar.");

                int cont = 0;
                if (typeOfSign != -1) {
                    // The size is read on every pass; the default case stops the loop by setting i
                    // to it.
                    for (int i = 0; i < controller.getParametros().getNMensaje().size(); i++) {
                        switch(typeOfSign){
                        case 0:
                            signReceiptPades(i, nameFicheroRecibi);
                            cont++;
                            break;

                        case 1:
                            signReceiptCades(i, nameFicheroRecibi);
                            cont++;
                            break;

                        default:
                            LOG.error("TypeOfSign no VALIDO");
                            i = controller.getParametros().getNMensaje().size();
                            break;
                        }
                    }
                    // Skipped on Mac OS, here and in the error path.
                    if (!c.getOS().contains("mac os")) {
                        SignatureUtils.logoutToken(controller);
                    }

                    webEngine.executeScript("document.getElementById(\"NCAPPLET\").value=1");
                    // cont counts the messages that were attempted; sending failures inside
                    // sendDocument do not lower it.
                    webEngine.executeScript("document.getElementById(\"numEnviados\").value=\"" + cont + "\"");
                    webEngine.executeScript("document.getElementById(\"fchNoEnviados\").value=\"\"");
                    webEngine.executeScript("document.getElementById(\"fm1\").submit()");
                } else {
                    LOG.error("NO se ha podido clasificar el certifiado firmante con alias "
                             + lastSignerCertificate.getAlias());
                    webEngine.executeScript("document.getElementById(\"NCAPPLET\").value=1");
                    webEngine.executeScript("document.getElementById(\"fm2\").submit()");
                }
            }
        } catch (Exception e) {
            LOG.error("Error en la firma del recibi: ", e);

            if (!c.getOS().contains("mac os")) {
                SignatureUtils.logoutToken(controller);
            }
            controller.getModel().showError(Config.getLanguageProperty("javaFX.error.FirmarEnviar",
                                                             "No se ha podido realizar el envío. Revise la configuración de la tarjeta criptográfica y vuelva a intentarlo."));
            webEngine.executeScript("$(\"#buttonFirmaRecibi\").attr('disabled', false);");
        }

    }

    /**
     * Detached CAdES: the hash of the downloaded receipt is signed and put in the main document
     * header, then the two-part package is signed and sent.
     */
    private void signReceiptCades(int i, String nameFicheroRecibi) {
        String nombreDoc = controller.getParametros().getNMensajeAt(i).getPathDocPrincipal();

        downloadReceiptMain(nombreDoc);
        // tmpDir has its separator added by downloadReceiptMain, so that call must come before
        // this read.
        principalContent = readFile(tmpDir + nameFicheroRecibi);


        try {
            signaturePrincipal = signCadesBytes(computeHash(principalContent,
                                                            controller.getParametros().getSignMessageDigest()), controller);
            LOG.info("Se ha firmado el documento principal en CADES.");
            Utils.cleanPkcs11(true);

        } catch (dorsaZo.src.u441u443.AppIOException e1) {
            // As in buildCadesEnvelope, signaturePrincipal keeps its earlier value when hashing
            // fails.
            LOG.error("Fallo al crear el hash del fichero.");
            Utils.cleanPkcs11(true);
        }


        FicheroCAdES ficheroCAdES = new FicheroCAdES();

        // Inicializo la lista de ficheros de adjuntos
        ficheroCAdES.setFicherosAdjuntos(new ArrayList<>());
        // Cabecera del mensaje
        dorsaZo.src.u43bu435.CabeceraMensaje cabeceraPrincipal = new dorsaZo.src.u43bu435.CabeceraMensaje();
        ficheroCAdES.setCabeceraPrincipal(cabeceraPrincipal);
        cabeceraPrincipal.setVersion((short) 1);
        cabeceraPrincipal.setFecha(new Date().getTime());
        // Insertamos el XML
        ficheroCAdES = addReceiptXml(controller.getParametros().getNMensajeAt(i).getStrXML(), ficheroCAdES);
        LOG.info("Insertado XML de Lexnet.");
        // Insertamos el documento principal del recibi en el mensaje MIME
        ficheroCAdES = addReceiptMain(nameFicheroRecibi, ficheroCAdES, Boolean.TRUE);
        LOG.info("Insertado documento principal.");
        // Count of 2: the XML and the receipt.
        cabeceraPrincipal.setNumeroAdjuntos((short) ficheroCAdES.getFicherosAdjuntos().size());

        byte[] firmaFicheroCAdES = null;
        try {
            firmaFicheroCAdES = signCadesBytes(ficheroCAdES.getHash(false, "SHA-256"), controller);
            LOG.info("Firmado mensaje CADES.");
            Utils.cleanPkcs11(true);
        } catch (dorsaZo.src.u441u443.AppIOException e) {
            LOG.error("Ha habido un problema al crear el Hash del fichero CADES.", e);
            Utils.cleanPkcs11(true);
        }
        // Pegamos la firma CADES al mensaje
        ficheroCAdES.getCabeceraPrincipal().setFirma(firmaFicheroCAdES);
        ficheroCAdES.getCabeceraPrincipal().setLongitudFirma(ficheroCAdES.getCabeceraPrincipal().getFirma().length);

        sendDocument(ficheroCAdES);
        LOG.info("Enviado mensaje al servidor.");

        LOG.debug("Fin de firmaFicheroCades.");

    }

    /**
     * Calcula el resumen de los datos con el algoritmo indicado.
     *
     * @param data Datos a resumir.
     * @param algoritmo Algoritmo de resumen.
     * @return Array de bytes con el resumen, o null si el algoritmo no está soportado.
     */
    private byte[] computeHash(byte[] data, String algoritmo) throws dorsaZo.src.u441u443.AppIOException {
        try {
            LOG.info("creating signature algorithm with " + algoritmo);
            MessageDigest messageDigest = MessageDigest.getInstance(algoritmo);
                messageDigest.reset();
                messageDigest.update(data);
                return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Error en la generación del hash.", e);
        }
        return null;
    }

    /**
     * Realiza la firma PAdES del recibi y luego envía el mensaje firmado en CAdES.
     *
     * @param i Número de mensaje con recibi a enviar.
     * @param nameFicheroRecibi Nombre del fichero del recibi.
     */
    private void signReceiptPades(int i, String nameFicheroRecibi) {
        // Descargar recibi
        String nombreDoc = controller.getParametros().getNMensajeAt(i).getPathDocPrincipal();

        downloadReceiptMain(nombreDoc);
        LOG.info("Firma documento principal");
        // No PDF check is made here, unlike signPrincipalPades; whatever was downloaded is sent to
        // be signed.
        signaturePrincipal = signPades(readFile(tmpDir + nameFicheroRecibi), controller);
        Utils.cleanPkcs11(Boolean.TRUE);
        // Inicializo la lista de ficheros de adjuntos
        FicheroCAdES ficheroCAdES = new FicheroCAdES();
        ficheroCAdES.setFicherosAdjuntos(new ArrayList<>());
        // Insertamos el XML
        ficheroCAdES = addReceiptXml(controller.getParametros().getNMensajeAt(i).getStrXML(), ficheroCAdES);
        // Insertamos el principal
        ficheroCAdES = addReceiptMain(nameFicheroRecibi, ficheroCAdES, Boolean.FALSE);
        LOG.info("Firma del mensaje.");
        // Firmamos el paquete en CAdES y lo enviamos
        ficheroCAdES = signCadesFile(ficheroCAdES);
        Utils.cleanPkcs11(Boolean.TRUE);
        sendDocument(ficheroCAdES);
    }



    /**
     * Elabora el array de hitos del progreso, 3 hitos por cada mensaje más el
     * final (100).<br>
     * Este objeto se pasa para construir la pantalla de progreso.
     *
     * @param numeroMensajes Número de mensajes que se van a procesar para firmar el
     *        recibí.
     * @return Array de enteros con el porcentaje de cada hito del progreso.
     */
    private int[] progressSteps(int numeroMensajes) {
        int tamanio = numeroMensajes * 3;
        int[] array = new int[tamanio + 1];
        float paso = 100F / tamanio;

        // For one message the loop does not run and only the last three fixed steps plus 100 are
        // filled: [0,33,66,100].
        for (int i = 0; i < (tamanio - 3); i++) {
            array[i] = (int) (i * paso);
        }
        array[tamanio - 3] = (int) (100F - (3 * paso));
        array[tamanio - 2] = (int) (100F - (2 * paso));
        array[tamanio - 1] = (int) (100F - paso);
        array[tamanio] = 100;
        return array;
    }

    private String receiptFileName() {
        String nameFicheroRecibi;
        // "true" chooses the PDF receipt; anything else, including null, chooses RTF.
        if (Boolean.valueOf(controller.getParametros().getFichRecibiPdf())) {
            nameFicheroRecibi = "Recibi.pdf";
        } else {
            nameFicheroRecibi = "Recibi.rtf";
        }
        return nameFicheroRecibi;
    }

    /**
     * Firma un archivo sin hacer ninguna comprobación.
     *
     * @param fichero Array de bytes con el archivo a firmar.
     * @return Array de bytes con la firma
     */
    public static byte[] signPades(byte[] fichero, Controller controller) {
        LOG.debug("Entramos en firmarPades.");
        return signWithSelected(fichero, controller, 0);
    }

    /**
     * A cached certificate is used with no prompt. Without one, a key store is created and the
     * choice is cached in lastSignerCertificate.
     */
    private static byte[] signWithSelected(byte[] fichero, Controller controller, int typeSign) {
        LOG.info("Inicio signerController.firmar()");
        if (lastSignerCertificate == null) {
            LOG.info("SO: " + System.getProperty("os.name")
                     + " [function signerController.firmar()] - LastSignerCertificates NULO");
            return signWithKeyStore(controller, typeSign, fichero);
        } else {
            LOG.info("SO: " + System.getProperty("os.name")
                     + " [function signerController.firmar()] - LastSignerCertificates no NULO");
            return SignatureUtils.sign(fichero, lastSignerCertificate,
                                                         typeSign, controller.getParametros());
        }
    }

    /**
     * Throws when no PKCS#11 configuration is found and returns null when the key store cannot be
     * created.
     */
    private static byte[] signWithKeyStore(Controller controller, int typeSign, byte[] fichero) {
        byte[] signer = null;
        List<String> configFileSunPKCS11 = controller.detectUserSOJVM();
        if (configFileSunPKCS11 == null || configFileSunPKCS11.isEmpty()) {
                LOG.error("El usuario no tiene ningún driver instalado en su maquina.");
                throw new dorsaZo.src.u431u43bu443.GenericRuntimeException();
        }
        KeyStore ks = controller.createKeyStore2SignProcess(controller, configFileSunPKCS11);

        if (ks == null) {
            LOG.info("SO: " + System.getProperty("os.name")
                     + " [function controller.createKeyStore2SignProcess] - El keyStore para la firma no se ha creado.");
            return signer;
        }
        LOG.info("SO: " + System.getProperty("os.name")
                 + " [function controller.createKeyStore2SignProcess] - El keyStore para la firma se ha creado.");
        // Returns null if there are no aliases, no valid certificates or the user chooses none.
        signer = signWithCertificate(controller, typeSign, ks, fichero);
        return signer;
    }

    private static byte[] signWithCertificate(Controller c, int typeSign, KeyStore ks, byte[] fichero) {
        byte[] signer = null;
        Enumeration<String> en = SignatureUtils.getAliases(ks);

        if (en != null) {
            LOG.debug("SO: " + System.getProperty("os.name")
                     + " [function Signer.aliasDeCertificados()] - Obtenidos alias de certificados para la firma");
            List<SignerUnity> certificatesToSign = getCertificatesToSign(c, ks);
            if (certificatesToSign != null) {
                LOG.debug("SO: " + System.getProperty("os.name")
                         + "[function Signer.ObtenerCertificadosKeyStore()] - Extraídos alias de certificados válidos para la firma del fichero");
                // Sets the shared static signer, so later signatures in the same run reuse it.
                lastSignerCertificate = (SignerUnity) c.showComboCertificates(certificatesToSign.toArray());
                if (lastSignerCertificate != null) {

                    c.procesando(true);
                    LOG.debug("SO: " + System.getProperty("os.name")
                             + " [function controller.showComboCertificates()] - Elegido certificado "
                             + lastSignerCertificate.getAlias() + ", que es válido para la firma del fichero");

                    signer = SignatureUtils.sign(fichero, lastSignerCertificate,
                                                                 typeSign, c.getParametros());
                }
            }
        }
        return signer;
    }

    /**
     * Returns null only when ks is null or has no aliases; otherwise it returns a list that may be
     * empty.
     */
    private static List<SignerUnity> getCertificatesToSign(Controller controller, KeyStore ks) {

        List<SignerUnity> certificatesToSign = null;
        if (ks != null) {
            LOG.info("Se ha generado un KeyStore con el provider.");
            Enumeration<String> en = SignatureUtils.getAliases(ks);
            if (en != null) {
                int tipoOperacion; // Tipo de operación a realizar 0/1- FIRMA, 2- LOGIN
                // Picks selection rule 1 (key-usage mask) or rule 0 (DNI in alias); this path
                // never uses rule 2, which is for login.
                if (Utils.isCorrectPkcs11Library()) {
                    tipoOperacion = 1;
                } else {
                    tipoOperacion = 0;
                }
                certificatesToSign = filterValidCertificates(controller, ks, en, false, tipoOperacion);
            }
        }
        return certificatesToSign;
    }

    /**
     * Checks if the usage of the certificate is either signing or logon and, unless
     * logging in, whether the alias contains the logged user's DNI.
     *
     * @param dniLogado - DNI of the logged user
     * @param aliasKey - Certificate alias
     * @param usage - Certificate usage info
     * @param esLogin - Whether this is the login process
     * @return <code>true</code> if the certificate is valid for the user.
     */
    public static boolean hasUsageForDni(String dniLogado, String aliasKey, boolean[] usage, boolean esLogin) {
        return (usage[1] || usage[0]) && (esLogin || aliasKey.contains(dniLogado));
    }

    /**
     * Obtenemos la lista de certificados válidos para firmar de un KeyStore.
     *
     * @param controller
     * @param ks KeyStorage temporal del login.
     * @param en Todos los alias del keyStore.
     * @param esLogin booleano para saber si estamso en el proceso de login.
     * @param tipo que es la operación a realizar
     * @return lista de alias de certificados que son válidos para firmar.
     */
    public static List<SignerUnity> filterValidCertificates(Controller controller,
                                                            KeyStore ks,
                                                            Enumeration<String> en,
                                                            boolean esLogin,
                                                            int tipo) {
        // Certificates that are not X.509, have no key usage, or fail the type test are skipped
        // without notice. Key-store errors skip only that alias.
        List<SignerUnity> array = new ArrayList<SignerUnity>();
        while (en.hasMoreElements()) {
            SignerUnity signUnities = new SignerUnity();
            String aliasKey = en.nextElement();
            LOG.info("Alias: " + aliasKey);
            X509Certificate c = null;
            boolean[] usage = null;
            try {
                if (ks.getCertificate(aliasKey) instanceof X509Certificate) {
                    c = (X509Certificate) ks.getCertificate(aliasKey);
                    usage = c.getKeyUsage();
                    if (usage != null) {
                        if (checkCertificateType(usage,
                                                 tipo,
                                                 controller.getParametros().getDniLogado(),
                                                 esLogin,
                                                 c.toString(),
                                                 aliasKey,
                                                 c)) {
                            // Replaces the SignerUnity made above with the one holding the private
                            // key; loadChainAndAlias fills in the rest.
                            signUnities = loadPrivateKey(ks, aliasKey);
                            loadChainAndAlias(ks, aliasKey, signUnities, c);
                            // Accepted only when SignerUnity's own check passes after the key,
                            // chain, alias and certificate have been loaded.
                            if (signUnities.isComplete()) {
                                array.add(signUnities);
                                LOG.info("Añadimos certificado valido " + signUnities.toString());
                            } else {
                                LOG.info("NO Añadimos certificado valido " + signUnities.toString());
                            }
                        }
                    }
                }
            } catch (KeyStoreException e) {
                LOG.error("Se ha producido un error al extraer los datos del certificado.", e);
            }
        }
        return array;
    }

    private static boolean checkCertificateType(boolean[] keyUsage,
                                            int tipo,
                                            String dniLogado,
                                            boolean esLogin,
                                            String aliasKey,
                                            String aliasKeyShort,
                                            X509Certificate c) {
        boolean returnValue = false;
        if (isCertificateValid(c, aliasKeyShort)) {

            switch(tipo){
            case 0:
                // Criterio Firma --> Tipo de certificado con alias que contenga el nif del usuario y el keyUsage != null
                String tipoOperacion = "FIRMA";
                LOG.info("Tipo Operacion: " + tipoOperacion);
                LOG.info("Criterio utilizado para firma: 0");
                // Signing rules always reject during login, so login has to use rule 2.
                if (!esLogin) {
                    returnValue = hasUsageForDni(dniLogado, aliasKey, keyUsage, esLogin);
                }
                logCertificateValidity(aliasKeyShort, returnValue, tipoOperacion);
                break;

            case 1:
                // Criterio Firma --> Tipo de certificado con el keyUsage igual al configurado
                tipoOperacion = "FIRMA";
                LOG.info("Tipo Operacion: " + tipoOperacion);
                LOG.info("Criterio utilizado para firma: 1");
                if (!esLogin) {
                    returnValue = matchesMaskSign(keyUsage, SystemConstants.SIGN_KEY_USAGE_MASK, dniLogado, aliasKey, c);
                }
                logCertificateValidity(aliasKeyShort, returnValue, tipoOperacion);
                break;

            case 2:
                // Criterio LOGIN --> keyUsage igual a la especificada para Identificarse
                tipoOperacion = "LOGIN";
                LOG.info("Tipo Operacion: " + tipoOperacion);
                returnValue = matchesMaskLogin(keyUsage, SystemConstants.LOGIN_KEY_USAGE_MASK);
                logCertificateValidity(aliasKeyShort, returnValue, tipoOperacion);
                break;

            default:
                LOG.info("Tipo Operacion: NO valida");
                break;
            }

        }
        return returnValue;
    }

    /**
     * A certificate must have key usage and be valid at the current time. Not-yet-valid
     * certificates are logged as expired too.
     */
    private static boolean isCertificateValid(X509Certificate c, String aliasKeyShort) {
        if (c.getKeyUsage() == null) {
            return false;
        }
        try {
            c.checkValidity(new Date());
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            // Si falla, certificado expirado
            LOG.error("Exception CertificateExpiredException | CertificateNotYetValidException -> Certificate "
                    + aliasKeyShort
                    + " se encuentra caducado.", e);
            return false;
        }
    }

    /**
     * A null entry in the mask means the bit does not matter. mask must be at least as long as
     * keyUsage, or the loop throws.
     */
    private static boolean matchesMaskLogin(boolean[] keyUsage, Boolean[] mask) {
        for (int i = 0; i < keyUsage.length; i++) {
            if (mask[i] != null) {
                if (mask[i].booleanValue() != keyUsage[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matchesMaskSign(boolean[] keyUsage,
                                           Boolean[] mask,
                                           String dniLogado,
                                           String aliasKey,
                                           X509Certificate c) {
        // When the DNI is missing and Utils.isPseudonym rejects, this always returns false.
        if (!aliasKey.contains(dniLogado) && !Utils.isPseudonym(c)) {
            return Utils.isPseudonym(c);
        }
        for (int i = 0; i < keyUsage.length; i++) {
            if (mask[i] != null) {
                if (mask[i].booleanValue() != keyUsage[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void logCertificateValidity(String aliasKeyShort, boolean returnValue, String tipoOperacion) {
        if (returnValue) {
            LOG.info("Certificado con alias: " + aliasKeyShort + " es válido para hacer " + tipoOperacion
                    + " en la aplicación");
        } else {
            LOG.info("Certificado con alias: " + aliasKeyShort + " NO es válido para hacer " + tipoOperacion
                    + " en la aplicación");
        }
    }

    private static void loadChainAndAlias(KeyStore ks, String aliasKey, SignerUnity signUnities, X509Certificate c) {
        try {
            signUnities.setCertificateChain(ks.getCertificateChain(aliasKey));
        } catch (KeyStoreException e) {
            LOG.error("Error al recuperar la cadena de certificacion del keyStore.", e);
        }
        signUnities.setAlias(aliasKey);
        signUnities.setCertificate(c);
    }

    /**
     * The key is asked for with a null password; on failure a SignerUnity with no key is returned.
     */
    private static SignerUnity loadPrivateKey(KeyStore ks, String aliasKey) {
        SignerUnity signUnitiesTemp = new SignerUnity();
        try {
            signUnitiesTemp.setPrivateKey((PrivateKey) ks.getKey(aliasKey, null));
        } catch (UnrecoverableKeyException e) {
            LOG.error("No se pudo recuperar la clave privada del keyStore.", e);
        } catch (KeyStoreException e) {
            LOG.error("Error al recuperar la clave privada del keyStore.", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("El algoritmo para recuperar la clave privada no esta soportado.", e);
        }
        return signUnitiesTemp;
    }

    /**
     * Firma el fichero Mime en CAdES.
     *
     * @param ficheroCAdES Fichero MIME a firmar.
     * @return El fichero MIME con la firma en su cabecera.
     */
    private FicheroCAdES signCadesFile(FicheroCAdES ficheroCAdES) {
        LOG.debug("Entramos en firmaFicheroCades.");
        if (ficheroCAdES.getCabeceraPrincipal() != null) {
            ficheroCAdES.getCabeceraPrincipal().setVersion((short) 2);
            // The length is recorded before signing, so the signature covers it.
            ficheroCAdES.getCabeceraPrincipal().setLongitudTotal(ficheroCAdES.getLength());
        }
        else {
            ficheroCAdES.setCabeceraPrincipal(new dorsaZo.src.u43bu435.CabeceraMensaje());
            ficheroCAdES.getCabeceraPrincipal().setNumeroAdjuntos((short) 2);
            ficheroCAdES.getCabeceraPrincipal().setVersion((short) 2);
            ficheroCAdES.getCabeceraPrincipal().setLongitudTotal(ficheroCAdES.getLength());
        }

        byte[] firmaFicheroCAdES = null;
        try {
            LOG.info("Se procede a la firma CAdES del fichero.");
            firmaFicheroCAdES = signCadesBytes(ficheroCAdES.getHash(false, "SHA-256"), controller);
        } catch (dorsaZo.src.u441u443.AppIOException e) {
            LOG.error("Error obteniendo el hash del fichero.", e);
            SimpleSwingBrowser.showError("Error en la firma CAdES del fichero.");
            controller.disablePantallaProgreso();
        }
        // Pegamos la firma CADES al mensaje
        ficheroCAdES.getCabeceraPrincipal().setFirma(firmaFicheroCAdES);
        ficheroCAdES.getCabeceraPrincipal().setLongitudFirma(ficheroCAdES.getCabeceraPrincipal().getFirma().length);

        LOG.debug("Fin de firmaFicheroCades.");
        return ficheroCAdES;
    }

    /**
     * Firma unos datos en CAdES.
     *
     * @param fichero Array de bytes con los datos a firmar.
     * @return Array de bytes con la firma CAdES.
     */
    public static byte[] signCadesBytes(byte[] fichero, Controller controller) {
        LOG.debug("Entramos en firmarCades.");

        return signWithSelected(fichero, controller, 1);
    }

    /**
     * Genera un buffer binario con el formato MIME.
     *
     * @param contentType MimeType del fichero principal.
     * @param docPrincipalPADES Indica si el documento principal esta firmando en PAdES.
     * @param pdfPAdES Bytes del documento principal con su firma.
     * @param anexos Documentos anexos a incluir.
     * @return Buffer binario con el formato MIME.
     */

    private FicheroCAdES buildPadesMime(String contentType, boolean docPrincipalPADES,
                                              byte[] pdfPAdES, List<contenedor.ficherocades.FicheroAdjunto> anexos) {

        LOG.info("Genera documento MIME.");
        FicheroCAdES ficheroCAdES = new FicheroCAdES();

        // Inicializo la lista de ficheros de adjuntos
        ficheroCAdES.setFicherosAdjuntos(new ArrayList<>());
        // Cabecera del mensaje
        dorsaZo.src.u43bu435.CabeceraMensaje cabeceraPrincipal = new dorsaZo.src.u43bu435.CabeceraMensaje();
        ficheroCAdES.setCabeceraPrincipal(cabeceraPrincipal);
        cabeceraPrincipal.setVersion((short) 1);

        // Si el documento principal se ha firmado en PADES la versión
        // del CADES del mensaje global es 2.
        if (docPrincipalPADES) {
            LOG.info("Actualizamos Versión de Fichero CADES de la CabeceraPrinciapal a la version: 2");
            cabeceraPrincipal.setVersion((short) 2);
        }

        cabeceraPrincipal.setFecha(new Date().getTime());

        //
        // Insertamos los adjuntos en el fichero (XML).
        //
        short numAdjuntos = 1;
        ficheroCAdES = addXmlAttachment(ficheroCAdES, numAdjuntos);
        numAdjuntos ++;

      //
        // Insertamos el documento principal
        //
        ficheroCAdES = addMainDocument(contentType, ficheroCAdES, numAdjuntos, true, pdfPAdES);

        // insertamos el resto de adjuntos (si los hay)
        ficheroCAdES = addAttachments(anexos, numAdjuntos, ficheroCAdES);
        return ficheroCAdES;
    }

    /**
     * Obtenemos la lista de documentos anexos.
     *
     * @return Lista de documentos anexos.
     */
    private List<model.beans.DatoJustificante> getAnnexedDocuments() {

        List<model.beans.DatoJustificante> annexedDocumentList = new LinkedList<model.beans.DatoJustificante>();
        String strAnexedDocuments = controller.getParametros().getPathDocAnexos() != null ? controller.getParametros().getPathDocAnexos() : "";
        String strExcesoCabida = controller.getParametros().getHayExcesoCabida() != null ? controller.getParametros().getHayExcesoCabida() : "";

        if (!strAnexedDocuments.equals("") && !strExcesoCabida.equals("")) {
            String[] splits = strAnexedDocuments.split("[;]");
            String[] splits2 = strExcesoCabida.split("[;]");

            for (int i = 0; i < splits.length; i++) {
                model.beans.DatoJustificante adjunto = new model.beans.DatoJustificante();
                // Inserto los ficheros anexos que se pudieron localizar.
                adjunto.setNombre(splits[i]);
                // Annexes past the flag list are left out. The last flag position falls back to
                // "0".
                if (i < splits2.length) {
                    if (i + 1 < splits2.length) {
                        adjunto.setEsJustificanteCabida(splits2[i + 1]);
                        annexedDocumentList.add(adjunto);
                    } else {
                        adjunto.setEsJustificanteCabida("0");
                        annexedDocumentList.add(adjunto);
                    }
                }
            }
        }
        return annexedDocumentList;
    }

    /**
     * Numbers annexes from numAdjuntos + 1 and sets the header count to the last number used. With
     * none, the count stays numAdjuntos.
     */
    private FicheroCAdES addAttachments(List<contenedor.ficherocades.FicheroAdjunto> anexos, short numAdjuntos,
                                        FicheroCAdES ficheroCAdES) {
        //
        // inserto el resto de adjuntos (si los hay)
        //
        short numDoc = numAdjuntos;
        if (!anexos.isEmpty()) {
            for (contenedor.ficherocades.FicheroAdjunto documento : anexos) {
                numDoc++;
                documento.getCabeceraFichero().setNumero(numDoc);
                ficheroCAdES.getFicherosAdjuntos().add(documento);
            }
        }

        ficheroCAdES.getCabeceraPrincipal().setNumeroAdjuntos(numDoc);
        return ficheroCAdES;
    }

    /**
     * When the main document is PAdES-signed, its signed bytes become the content. Otherwise
     * principalContent is the content and signaturePrincipal goes in the header; both must be set
     * first.
     */
    private FicheroCAdES addMainDocument(String contentType, FicheroCAdES ficheroCAdES,
                                         int numeroAdjuntos, boolean docPrincipalPADES,
                                         byte[] pdfPAdES) {
        LOG.debug("Insertamos el documento principal.");
        contenedor.ficherocades.FicheroAdjunto ficheroAdjunto = new contenedor.ficherocades.FicheroAdjunto();

        dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero = new dorsaZo.src.u43bu435.CabeceraAdjunto();

        // Indicador mime type binario documento principal
        boolean binary = true;
        for (String docContentType : Config.TEXT_CONTENT_TYPES) {
            if (contentType != null && contentType.equalsIgnoreCase(docContentType)) {
                binary = false;
                break;
            }
        }

        short formato = 1;
        if (!binary) {
            formato = 2;
        }

        // Formato (binario o Base64)
        cabeceraFichero.setFormato(formato);
        // Número de adjunto del docPrincipal
        cabeceraFichero.setNumero((short) numeroAdjuntos);
        // Codificación ASCII
        cabeceraFichero.setCodificacion((short) 3);
        // Nombre del fichero (atachado)
        File mainDocumentFile = new File(controller.getParametros().getPathDocPrincipal());
        cabeceraFichero.setNombre(mainDocumentFile.getName());
        // Tamaño del nombre del fichero
        cabeceraFichero.setLongitudNombre((short) cabeceraFichero.getNombre().length());


        // Si el documento principal no se ha firmado en PADES, entonces
        // insertamos su firma en su cabecera.
        if (!docPrincipalPADES) {
            cabeceraFichero.setFirma(this.signaturePrincipal);
            // A null signaturePrincipal makes this throw.
            cabeceraFichero.setLongitudFirma(cabeceraFichero.getFirma().length);
        }
        else {
            this.principalContent = pdfPAdES;
        }

        byte[] data = this.principalContent;
        if (!binary) {
            // Si es base64 tiene que venir en base64. Es el formato "Lexnet"
            data = Base64.encodeBase64(this.principalContent);
        }
        ficheroAdjunto.setData(data);
        // Longitud del contenido
        cabeceraFichero.setLongitudContenido(ficheroAdjunto.getData().length);
        ficheroAdjunto.setCabeceraFichero(cabeceraFichero);
        ficheroCAdES.getFicherosAdjuntos().add(ficheroAdjunto);
        return ficheroCAdES;
    }

    private FicheroCAdES addXmlAttachment(FicheroCAdES ficheroCAdES, short numAdjuntos) {
        LOG.debug("Insertamos el XML.");
        contenedor.ficherocades.FicheroAdjunto ficheroAdjunto;

        dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero = new dorsaZo.src.u43bu435.CabeceraAdjunto();
        // Formato (binario o Base64)
        cabeceraFichero.setFormato((short) 2);
        // Número de adjunto del XML
        cabeceraFichero.setNumero(numAdjuntos);
        // Codificación ASCII
        cabeceraFichero.setCodificacion((short) 1);
        // Nombre del XML (atachado)
        cabeceraFichero.setNombre("XML_LEXNET");
        // Tamaño del nombre del XML
        cabeceraFichero.setLongitudNombre((short) cabeceraFichero.getNombre().length());

        String xml = controller.getParametros().getStrXML();

        // Uses the platform default charset.
        byte[] data = xml.getBytes();
        // Objeto con la información del XML
        ficheroAdjunto = new contenedor.ficherocades.FicheroAdjunto();
        ficheroAdjunto.setData(data);
        // Longitud del contenido
        cabeceraFichero.setLongitudContenido(ficheroAdjunto.getData().length);
        ficheroAdjunto.setCabeceraFichero(cabeceraFichero);
        ficheroCAdES.getFicherosAdjuntos().add(ficheroAdjunto);
        return ficheroCAdES;
    }



    /**
     * Lee archivos desde disco u obtiene vía webservice.
     *
     * @param ruta Nombre de archivo
     * @return Array de bytes con el contenido del archivo.
     */
    private byte[] readFile(String ruta) {
        LOG.debug("Inicio file2Array.");
        File fichero = new File(ruta);
        if (fileExists(fichero)) {
            byte[] contenido = null;
            try (FileInputStream fin = new FileInputStream(fichero)) {
                // The file is read into one array, so files of 2 GB or more overflow the int cast.
                contenido = new byte[(int) fichero.length()];
                // A single read call; for a zero-length file read returns 0, so an empty array is
                // returned.
                return fin.read(contenido) >= 0 ? contenido : null;
            } catch (IOException ioe) {
                String msg = "No se ha podido tratar el fichero";
                LOG.error(msg, ioe);
            }
            return contenido;
        } else {
            try {
                return getTransferService().download(ruta, "", ruta, false, true, false);
            } catch (dorsaZo.src.u43au430u442u44c.HttpsTransferException e) {
                LOG.error("Se ha producido un error HTTPSException al recuperar el documento " + ruta
                        + " del servidor.", e);
                // Error mostrando subsanación
                controller.getModel().showError(Config.getLanguageProperty("javaFX.subsanacion.getDocError"));
            } catch (services.TransferException e) {
                LOG.error("Se ha producido un error ServiceException al recuperar el documento " + ruta
                        + " del servidor.", e);
                controller.getModel().showError(Config.getLanguageProperty("javaFX.subsanacion.getDocError"));
            } catch (URISyntaxException e) {
                LOG.error("Se ha producido un error URISyntaxException al recuperar el documento " + ruta
                        + " del servidor.", e);
                controller.getModel().showError(Config.getLanguageProperty("javaFX.subsanacion.getDocError"));
            }
            return null;
        }
    }

    /**
     * Verifica si un fichero es PDF. y por lo tanto firmable.
     *
     * @param doc Nombre del archivo a evaluar.
     * @return true si el archivo es PDF, false si no lo es.
     */
    private boolean isPdfFile(String doc) {
        String extension = doc.substring(doc.length() - 4, doc.length()).toUpperCase();

        if (extension.equals(".PDF")) {
            return checkPdfSignable(doc);
        }
        LOG.error("Extension de archivo incorrecta: " + extension);
        return false;
    }

    /**
     * Verifica si el PDF está bien formado y si procede su firma según
     * configuracion.
     *
     * @param doc Nombre del archivo a evaluar.
     * @return true si el documento es firmable.
     */
    private boolean checkPdfSignable(String doc) {
        try {
            if (Utils.isPdfFile(doc)) {
                // Si el documento principal debe firmarse
                if (Boolean.parseBoolean(controller.getParametros().getFirmaPades())) {
                    // Comprobar si requiere firma en la configuración a partir de los metadatos
                    if (!Utils.isSignedInPades(Utils.parseInteger(controller.getParametros().getIdTipoMensaje()),
                                                                      controller.getParametros())) {
                        LOG.error("Este tipo de documento no se firma.");
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    LOG.error("Se detecta que no se debe firmar el documento principal.");
                    return false;
                }
            } else {
                LOG.error("No es un documento PDF bien formado.");
                return false;
            }
        } catch (Exception e) {
            LOG.error("No se pudo determinar la extension de archivo correctamente.", e);
            return false;
        }
    }

    /**
     * Realiza la subida del documento (principal y anexos) al servidor. Si falla,
     * deja el código de error en el campo "atributoError" de la página.
     *
     * @param fichero Fichero MIME a enviar.
     */
    public ResultadoEnvioBean sendDocument(FicheroCAdES fichero) {
        LOG.info("Envio de documento a servidor");
        ByteArrayOutputStream byteArrayOutputStream = null;
        ResultadoEnvioBean resultado = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            fichero.writeTo(byteArrayOutputStream);
            resultado = getTransferService()
                                       .upload(byteArrayOutputStream.toByteArray(), "1", "", true);
            String response = resultado.getResponse();

            // A null response throws NullPointerException and ends up as error.envio.smime.
            if (!response.contains("noerror")) {
                logServerError(response);
            }
        } catch (DefaultException ssle) {
            String msg = "Error creando SSL";
            SimpleSwingBrowser.getPrincipalWindow().getEngine()
                              .executeScript("document.getElementById(\"atributoError\").value=\"error.verify.certificate.ssl\"");
            LOG.error(msg, ssle);
        } catch (NoRouteToHostException ne) {
            String msg = "Error enviando el documento MIME. Error perdida de conexion";
            SimpleSwingBrowser.getPrincipalWindow().getEngine()
                              .executeScript("document.getElementById(\"atributoError\").value=\"error.envio.noroutetohostexception\"");
            LOG.error(msg, ne);
        } catch (SocketException se) {
            String msg = "Error enviando el documento MIME,Error en sochet";
            SimpleSwingBrowser.getPrincipalWindow().getEngine()
                              .executeScript("document.getElementById(\"atributoError\").value=\"error.envio.socketexception\"");
            LOG.error(msg, se);
        } catch (dorsaZo.src.u43au430u442u44c.HttpsTransferException e) {
            SimpleSwingBrowser.getPrincipalWindow().getEngine()
                              .executeScript("document.getElementById(\"atributoError\").value=\"error.envio.httpsexception\"");
        } catch (Exception e) {
            SimpleSwingBrowser.getPrincipalWindow().getEngine()
                              .executeScript("document.getElementById(\"atributoError\").value=\"error.envio.smime\"");
        }
        return resultado;
    }

    private void logServerError(String response) {
        LOG.error("Error en servidor: " + response);

        try {
            String[] respuesta = response.split("&");
            for (String cand : respuesta) {
                if (cand.contains("clientError")){
                }
            }
        } catch (Exception e) {
            LOG.error("Error obteniendo el tipo de error producido en el servidor", e);
        }
    }

    /**
     * Obtiene el {@link TransferService}, creándolo con la configuración del portal
     * si aún no existe.
     *
     * @return {@link TransferService}.
     * @throws dorsaZo.src.u43au430u442u44c.HttpsTransferException
     */
    protected final TransferService getTransferService() throws dorsaZo.src.u43au430u442u44c.HttpsTransferException {
        LOG.debug("Inicio getTransferService.");
        if (transferService == null) {
            Properties transferServiceProps = (Properties) Config.CONFIG_PROPERTIES.clone();

            LOG.debug("INICIALIZO LAS PROPIEDADES DE TRANFERSERVICESPORTS");
            // Inicializo las propiedades que necesito modificar.
            transferServiceProps.setProperty("cert.subjectDN", controller.getParametros().getCertSubjectDN());
            transferServiceProps.setProperty("cert.serialNumber", controller.getParametros().getCertSerialNumber());
            transferServiceProps.setProperty("cert.issuerDN", controller.getParametros().getIssuerDN());
            transferServiceProps.setProperty("https.url", controller.getParametros().getHttpsURL());
            transferServiceProps.setProperty("https.url.contextroot", controller.getParametros().getContextRoot());
            transferServiceProps.setProperty("https.postSize", controller.getParametros().getPostSize());

            transferServiceProps.setProperty("cookie.jsessionid", getCookies());
            transferService = new dorsaZo.src.u43au430u442u44c.TransferServiceImpl(Config.CONFIG_PROPERTIES,
                                                                               transferServiceProps,
                                                                               controller.getParametros());
        }

        return transferService;
    }

   /**
    * Returns the part after the first "=" in the cookie string; "JSESSIONID=abc" gives "abc". If
    * there is no "=", the whole string is returned.
    */
   public final String getCookies() {
            try {
                return controller.getParametros().getCookies().split("=")[1];
            } catch (Exception e) {
              LOG.error("Error tratando cookie." + e);
              return controller.getParametros().getCookies();
            }
        }

    /**
     * Adds a trailing separator to tmpDir before the download, whether or not it throws, and later
     * reads depend on it. A receipt that was not downloaded stops its sending.
     */
    private void downloadReceiptMain(String nombreDoc) {
        boolean descargado = false;
        if (!tmpDir.endsWith(File.separator)) {
            tmpDir += File.separator;
        }
        try {
            LOG.info("Se descarga el fichero doc. princiapl del recibi " + nombreDoc);
            descargado = getTransferService().downloadToFolder(nombreDoc, tmpDir, true, false);
            if (!descargado) {
                LOG.error("Error obteniendo el fichero principal del recibi, "
                        + "resultado de la peticion false");
            }
        } catch (DefaultException ssle) {
            LOG.error("Error creando SSL", ssle);
        } catch (dorsaZo.src.u43au430u442u44c.HttpsTransferException e) {
            LOG.error("Error obteniendo el fichero principal del recibi, HTTPSException", e);
        } catch (Exception e) {
            LOG.error("Error obteniendo el fichero  principal del recibi", e);
        }
        if (!descargado) {
            // Sin el recibi descargado no se firma el que hubiera quedado de otro envío.
            throw new dorsaZo.src.u431u43bu443.MessageRuntimeException("No se ha descargado el recibi " + nombreDoc);
        }
    }

    private FicheroCAdES addReceiptMain(String nameFicheroRecibi, FicheroCAdES ficheroCAdES,
                                        boolean control) {
        LOG.info("Insertamos el documento principal.");
        contenedor.ficherocades.FicheroAdjunto ficheroAdjunto = new contenedor.ficherocades.FicheroAdjunto();
        dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero = new dorsaZo.src.u43bu435.CabeceraAdjunto();

        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(tmpDir + nameFicheroRecibi);

        // Indicador mime type binario documento principal
        boolean binary = true;
        for (String docContentType : Config.TEXT_CONTENT_TYPES) {
            if (contentType != null && contentType.equalsIgnoreCase(docContentType)) {
                binary = false;
                break;
            }
        }

        short formato = 1;
        if (!binary) {
            formato = 2;
        }

        // Formato (binario o Base64)
        cabeceraFichero.setFormato(formato);
        // Número de adjunto del docPrincipal
        cabeceraFichero.setNumero((short) 2);
        // Codificación ASCII
        cabeceraFichero.setCodificacion((short) 3);
        // Nombre del fichero (atachado)
        cabeceraFichero.setNombre(nameFicheroRecibi);
        // Tamaño del nombre del fichero
        cabeceraFichero.setLongitudNombre((short) cabeceraFichero.getNombre().length());
        // Insertamos la firma en la cabecera o el PAdES como contenido
        if (control && (signaturePrincipal != null)) {
            cabeceraFichero.setFirma(signaturePrincipal);
            cabeceraFichero.setLongitudFirma(cabeceraFichero.getFirma().length);
        } else {
            this.principalContent = signaturePrincipal;
        }
        byte[] data = this.principalContent;

        if (!binary) {
            // Si es base64 tiene que venir en base64. Es el formato "Lexnet"
            data = Base64.encodeBase64(this.principalContent);
        }
        ficheroAdjunto.setData(data);
        // Longitud del contenido
        cabeceraFichero.setLongitudContenido(ficheroAdjunto.getData().length);
        ficheroAdjunto.setCabeceraFichero(cabeceraFichero);
        ficheroCAdES.getFicherosAdjuntos().add(ficheroAdjunto);
        return ficheroCAdES;
    }

    private FicheroCAdES addReceiptXml(String xml, FicheroCAdES ficheroCAdES) {
        LOG.info("Insertamos el XML.");
        contenedor.ficherocades.FicheroAdjunto ficheroAdjunto;

        dorsaZo.src.u43bu435.CabeceraAdjunto cabeceraFichero = new dorsaZo.src.u43bu435.CabeceraAdjunto();
        // Formato (binario o Base64)
        cabeceraFichero.setFormato((short) 2);
        // Número de adjunto del XML
        cabeceraFichero.setNumero((short) 1);
        // Codificación ASCII
        cabeceraFichero.setCodificacion((short) 1);
        // Nombre del XML (atachado)
        cabeceraFichero.setNombre("XML_LEXNET");
        // Tamaño del nombre del XML
        cabeceraFichero.setLongitudNombre((short) cabeceraFichero.getNombre().length());
        byte[] data = xml.getBytes();
        // Objeto con la información del XML
        ficheroAdjunto = new contenedor.ficherocades.FicheroAdjunto();
        ficheroAdjunto.setData(data);
        // Longitud del contenido
        cabeceraFichero.setLongitudContenido(ficheroAdjunto.getData().length);
        ficheroAdjunto.setCabeceraFichero(cabeceraFichero);
        ficheroCAdES.getFicherosAdjuntos().add(ficheroAdjunto);
        return ficheroCAdES;
    }

    /**
     * Changed by downloadReceiptMain, so receipt paths rely on the separator having been added.
     */
    private String tmpDir = System.getProperty("java.io.tmpdir");

    /**
     * Logs in with the stored password and lists the certificates that pass signing rule 0.
     * Returns null if there is no key store or it has no aliases.
     */
    public List<SignerUnity> getCertificates() {
        KeyStore ks = controller.log2lexNETWeb(dorsaZo.src.u43a.LoginWindow.getPassword());

        List<SignerUnity> certificatesToSign = null;
        if (ks != null) {
            Enumeration<String> en = SignatureUtils.getAliases(ks);
            if (en != null) {

                int tipoOperacion = 0; // Tipo de operación a realizar 0/1- FIRMA, 2- LOGIN
                certificatesToSign = filterValidCertificates(controller, ks, en, false, tipoOperacion);
                return certificatesToSign;
            }
        }
        return certificatesToSign;
    }

}
