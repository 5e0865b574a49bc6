/*
 * Parses an XML response stream with SAX and turns the DefaultHandler's toString() into the
 * operation's response string. The constructors differ in which event handler goes to the
 * CsQuickOperation superclass and in where the DefaultHandler comes from. The
 * element-and-attribute constructor builds a handler that remembers one attribute value.
 * processInputStream runs the parse and then reads the handler's text, so toString() is how a
 * result comes back.
 */
package com.jalteren.lib.connectedservices;

import android.app.Activity;

import com.jalteren.lib.core.TrafficDebug;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CsCustomOperation extends CsQuickOperation
{
	private static final String TAG = CsCustomOperation.class.getSimpleName();

	/**
	 * Receives the SAX callbacks during parsing. Its toString() is read afterwards as the response
	 * text, so any handler passed in must return its result there.
	 */
	protected final DefaultHandler mDefaultHandler;

	public CsCustomOperation( Activity handlerHost, CsQuickOpHandler eventHandler, DefaultHandler defaultHandler )
	{
		super( handlerHost, eventHandler );
		mDefaultHandler = defaultHandler;
	}

	public CsCustomOperation( CsQuickOpHandler eventHandler, DefaultHandler defaultHandler )
	{
		super( eventHandler );
		mDefaultHandler = defaultHandler;
	}

	public CsCustomOperation( CsEvent.EventHandler eventHandler, DefaultHandler defaultHandler )
	{
		super( eventHandler );
		mDefaultHandler = defaultHandler;
	}

	public CsCustomOperation( CsQuickOpHandler eventHandler, final String xmlElem, final String attributeName )
	{
		super( eventHandler );

		mDefaultHandler = new DefaultHandler()
		{
			private final String ELEM = xmlElem;
			private final String ATTR = attributeName;
			private String mIdString;

			@Override
			public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
			{
				super.startElement( uri, localName, name, attributes );

				// Matching ignores case, and elements with no attributes are skipped. getValue
				// returns null when ATTR is absent and that null replaces any earlier value, so
				// the last matching element decides the result.
				if ( localName.equalsIgnoreCase( ELEM ) && attributes.getLength() > 0 )
				{
					mIdString = attributes.getValue( ATTR );
				}
			}

			@Override
			public String toString()
			{
				return ( mIdString );
			}

		};

	}

	@Override
	protected Boolean processInputStream( InputStream is, String contentType )
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		Boolean success = null;

		// Do not resolve external entities from the response
		try
		{
			spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch ( Exception fe )
		{
			// Parser does not support these features; continue with its defaults
		}

		try
		{
			sp = spf.newSAXParser();
			sp.parse( is, mDefaultHandler );

			mResponseString = mDefaultHandler.toString();
			// Null or empty handler text leaves success as null and puts a fixed message into
			// mResponseString instead.
			if ( mResponseString == null || mResponseString.length() <= 0 )
			{
				mResponseString = "ERROR NULL EMPTY STRING SORRY BYE";
			}
			else
			{
				success = true;
			}
		}
		catch ( SAXException se )
		{
			TrafficDebug.LogE( "SAXException: " + se.getMessage() );
			mResponseString = se.getMessage();
		}
		catch ( IOException ie )
		{
			mResponseString = ie.getMessage();
			TrafficDebug.LogE( "IOException: " + ie.getMessage() );
		}
		catch ( ParserConfigurationException pce )
		{
			TrafficDebug.LogE( "ParserConfigurationException: " + pce.getMessage() );
			mResponseString = pce.getMessage();
		}

		// Only true or null is returned: true when the handler produced non-empty text, and null
		// on empty output or on any caught exception, whose message becomes the response string.
		return success;
	}

}
