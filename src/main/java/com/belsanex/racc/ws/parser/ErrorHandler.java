/*
 * SAX callbacks that pull an error code and description out of a web service reply. When a
 * controlRetorno element opens, a new ErrorBean is created. Inside an item, the text of a key
 * element decides which field the next value element's text fills. Text is buffered only inside an
 * item, and the buffer is cleared at each element end. startDocument must run first because it
 * creates the buffer.
 */
package com.belsanex.racc.ws.parser;

import com.belsanex.racc.ws.model.ErrorBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clase Handler para el proceso de parseo del error en la respuesta de un
 * proceso WS
 * 
 */
public class ErrorHandler extends DefaultHandler {

	// Bean de retorno.
	protected ErrorBean errorResponse = null;
	/**
	 * This is set when controlRetorno opens and is not reset anywhere in this class.
	 */
	private boolean enControlRemoto = false;
	private boolean enItem = false;
	private boolean enCodigoRetorno = false;
	private boolean enDescripcionRetorno = false;
	private StringBuffer sb;

	public ErrorBean getErrorBean() {
		return errorResponse;
	}

	// ----------------
	// Parsing methods
	// ----------------

	@Override
	public void characters(char[] ch, int i, int j) throws SAXException {
		super.characters(ch, i, j);
		if (enItem)
			sb.append(ch, i, j);
	}

	@Override
	public void endElement(String s, String s1, String elementName)
			throws SAXException {

		super.endElement(s, s1, elementName);
		if (enItem) {
			String texto = sb.toString().trim();
			// The codigoRetorno and ws_code keys match case-sensitively, and the description keys
			// ignore case. For example, key ws_code followed by value 500 sets the code to "500".
			if (elementName.equals("key")) {

				if (texto.equals("codigoRetorno")
						|| texto.equals("ws_code")) {
					enCodigoRetorno = true;
				} else if (texto.equalsIgnoreCase("descripcionRetorno")
						|| texto.equalsIgnoreCase("ws_descripcion")) {
					enDescripcionRetorno = true;
				}
			} else if (elementName.equals("value")) {
				if (enCodigoRetorno) {
					errorResponse.setCodigoRetorno(texto);
					enCodigoRetorno = false;
				} else if (enDescripcionRetorno) {
					errorResponse.setDescripcionRetorno(texto);
					enDescripcionRetorno = false;
				}
			} else if (elementName.equals("item")) {
				enItem = false;
			}
			// Clearing here keeps the text of one key or value out of the next one.
			sb.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		sb = new StringBuffer();
	}

	@Override
	public void startElement(String s, String s1, String elementName,
			Attributes attributes) throws SAXException {

		super.startElement(s, s1, elementName, attributes);

		if (elementName.equals("controlRetorno")) {
			errorResponse = new ErrorBean();
			enControlRemoto = true;
		} else if (enControlRemoto && elementName.equals("item")) {
			enItem = true;
		} else if (enItem) {
			sb.setLength(0);
		}
	}

}
