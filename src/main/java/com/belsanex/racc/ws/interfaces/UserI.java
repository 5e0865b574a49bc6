package com.belsanex.racc.ws.interfaces;

import com.belsanex.racc.ws.model.AutenticationSocioBean;
import com.belsanex.racc.ws.model.DatosSocioBean;

/**
 * Both calls return beans extending ErrorBean, so callers check hasError() on the result to detect
 * a failed call.
 */
public interface UserI {


	/**
	 * Metodo que devuelve los datos de un socio
	 * @param dni
	 */
	public DatosSocioBean datosSocioWS(String dni);
	
	/**
	 * Metodo que autentica el acceso del socio con el password
	 * @param username Puede ser numero de socio, dni o email
	 * @param password
	 * @return Bean de autenticacion. Nos devuelve el affiliate_id que es el identificador del socio en el WS
	 */
	public AutenticationSocioBean autenticationSocioWS(String username, String password);
	
	
}
