package com.belsanex.racc.ws.model;

/**
 *  Clase base de la que heredan el resto de objetos del modelo de datos.
 * Implementa un sistema basico de propagacion de errores,
 * compuesto por un codigo y un mensaje
 * 
 * 
 */
public class ErrorBean {

	
	protected String codigoRetorno = null;
	protected String descripcionRetorno = null;
	
	public String getCodigoRetorno() {
		return codigoRetorno;
	}
	public void setCodigoRetorno(String codigoRetorno) {
		this.codigoRetorno = codigoRetorno;
	}
	public String getDescripcionRetorno() {
		return descripcionRetorno;
	}
	public void setDescripcionRetorno(String descripcionRetorno) {
		this.descripcionRetorno = descripcionRetorno;
	}
	
	/**
	 * Devuelve si el bean tiene datos de error asociados o es correcto
	 */
	public boolean hasError(){
		// Any non-null field counts as an error, including an empty string.
		return (codigoRetorno!=null || descripcionRetorno!=null);
	}
	
	/**
	 * A null argument leaves this bean unchanged. Otherwise both fields are overwritten, nulls
	 * included.
	 */
	public void setError(ErrorBean eb){
		if(eb!=null){
			this.codigoRetorno = eb.getCodigoRetorno();
			this.descripcionRetorno = eb.getDescripcionRetorno();
		}
	}
	
	@Override
	public String toString(){
		return getCodigoRetorno() + ": " + getDescripcionRetorno();
	}
	
	/**
	 * Devuelve, si hay, la informacion del error del bean
	 */
	public String getErrorDescription(){
		// With only the code set, hasError() is true but this returns null.
		return (hasError()?getDescripcionRetorno():"");
	}

}
