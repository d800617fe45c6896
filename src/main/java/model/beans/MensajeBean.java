/*
 * Holds the data of one message as strings plus a list of attached document entries, with
 * accessors for part of the fields. estaVacio reports whether the message carries nothing by
 * combining three private checks that each cover one group of fields, and toString joins every
 * field into one string for logging.
 */
package model.beans;

import java.util.List;

public class MensajeBean {

	/*******************************
	 * VARIABLES *
	 ******************************/
	private String xmlName;
	private String strXML;
	private String bodyXML;
	private String emailTo;
	private String emailFrom;
	private String pathDocPrincipal;
	private String pathDocAnexos;
	private String numDecanato;
	private String asunto;
	private String idLexnet;
	private String errorEnServidor;
	private String tipoMensaje;
	private String dirDestino;
	private String xmlCbcName;
	private String xmlCbcStr;
	private String firmas;
	private String traslados;
	private String docPrincipal;
    /**
     * A null list and an empty list both count as blank in estaVacio; toString prints each entry
     * with its index.
     */
    private List<String> docAdjuntos;
	private String esrecibi;
	private String tipoAcuse;
	private String versionXsd;
	private String idDestinoAcuse;

	public final String getStrXML()	{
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

	public final String getPathDocPrincipal() {
		return this.pathDocPrincipal;
	}

	public final void setPathDocPrincipal(String pathDocPrincipalP) {
		this.pathDocPrincipal = pathDocPrincipalP;
	}

	public final void setAsunto(String asuntoP) {
		this.asunto = asuntoP;
	}

	public final void setIdLexnet(String idLexnetP) {
		this.idLexnet = idLexnetP;
	}

	/**
	 * True only when all three groups are blank; a field counts as blank when null or, for
	 * strings, when nothing remains after trim. For example, asunto set to "  " still leaves the
	 * message empty, while asunto "x" makes it non-empty. The && chain stops at the first group
	 * that is not blank.
	 */
	public final boolean estaVacio() {
		return (this.camposXmlVacios() && this.camposCabeceraVacios() && this.camposTramitacionVacios());
	}

	/**
	 * tipoMensaje is tested with length() and no trim, so a value of only spaces counts as filled
	 * here, unlike every other string in these checks.
	 */
	private boolean camposTramitacionVacios() {
		return ((this.traslados == null || this.traslados.trim().length() == 0)
				&& (this.docPrincipal == null || this.docPrincipal.trim().length() == 0)
				&& (this.docAdjuntos == null || this.docAdjuntos.isEmpty())
				&& (this.esrecibi == null || this.esrecibi.trim().length() == 0)
				&& (this.tipoAcuse == null || this.tipoAcuse.trim().length() == 0)
				&& (this.versionXsd == null || this.versionXsd.trim().length() == 0)
				&& (this.idDestinoAcuse == null || this.idDestinoAcuse.trim().length() == 0)
				&& (this.tipoMensaje == null || this.tipoMensaje.length() == 0));
	}

	/**
	 * Covers the eight fields from numDecanato to firmas; a field added to the class must go into
	 * one of these three checks, or estaVacio will ignore it.
	 */
	private boolean camposCabeceraVacios() {
		return ((this.numDecanato == null || this.numDecanato.trim().length() == 0)
				&& (this.asunto == null || this.asunto.trim().length() == 0)
				&& (this.idLexnet == null || this.idLexnet.trim().length() == 0)
				&& (this.errorEnServidor == null || this.errorEnServidor.trim().length() == 0)
				&& (this.dirDestino == null || this.dirDestino.trim().length() == 0)
				&& (this.xmlCbcName == null || this.xmlCbcName.trim().length() == 0)
				&& (this.xmlCbcStr == null || this.xmlCbcStr.trim().length() == 0)
				&& (this.firmas == null || this.firmas.trim().length() == 0));
	}

	/**
	 * Covers the seven fields from xmlName to pathDocAnexos; together with the other two checks,
	 * each of the 23 fields is tested exactly once.
	 */
	private boolean camposXmlVacios() {
		return ((this.xmlName == null || this.xmlName.trim().length() == 0)
				&& (this.strXML == null || this.strXML.trim().length() == 0)
				&& (this.bodyXML == null || this.bodyXML.trim().length() == 0)
				&& (this.emailTo == null || this.emailTo.trim().length() == 0)
				&& (this.emailFrom == null || this.emailFrom.trim().length() == 0)
				&& (this.pathDocPrincipal == null || this.pathDocPrincipal.trim().length() == 0)
				&& (this.pathDocAnexos == null || this.pathDocAnexos.trim().length() == 0));
	}

	/**
	 * Appends each label and value with no separator between pairs, so an xmlName of "a" followed
	 * by a null strXML gives xmlName = astrXML = null.
	 */
	@Override
	public final String toString() {
		StringBuilder salida = new StringBuilder();
		salida.append("xmlName = " + this.xmlName);
		salida.append("strXML = " + this.strXML);
		salida.append("bodyXML = " + this.bodyXML);
		salida.append("emailTo = " + this.emailTo);
		salida.append("emailFrom = " + this.emailFrom);
		salida.append("pathDocPrincipal = " + this.pathDocPrincipal);
		salida.append("pathDocAnexos = " + this.pathDocAnexos);
		salida.append("numDecanato = " + this.numDecanato);
		salida.append("asunto = " + this.asunto);
		salida.append("idLexnet = " + this.idLexnet);
		salida.append("errorEnServidor = " + this.errorEnServidor);
		salida.append("tipoMensaje = " + this.tipoMensaje);
		salida.append("dirDestino = " + this.dirDestino);
		salida.append("xmlCbcName = " + this.xmlCbcName);
		salida.append("xmlCbcStr = " + this.xmlCbcStr);
		salida.append("firmas = " + this.firmas);
		salida.append("traslados = " + this.traslados);
		salida.append("docPrincipal = " + this.docPrincipal);
		// Skipping a null list avoids a NullPointerException; entries are labelled from 0, so two
		// attachments print as docAdjunto0 and docAdjunto1.
		if (this.docAdjuntos != null) {
			for(int i = 0; i < this.docAdjuntos.size(); i++){
			    salida.append("docAdjunto" + i + " = " + this.docAdjuntos.get(i));
			}
		}
		salida.append("esrecibi = " + this.esrecibi);
		salida.append("tipoAcuse = " + this.tipoAcuse);
		salida.append("versionXsd = " + this.versionXsd);
		salida.append("idDestinoAcuse = " + this.idDestinoAcuse);

		return salida.toString();
	}

}
