/*
 * Extracts banner fields from a SAX stream of key/value pairs into a BannerRetornoBean. parse()
 * builds a fresh bean and feeds the UTF-8 input to the inner handler. The handler ignores elements
 * until a bannerRetorno element opens, then buffers the text of each key and value element. A
 * key's trimmed text raises one pending flag, and the next value's trimmed text goes to the setter
 * for the first raised flag, which is then cleared. At document end the error bean is attached. On
 * any exception the response becomes null, and the input stream is closed in every case.
 */
package com.belsanex.racc.ws.parser.user;

import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.parser.ErrorHandler;
import com.belsanex.racc.ws.parser.Parser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FetchBanner_LAParser extends Parser{
	
	private BannerRetornoBean response = null;
	
	public FetchBanner_LAParser( InputStream in ) {
		super(in);
	}
	
	FetchBannerHandler handler = new FetchBannerHandler();
	
	public class FetchBannerHandler extends ErrorHandler{
		
		StringBuffer buff = null;
		boolean buffering = false;
		private boolean en_tipo_accion;
		private boolean en_url;
		private boolean en_tel;
		private boolean en_imagen;
		private boolean en_id_usuario;
		private boolean en_id_banner;
		private boolean en_id_codigo;
		private boolean en_web_code_afiliate;
		private boolean en_checksum_codigo;
		
	
		/**
		 * Set by the first bannerRetorno start tag and never cleared, so later key and value
		 * elements are buffered wherever they appear.
		 */
		private boolean enBannerRetorno;
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			// Element names are matched case-sensitively here, unlike the authentication parser.
			if (name.equals("bannerRetorno")){
				enBannerRetorno = true;
			}
			else if (enBannerRetorno) {
				if (name.equals("key") || name.equals("value")){
					buffering = true;
					// buffering is only switched off at the end of an item. Text between a key's
					// close and the next value's open is therefore appended to the old buffer,
					// which does no harm because the key was already read and the value starts a
					// new buffer.
					buff = new StringBuffer();
				}
			}
					
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (buffering)
				buff.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
		
			if (buffering) {
				
				String texto = buff.toString().trim();
				
				if (name.equals("key")){

					// Only tipo_accion is compared case-sensitively; the other keys match in any
					// case, so URL still raises en_url. An unrecognised key raises no flag.
					if ( texto.equals("tipo_accion")){							
						en_tipo_accion = true;
					}
					else if ( texto.equalsIgnoreCase("url")){
						en_url = true;
					}
					else if ( texto.equalsIgnoreCase("tel")){
						en_tel = true;
					}
					else if ( texto.equalsIgnoreCase("imagen")){
						en_imagen = true;
					}
					else if ( texto.equalsIgnoreCase("id_usuario")){
						en_id_usuario = true;
					}
					else if ( texto.equalsIgnoreCase("id_banner")){
						en_id_banner = true;
					}
					else if ( texto.equalsIgnoreCase("id_codigo")){
						en_id_codigo = true;
					}
					else if ( texto.equalsIgnoreCase("web_code_afiliate")){
						en_web_code_afiliate = true;
					}
					else if ( texto.equalsIgnoreCase("checksum_codigo")){
						en_checksum_codigo = true;
					}
					
				} else if ( name.equals("value")) {
					
					// Flags are tested in this fixed order, and only the first raised one takes
					// the value. For a key of tel followed by a value of " 900 ", the trimmed
					// "900" goes to setTel and en_tel is cleared. A value with no raised flag is
					// dropped.
					if (en_tipo_accion) {
						response.setTipo_accion(texto);
						en_tipo_accion = false;
					}
					else if (en_url) {
						response.setUrl(texto);
						en_url = false;
					}
					else if (en_tel) {
						response.setTel(texto);
						en_tel = false;
					}
					else if (en_imagen) {
						response.setImagen(texto);
						en_imagen = false;
					}
					else if (en_id_usuario) {
						response.setId_usuario(texto);
						en_id_usuario = false;
					}
					else if (en_id_banner) {
						response.setId_banner(texto);
						en_id_banner = false;
					}
					else if (en_id_codigo) {
						response.setId_codigo(texto);
						en_id_codigo = false;
					}
					else if (en_web_code_afiliate) {
						response.setWeb_code_afiliate(texto);
						en_web_code_afiliate = false;
					}
					else if (en_checksum_codigo) {
						response.setChecksum_codigo(texto);
						en_checksum_codigo = false;
					}
					
				} else if ( name.equals("item")){
					buffering = false;
				}
				
			}

		}
		
		// External entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void endDocument() {
			if (response != null) response.setError(getErrorBean());
		}
		
	}
	
	public BannerRetornoBean getResponse(){
		return response;
	}

	@Override
	public void parse() throws Exception {
		try{
		
			response = new BannerRetornoBean();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
		
			SAXParser sp = spf.newSAXParser();
	
			InputSource is = new InputSource(input);
			is.setEncoding("UTF-8");
			
			sp.parse(is, handler);

		} catch(Exception e){
			// After a failure the response is null, so neither a partial bean nor an error bean is
			// returned.
			response = null;
		} finally {
			try {
				input.close();
			} catch (Exception ignored) {
			}
		}
	}

}
