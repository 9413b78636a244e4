// Stand-in for the back-office server (part 2): SOAP 1.2 request parsing and reply writing for
// BackOfficeServer. Replies are generated from the REST-shaped JSON: scalars -> XML attributes,
// objects -> one child element, lists -> a child element named by NAMES holding one element per item.
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class SoapXml {
    static final String NS = "http://absws4mobile.webservices.absgroup/";
    private static final String[] ARGS = {"AV", "MU", "PW", "PC", "MC"};

    /**
     * REST key -> SOAP child name (protocol notes section 4 and Appendix A). "PARENT>KEY" entries, where
     * PARENT is the REST key of the list (or object) holding the item, win over plain "KEY" entries.
     * Keys not listed keep their name (cpcList, cpdfList, cpipList, rsContractProd*List ...).
     */
    static final Map<String, String> NAMES = new HashMap<>();
    /** Scalars the SOAP parsers test with hasProperty(): also written as an empty child element. */
    private static final Set<String> ALSO_CHILD = Set.of("SEL>WN", "CUPL>STID", "RSCPL>STID", "RCPL>STID");
    /** REST lists whose items SOAP writes straight into the parent element (a delivery date's wearers). */
    private static final Set<String> INLINE = Set.of("WAL>WA");
    /** Flags that REST sends as booleans and SOAP as 1 or 0 (the SOAP parser reads them as numbers). */
    private static final Set<String> NUMERIC_FLAGS = Set.of("RSCPL>MP");

    static {
        String[] pairs = {
                // root lists
                "CFL", "configList", "CTL", "ContainerTypesList", "COL", "ContainerList", "CRL", "ContactResList",
                "CCL", "ContactCategoriesList", "CCSL", "ContactCausesList", "CPL", "ContactPhrasesList",
                "CPFL", "contactPersonFunctionList", "PRL", "productList", "FML", "finishingMethodList",
                "SDL", "sizeDefitionList", "MHL", "maaTHeaderList", "MDL", "maaTDetailList", "RTL", "routeList",
                "RCL", "ReasonCodesList", "SEL", "seasonsList", "GEL", "genderList", "GRL", "gradeList",
                "CSL", "customersList", "DPL", "deliveryPointList", "DTL", "departmentList",
                "DPTL", "distributionPointList", "CPRL", "contactPersonsList", "CCI", "closedContactsList",
                "CNL", "contactData", "WFL", "wearerFunctionList", "TTRL", "transTypeReasonList", "LKL", "lockerList",
                "PSL", "productSizeList", "ETL", "emblemTemplateList", "SIL", "standardInventoryList",
                "STL", "statusList", "MGL", "modificationGroupList", "MOL", "modificationList", "WEL", "wearersList",
                "IWL", "inactiveWearerList", "RCTL", "rsContractList", "RSCPL", "rsContractProductList",
                "CUPL", "custProdList", "FGL", "flagList", "GIL", "garmentIDList", "DPUL", "deliveryPickUpList",
                "RDL", "reliefDriversList", "UICL", "uiConfigList", "STTL", "statementList", "OIL", "openInvoiceList",
                "FDSL", "firstDelSchemeList", "CPPL", "cppList", "DFL", "delFreqList", "CPQL", "rsContractProdQMGLList",
                "UISL", "uisItemList", "UISCL", "uisContentList", "DPIL", "deliveryPointImageList",
                "MCUL", "matCarryUnitList", "MIDL", "matIDList", "OPL", "orderPriorityList", "TSL", "truckStockList",
                "CSH", "custSBCHistList", "ATL", "activeTruckList", "AOL", "stopActionOrderList",
                "ILTL", "InvoiceLineTypeList", "NDDI", "nextDeliveryInfoList", "ITL", "integrityList",
                "MCU", "matCarryUnit",
                // nested lists and objects
                "CDL", "configDetailList", "CPDL", "cppdList", "SFL", "safetyData", "WAL", "ddList", "SD", "stopdata",
                "TIL", "transportItemsList", "DNL", "deliveryNoteList", "STLL", "soilTicketLineList",
                "BHL", "businessHoursList", "FNL", "followUpNotes", "WIL", "wearerInventoriesList",
                "WIM", "wearerInvModList", "RCPL", "rsContractProdList", "MID", "matID", "CML", "customerMatIDList",
                // same REST key, other meaning inside another item
                "RTL>STL", "stopList", "STTL>STL", "statementLineList", "RCTL>RCL", "rscPerCustomerList",
                "STL>ILL", "invoiceList", "ILL>ILL", "invoiceLineList", "MCUL>MCUL", "matCarryUnitContentList",
                "MCU>MCUL", "matCarryUnitContentList", "WEL>WOL", "workOrderList", "WOL>WOL", "workOrderLineList"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
        }
    }

    private SoapXml() {
    }

    static String soapName(String parent, String key) {
        String name = NAMES.get(parent + ">" + key);
        return name != null ? name : NAMES.getOrDefault(key, key);
    }

    /** The first element child of the envelope's Body: the called method. */
    static Element method(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element soapBody = firstChild(envelope, "Body");
        Element method = soapBody == null ? null : firstChild(soapBody, null);
        if (method == null) {
            throw new IllegalArgumentException("no SOAP Body child");
        }
        return method;
    }

    static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The request as JSON: text elements arg1..arg5 -> AV MU PW PC MC (nil left out); each arg6 -> its
     * attributes, in list "arg6"; any other argument element -> its attributes at top level, and each of
     * its child elements -> a list of the texts of that child's items (RCL, DIL).
     */
    static JsonObject request(Element method) {
        JsonObject req = new JsonObject();
        JsonArray arg6 = new JsonArray();
        for (Element arg = firstChild(method, null); arg != null; arg = next(arg)) {
            String name = localName(arg);
            JsonObject attrs = attributes(arg);
            if (name.equals("arg6")) {
                arg6.add(attrs);
            } else if (attrs.size() == 0 && firstChild(arg, null) == null && name.matches("arg[1-5]")) {
                if (!isNil(arg)) {
                    req.addProperty(ARGS[name.charAt(3) - '1'], arg.getTextContent().trim());
                }
            } else {
                attrs.entrySet().forEach(e -> req.add(e.getKey(), e.getValue()));
                for (Element list = firstChild(arg, null); list != null; list = next(list)) {
                    JsonArray items = new JsonArray();
                    for (Element item = firstChild(list, null); item != null; item = next(item)) {
                        items.add(item.getTextContent().trim());
                    }
                    req.add(localName(list), items);
                }
            }
        }
        if (arg6.size() > 0) {
            req.add("arg6", arg6);
        }
        return req;
    }

    /** A compact SOAP 1.2 reply: ns2:responseName holding payloadName (text for a String, else the object). */
    static String envelope(String responseName, String payloadName, Object payload) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body>");
        sb.append("<ns2:").append(responseName).append(" xmlns:ns2=\"").append(NS).append("\">");
        if (payload instanceof JsonObject) {
            writeObject(sb, payloadName, (JsonObject) payload, "");
        } else {
            sb.append('<').append(payloadName).append('>').append(escape(String.valueOf(payload)))
                    .append("</").append(payloadName).append('>');
        }
        return sb.append("</ns2:").append(responseName).append("></env:Body></env:Envelope>").toString();
    }

    static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<env:Body><env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason>"
                + "<env:Text xml:lang=\"en\">" + escape(reason) + "</env:Text></env:Reason></env:Fault></env:Body></env:Envelope>";
    }

    /** parent = REST key of the list or object this item came from ("" for the root). */
    private static void writeObject(StringBuilder sb, String name, JsonObject obj, String parent) {
        sb.append('<').append(name);
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                String value = e.getValue().getAsString();
                if (e.getValue().getAsJsonPrimitive().isBoolean() && NUMERIC_FLAGS.contains(parent + ">" + e.getKey())) {
                    value = e.getValue().getAsBoolean() ? "1" : "0";
                }
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(value)).append('"');
            }
        }
        int start = sb.length();
        sb.append('>');
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            if (value.isJsonObject()) {
                writeObject(sb, soapName(parent, key), value.getAsJsonObject(), key);
            } else if (value.isJsonArray()) {
                boolean inline = INLINE.contains(parent + ">" + key);
                String list = soapName(parent, key);
                if (!inline) {
                    sb.append('<').append(list).append('>');
                }
                for (JsonElement item : value.getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        writeObject(sb, "item", item.getAsJsonObject(), key);
                    } else if (item instanceof JsonPrimitive) {
                        sb.append("<item>").append(escape(item.getAsString())).append("</item>");
                    }
                }
                if (!inline) {
                    sb.append("</").append(list).append('>');
                }
            } else if (value.isJsonPrimitive() && ALSO_CHILD.contains(parent + ">" + key)) {
                sb.append('<').append(key).append("/>");
            }
        }
        if (sb.length() == start + 1) {
            sb.setLength(start);
            sb.append("/>");
        } else {
            sb.append("</").append(name).append('>');
        }
    }

    private static JsonObject attributes(Element element) {
        JsonObject attrs = new JsonObject();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            if (a.getNamespaceURI() == null && !a.getNodeName().startsWith("xmlns")) {
                attrs.addProperty(a.getNodeName(), a.getNodeValue());
            }
        }
        return attrs;
    }

    private static boolean isNil(Element element) {
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            if ("nil".equals(localName(map.item(i))) && "true".equals(map.item(i).getNodeValue())) {
                return true;
            }
        }
        return false;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element element) {
        for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
