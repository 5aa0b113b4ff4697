/*
 * Stand-in for the ticket web service (www.ticketdispenser.example), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers CallWS's requests with the
 * XML that XMLConverter reads, from the plain data file beside it (ticketws.txt, read anew on each
 * request). Tokens and the per-window ticket counters live in memory. The app reaches it through
 * the JVM's http.proxyHost / http.proxyPort, so CallWS's URLs stay as they are.
 * Run on its own: java stubs/ticketws/TicketWebService.java [port] [data file]
 */
package ticketws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TicketWebService {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "ticketws", "ticketws.txt");
    private static final String SERVICE = "/webservices/service/";
    private static final String DOWNLOAD = "/download/";

    private final HttpServer server;
    private final Path data;
    /** token -> agency id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** window id -> tickets issued */
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    public TicketWebService(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points this JVM's plain HTTP at the stand-in, without touching the app's URLs. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        try {
            List<String[]> agencies = records("agency");
            if (path.startsWith(DOWNLOAD)) {
                Path file = data.resolveSibling(path.substring(DOWNLOAD.length()));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = new byte[0];
                }
            } else if (!path.startsWith(SERVICE)) {
                body = "<html><body>ticketdispenser</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                body = xml(answer(path.substring(SERVICE.length()), query, agencies, exchange));
            }
        } catch (Exception e) {
            body = xml(error(String.valueOf(e.getMessage())));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String page, Map<String, String> q, List<String[]> agencies, HttpExchange exchange) throws Exception {
        StringBuilder sb = new StringBuilder();
        switch (page) {
            case "sedi_elenco.php":
                for (String[] a : agencies) {
                    sb.append("<comune>").append(field("id_comune", a[0])).append(field("nome_comune", a[1])).append("</comune>");
                }
                return sb.toString();
            case "sedi_accesso.php":
                for (String[] a : agencies) {
                    if (a[0].equals(q.get("IDsede")) && md5(a[2]).equals(q.get("pinsede"))) {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(token, a[0]);
                        return "<token>" + field("id_token", a[0]) + field("value_token", token) + "</token>";
                    }
                }
                return error("Agenzia o pin errati");
            case "sedi_sportelli.php":
                if (q.get("IDsede") == null || !q.get("IDsede").equals(tokens.get(q.get("token")))) return error("Token non valido");
                for (String[] w : records("window")) {
                    if (w[0].equals(q.get("IDsede"))) {
                        sb.append("<sportello>").append(field("id_sportello", w[1])).append(field("lettera_sportello", w[2]))
                                .append(field("nome_sportello", w[3])).append(field("descrizione_sportello", w[4])).append("</sportello>");
                    }
                }
                return sb.toString();
            case "ticket_stampa.php":
                String agency = tokens.get(q.get("token"));
                for (String[] w : records("window")) {
                    if (w[1].equals(q.get("IDsportello")) && w[0].equals(agency)) {
                        int number = counters.merge(w[1], 1, Integer::sum);
                        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        return "<biglietto>" + field("IDsportello_biglietto", w[1]) + field("datetime_biglietto", now)
                                + field("codice_biglietto", w[2] + String.format("%03d", number)) + "</biglietto>";
                    }
                }
                return error("Token o sportello non validi");
            case "ticket_versione.php":
                String[] v = records("version").get(0);
                String host = exchange.getRequestHeaders().getFirst("Host");
                return "<ver>" + field("ver_number", v[0]) + field("ver_url", "http://" + host + DOWNLOAD + v[1])
                        + field("ver_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())) + field("ver_reset", v[2]) + "</ver>";
            default:
                return error("Servizio sconosciuto: " + page);
        }
    }

    private List<String[]> records(String kind) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith(kind + " ")) result.add(line.substring(kind.length() + 1).split("\\|", -1));
        }
        return result;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String field(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static String error(String message) {
        return "<error>" + field("message_error", message) + "</error>";
    }

    private static byte[] xml(String children) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta>" + children + "</risposta>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        TicketWebService service = new TicketWebService(port, file);
        System.out.println("Web service di prova su 127.0.0.1:" + service.port() + " con i dati di " + file);
    }
}
