// Host adjustment: on a device the default SAXParserFactory reports element local names; the JVM's default
// does not. Named by the system property javax.xml.parsers.SAXParserFactory, this one hands out the JVM's
// parsers made namespace-aware, as a device's are.
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSaxParserFactory() {
        jvm.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jvm.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        // a device's parsers are namespace-aware whatever is asked
    }

    @Override
    public boolean isNamespaceAware() {
        return true;
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jvm.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jvm.getFeature(name);
    }
}
