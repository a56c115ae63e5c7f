// Stand-in for Giphy's REST API (api.giphy.com/v1/gifs) that GiphyRepository calls: search?q=, trending and <id>, each
// with limit/offset paging, over a small set of GIFs it holds, found by the words of their titles; it also serves
// each GIF's file (a blank 1x1 GIF). A plain JDK HttpServer on loopback; start() points zangi.giphy.url at it.
package giphy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves GIF search, trending and single-GIF lookups on loopback from five fixed entries, and
 * answers every /media/ path with the same blank GIF. handle routes each request by its path and
 * requires one fixed api_key value on every non-media path. gif builds each entry's JSON with
 * image URLs that point back at this server's own port, so those URLs work only while the server
 * started by start is running. query decodes the raw query string into a map; a pair with no '='
 * or an empty name is dropped.
 */
public final class Giphy {
    /** id, title, width, height of the GIFs it holds. */
    private static final String[][] GIFS = {
            {"cat1", "happy cat dance", "200", "150"}, {"cat2", "sleepy cat", "160", "120"},
            {"dog1", "happy dog", "240", "120"}, {"party1", "birthday party", "120", "120"},
            {"wave1", "hello wave", "180", "135"}};
    private static final byte[] BLANK_GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
    private final HttpServer server;

    private Giphy() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static Giphy start() {
        try {
            Giphy g = new Giphy();
            g.server.start();
            System.setProperty("zangi.giphy.url", "http://127.0.0.1:" + g.server.getAddress().getPort() + "/v1/gifs");
            return g;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        int status = 200;
        if (path.startsWith("/media/")) {
            body = BLANK_GIF;
        } else if (!"zangi".equals(q.get("api_key"))) {
            status = 401;
            body = "{\"message\":\"No API key found in request\"}".getBytes(UTF_8);
        } else if (name.equals("search") || name.equals("trending")) {
            String[] words = name.equals("search") ? q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+") : new String[0];
            List<String> found = new ArrayList<>();
            for (String[] g : GIFS) {
                if (Arrays.stream(words).allMatch(w -> Arrays.asList(g[1].split(" ")).contains(w))) found.add(gif(g));
            }
            int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "25"));
            List<String> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
            body = ("{\"data\":[" + String.join(",", page) + "],\"pagination\":{\"total_count\":" + found.size()
                    + ",\"count\":" + page.size() + ",\"offset\":" + offset + "}}").getBytes(UTF_8);
        } else {
            String[] g = Arrays.stream(GIFS).filter(x -> x[0].equals(name)).findFirst().orElse(null);
            if (g == null) status = 404;
            body = (g == null ? "{\"message\":\"Not found\"}" : "{\"data\":" + gif(g) + "}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/media/") ? "image/gif" : "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String gif(String[] g) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + g[0];
        return "{\"id\":\"" + g[0] + "\",\"title\":\"" + g[1] + "\",\"images\":{\"fixed_height\":{\"url\":\"" + base
                + "/200.gif\",\"width\":\"" + g[2] + "\",\"height\":\"" + g[3] + "\"},\"fixed_height_still\":{\"url\":\""
                + base + "/200_s.gif\",\"width\":\"" + g[2] + "\",\"height\":\"" + g[3] + "\"}}}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }
}
