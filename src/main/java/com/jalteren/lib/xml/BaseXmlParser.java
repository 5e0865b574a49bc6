/*
 * A SAX handler base class that keeps a stack of open elements and forwards start tags, trimmed
 * text and end tags to overridable hooks, each with a dotted full name. While parsing it also
 * reads statusId and statusText from the first Jalteren element, and doParse(InputStream) returns
 * that status as its result. Text collects in a shared buffer across characters callbacks and is
 * flushed to processData whenever an element starts or ends, so mixed content arrives in pieces.
 * Errors and warnings the parser reports go into a message list instead of being thrown.
 */
package com.jalteren.lib.xml;

import com.jalteren.lib.core.TrafficDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXmlParser extends DefaultHandler {

	protected String m_name;
	
	protected InputSource m_inputSource;
	/**
	 * Local names of the currently open elements, pushed in startElement and popped in endElement;
	 * their order builds getFullName.
	 */
	protected final List< String > m_elements = new ArrayList< String >();
	/**
	 * Text not yet delivered; characters may be called several times for one run of text.
	 */
	protected final StringBuffer m_data = new StringBuffer();
	
	/**
	 * Filled by addError from the three SAX error callbacks, in the order they are reported.
	 */
	protected final List< String > m_errors = new ArrayList< String >();
	
	public final String TAG = "BaseXmlParser";
	
	/**
	 * Cleared after the first Jalteren element, so later ones cannot overwrite the status.
	 */
	private boolean mCheckErrorStatus = true;
	private int mErrorStatusId = 0;
	private String mStatusText = "";
	
	public BaseXmlParser( String name ) {
		m_name = name;
		// The no-argument doParse parses m_inputSource, which this constructor leaves unset; use
		// doParse(InputStream) with it.
		m_inputSource = null;
	}
	
	public BaseXmlParser( String name, InputStream is ) {
		m_inputSource = new InputSource( is );
		m_name = name;
	}
	
	/**
	 * Returns the statusId of the first Jalteren element, or 0 if there is none. Returns
	 * Integer.MAX_VALUE on a SAX failure and Integer.MIN_VALUE on any other failure. The status is
	 * never reset, so reusing an instance keeps the earlier value.
	 */
	public int doParse( InputStream is ) {
		m_inputSource = new InputSource( is );
		
		
		try {
			XMLReader parser = createXMLReader();
			parser.setContentHandler( this );
			parser.setErrorHandler( this );
			// The callbacks below run synchronously inside this call, so the status is set by the
			// time it returns.
			parser.parse( m_inputSource );
		}
		catch( SAXException saxex ) {
			TrafficDebug.LogE(saxex.getMessage());
			mErrorStatusId = Integer.MAX_VALUE;
		}
		catch( IOException ioex ) {
			TrafficDebug.LogE(ioex.getMessage());
			mErrorStatusId = Integer.MIN_VALUE;
		}
		catch( Exception ex ) {
			// Also catches failures raised by the handler; for example statusId="abc" makes
			// parseInt throw NumberFormatException, giving Integer.MIN_VALUE.
			TrafficDebug.LogE(ex.getMessage());
			mErrorStatusId = Integer.MIN_VALUE;
		}
		
		return mErrorStatusId;
	}
	
	/**
	 * A SAX or I/O failure ends this parse silently, while runtime exceptions such as a bad
	 * statusId still reach the caller.
	 */
	public void doParse() {
		try {
			final XMLReader parser = createXMLReader();
			parser.setContentHandler( this );
			parser.setErrorHandler( this );
			parser.parse( m_inputSource );

		}
		catch( SAXException saxex ) {
		}

		catch( IOException ioex ) {
		}

	}
	
	@Override
	public void startDocument() {

	}

	@Override
	 public void startElement( String uri, String localName, String qName, Attributes attributes ) {
		
		// Only the first Jalteren element is read, matched case-insensitively. A missing or
		// non-numeric statusId makes parseInt throw out of the parse.
		if( mCheckErrorStatus && localName.equalsIgnoreCase("Jalteren") ) {
			mErrorStatusId = Integer.parseInt(attributes.getValue("statusId"));
			mStatusText = attributes.getValue("statusText");
			mCheckErrorStatus = false;
		}
		
		// Text seen before this tag is flushed under the new element's name but the parent's path,
		// since the element is not yet on the stack: <a>x<b> gives processData("b", "a", "x").
		if ( m_data.length() > 0 )
			pushData( localName );

		m_elements.add( localName );
		// The full name now includes the new element, e.g. "a.b".
		XmlAttributes xmlAttributes = new XmlAttributes( attributes, getFullName() );
	
		processStartElement( localName, getFullName(), xmlAttributes );
	}

	 protected void addError( String message )
	 {
		 m_errors.add( message );
	 }

	 @Override
	 public void characters( char[] ch, int start, int length ) throws SAXException {
		m_data.append( ch, start, length );
	 }

	 @Override
	 public void endElement( String uri, String localName, String qName ) throws SAXException {
		// Flushed before the pop, so <a><b>y</b> gives processData("b", "a.b", "y").
		if ( m_data.length() > 0 )
			pushData( localName );
		
		processEndElement( localName, getFullName() );

		// Popped only after processEndElement, so that hook still sees the closing element in its
		// full name.
		m_elements.remove( m_elements.size() - 1 );
	 }

	 @Override
	 public void endDocument() throws SAXException {
		processEndDocument();
	 }
	 
	 /**
	  * For example, the stack [Jalteren, Dataset, Segment] gives "Jalteren.Dataset.Segment".
	  */
	 private String getFullName() {
		final StringBuffer sb = new StringBuffer();

		Iterator< String > iter = m_elements.iterator();
		while ( iter.hasNext() ) {
			final String element = iter.next();
			
			if ( sb.length() > 0 )
				sb.append( '.' );
				
			sb.append( element );
		}

		return( sb.toString() );
	}
	 
	 private void pushData( String localName ) {
		// Whitespace-only text still counts as data, so it is delivered as an empty string after
		// trimming.
		processData( localName, getFullName(), m_data.toString().trim() );
		m_data.setLength( 0 );
	 }
	 
	 /**
	  * Hooks with empty defaults; subclasses override the ones they need.
	  */
	 protected void processStartElement( String element, String fullName, XmlAttributes attributes ) {
	 }

		protected void processData( String element, String fullName, String data ) {
			
		}

		protected void processEndElement( String element, String fullName ) {
			
		}

		protected void processEndDocument() {
			
		}
		 
		

		/**
		 * Not rethrowing lets the parser continue after recoverable errors.
		 */
		@Override
		public void error( SAXParseException exception ) throws SAXException {
			addError( "Xml Error (" + exception.getMessage() + "): line=" + exception.getLineNumber() + ", column=" + exception.getColumnNumber() );
		}

		@Override
		public void fatalError( SAXParseException exception ) throws SAXException {
			addError( "Xml FatalError (" + exception.getMessage() + "): line=" + exception.getLineNumber() + ", column=" + exception.getColumnNumber() );
		}
		
		@Override
		public void warning( SAXParseException exception ) throws SAXException {
			addError( "Xml Warning (" + exception.getMessage() + "): line=" + exception.getLineNumber() + ", column=" + exception.getColumnNumber() );
		}
		
		/**
		 * For url "a?id=x y&n=2" and param "id", the value starts after "id=" and stops at '&',
		 * giving "x y", which is returned as "x%20y"; an absent param gives null, and a last param
		 * runs to the end.
		 */
		protected String getQueryParameter( String url, String param ) {
			final int pos = url.indexOf( param + "=" );
			if ( pos < 0 )
				return( null );
			
			final int pos2 = url.indexOf( "&", pos );
			if ( pos2 > 0 )
				return( urlEncode( url.substring( param.length() + pos + 1, pos2 ) ) );
			
			return( urlEncode( url.substring( param.length() + pos + 1 ) ) );
		}
		
		// only spaces are encoded
		private String urlEncode( String id ) {
			final StringBuffer sb = new StringBuffer();
			for ( int i = 0; i < id.length(); i++ )
			{
				final char c = id.charAt( i );
				_urlEncode( sb, c );
			}
			
			return( sb.toString() );
		}

		private void _urlEncode( StringBuffer sb, char c )
		{
			switch ( c )
			{
				case ' ':
					sb.append( "%20" );
					break;
					
				default:
					sb.append( c );
			}
		}
		
		/**
		 * If the factory or parser cannot be created this returns null, which makes
		 * doParse(InputStream) fail in its generic catch with Integer.MIN_VALUE.
		 */
		protected XMLReader createXMLReader() {
			
			XMLReader xmlreader = null;


			try {
				final SAXParserFactory spf    = SAXParserFactory.newInstance();
				final SAXParser        sp     = spf.newSAXParser();
				xmlreader                = sp.getXMLReader();
				// external entities are never resolved
				xmlreader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				xmlreader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
					
			}
			catch ( Exception e ) {
				e.printStackTrace();
		    }

			return xmlreader;
		}
	
	
	
	
}
