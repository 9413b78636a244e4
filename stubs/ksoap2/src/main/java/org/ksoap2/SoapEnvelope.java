// Stand-in for the ksoap2 library (not served on Maven Central): a SOAP envelope that writes its
// outgoing body as XML and reads a reply's Body into SoapObject/SoapPrimitive trees or a SoapFault.
package org.ksoap2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    public Object bodyIn;
    public Object bodyOut;
    public int version;
    public String env;

    /**
     * Unlike ksoap2, whose constructor switches to the 1999 XMLSchema namespaces for VER10, this
     * stub writes the 2001 XSI and XSD namespaces into the request for every version.
     */
    public SoapEnvelope(int version) {
        this.version = version;
        this.env = version == VER12 ? ENV2003 : ENV;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Whether primitive values carry an xsi:type. */
    protected boolean writeTypes() {
        return false;
    }

    /** The request document. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(env).append("\"><v:Header /><v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            boolean hasNs = body.getNamespace() != null && !body.getNamespace().isEmpty();
            writeElement(sb, hasNs ? "n0:" + body.getName() : body.getName(),
                    hasNs ? " xmlns:n0=\"" + escape(body.getNamespace()) + "\"" : "", body);
        }
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    private void writeElement(StringBuilder sb, String tag, String extra, Object value) {
        sb.append('<').append(tag).append(extra);
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        if (value instanceof SoapObject) {
            SoapObject so = (SoapObject) value;
            for (Map.Entry<String, Object> a : so.getAttributes().entrySet()) {
                if (a.getValue() != null) {
                    sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue().toString())).append('"');
                }
            }
            sb.append('>');
            for (int i = 0; i < so.getPropertyCount(); i++) {
                writeElement(sb, so.getPropertyName(i), "", so.getProperty(i));
            }
        } else {
            String type = value instanceof String ? "string" : value instanceof Integer ? "int"
                    : value instanceof Long ? "long" : value instanceof Double ? "double"
                    : value instanceof Boolean ? "boolean" : null;
            if (writeTypes() && type != null) {
                sb.append(" i:type=\"d:").append(type).append('"');
            }
            sb.append('>').append(escape(value.toString()));
        }
        sb.append("</").append(tag).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a reply document: bodyIn becomes the first element of Body (a SoapFault for a Fault). */
    public void parseBody(byte[] reply) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(new ByteArrayInputStream(reply)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = null;
        for (Element e = firstElement(root); e != null; e = nextElement(e)) {
            if ("Body".equals(localName(e))) {
                body = e;
            }
        }
        if (body == null) {
            throw new IOException("SOAP reply has no Body");
        }
        Element first = firstElement(body);
        // ksoap2 reads a version 1.2 fault into a SoapFault12 and takes a Fault only in the
        // envelope's namespace, but this stub makes a plain SoapFault for any version and
        // namespace. It takes faultcode from the first descendant named Value or faultcode and
        // faultstring from the first descendant named Text or faultstring.
        if (first != null && "Fault".equals(localName(first))) {
            bodyIn = new SoapFault(descendantText(first, "Value", "faultcode"), descendantText(first, "Text", "faultstring"));
        } else {
            bodyIn = first == null ? null : readObject(first);
        }
    }

    private static SoapObject readObject(Element element) {
        SoapObject so = new SoapObject(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(), localName(element));
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!XMLNS.equals(a.getNamespaceURI()) && !XSI.equals(a.getNamespaceURI()) && !a.getName().startsWith("xmlns")) {
                so.addAttribute(localName(a), a.getValue());
            }
        }
        for (Element c = firstElement(element); c != null; c = nextElement(c)) {
            String text = c.getTextContent();
            if (firstElement(c) != null || text == null || text.trim().isEmpty()) {
                so.addProperty(localName(c), readObject(c));
            } else {
                so.addProperty(localName(c), new SoapPrimitive(c.getNamespaceURI(), localName(c), text));
            }
        }
        return so;
    }

    private static String descendantText(Element element, String name12, String name11) {
        NodeList all = element.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String n = localName(all.item(i));
            if (name12.equals(n) || name11.equals(n)) {
                return all.item(i).getTextContent();
            }
        }
        return null;
    }

    private static String localName(Node node) {
        String n = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return n.substring(n.indexOf(':') + 1);
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
