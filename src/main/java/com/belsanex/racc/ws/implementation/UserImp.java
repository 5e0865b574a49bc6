/*
 * Calls the member web service over SOAP. One request authenticates a member by NIF and birth
 * date, and another retrieves member data by RACC_ID. Each envelope carries a controlAcceso block
 * built from the class constants and the caller's values escaped through escapeXml. The envelope
 * is posted through ConnectionController, and the response stream goes to a parser for that
 * operation. No response or any exception gives null.
 */
package com.belsanex.racc.ws.implementation;

import android.text.TextUtils;

import com.belsanex.racc.ws.controller.ConnectionController;
import com.belsanex.racc.ws.interfaces.UserI;
import com.belsanex.racc.ws.model.AutenticationSocioBean;
import com.belsanex.racc.ws.model.DatosSocioBean;
import com.belsanex.racc.ws.parser.user.AutenticacionSocio_LAParser;
import com.belsanex.racc.ws.parser.user.RecuperarDatosSocio_LAParser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class UserImp implements UserI {
	
	/**
	 * Both operations use the same endpoint; the body element wsusuarios_autenticacionSocio or
	 * wsusuarios_recuperarDatosSocio selects the operation.
	 */
	public static final String SERVER_LOGIN = "https://users.autoclub.example/ws/wsserver_ca_usuarios.php?wsdl";
	public static final String SERVER_RECUPERAR_DATOS = "https://users.autoclub.example/ws/wsserver_ca_usuarios.php?wsdl";
	
	public static final String claveAplicacion = "YOUR_APP_KEY";
	public static final String nombreAplicacion = "YOUR_APP_NAME";
	public static final String Origen = "AUTOCLUB";
	
	public UserImp() {
		super();
	}

	/**
	 * Returns whatever AutenticacionSocio_LAParser produces, or null when no response arrives or
	 * something throws.
	 */
	@Override
	public AutenticationSocioBean autenticationSocioWS(String nif, String fechaNacimiento) {

			try {
				
				String request = getAutenticationSocioRequest(nif, fechaNacimiento);

				HttpResponse res = ConnectionController.sendPost(SERVER_LOGIN, request, "");
				if (res != null) {
					HttpEntity entity = res.getEntity();
					AutenticacionSocio_LAParser parser = new AutenticacionSocio_LAParser(
							entity.getContent());
					parser.parse();
					return parser.getResponse();
				}

				return null;
			} catch (Exception ex) {
				return null;
			}
	}
	
	@Override
	public DatosSocioBean datosSocioWS(String RACC_ID) {

		try {
			
			String request = getDatosSocioRequest(RACC_ID);
			HttpResponse res = ConnectionController.sendPost(SERVER_RECUPERAR_DATOS, request, "");
			if (res != null) {
				HttpEntity entity = res.getEntity();
				RecuperarDatosSocio_LAParser parser = new RecuperarDatosSocio_LAParser(entity.getContent());
				parser.parse();
				DatosSocioBean response = parser.getResponse();
				// Tags the bean with the RACC_ID that was requested. If the parser returns null,
				// this call throws and the catch returns null instead.
				response.setAFFILIATE_ID(RACC_ID);
				return response;
			}

			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	// Escapes XML special characters so values cannot alter the SOAP envelope
	private static String escapeXml(String value) {
		// For example, "A&B<1" becomes "A&amp;B&lt;1". A null value stays null, and concatenation
		// then writes it as the text "null".
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * nif and fechaNacimiento are escaped, while the controlAcceso values come from constants
	 * inserted as they stand. fechaNacimiento is sent in whatever format the caller passes.
	 */
	public String getAutenticationSocioRequest(String nif, String fechaNacimiento){
		
		String request = 
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				"<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+ 
				" \txmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+ 
				" \txmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
				" \txmlns:racc=\"http://www.autoclub.example\">"+
				"   <soapenv:Header/>"+
				"   <soapenv:Body>"+
				"      <racc:wsusuarios_autenticacionSocio soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"+
				"         <racc:controlAcceso>"+
				"           <!--You may enter the following 3 items in any order-->"+
				"            <nombreAplicacion xsi:type=\"xsd:string\">"+nombreAplicacion+"</nombreAplicacion>"+
				"            <claveAplicacion xsi:type=\"xsd:string\">"+claveAplicacion+"</claveAplicacion>"+
				"            <origen xsi:type=\"xsd:string\">"+Origen+"</origen>"+
				"         </racc:controlAcceso>"+
				"\t\t<!--You may enter the following 2 items in any order-->"+
				"\t\t<nif xsi:type=\"xsd:string\">"+escapeXml(nif)+"</nif>"+
				"\t\t<fechaNacimiento xsi:type=\"xsd:string\">"+escapeXml(fechaNacimiento)+"</fechaNacimiento>"+
				"      </racc:wsusuarios_autenticacionSocio>"+
				"   </soapenv:Body>"+
				"</soapenv:Envelope>";
		
		return request;
		
	}

	/**
	 * Only RACC_ID comes from the caller and is escaped, so an id such as "12<3" is sent as
	 * "12&lt;3".
	 */
	public String getDatosSocioRequest(String RACC_ID){
		
		String request = 
				"<?xml version=\"1.0\" encoding=\"utf-8\"?> "+
				"<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
				"\txmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
				"\txmlns:racc=\"http://www.autoclub.example\"> "+
				"\t  <soapenv:Header/>"+
				"\t  <soapenv:Body>"+
				"\t    <racc:wsusuarios_recuperarDatosSocio soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"> "+
				"\t      <racc:controlAcceso>"+
				"\t        <!--You may enter the following 3 items in any order-->"+
				"\t        <nombreAplicacion xsi:type=\"xsd:string\">"+nombreAplicacion+"</nombreAplicacion> "+
				"\t        <claveAplicacion xsi:type=\"xsd:string\">"+claveAplicacion+"</claveAplicacion> "+
				"\t        <origen xsi:type=\"xsd:string\">"+Origen+"</origen> "+
				"\t      </racc:controlAcceso> "+
				"\t      <!--You may enter the following 2 items in any order-->"+
				"\t      <RACC_ID xsi:type=\"xsd:string\">"+escapeXml(RACC_ID)+"</RACC_ID> "+
				"\t    </racc:wsusuarios_recuperarDatosSocio>"+
				"\t  </soapenv:Body>"+
				"\t</soapenv:Envelope>";
		
		return request;
		
	}

}
