// Stand-in for the XmlToJson library (fr.arnaudguyon.xmltojsonlib), which the registry does not
// serve: converts an XML document to a JSONObject for JSONHelper.
package fr.arnaudguyon.xmltojsonlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The root element becomes the only key of the result. An element with child elements becomes a
 * JSONObject, children sharing a name become a JSONArray, and a text-only element becomes its
 * trimmed text as a String ("" when empty). Attributes are ignored. Input that is not XML gives
 * an empty JSONObject.
 */
public class XmlToJson {

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    private static JSONObject convert(String xml) {
        JSONObject result = new JSONObject();
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Stay quiet about malformed input, and never fetch external entities.
            builder.setErrorHandler(new DefaultHandler());
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            Element root = document.getDocumentElement();
            result.put(root.getTagName(), valueOf(root));
        } catch (ParserConfigurationException | SAXException | IOException | JSONException e) {
            return new JSONObject();
        }
        return result;
    }

    private static Object valueOf(Element element) throws JSONException {
        JSONObject children = null;
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                if (children == null) {
                    children = new JSONObject();
                }
                Element child = (Element) node;
                String name = child.getTagName();
                Object value = valueOf(child);
                Object existing = children.opt(name);
                if (existing == null) {
                    children.put(name, value);
                } else if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else {
                    children.put(name, new JSONArray().put(existing).put(value));
                }
            } else if (node instanceof Text) {
                text.append(node.getNodeValue());
            }
        }
        return children != null ? children : text.toString().trim();
    }

    public static class Builder {

        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        /**
         * Converts the XML. A null xml throws.
         */
        public XmlToJson build() {
            if (xml == null) {
                throw new NullPointerException("xml == null");
            }
            return new XmlToJson(convert(xml));
        }
    }
}
