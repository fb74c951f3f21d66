/*
 * Parses an XML string with the platform DOM parser and walks the element tree recursively,
 * turning each element into a String or a JSONObject. parse places the root's value under the root
 * tag name.
 */
package works.tonny.mobile.common.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a server XML document into a JSONObject: the root element is the top key, attributes and
 * child elements become keys, repeated children become an array, and every value stays a String.
 */
public class XML2JsonObject {

    public static JSONObject parse(String xml) throws Exception {
        // Trimming comes first because whitespace before an XML declaration makes the parser
        // reject the document.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        JSONObject json = new JSONObject();
        json.put(root.getTagName(), toValue(root));
        return json;
    }

    /**
     * An element with no attributes and no child elements gives its trimmed text, so <n> 5 </n>
     * gives "5" and <n/> gives "". Any other element gives an object.
     */
    private static Object toValue(Element element) throws JSONException {
        NamedNodeMap attributes = element.getAttributes();
        NodeList children = element.getChildNodes();
        JSONObject object = new JSONObject();
        StringBuilder text = new StringBuilder();
        // Attributes are added before the children, so a child with the same name as an attribute
        // turns that key into an array that starts with the attribute's value.
        for (int i = 0; i < attributes.getLength(); i++) {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        boolean hasChildElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElements = true;
                String name = node.getNodeName();
                Object value = toValue((Element) node);
                // A second child with the same name turns the value into an array, and later ones
                // are appended: <a><b>1</b><b>2</b><b>3</b></a> gives b → ["1","2","3"].
                Object existing = object.opt(name);
                if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else if (existing != null) {
                    object.put(name, new JSONArray().put(existing).put(value));
                } else {
                    object.put(name, value);
                }
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text is gathered only from text and CDATA nodes, and it is used only in the leaf
                // case.
                text.append(node.getNodeValue());
            }
        }
        if (!hasChildElements && attributes.getLength() == 0) return text.toString().trim();
        return object;
    }
}
