/*
 * Extracts ad-server profile fields from a SAX stream of key/value pairs into a DatosSocioBean.
 * parse() builds a fresh bean and feeds the UTF-8 input to the inner handler. The handler waits
 * for a datosAdserver element, then buffers the text of each key and value element. A key's
 * trimmed text raises one of eleven pending flags, and the following value's trimmed text is
 * passed to the matching setter, after which that flag is cleared. At document end the inherited
 * error bean is attached. Any exception leaves the response null, and the input stream is always
 * closed.
 */
package com.belsanex.racc.ws.parser.user;

import com.belsanex.racc.ws.model.DatosSocioBean;
import com.belsanex.racc.ws.parser.ErrorHandler;
import com.belsanex.racc.ws.parser.Parser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RecuperarDatosSocio_LAParser extends Parser{
	
	private DatosSocioBean response = null;
	
	public RecuperarDatosSocio_LAParser( InputStream in ) {
		super(in);
	}
	
	DatosSocioWSHandler handler = new DatosSocioWSHandler();
	
	public class DatosSocioWSHandler extends ErrorHandler{
		
		StringBuffer buff = null;
		boolean buffering = false;
		/**
		 * Set by the first datosAdserver start tag and never reset, so key and value elements
		 * after it are buffered wherever they sit.
		 */
		private boolean enDatosAdserver = false;
		private boolean enAge = false;
		private boolean enSex = false;
		private boolean enProvince = false;
		private boolean enAntiquity = false;
		private boolean enRobinson = false;
		private boolean enVehicle = false;
		private boolean enHome = false;
		private boolean enBeneficiary = false;
		private boolean enMaster = false;
		private boolean enStm = false;
		private boolean enBonus = false;
		
	
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			if (name.equals("datosAdserver")){
				enDatosAdserver = true;
			}
			else if (enDatosAdserver) {
				if (name.equals("key") || name.equals("value")){
					buffering = true;
					// A new buffer starts for each key and each value, so a value's text never
					// includes its key's.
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
				
				// Trimming lets a padded key such as " SEX " still match, and it strips whitespace
				// from stored values.
				String texto = buff.toString().trim();
				
				if (name.equals("key")){
					
					// AGE must match exactly in upper case, while the other keys match
					// case-insensitively. For example, ROBINSON raises enRobinson and
					// VEHICLE_INSURANCE raises enVehicle.
					if ( texto.equals("AGE")){							
						enAge = true;
					}
					else if ( texto.equalsIgnoreCase("SEX")){
						enSex = true;
					}
					else if ( texto.equalsIgnoreCase("PROVINCE")){
						enProvince = true;
					}
					else if ( texto.equalsIgnoreCase("ANTIQUITY")){
						enAntiquity = true;
					}
					else if ( texto.equalsIgnoreCase("ROBINSON")){
						enRobinson = true;
					}
					else if ( texto.equalsIgnoreCase("VEHICLE_INSURANCE")){
						enVehicle = true;
					}
					else if ( texto.equalsIgnoreCase("HOME_INSURANCE")){
						enHome = true;
					}
					else if ( texto.equalsIgnoreCase("BENEFICIARY")){
						enBeneficiary = true;
					}
					else if ( texto.equalsIgnoreCase("RACC_MASTER")){
						enMaster = true;
					}
					else if ( texto.equalsIgnoreCase("STM")){
						enStm = true;
					}
					else if ( texto.equalsIgnoreCase("RACC_BONUS")){
						enBonus = true;
					}
					
				} else if ( name.equals("value")) {
					
					// The first raised flag in this order receives the value and is cleared. With
					// a key of RACC_BONUS and a value of S, only enBonus is set, so
					// setRACC_BONUS("S") runs. A value arriving with no flag raised is discarded.
					if (enAge) {
						response.setAGE(texto);
						enAge = false;
					}
					else if (enSex) {
						response.setSEX(texto);
						enSex = false;
					}
					else if (enProvince) {
						response.setPROVINCE(texto);
						enProvince = false;
					}
					else if (enAntiquity) {
						response.setANTIQUITY(texto);
						enAntiquity = false;
					}
					else if (enRobinson) {
						response.setROBINSON(texto);
						enRobinson = false;
					}
					else if (enVehicle) {
						response.setVEHICLE_INSURANCE(texto);
						enVehicle = false;
					}
					else if (enHome) {
						response.setHOME_INSURANCE(texto);
						enHome = false;
					}
					else if (enBeneficiary) {
						response.setBENEFICIARY(texto);
						enBeneficiary = false;
					}
					else if (enMaster) {
						response.setRACC_MASTER(texto);
						enMaster = false;
					}
					else if (enStm) {
						response.setSTM(texto);
						enStm = false;
					}
					else if (enBonus) {
						response.setRACC_BONUS(texto);
						enBonus = false;
					}
					
				} else if ( name.equals("item")){
					// Closing the item ends buffering, so text between items is ignored until the
					// next key or value opens.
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
	
	public DatosSocioBean getResponse(){
		return response;
	}

	@Override
	public void parse() throws Exception {
		try{
		
			response = new DatosSocioBean();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
		
			SAXParser sp = spf.newSAXParser();
	
			InputSource is = new InputSource(input);
			is.setEncoding("UTF-8");
			
			sp.parse(is, handler);

		} catch(Exception e){
			// Setting the response to null after a failure means callers get neither a partial
			// bean nor an error bean.
			response = null;
		} finally {
			try {
				// Close errors are swallowed so the stream is released without masking the parse
				// result.
				input.close();
			} catch (Exception ignored) {
			}
		}
	}

}
