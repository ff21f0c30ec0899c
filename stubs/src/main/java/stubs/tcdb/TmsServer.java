// Replacement for the TCDB transmembrane-segment web page: predicts segments locally and answers in the page's HTML form.
package stubs.tcdb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server on 127.0.0.1 taking a form post with SEQUENCE=&lt;protein&gt; on any path (such as /progs/TMS.php).
 * Segments come from a Kyte-Doolittle hydropathy window of 19 residues: runs of windows averaging at least 1.6 are
 * joined into one segment. Usage: java -cp &lt;jar&gt; stubs.tcdb.TmsServer [port, default 8090]; then start the
 * TCDB command line with -Dtcdb.tmsUrl=http://127.0.0.1:&lt;port&gt;/progs/TMS.php
 */
public class TmsServer {

    static final int WINDOW = 19;
    static final double THRESHOLD = 1.6;
    private static final String RESIDUES = "ARNDCQEGHILKMFPSTWYV";
    private static final double[] HYDROPATHY = {1.8, -4.5, -3.5, -3.5, 2.5, -3.5, -3.5, -0.4, -3.2, 4.5, 3.8, -3.9,
            1.9, 2.8, -1.6, -0.8, -0.7, -0.9, -1.3, 4.2};

    /** Segments as {start, end}, 1-based and inclusive. */
    static List<int[]> predict(String protein) {
        String seq = protein.toUpperCase().replaceAll("[^A-Z]", "");
        List<int[]> segments = new ArrayList<>();
        for (int i = 0; i + WINDOW <= seq.length(); i++) {
            double sum = 0;
            for (int j = i; j < i + WINDOW; j++) {
                int k = RESIDUES.indexOf(seq.charAt(j));
                sum += k < 0 ? 0 : HYDROPATHY[k];
            }
            if (sum / WINDOW >= THRESHOLD) {
                int[] last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
                if (last != null && i + 1 <= last[1]) {
                    last[1] = i + WINDOW;
                } else {
                    segments.add(new int[]{i + 1, i + WINDOW});
                }
            }
        }
        return segments;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String seq = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("SEQUENCE=")) {
                    seq = URLDecoder.decode(pair.substring("SEQUENCE=".length()), StandardCharsets.UTF_8);
                }
            }
            StringBuilder html = new StringBuilder("<html><body>\n");
            int n = 0;
            for (int[] s : predict(seq)) {
                html.append("<span style=\"color:#111;\">TMS ").append(++n).append(": <font color=\"maroon\">")
                        .append(s[0]).append("</span> - ").append(s[1]).append("</font><br>\n");
            }
            html.append(n == 0 ? "No TMS found.\n" : "").append("</body></html>\n");
            byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.err.println("TMS prediction on http://127.0.0.1:" + server.getAddress().getPort() + "/progs/TMS.php");
    }
}
