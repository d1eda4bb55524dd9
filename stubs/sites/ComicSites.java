/*
 * Stand-in for the three comic websites (xkcd, SMBC, Cyanide & Happiness), which cannot be reached here: a small
 * HTTP server on a loopback port that the app reaches as its HTTP proxy, with the readers' URLs unchanged. By the
 * request's host and path it serves the home page and comic pages of the shapes that the readers parse, built from a
 * data file of comics (comics.txt beside this file), and a small PNG for each image path. A site's newest comic is
 * its highest number in the data; a number it lacks answers 404.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ComicSites {
    public static final String DEFAULT_DATA = "stubs/sites/comics.txt";

    private static final Map<String, String> SITES = Map.of(
            "m.xkcd.com", "xk", "explosm.net", "cy", "www.smbc-comics.com", "smbc");
    private static final Pattern COMIC = Pattern.compile("(?:comics/|id=)?(\\d+)");

    /** Serves the comics of the data file; answers the loopback port that it listens on. */
    public static int start(Path data) throws IOException {
        Map<String, TreeMap<Integer, String[]>> comics = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] comic = line.split("\\|", -1);
                comics.computeIfAbsent(comic[0], site -> new TreeMap<>()).put(Integer.parseInt(comic[1]), comic);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, comics));
        server.start();
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, Map<String, TreeMap<Integer, String[]>> comics)
            throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = exchange.getRequestURI().getQuery();
        String site = SITES.get(host);
        TreeMap<Integer, String[]> siteComics = comics.get(site);
        String type = "text/html";
        String page = null;
        byte[] body = null;
        // Any .png path gets a 32×32 square coloured by its hash, whether the comic exists or not;
        // the real sites send the comic's own image.
        if (path.endsWith(".png")) {
            type = "image/png";
            body = png(host + path);
        } else if (siteComics != null && path.isEmpty() && query == null) {
            page = home(site, siteComics.lastKey());
        } else if (siteComics != null) {
            Matcher number = COMIC.matcher("smbc".equals(site) ? String.valueOf(query) : path);
            String[] comic = number.matches() ? siteComics.get(Integer.parseInt(number.group(1))) : null;
            page = comic == null ? null : comicPage(site, comic);
        }
        if (page != null) {
            body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String home(String site, int newest) {
        switch (site) {
            case "xk":
                return "<a accesskey=\"p\" href=\"/" + (newest - 1) + "/\">&lt; Prev</a>";
            case "cy":
                return "<a class=\"previous-comic\" href=\"/comics/" + (newest - 1) + "/\">Previous</a>";
            default:
                return "<a class=\"prev\" href=\"/?id=" + (newest - 1) + "\">Previous</a>";
        }
    }

    private static String comicPage(String site, String[] comic) {
        String number = comic[1];
        switch (site) {
            case "xk":
                return "<h1>" + escape(comic[2]) + "</h1><img src=\"http://imgs.xkcd.com/comics/" + number
                        + ".png\" alt=\"" + escape(comic[2]) + "\" title=\"" + escape(comic[3]) + "\">";
            case "cy":
                return "<img id=\"main-comic\" src=\"//files.explosm.net/comics/" + number + ".png\">";
            default:
                String page = "<img id=\"comic\" src=\"comics/" + number + ".png\">";
                return "yes".equals(comic[4])
                        ? page + "<div id=\"aftercomic\"><img src=\"comics/" + number + "after.png\"></div>" : page;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A small square in a colour of its own for each image path. */
    private static byte[] png(String imagePath) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[32 * 32];
        Arrays.fill(pixels, imagePath.hashCode() & 0xFFFFFF);
        image.setRGB(0, 0, 32, 32, pixels, 0, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
