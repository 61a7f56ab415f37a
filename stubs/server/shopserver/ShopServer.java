/*
 * Replacement for the LR Shop web server, for running and testing the app on this machine only.
 * It is not the shop's server: it works from its own sample catalog (stubs/server-data/
 * lrkatalog_zwei.xml) on the JDK's com.sun.net.httpserver, listens on 127.0.0.1 and serves the
 * paths of the app's URLs (LRGlobalData, section "8.) URLs of the app"):
 *   /lrkatalog_zwei.xml              the catalog, its picture paths made absolute on this server
 *   /bilder/NAME.png                 a placeholder picture per name the catalog lists
 *   /land_ermitteln.php              the caller's country from the table the server starts with
 *   /lr_app_favoriten.php            stores sku1..skuN per device
 *   /app_bestellung_import.php       checks and keeps an order
 *   /antrag_ausland/lr_app_registration  checks and keeps a registration request
 * Every php path checks key= against KEY. Run on its own:
 *   java -cp target/test-classes shopserver.ShopServer PORT [ADDRESS=COUNTRY ...]
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class ShopServer {
    /** The key the app sends with every php request. */
    public static final String KEY = "YOUR_API_KEY";

    static final List<String> PHP_PATHS = Arrays.asList("/land_ermitteln.php", "/lr_app_favoriten.php",
            "/app_bestellung_import.php", "/antrag_ausland/lr_app_registration");
    static final String[] ORDER_FIELDS = {"titel", "nname", "vname", "str", "nr", "plz", "ort", "tel", "geb", "mail"};
    static final String[] REGISTRATION_FIELDS = {"title", "firstname", "name", "email", "tele", "countrycode"};
    /** One order entry: SKU, then C<optionId>X<optionTypeId> per option, then :quantity. */
    static final Pattern ORDER_ENTRY = Pattern.compile("(.+?)((?:C\\d+X\\d+)*):(\\d+)");
    static final Pattern OPTION_CODE = Pattern.compile("C\\d+X\\d+");

    private final HttpServer server;
    private final String baseUrl;
    /** The catalog file it serves; a test may serve a changed one. */
    public volatile byte[] catalog;
    private final Map<String, String> countries;
    /** Per SKU, per option the codes C<optionId>X<optionTypeId> of its values. */
    private final Map<String, List<Set<String>>> productOptions = new HashMap<String, List<Set<String>>>();
    private final Set<String> pictures = new HashSet<String>();

    /** Favorites per device id, orders and registrations as received. */
    public final Map<String, List<String>> favorites = new ConcurrentHashMap<String, List<String>>();
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port); countries maps a caller's
     * address to its country code.
     */
    public ShopServer(int port, Map<String, String> countries) throws Exception {
        this.countries = countries;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        InputStream in = ShopServer.class.getResourceAsStream("/lrkatalog_zwei.xml");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        in.close();
        catalog = bytes.toString("UTF-8").replace(">/bilder/", ">" + baseUrl + "/bilder/").getBytes("UTF-8");
        readCatalog(bytes.toByteArray());

        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void readCatalog(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        NodeList pics = root.getElementsByTagName("pic");
        for (int i = 0; i < pics.getLength(); i++) pictures.add(pics.item(i).getTextContent());
        NodeList products = root.getElementsByTagName("product");
        for (int i = 0; i < products.getLength(); i++) {
            Element product = (Element) products.item(i);
            List<Set<String>> options = new ArrayList<Set<String>>();
            NodeList optionList = product.getElementsByTagName("option");
            for (int j = 0; j < optionList.getLength(); j++) {
                Element option = (Element) optionList.item(j);
                Set<String> codes = new HashSet<String>();
                NodeList values = option.getElementsByTagName("value");
                for (int k = 0; k < values.getLength(); k++)
                    codes.add("C" + option.getAttribute("id") + "X" + ((Element) values.item(k)).getAttribute("id"));
                options.add(codes);
            }
            productOptions.put(product.getAttribute("sku"), options);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/lrkatalog_zwei.xml")) {
            send(exchange, 200, "application/xml; charset=UTF-8", catalog);
        } else if (pictures.contains(path)) {
            send(exchange, 200, "image/png", picture(path));
        } else {
            String answer = answer(path, parameters(exchange.getRequestURI().getRawQuery()),
                    exchange.getRemoteAddress().getAddress().getHostAddress());
            send(exchange, answer == null ? 404 : 200, "text/plain; charset=UTF-8",
                    (answer == null ? "Nicht gefunden" : answer).getBytes("UTF-8"));
        }
    }

    /** The answer text of a php path, null for an unknown path. */
    private String answer(String path, Map<String, String> params, String caller) {
        if (!PHP_PATHS.contains(path)) return null;
        if (!KEY.equals(params.get("key"))) return "Fehler: falscher Schluessel";
        switch (path) {
            case "/land_ermitteln.php":
                String code = countries.get(caller);
                return "<country_code>" + (code == null ? "" : code) + "</country_code>";
            case "/lr_app_favoriten.php":
                return storeFavorites(params);
            case "/app_bestellung_import.php":
                return storeOrder(params);
            default:
                String error = missing(params, REGISTRATION_FIELDS);
                if (error != null) return error;
                registrations.add(params);
                return "Ihr Antrag wird geschrieben.";
        }
    }

    private String storeFavorites(Map<String, String> params) {
        String device = params.get("device");
        if (device == null || device.isEmpty()) return "Fehler: device fehlt";
        List<String> skus = new ArrayList<String>();
        for (int i = 1; params.containsKey("sku" + i); i++) skus.add(params.get("sku" + i));
        favorites.put(device, skus);
        return "OK";
    }

    /** The order's query: entries SKU[C<optionId>X<optionTypeId>...]:quantity joined by '|'. */
    private String storeOrder(Map<String, String> params) {
        String error = missing(params, ORDER_FIELDS);
        if (error != null) return error;
        String query = params.get("query");
        if (query == null || query.isEmpty()) return "Fehler: Warenkorb leer";
        for (String entry : query.split("\\|")) {
            Matcher m = ORDER_ENTRY.matcher(entry);
            if (!m.matches() || !productOptions.containsKey(m.group(1))) return "Fehler: unbekannter Artikel " + entry;
            List<Set<String>> options = productOptions.get(m.group(1));
            List<String> chosen = new ArrayList<String>();
            for (Matcher c = OPTION_CODE.matcher(m.group(2)); c.find(); ) chosen.add(c.group());
            if (chosen.size() != options.size()) return "Fehler: Optionen fehlen " + entry;
            for (int i = 0; i < chosen.size(); i++)
                if (!options.get(i).contains(chosen.get(i))) return "Fehler: unbekannte Option " + entry;
        }
        orders.add(params);
        return "Bestellung angenommen. QueryString: " + query;
    }

    private static String missing(Map<String, String> params, String[] fields) {
        for (String field : fields) {
            String value = params.get(field);
            if (value == null || value.trim().isEmpty()) return "Fehler: " + field + " fehlt";
        }
        return null;
    }

    private static Map<String, String> parameters(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** A 32x32 square in a colour taken from the picture's name, so pictures tell products apart. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> countries = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            countries.put(entry[0], entry[1]);
        }
        ShopServer shop = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, countries);
        System.out.println("LR Shop server replacement on " + shop.getBaseUrl()
                + " (start the app with -Dlrshop.server=" + shop.getBaseUrl() + ")");
    }
}
