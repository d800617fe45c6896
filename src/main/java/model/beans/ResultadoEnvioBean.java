package model.beans;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import dorsaZo.src.u440u43e.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
* Resultado del envío de un mensaje.
*/
public class ResultadoEnvioBean implements Serializable {
	
	private static final Logger LOG = LogManager.getLogger(ResultadoEnvioBean.class);
	
	private String idLexnet;
	private String fechaSellado;
	private String response;
	
	@Override
	public final String toString()
	{
		return "ResultadoEnvioBean [idLexnet=" + this.idLexnet + ", fechaSellado=" + this.fechaSellado + ", response=" + this.response + "]";
	}
	
	/**
	 * Prints fechaSellado as dd/MM/yyyy HH:mm:ss only when it is non-null and Utils.isLong
	 * accepts it. For example, "0" becomes 01/01/1970 00:00:00 in a UTC default time zone. Any
	 * exception makes the method fall back to the plain toString output and log the error.
	 */
	public final String toStringFormateado() {

		
		String res = "ResultadoEnvioBean [idLexnet=" + this.idLexnet;
	    try {
	      if (this.fechaSellado != null && Utils.isLong(this.fechaSellado)) {
	        
	        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        Calendar calendar = Calendar.getInstance();
	        // Reads the text as milliseconds since the epoch and formats it in the JVM default
	        // time zone. Text that is not a number throws NumberFormatException, which the catch
	        // below handles.
	        calendar.setTimeInMillis(Long.parseLong(this.fechaSellado));
	        res += ", fechaSellado=" + dateFormat.format(calendar.getTime());
	      } else {
	        // A null value or one rejected by the check is printed as it is.
	        res += ", fechaSellado=" + this.fechaSellado;
	      }
	      res += ", response=" + this.response + "]";
	    } catch (Exception e) {
	       res = toString();
	       LOG.error("toString2 ", e);
	    }

		return res;
	}

	public final void setIdLexnet(String id)
	{
		this.idLexnet = id;
	}

	public final void setFechaSellado(String fSellado)
	{
		this.fechaSellado = fSellado;
	}

	public final String getResponse() {
		return this.response;
	}

	public final void setResponse(String resp) {
		this.response = resp;
	}

}
