// Stands in for the club's SOAP member service (sign-in by NIF and birth date, member profile) at /ws/wsserver_ca_usuarios.php.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Members come from members.txt; AGE and ANTIQUITY are worked out from the birth and joining dates on each
 * request. Also holds the SOAP helpers BannerServer shares.
 */
public class MemberServer {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String OK = "WSOK000";
    private static final String[] PROFILE = {"SEX", "PROVINCE", "ROBINSON", "VEHICLE_INSURANCE", "HOME_INSURANCE",
            "BENEFICIARY", "RACC_MASTER", "STM", "RACC_BONUS"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final List<Map<String, String>> MEMBERS = PoiServer.table("members.txt");

    public static void register(HttpsServer https) {
        PoiServer.context(https, "/ws/wsserver_ca_usuarios.php",
                exchange -> soap(exchange, "http://www.autoclub.example", MemberServer::answer));
    }

    private static String answer(Element request) {
        switch (request.getLocalName()) {
            case "wsusuarios_autenticacionSocio":
                return signIn(text(request, "nif").toUpperCase(), text(request, "fechaNacimiento"));
            case "wsusuarios_recuperarDatosSocio":
                return profile(text(request, "RACC_ID"));
            default:
                return null;
        }
    }

    private static String signIn(String nif, String birth) {
        if (!nif.matches("\\d{8}[A-Z]") || "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(nif.substring(0, 8)) % 23) != nif.charAt(8)) {
            return controlRetorno("WSERR001", "El NIF no es válido");
        }
        if (date(birth) == null) return controlRetorno("WSERR002", "La fecha de nacimiento no es válida");
        for (Map<String, String> member : MEMBERS) {
            if (member.get("NIF").equals(nif) && member.get("BIRTH").equals(birth)) {
                return controlRetorno(OK, "Socio identificado") + element("AFFILIATE_ID", member.get("AFFILIATE_ID"));
            }
        }
        return controlRetorno("WSERR003", "No consta ningún socio con ese NIF y fecha de nacimiento");
    }

    private static String profile(String affiliateId) {
        for (Map<String, String> member : MEMBERS) {
            if (!member.get("AFFILIATE_ID").equals(affiliateId)) continue;
            Map<String, String> data = new LinkedHashMap<String, String>();
            LocalDate today = LocalDate.now();
            data.put("AGE", String.valueOf(Period.between(date(member.get("BIRTH")), today).getYears()));
            data.put("ANTIQUITY", String.valueOf(Period.between(date(member.get("SINCE")), today).getYears()));
            for (String key : PROFILE) data.put(key, member.get(key));
            return controlRetorno(OK, "Datos del socio") + "<datosAdserver>" + items(data) + "</datosAdserver>";
        }
        return controlRetorno("WSERR004", "Socio no encontrado: " + affiliateId);
    }

    private static LocalDate date(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd, DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- SOAP helpers shared with BannerServer ----

    interface Operation {
        /** The reply's content for this request element, or null for an unknown operation. */
        String answer(Element request);
    }

    /** Answers a SOAP 1.1 POST: the operation's reply in {operation}Response/return, or a Client fault. */
    static void soap(HttpExchange exchange, String namespace, Operation operation) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            PoiServer.send(exchange, 405, "text/plain; charset=utf-8", "POST a SOAP envelope");
            return;
        }
        Element request = null;
        String content = null;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Node soapBody = PoiServer.xml(body).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            for (Node n = soapBody == null ? null : soapBody.getFirstChild(); n != null && request == null; n = n.getNextSibling()) {
                if (n instanceof Element) request = (Element) n;
            }
            if (request != null) content = operation.answer(request);
        } catch (IllegalArgumentException e) {
            content = null;
        }
        if (content == null) {
            String why = request == null ? "No SOAP body" : "Unknown operation " + request.getLocalName();
            PoiServer.send(exchange, 500, PoiServer.XML, envelope("", "SOAP-ENV:Fault",
                    "<faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(why) + "</faultstring>"));
        } else {
            PoiServer.send(exchange, 200, PoiServer.XML, envelope(namespace, "ns1:" + request.getLocalName() + "Response",
                    "<return>" + content + "</return>"));
        }
    }

    private static String envelope(String namespace, String element, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS + "\""
                + (namespace.isEmpty() ? "" : " xmlns:ns1=\"" + namespace + "\"") + "><SOAP-ENV:Body><" + element + ">"
                + content + "</" + element + "></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** The trimmed text of the first element of that local name under the request, or "". */
    static String text(Element request, String name) {
        Node node = request.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    /** The key/value items of a SOAP map element (ns2:Map) under the request; empty when it is absent. */
    static Map<String, String> map(Element request, String name) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Node node = request.getElementsByTagNameNS("*", name).item(0);
        NodeList items = node == null ? null : ((Element) node).getElementsByTagNameNS("*", "item");
        for (int i = 0; items != null && i < items.getLength(); i++) {
            values.put(text((Element) items.item(i), "key"), text((Element) items.item(i), "value"));
        }
        return values;
    }

    static String controlRetorno(String code, String description) {
        Map<String, String> control = new LinkedHashMap<String, String>();
        control.put("codigoRetorno", code);
        control.put("descripcionRetorno", description);
        return "<controlRetorno>" + items(control) + "</controlRetorno>";
    }

    static String items(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            out.append("<item>").append(element("key", e.getKey())).append(element("value", e.getValue())).append("</item>");
        }
        return out.toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
