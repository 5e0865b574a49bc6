/*
 * Builds SOAP requests for the banner service by string concatenation, posts them through
 * ConnectionController and parses the reply stream with a parser for each operation. fetchBanner
 * always sends device and usage fields, and adds a second map of member profile fields unless the
 * user id is "0". clickBanner reports a click using identifiers carried by a banner bean returned
 * earlier. Both operations return null when no response arrives or when building, sending or
 * parsing throws.
 */
package com.belsanex.racc.ws.implementation;

import android.util.Log;

import com.belsanex.racc.utils.Utils;
import com.belsanex.racc.ws.controller.ConnectionController;
import com.belsanex.racc.ws.interfaces.BannersI;
import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.ErrorBean;
import com.belsanex.racc.ws.parser.ErrorParser;
import com.belsanex.racc.ws.parser.user.FetchBanner_LAParser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class BannersImp implements BannersI {

	/**
	 * The fetch and click operations post to the same endpoint and differ only by the body
	 * element, fetchBanner or logClick.
	 */
	public static final String SERVER_BANNER = "https://ads.autoclub.example/ws/banner_wsserver.php";
	public static final String SERVER_CLICK_BANNER = "https://ads.autoclub.example/ws/banner_wsserver.php";

	public static final String claveAplicacion = "YOUR_BANNER_APP_KEY";
	public static final String nombreAplicacion = "external_user_contacts";
	/**
	 * Sent as the codigo_rotacion item of every fetchBanner request.
	 */
	public static final String codigo_rotacion = "APPInfotransit";
	public static final String Origen = "AUTOCLUB";

	public BannersImp() {
		super();
	}

	/**
	 * All nineteen strings go into the request as given. A null id_usuario throws at the "0" check
	 * in getFetchBannerRequest, and the catch below turns that into null.
	 */
	@Override
	public BannerRetornoBean fetchBanner(String id_usuario, String localizacion_x, String localizacion_y, String uso_app,
			String ranking_usuario, String tipo_dispositivo, String app, String id_socio, String edad,
			String antiguedad, String sexo, String provincia, String robinson, String seguro_auto, String seguro_hogar,
			String beneficiario, String racc_master, String stm, String bonus_racc) {

		try {

			String request = getFetchBannerRequest(id_usuario, localizacion_x, localizacion_y, uso_app,ranking_usuario,
					tipo_dispositivo, app, id_socio, edad, antiguedad, sexo, provincia, robinson, seguro_auto,
					seguro_hogar, beneficiario, racc_master, stm, bonus_racc);

			// A null response counts as failure and returns null rather than throwing.
			HttpResponse res = ConnectionController.sendPost(SERVER_BANNER, request, "");
			if (res != null) {
				HttpEntity entity = res.getEntity();
				// The parser reads the response body stream directly, so parse must run before
				// getResponse is called.
				FetchBanner_LAParser parser = new FetchBanner_LAParser(entity.getContent());
				parser.parse();
				return parser.getResponse();
			}

			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns whatever ErrorParser extracts from the reply. A null banner throws in
	 * getClickBannerRequest and ends as null through the catch.
	 */
	@Override
	public ErrorBean clickBanner(BannerRetornoBean banner) {
		try {

			String request = getClickBannerRequest(banner);
			// Logs the whole request body at error level under this tag before sending.
			Log.e("AUTOCLUB PETICION CLICKBANNER", request);
			HttpResponse res = ConnectionController.sendPost(SERVER_CLICK_BANNER, request, "");
			if (res != null) {
				HttpEntity entity = res.getEntity();
				ErrorParser parser = new ErrorParser(entity.getContent());
				parser.parse();
				return parser.getError();
			}

			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The allUserData map always carries the first five arguments, tipo_dispositivo and app, plus
	 * plataforma fixed to android, fecha_hora read from Utils.getNowDate at build time, and
	 * codigo_rotacion. Any null argument other than id_usuario is written as the text "null". The
	 * remaining twelve arguments go into raccUserData, which is appended only for a known user.
	 */
	public String getFetchBannerRequest(String id_usuario, String localizacion_x, String localizacion_y, String uso_app,String ranking_usuario,
			String tipo_dispositivo, String app, String id_socio, String edad, String antiguedad,
			String sexo, String provincia, String robinson, String seguro_auto, String seguro_hogar,
			String beneficiario, String racc_master, String stm, String bonus_racc) {

		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:bannerws\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:ns2=\"http://xml.apache.org/xml-soap\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
			+ "   <SOAP-ENV:Body>"
			+ "     <ns1:fetchBanner>"
			+ "       <allUserData xsi:type=\"ns2:Map\">"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">id_usuario</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ id_usuario
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">localizacion_x</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ localizacion_x
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">localizacion_y</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ localizacion_y
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">uso_app</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ uso_app
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">ranking_usuario</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ ranking_usuario
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">plataforma</key>"
			+ "           <value xsi:type=\"xsd:string\">android</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">tipo_dispositivo</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ tipo_dispositivo
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">fecha_hora</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ Utils.getNowDate()		
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">app</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ app
			+ "</value>"
			+ "         </item>"
			+ "         <item>"
			+ "           <key xsi:type=\"xsd:string\">codigo_rotacion</key>"
			+ "           <value xsi:type=\"xsd:string\">"
			+ codigo_rotacion
			+ "</value>"
			+ "         </item>"
			+ "       </allUserData> ";

		// Example: id_usuario "0" produces an envelope with only allUserData, while "1234" appends
		// raccUserData after it. The member fields are then dropped for "0" even if they were
		// passed.
		if (!id_usuario.equals("0")) {

			String raccUserData = "      <raccUserData xsi:type=\"ns2:Map\">" +
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">id_socio</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+ id_socio +"</value>" +
	        "       </item>" +
	        "       <item>" +
	        "           <key xsi:type=\"xsd:string\">edad</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+ edad +"</value>" +
	        "       </item>" +
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">antiguedad</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+antiguedad+"</value>" +
	        "       </item>" +            
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">sexo</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+sexo+"</value>" +
	        "       </item>" +      
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">provincia</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+provincia+"</value>" +
	        "         </item>" +          
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">robinson</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+robinson+"</value>" +
	        "       </item>" +           
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">seguro_auto</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+seguro_auto+"</value>" +
	        "       </item>" +           
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">seguro_hogar</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+seguro_hogar+"</value>" +
	        "       </item>" + 
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">beneficiario</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+beneficiario+"</value>" +
	        "       </item>" + 
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">racc_master</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+racc_master+"</value>" +
	        "       </item>" + 
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">stm</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+stm+"</value>" +
	        "       </item>" + 
	        "         <item>" +
	        "           <key xsi:type=\"xsd:string\">bonus_racc</key>" + 
	        "           <value xsi:type=\"xsd:string\">"+bonus_racc+"</value>" +
	        "       </item>" + 
	        "     </raccUserData> ";

			request += raccUserData;
		}

		// Appended after the optional block so that both branches close fetchBanner, Body and
		// Envelope in the same way.
		String requestClose = "  </ns1:fetchBanner> " 
			+ "</SOAP-ENV:Body> "
			+ "</SOAP-ENV:Envelope> ";

		request += requestClose;

		return request;
	}

	/**
	 * Copies five identifiers from the banner into logClickData; a getter returning null is
	 * written as the text "null". plataforma, tipo_dispositivo and app are fixed literals, and
	 * fecha_hora is taken when the request is built.
	 */
	public String getClickBannerRequest(BannerRetornoBean banner) {

		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:bannerws\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:ns2=\"http://xml.apache.org/xml-soap\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "   <SOAP-ENV:Body>" + "     <ns1:logClick>"
				+ "       <logClickData xsi:type=\"ns2:Map\">"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">id_usuario</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ banner.getId_usuario()
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">id_banner</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ banner.getId_banner()
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">id_codigo</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ banner.getId_codigo()
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">web_code_afiliate</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ banner.getWeb_code_afiliate()
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">checksum_codigo</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ banner.getChecksum_codigo()
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">plataforma</key>"
				+ "           <value xsi:type=\"xsd:string\">android</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">tipo_dispositivo</key>"
				+ "           <value xsi:type=\"xsd:string\">movil</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">fecha_hora</key>"
				+ "           <value xsi:type=\"xsd:string\">"
				+ Utils.getNowDate()		
				+ "</value>"
				+ "         </item>"
				+ "         <item>"
				+ "           <key xsi:type=\"xsd:string\">app</key>"
				+ "           <value xsi:type=\"xsd:string\">infotransit</value>"
				+ "         </item>"
				+ "       </logClickData>" + "   </ns1:logClick> "
				+ "</SOAP-ENV:Body> " + "</SOAP-ENV:Envelope> ";

		return request;
	}

}
