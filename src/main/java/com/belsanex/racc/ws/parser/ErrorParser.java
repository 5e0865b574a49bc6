package com.belsanex.racc.ws.parser;

import com.belsanex.racc.ws.model.ErrorBean;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Clase parser especifica para el tratamiento del error en la respuesta de un
 * resultado XML. Todos los objetos que hereden del modelo de error deberan usar
 * esta clase para su tratamiento. Esta clase solo realiza la ejecucion del
 * parser, delegando la parte del proceso tal como se espera del objeto y la
 * respuesta a una clase Handler auxiliar
 * 
 */
public class ErrorParser extends Parser {

	/** Hanlder especializado */
	private ErrorHandler handler;

	/**
	 * Constructor de la clase Parser especializado para parsear el error
	 * sobre el InputStream in
	 * 
	 * @see Parser#Parser(InputStream)
	 * @param in
	 */
	public ErrorParser(InputStream in) {
		super(in);
	}

	/**
	 * Devuelve, si la hay, la informacion del error obtenida tras aplicar el
	 * metodo #parse()
	 * 
	 */
	public ErrorBean getError() {
		// handler is assigned in parse(), so this must not be called before parse().
		return handler.getErrorBean();
	}

	/**
	 * 
	 * Parsea el error de la funcion. 
	 */
	@Override
	public void parse() throws Exception {
		// Every exception is passed on to the caller and the input stream is always closed. After a failed parse, getError()
		// returns whatever was collected, possibly null.
		try {
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// No resolver entidades externas; se ignora si el parser no lo soporta
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			SAXParser sp = spf.newSAXParser();
			// A new handler on each call discards the result of any earlier parse.
			handler = new ErrorHandler();
			InputSource is = new InputSource(input);
			// The byte stream is decoded as UTF-8.
			is.setEncoding("UTF-8");
			sp.parse(is,handler);

		} finally {
			input.close();
		}

	}

}
