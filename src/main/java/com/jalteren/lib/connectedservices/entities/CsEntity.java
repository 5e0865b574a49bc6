package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for parsed service entities. mProviderId stays -1 unless a subclass sets it, and
 * extras are an open map keyed by Integer.
 */
public abstract class CsEntity {

    protected int mProviderId = -1;
    public HashMap<Integer, Object> mExtras = new HashMap<Integer, Object>();

    public int getProviderId() {
        return mProviderId;
    }

    public void setExtra(Integer key, Object value) {
        mExtras.put(key, value);
    }

    public boolean hasExtra(Integer key) {
        return mExtras.containsKey(key);
    }

    public Object getExtra(Integer key) {
        return mExtras.get(key);
    }

    public Object removeExtra(Integer key) {
        return mExtras.remove(key);
    }

    public void clearExtras() {
        mExtras.clear();
    }

    public abstract EntityXmlParser getXmlParser();

    /**
     * The SAX handler base class. mTimeStamp defaults to the construction time and is replaced
     * only when an Jalteren element carries a non-empty createdDate. The pattern expects a numeric
     * zone offset such as +0000 at the end.
     */
    public abstract static class EntityXmlParser extends DefaultHandler {
        protected static final String ELEM_JALTEREN = "Jalteren";
        private static final String ATTR_TIMESTAMP = "createdDate";
        protected long mTimeStamp;

        public EntityXmlParser() {
            super();

            mTimeStamp = System.currentTimeMillis();
        }

        public abstract CsEntity getCsEntity();

        public abstract List<CsEntity> getCsEntityList();

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            if (localName.equalsIgnoreCase(ELEM_JALTEREN)) {
                String ts = attributes.getValue(ATTR_TIMESTAMP);
                if (ts != null && ts.length() > 0) {
                    mTimeStamp = Utility.parseTimeToMs(ts, "yyyy-MM-dd'T'HH:mm:ssZ");
                }
            }
        }
    }

    // Parser factory with external entity resolution turned off where supported
    private static SAXParserFactory newParserFactory() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // feature not supported by this parser
        }
        return spf;
    }

    /**
     * The string is parsed as XML text through a reader, since SAXParser.parse(String, handler)
     * would read it as a URI to fetch. Any
     * exception yields null, though the parser may already hold partial results.
     */
    public static List<CsEntity> build(String xmlString, EntityXmlParser parser) {
        List<CsEntity> entityList = null;

        SAXParserFactory spf = newParserFactory();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(xmlString)), parser);
            entityList = parser.getCsEntityList();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return entityList;
    }

    /**
     * Returns null on any parse or setup failure. Otherwise it returns whatever the parser's
     * getCsEntityList gives, which may be empty.
     */
    public static List<CsEntity> build(InputStream input, EntityXmlParser parser) {
        List<CsEntity> entityList = null;

        SAXParserFactory spf = newParserFactory();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(input, parser);
            entityList = parser.getCsEntityList();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return entityList;
    }
}
