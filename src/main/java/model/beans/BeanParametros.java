/*
 * Holds a flat set of parameters as private fields, most of them strings, set one by one through
 * setters and read back through getters, with no validation or conversion except in
 * setJavaFXSignProcess. The bean also owns a list of MensajeBean objects, created empty by the
 * constructor and reachable whole or by position. Fields typed as wrappers (Boolean, Long,
 * Integer) stay null until set, while the primitives start at false or 0 and csrfToken starts as
 * an empty string. toString dumps nearly every field, including each MensajeBean in the list, on
 * one line.
 */
package model.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declared Serializable; the static LOG is not part of the serialized state, and the wrapper-typed
 * fields let null stand for a value that was never set, which a primitive field cannot express.
 */
public class BeanParametros implements Serializable {

	// -------------
	// ATRIBUTOS
	// -------------

	private static final Logger LOG = LogManager.getLogger(BeanParametros.class);
	private String versionLoadXML;
	/**
	 * Boolean wrapper rather than boolean: null until setHardCertificateLogin is called, and
	 * toString then prints null, not false.
	 */
	private Boolean hardCertificateLogin;
	private String jreDdlException ;
	private String signMessageDigest ;
	private String accessControl ;
	/**
	 * Kept as a String with no parsing in this class, so a non-numeric value is stored and printed
	 * as it was given.
	 */
	private String tiempoMaxBloqueo; 
	private Boolean dllOffEmpleadoPublico;
	private String idMensajesPaDES;
	private String fichSubsanacionPdf;
	private String fichRecibiPdf;
	private String idSujetoLogado;
	private String idRolLogado;
	private String idSujetoEntidadLogado;
	private String idTipoMensaje;
	private String firmaPades;
	private String cspIe;
	private String cspMozilla;
	private String excepcionLoadTipoMultiples;
	private String excepcionLoadRolMultiples;
	private String appClassname;
	private String appLanguage;
	private String cookies;
	private String certSubjectDN;

	private String certSerialNumber;
	private String issuerDN;
	private String httpsURL;
	private String contextRoot;
	private String postSize;
	private String mainDocExt;
	private String anexedDocExt;
	private String anexedDocExt2;
	
	
	
	/**
	 * Size limits kept as Long objects, so each stays null until its setter runs; unboxing one
	 * into a long before then throws a NullPointerException.
	 */
	private Long maxMainDocSize;
	private Long maxTotalDocSize;
	private String strXML ;
	private String bodyXML ;
	private String emailTo ;
	private String emailFrom ;
	private String messagerMaker ;
	private String messageType ;
	private String messageVersion ; 
	private String pathDocPrincipal ;
	private String pathDocAnexos ;
	private String nameDocPrincipal ; 
	private String nameDocAnexos ; 
	private String asunto ;
	private String dirZip ;
	private String dirXml ;
	private String numNotificaciones;	
	/**
	 * The constructor makes this an empty ArrayList, so it is non-null unless setNMensaje is given
	 * null.
	 */
	private List<MensajeBean> nMensaje;
	private String path;
	private String navegador ;
	private String numMensajes ;
	private String dirAcuse ;
	private String numSGP ;
	private String directorioEscan ;
	private String idTipoSGP ;
	private String cuotaLibre;
	/**
	 * Starts false and no method in this class changes it; toString is its only reader here.
	 */
	private boolean init = false;
	/**
	 * Primitive int, so 0 until setTipoFichero is called; unlike the wrapper fields it cannot show
	 * that it was never set.
	 */
	private int tipoFichero;
	private String userAgent;
	/**
	 * Parámetro opcional.
	 * Por defecto valdrá null
	 */
	private Integer visibleFirmaPades;
	/**
	 * Parámetro opcional.
	 * Por defecto valdrá null
	 */
	private String textoFirmaPades; 
	private String certificadoFisicoFirma;
	private Boolean proxyJavaSystem;
	private String dniLogado;
	private String firmaEntidad;
	/**
	 * Parses with Boolean.valueOf, which yields true only for the text true in any letter case:
	 * "TRUE" gives true, while "1", "yes" or null give false. The result is unboxed into the
	 * primitive field declared below.
	 */
	public void setJavaFXSignProcess(String xJavaFXSignProcess) {
		this.javaFXSignProcess = Boolean.valueOf(xJavaFXSignProcess);
	}

	/**
	 * Starts as an empty string rather than null, so getCsrfToken returns a non-null value until
	 * setCsrfToken is given null.
	 */
	private String csrfToken = "";

	/**
	 * Boolean.FALSE is unboxed here, so the field starts as false; it is protected and has no
	 * getter, so subclasses or other classes in model.beans read it directly.
	 */
	protected boolean javaFXSignProcess = Boolean.FALSE;// Indica si se usara o no una ventana javaFX en el proceso de firma
	
	/**
	 * Starts false; in this class only setPoliticaFirma writes it, it has no getter, and toString
	 * leaves it out.
	 */
	protected boolean politicaFirma;
	/**
	 * Kept as a String, not a boolean, null until setHayExcesoCabida runs, and not printed by
	 * toString.
	 */
	private String hayExcesoCabida;
	/**
	 * Separate from nameDocPrincipal: setNombreDocPrincipal and getNombreDocPrincipal touch only
	 * this field, and toString prints both.
	 */
	private String nombreDocPrincipal;

	/**
	 * Indica si hay exceso en la cabida de los ficheros.
	 */
	public String getHayExcesoCabida(){
		return this.hayExcesoCabida;
	}

	public final String getCsrfToken() {
		return this.csrfToken;
	}

	public final void setCsrfToken(String csrf) {
		this.csrfToken = csrf;
	}

	//-------------------------
	// MÉTODOS PÚBLICOS
	//-------------------------

    public final void setVersionLoadXML(String versionLoadXMLP) {
        this.versionLoadXML = versionLoadXMLP;
    }

	public final void setHardCertificateLogin(Boolean hardCertificateLoginP) {
		this.hardCertificateLogin = hardCertificateLoginP;
	}

    public final String getSignMessageDigest() {
        return this.signMessageDigest;
    }

	public final void setSignMessageDigest(String signMessageDigestP) {
		this.signMessageDigest = signMessageDigestP;
	}

    public final void setJreDdlException(String jreDdlExceptionP) {
        this.jreDdlException = jreDdlExceptionP;
    }

    public final String getAccessControl() {
        return this.accessControl;
    }

    public final void setAccessControl(String accessControlP) {
        this.accessControl = accessControlP;
    }

    public final void setDllOffEmpleadoPublico(Boolean dllOffEmpleadoPublicoP) {
        this.dllOffEmpleadoPublico = dllOffEmpleadoPublicoP;
    }

    public final String getIdMensajesPaDES() {
        return this.idMensajesPaDES;
    }

    public final void setIdMensajesPaDES(String idMensajesPaDESP) {
        this.idMensajesPaDES = idMensajesPaDESP;
    }

    public final void setCuotaLibre(String cuotaLibreP) {
        this.cuotaLibre = cuotaLibreP;
    }

    public final void setTiempoMaxBloqueo(String tiempoMaxBloqueoP) {
        this.tiempoMaxBloqueo = tiempoMaxBloqueoP;
    }

    public final String getIdSujetoLogado() {
        return this.idSujetoLogado;
    }

    public final void setIdSujetoLogado(String idSujetoLogadoP) {
        this.idSujetoLogado = idSujetoLogadoP;
    }

    public final String getIdRolLogado() {
        return this.idRolLogado;
    }

    public final void setIdRolLogado(String idRolLogadoP) {
        this.idRolLogado = idRolLogadoP;
    }

    public final String getIdSujetoEntidadLogado() {
        return this.idSujetoEntidadLogado;
    }

    public final void setIdSujetoEntidadLogado(String idSujetoEntidadLogadoP) {
        this.idSujetoEntidadLogado = idSujetoEntidadLogadoP;
    }

    /**
     * Creating the empty list here lets getNMensaje and getNMensajeAt be called on a fresh bean
     * without a null check; getNMensajeAt(0) on a fresh bean returns null.
     */
    public BeanParametros() {
        this.nMensaje = new ArrayList<MensajeBean>();
    }

	public final void setCspIe(String cspIeP) {
		this.cspIe = cspIeP;
	}

	public final void setCspMozilla(String cspMozillaP) {
		this.cspMozilla = cspMozillaP;
	}

	public final String getIdTipoMensaje() {
		return this.idTipoMensaje;
	}

	public final void setIdTipoMensaje(String idTipoMensajeP2) {
		this.idTipoMensaje = idTipoMensajeP2;
	}

	public final void setFichSubsanacionPdf(String fichSubsanacionPdfP) {
		this.fichSubsanacionPdf = fichSubsanacionPdfP;
	}

	public final String getFichRecibiPdf() {
		return this.fichRecibiPdf;
	}

	public final void setFichRecibiPdf(String fichRecibiPdfP) {
		this.fichRecibiPdf = fichRecibiPdfP;
	}

	public final String getDniLogado() {
		return this.dniLogado;
	}

	public final void setDniLogado(String dniLogadoP) {
		this.dniLogado = dniLogadoP;
	}

	public final String getFirmaEntidad() {
		return this.firmaEntidad;
	}

	public final void setFirmaEntidad(String firmaEntidadP) {
		this.firmaEntidad = firmaEntidadP;
	}

	public final String getContextRoot() {
		return this.contextRoot;
	}

	public final void setContextRoot(String contextRootP) {
		this.contextRoot = contextRootP;
	}

	/**
	 * Returns the stored list itself, so adding or removing through it changes this bean's
	 * messages and what toString prints.
	 */
	public final List<MensajeBean> getNMensaje() {
		return this.nMensaje;
	}

	/**
	 * Guards only the upper bound: with three messages, positions 0 to 2 return them and 3 or more
	 * return null. A negative position goes on to List.get, which throws
	 * IndexOutOfBoundsException, and a null list makes size() throw NullPointerException.
	 */
	public final MensajeBean getNMensajeAt(int posicion) {
		if (posicion >= this.nMensaje.size()) {
			return null;
		}else {
			return this.nMensaje.get(posicion);
		}
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show
	 * through this bean; passing null replaces the list created by the constructor.
	 */
	public final void setNMensaje(List<MensajeBean> nMensajeP2) {
		this.nMensaje = nMensajeP2;
	}

	public final void setProxyJavaSystem(Boolean proxyJavaSystemP) {
		this.proxyJavaSystem = proxyJavaSystemP;
	}

	public final void setCertificadoFisicoFirma(String certificadoFisicoFirmaP) {
		this.certificadoFisicoFirma = certificadoFisicoFirmaP;
	}

	public final String getFirmaPades() {
		return this.firmaPades;
	}

	public final void setFirmaPades(String firmaPadesP) {
		this.firmaPades = firmaPadesP;
	}

	public final void setAppClassname(String appClassnameP) {
		this.appClassname = appClassnameP;
	}

	public final void setAppLanguage(String appLanguageP) {
		this.appLanguage = appLanguageP;
	}

	public final String getCookies() {
		return this.cookies;
	}

	public final void setCookies(String cookiesP) {
		this.cookies = cookiesP;
	}

	public final String getCertSubjectDN() {
		return this.certSubjectDN;
	}

	public final void setCertSubjectDN(String certSubjectDNP) {
		this.certSubjectDN = certSubjectDNP;
	}

	public final String getCertSerialNumber() {
		return this.certSerialNumber;
	}

	public final void setCertSerialNumber(String certSerialNumberP) {
		this.certSerialNumber = certSerialNumberP;
	}

	public final String getIssuerDN() {
		return this.issuerDN;
	}

	public final void setIssuerDN(String issuerDNP) {
		this.issuerDN = issuerDNP;
	}

	public final String getHttpsURL() {
		return this.httpsURL;
	}

	public final void setHttpsURL(String httpsURLP) {
		this.httpsURL = httpsURLP;
	}

	public final String getPostSize() {
		return this.postSize;
	}

	public final void setPostSize(String postSizeP) {
		this.postSize = postSizeP;
	}

	public final String getMainDocExt() {
		return this.mainDocExt;
	}

	public final void setMainDocExt(String mainDocExtP) {
		this.mainDocExt = mainDocExtP;
	}

	public final String getAnexedDocExt() {
		return this.anexedDocExt;
	}

	public final void setAnexedDocExt(String anexedDocExtP) {
		this.anexedDocExt = anexedDocExtP;
	}

	public final String getAnexedDocExt2() {
		return this.anexedDocExt2;
	}

	public final void setAnexedDocExt2(String anexedDocExt2P) {
		this.anexedDocExt2 = anexedDocExt2P;
	}

	/**
	 * Null is accepted and puts the limit back to unset; any other value is stored exactly as
	 * given.
	 */
	public final void setMaxMainDocSize(Long maxMainDocSizeP) {
		this.maxMainDocSize = maxMainDocSizeP;
	}

	public final void setMaxTotalDocSize(Long maxTotalDocSizeP) {
		this.maxTotalDocSize = maxTotalDocSizeP;
	}

	public final String getStrXML() {
		return this.strXML;
	}

	public final void setStrXML(String strXMLP) {
		this.strXML = strXMLP;
	}

	public final void setBodyXML(String bodyXMLP) {
		this.bodyXML = bodyXMLP;
	}

	public final void setEmailTo(String emailToP) {
		this.emailTo = emailToP;
	}

	public final void setEmailFrom(String emailFromP) {
		this.emailFrom = emailFromP;
	}

	public final void setMessagerMaker(String messagerMakerP) {
		this.messagerMaker = messagerMakerP;
	}

	public final void setMessageType(String messageTypeP) {
		this.messageType = messageTypeP;
	}

	public final void setMessageVersion(String messageVersionP) {
		this.messageVersion = messageVersionP;
	}

	public final String getPathDocPrincipal() {
		return this.pathDocPrincipal;
	}

	public final void setPathDocPrincipal(String pathDocPrincipalP) {
		this.pathDocPrincipal = pathDocPrincipalP;
	}

	public final String getPathDocAnexos() {
		return this.pathDocAnexos;
	}

	public final void setPathDocAnexos(String pathDocAnexosP) {
		this.pathDocAnexos = pathDocAnexosP;
	}

	public final void setNumNotificaciones(String numNotificacionesP) {
		this.numNotificaciones = numNotificacionesP;
	}

	public final void setNavegador(String navegadorP) {
		this.navegador = navegadorP;
	}

	public final void setTipoFichero(int tipoFicheroP) {
		this.tipoFichero = tipoFicheroP;
	}

	public final void setUserAgent(String userAgentP) {
		this.userAgent = userAgentP;
	}

	public final Integer getVisibleFirmaPades() {
		return this.visibleFirmaPades;
	}

	public final void setVisibleFirmaPades(Integer visibleFirmaPadesP) {
		this.visibleFirmaPades = visibleFirmaPadesP;
	}

	public final String getTextoFirmaPades() {
		return this.textoFirmaPades;
	}

	public final void setTextoFirmaPades(String textoFirmaPadesP) {
		this.textoFirmaPades = textoFirmaPadesP;
	}

	/**
	 * Builds one line whose labels do not always match the field names, for example
	 * hard_certificate_login for hardCertificateLogin and dni_Logado for dniLogado, so searches in
	 * logs must use these labels. Null fields print as null.
	 */
	@Override
	public final String toString() {
		// politicaFirma and hayExcesoCabida are not included, and a new field appears here only if
		// added by hand; nMensaje is printed through List.toString, which calls
		// MensajeBean.toString on each element.
		return "BeanParametros [hard_certificate_login=" + this.hardCertificateLogin + ", csrfToken=" + this.csrfToken + ", jre_ddl_exception=" + this.jreDdlException + ", SignMessageDigest=" + this.signMessageDigest
				+ ", accessControl=" + this.accessControl + ", dll_off_empleado_publico=" + this.dllOffEmpleadoPublico + ", proxy_java_system=" + this.proxyJavaSystem
				+ ", certificado_fisico_firma=" + this.certificadoFisicoFirma + ", fich_subsanacion_pdf=" + this.fichSubsanacionPdf + ", fich_recibi_pdf=" + this.fichRecibiPdf
				+ ", idMensajesPaDES=" + this.idMensajesPaDES + ", id_Tipo_Mensaje=" + this.idTipoMensaje
				+ ", firma_pades=" + this.firmaPades + ", firmaEntidad=" + this.firmaEntidad + ", csp_ie=" + this.cspIe + ", csp_mozilla=" + this.cspMozilla
				+ ", excepcion_load_tipo_multiples=" + this.excepcionLoadTipoMultiples + ", excepcion_load_rol_multiples=" + this.excepcionLoadRolMultiples
				+ ", id_Sujeto_Logado=" + this.idSujetoLogado + ", id_Rol_Logado=" + this.idRolLogado + ", id_Sujeto_Entidad_Logado=" + this.idSujetoEntidadLogado
				+ ", tiempo_max_bloqueo=" + this.tiempoMaxBloqueo
				+ ", appClassname=" + this.appClassname + ", appLanguage=" + this.appLanguage
				+ ", cookies=" + this.cookies + ", certSubjectDN=" + this.certSubjectDN + ", certSerialNumber=" + this.certSerialNumber
				+ ", issuerDN=" + this.issuerDN + ", httpsURL=" + this.httpsURL + ", ContextRoot=" + this.contextRoot + ", postSize=" + this.postSize
				+ ", mainDocExt=" + this.mainDocExt + ", anexedDocExt=" + this.anexedDocExt + ", anexedDocExt2=" + this.anexedDocExt2
				+ ", maxMainDocSize=" + this.maxMainDocSize + ", maxTotalDocSize=" + this.maxTotalDocSize + ", strXML=" + this.strXML
				+ ", bodyXML=" + this.bodyXML + ", emailTo=" + this.emailTo + ", emailFrom=" + this.emailFrom + ", messagerMaker=" + this.messagerMaker
				+ ", messageType=" + this.messageType + ", messageVersion=" + this.messageVersion + ", pathDocPrincipal=" + this.pathDocPrincipal
				+ ", pathDocAnexos=" + this.pathDocAnexos + ", nameDocPrincipal=" + this.nameDocPrincipal + ", nameDocAnexos=" + this.nameDocAnexos
				+ ", asunto=" + this.asunto + ", dirZip=" + this.dirZip + ", dirXml=" + this.dirXml + ", numNotificaciones=" + this.numNotificaciones
				+ ", nMensaje=" + this.nMensaje + ", path=" + this.path + ", navegador=" + this.navegador + ", numMensajes=" + this.numMensajes
				+ ", dirAcuse=" + this.dirAcuse + ", numSGP=" + this.numSGP + ", directorioEscan=" + this.directorioEscan + ", idTipoSGP=" + this.idTipoSGP
				+ ", cuotaLibre=" + this.cuotaLibre + ", init=" + this.init + ", tipoFichero=" + this.tipoFichero + ", userAgent=" + this.userAgent
				+ ", visibleFirmaPades=" + this.visibleFirmaPades + ", textoFirmaPades=" + this.textoFirmaPades + ", dni_Logado="
				+ this.dniLogado + ", versionLoadXML=" + this.versionLoadXML + ", javaFXSignProcess="
				+ this.javaFXSignProcess + ", nombreDocPrincipal=" + this.nombreDocPrincipal + "]";
	}

	/**
	 * The parameter is a primitive boolean, so unlike setJavaFXSignProcess no parsing takes place.
	 */
	public void setPoliticaFirma(boolean conPoliticafirma){
		this.politicaFirma = conPoliticafirma;
	}
    /**
     * Any string is accepted unchanged, including null; nothing here checks it against a fixed set
     * of values.
     */
    public void setHayExcesoCabida(String in) {
		this.hayExcesoCabida = in;
    }
    public void setNombreDocPrincipal(String in) {
    	this.nombreDocPrincipal = in;
    }
    public String getNombreDocPrincipal() {
       return this.nombreDocPrincipal;
    }
}
