package CalraBex.utils;

import CalraBex.LicenserDemo.JsBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import sybeLia.DevTools;

/**
 * Plain HTTP calls to the account server. The sign-in token that the login page stored in
 * data.ser is sent along. A failed call is logged and gives null, which the callers read as "not
 * signed in".
 */
public class HttpUtil {

    private static final int TIMEOUT_MS = 5000;

    public static String doGet(String url) {
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("GET");
            return readBody(connection);
        } catch (IOException ex) {
            DevTools.recordLog("GET " + url + " failed: " + ex);
            return null;
        }
    }

    public static String doPost(String url, Map<String, String> form) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return readBody(connection);
        } catch (IOException ex) {
            DevTools.recordLog("POST " + url + " failed: " + ex);
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String token = readToken();
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("token", token);
        }
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The stored sign-in token, read back by the login page's bridge that wrote it; null when the file is no token map. */
    private static String readToken() {
        try {
            return new JsBridge().getToken();
        } catch (ClassCastException ex) {
            DevTools.recordLog("Cannot read the stored token: " + ex);
            return null;
        }
    }
}
