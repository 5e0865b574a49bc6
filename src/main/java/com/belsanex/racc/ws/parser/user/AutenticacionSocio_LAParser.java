/*
 * Reads an authentication reply from the inherited input stream into an AutenticationSocioBean
 * using SAX. parse() creates a fresh bean and passes the bytes, read as UTF-8, through the inner
 * handler. The handler buffers the text of the RESULTCODE, RESULTDESCRIPTION and AFFILIATE_ID
 * elements and copies it into the bean when each element closes, then attaches the inherited error
 * bean at document end. Any exception during parsing leaves the response null, and the stream is
 * closed either way, so getResponse() is only meaningful after parse() returns.
 */
package com.belsanex.racc.ws.parser.user;

import com.belsanex.racc.ws.model.AutenticationSocioBean;
import com.belsanex.racc.ws.parser.ErrorHandler;
import com.belsanex.racc.ws.parser.Parser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutenticacionSocio_LAParser extends Parser{
	
	private AutenticationSocioBean response = null;
	
	public AutenticacionSocio_LAParser( InputStream in ) {
		super(in);
	}
	
	AutenticationSocioWSHandler handler = new AutenticationSocioWSHandler();
	
	/**
	 * Tag names are compared case-insensitively, so resultCode and RESULTCODE both match. The
	 * collected text is stored untrimmed, so surrounding whitespace reaches the bean.
	 */
	public class AutenticationSocioWSHandler extends ErrorHandler{
		
		StringBuffer buff = null;
		boolean buffering = false;
		boolean enListaCuentas = false;
		boolean enCuenta = false;
		boolean ignorar = false;
		
	
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			if (name.equalsIgnoreCase("RESULTCODE") || name.equalsIgnoreCase("RESULTDESCRIPTION")
					|| name.equalsIgnoreCase("AFFILIATE_ID")
					){
				buffering = true;
				// A fresh buffer for each element keeps one value's text out of the next.
				buff = new StringBuffer();
			}
					
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (buffering)
				buff.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
		
			if (name.equalsIgnoreCase("RESULTCODE")) {
				// Turning buffering off at the close means text outside the three tracked elements
				// is never collected.
				buffering = false;
				response.setResultCode(buff.toString());
			} else if (name.equalsIgnoreCase("RESULTDESCRIPTION")) {
				buffering = false;
				response.setRestultDescription(buff.toString());
			} else if (name.equalsIgnoreCase("AFFILIATE_ID")) {
				buffering = false;
				response.setAffiliate_id(buff.toString());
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
	
	public AutenticationSocioBean getResponse(){
		return response;
	}

	@Override
	public void parse() throws Exception {
		try{
			response = new AutenticationSocioBean();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
	
			InputSource is = new InputSource(input);
			is.setEncoding("UTF-8");
			
			sp.parse(is, handler);

		} catch(Exception e){
			// Failure is reported only through getResponse() returning null, because the exception
			// is caught here instead of propagating.
			response = null;
		} finally {
			try {
				// Closing runs on success and on failure. An error from close is ignored so it
				// cannot replace the outcome.
				input.close();
			} catch (Exception ignored) {
			}
		}
	}

}
