// Stands in for the club's SOAP banner service (fetchBanner, logClick) at /ws/banner_wsserver.php, and its banner images.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.w3c.dom.Element;

/**
 * Picks the banner from banners.txt by the member data a fetch sends; each fetch gets a new code and a
 * checksum that a click must bring back.
 */
public class BannerServer {

    /** The logClickData of every click received, in order; a test may read or clear it. */
    public static final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> BANNERS = PoiServer.table("banners.txt");
    private static final AtomicInteger codes = new AtomicInteger(5000);

    public static void register(HttpServer http, HttpsServer https) {
        PoiServer.context(https, "/ws/banner_wsserver.php", exchange -> MemberServer.soap(exchange, "urn:bannerws", BannerServer::answer));
        PoiServer.context(http, "/banners/", BannerServer::image);
    }

    private static String answer(Element request) {
        switch (request.getLocalName()) {
            case "fetchBanner":
                return fetch(MemberServer.map(request, "allUserData"), MemberServer.map(request, "raccUserData"));
            case "logClick":
                Map<String, String> click = MemberServer.map(request, "logClickData");
                clicks.add(click);
                boolean known = checksum(click.get("id_usuario"), click.get("id_banner"), click.get("id_codigo"),
                        click.get("web_code_afiliate")).equals(click.get("checksum_codigo"));
                return known ? MemberServer.controlRetorno(MemberServer.OK, "Clic registrado")
                        : MemberServer.controlRetorno("WSERR011", "Código de banner no válido");
            default:
                return null;
        }
    }

    private static String fetch(Map<String, String> user, Map<String, String> member) {
        String userId = user.get("id_usuario");
        if (userId == null || userId.isEmpty()) return MemberServer.controlRetorno("WSERR010", "Falta id_usuario");
        for (Map<String, String> banner : BANNERS) {
            if (!fits(banner.get("RULE"), member)) continue;
            Map<String, String> reply = new LinkedHashMap<String, String>();
            String code = String.valueOf(codes.incrementAndGet()), web = member.getOrDefault("id_socio", "");
            reply.put("tipo_accion", banner.get("TIPO_ACCION"));
            reply.put("url", banner.get("URL"));
            reply.put("tel", banner.get("TEL"));
            reply.put("imagen", "http://ads.autoclub.example/banners/" + banner.get("ID") + ".png");
            reply.put("id_usuario", userId);
            reply.put("id_banner", banner.get("ID"));
            reply.put("id_codigo", code);
            reply.put("web_code_afiliate", web);
            reply.put("checksum_codigo", checksum(userId, banner.get("ID"), code, web));
            return MemberServer.controlRetorno(MemberServer.OK, "Banner " + banner.get("ID"))
                    + "<bannerRetorno>" + MemberServer.items(reply) + "</bannerRetorno>";
        }
        return MemberServer.controlRetorno("WSERR012", "Ningún banner para este usuario");
    }

    private static boolean fits(String rule, Map<String, String> member) {
        if (rule.equals("anonimo")) return member.isEmpty();
        if (member.isEmpty()) return false;
        for (String condition : rule.split(" ")) {
            String[] kv = condition.split("=", 2);
            if (kv.length < 2) continue;
            String value = member.getOrDefault(kv[0], "");
            if (kv[1].matches("\\d+-\\d+")) {
                String[] range = kv[1].split("-");
                if (!value.matches("\\d+") || Integer.parseInt(value) < Integer.parseInt(range[0])
                        || Integer.parseInt(value) > Integer.parseInt(range[1])) return false;
            } else if (!value.equalsIgnoreCase(kv[1])) {
                return false;
            }
        }
        return true;
    }

    private static String checksum(String... parts) {
        CRC32 crc = new CRC32();
        crc.update(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /** A 320x50 banner in its colour, with a lighter band and a button shape. */
    private static void image(HttpExchange exchange) throws Exception {
        String id = exchange.getRequestURI().getPath().replaceAll("^/banners/|\\.png$", "");
        for (Map<String, String> banner : BANNERS) {
            if (!banner.get("ID").equals(id)) continue;
            Color colour = new Color(Integer.parseInt(banner.get("COLOR"), 16));
            BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, 320, 50);
            g.setColor(colour.brighter());
            g.fillRect(0, 30, 320, 20);
            g.setColor(Color.WHITE);
            g.fillRoundRect(236, 12, 72, 26, 12, 12);
            g.dispose();
            PoiServer.send(exchange, 200, "image/png", PoiServer.png(image));
            return;
        }
        PoiServer.send(exchange, 404, "text/plain; charset=utf-8", "No such banner: " + id);
    }
}
