/*
 * Serializable holder of a name and a flag kept as text, with plain getters and setters.
 */
package model.beans;

import java.io.Serializable;

public class DatoJustificante implements Serializable{
	
    private String nombre;
    /**
     * Starts as "0" rather than null, so the getter returns "0" until set.
     */
    private String esJustificanteCabida = "0";
    
    
    public String getEsJustificanteCabida() {
		return esJustificanteCabida;
	}

	public void setEsJustificanteCabida(String esJustificanteCabida) {
		this.esJustificanteCabida = esJustificanteCabida;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

}
