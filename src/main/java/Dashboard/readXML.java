package Dashboard;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads single values from ApplicationSettings.xml, such as its Token and AutoHealing elements.
 */
public class readXML {

    /**
     * Returns the text of the first element named tag in the XML file, or null when there is none.
     * A parse failure is reported as an IOException.
     */
    public static String readToken(String file, String tag) throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(file)).getElementsByTagName(tag);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unable to read " + file + ": " + e.getMessage(), e);
        }
    }

    public static String readAutohealTag(String file, String tag) throws IOException {
        return readToken(file, tag);
    }
}
