/*
 * Stand-in for the shopping site's server (https://m.market.example) and the ad tracker
 * (http://logs.tracker.example), which can't be had here. It does the work of each call the app
 * makes and keeps what it is sent as files under its folder (target/stub-site by default):
 *   POST /api/push/setPushReceive   push receipts            -> receipts.log
 *   POST /api/push/setDevice        device registrations    -> devices.log, RETURN_CODE = the device's number
 *   POST /common/uploadImageTemp    image uploads           -> common/{uploadUrl}/N.jpg
 *   POST /common/uploadImageFromApp   (another upload path is not found: 404)
 *   GET  /api/push/registToken      messaging tokens        -> tokens.log
 *   GET  /log/a.do                  tracker reports         -> tracker.log
 *   GET  anything else              the file at that path under the folder (push images), or 404
 * It answers on 443 (HTTPS, with the certificate in -Dstub.keystore) and on 80. The app's own URLs
 * reach it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore, as the build sets for tests.
 * By hand, as root after a build: java -Dstub.keystore=target/android/stub-server.p12 stubs/server/stub/StubServer.java
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final Path DIR = Paths.get(System.getProperty("stub.site.dir", "target/stub-site"));

    public static void main(String[] args) throws Exception {
        if (!ensureStarted()) {
            throw new BindException("ports 80 and 443 are taken");
        }
        System.out.println("Stand-in site and tracker on ports 443 and 80, keeping files in " + DIR.toAbsolutePath());
    }

    /**
     * Starts the server unless one already answers on this machine (as when another class loader
     * of the same test run started it): it keeps everything in files, so any instance will do.
     */
    public static synchronized boolean ensureStarted() throws Exception {
        Files.createDirectories(DIR);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", StubServer::handle);
                server.start();
            }
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    /** Forgets what was recorded and uploaded, keeping the other served files. */
    public static synchronized void reset() throws IOException {
        for (String upload : new String[] {"uploadImageTemp", "uploadImageFromApp"}) {
            Path folder = DIR.resolve("common").resolve(upload);
            if (Files.isDirectory(folder)) {
                try (java.util.stream.Stream<Path> files = Files.list(folder)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.delete(file);
                    }
                }
            }
        }
        for (String log : new String[] {"receipts.log", "devices.log", "tokens.log", "tracker.log"}) {
            Files.deleteIfExists(DIR.resolve(log));
        }
    }

    /** The records of one log, oldest first, each as its parameters. */
    public static synchronized List<Map<String, String>> records(String log) throws IOException {
        List<Map<String, String>> records = new ArrayList<>();
        Path file = DIR.resolve(log);
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                records.add(parseForm(line));
            }
        }
        return records;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(method) && path.equals("/api/push/setPushReceive")) {
                Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
                String type = params.get("DT_TYPE");
                if (params.get("SEND_SEQ") == null || !("RV".equals(type) || "RD".equals(type))) {
                    answer(exchange, 400, "{\"RESULT\":\"FAIL\"}");
                    return;
                }
                append("receipts.log", params);
                answer(exchange, 200, "{\"RESULT\":\"OK\",\"SEND_SEQ\":\"" + params.get("SEND_SEQ") + "\",\"DT_TYPE\":\"" + type + "\"}");
            } else if ("POST".equals(method) && path.equals("/api/push/setDevice")) {
                answer(exchange, 200, registerDevice(parseForm(new String(body, StandardCharsets.UTF_8))));
            } else if ("POST".equals(method) && (path.equals("/common/uploadImageTemp") || path.equals("/common/uploadImageFromApp"))) {
                answer(exchange, 200, storeUpload(path.substring("/common/".length()),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else if ("GET".equals(method) && path.equals("/api/push/registToken")) {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                if (params.get("regid") == null) {
                    answer(exchange, 400, "{\"RESULT\":\"FAIL\"}");
                    return;
                }
                append("tokens.log", params);
                answer(exchange, 200, "{\"RESULT\":\"OK\"}");
            } else if ("GET".equals(method) && path.equals("/log/a.do")) {
                append("tracker.log", parseForm(exchange.getRequestURI().getRawQuery()));
                answer(exchange, 200, "OK");
            } else {
                Path file = DIR.resolve(path.substring(1)).normalize();
                if ("GET".equals(method) && file.startsWith(DIR) && Files.isRegularFile(file)) {
                    byte[] bytes = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                } else {
                    answer(exchange, 404, "not found");
                }
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, e.toString());
        }
    }

    /** A device keeps its number: a token seen before gets the number of its first registration. */
    private static synchronized String registerDevice(Map<String, String> params) throws IOException {
        String token = params.get("DEVICE_TOKEN");
        if (token == null || token.isEmpty()) {
            return "{\"RETURN_CODE\":0,\"MODIFY_DATE\":\"\"}";
        }
        List<Map<String, String>> devices = records("devices.log");
        int seq = devices.size() + 1;
        for (int i = 0; i < devices.size(); i++) {
            if (token.equals(devices.get(i).get("DEVICE_TOKEN"))) {
                seq = Integer.parseInt(devices.get(i).get("SEQ"));
            }
        }
        String modifyDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        params.put("SEQ", String.valueOf(seq));
        params.put("MODIFY_DATE", modifyDate);
        append("devices.log", params);
        return "{\"RETURN_CODE\":" + seq + ",\"MODIFY_DATE\":\"" + modifyDate + "\"}";
    }

    /** Keeps each file part of a multipart upload and names them, with the form's type, in the answer. */
    private static synchronized String storeUpload(String uploadUrl, String contentType, byte[] body) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Path folder = DIR.resolve("common").resolve(uploadUrl);
        Files.createDirectories(folder);
        String type = "";
        List<String> stored = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("filename=")) {
                String name = (Files.list(folder).count() + 1) + ".jpg";
                Files.write(folder.resolve(name), content);
                stored.add("\"" + name + "\"");
            } else if (headers.contains("name=\"type\"")) {
                type = new String(content, StandardCharsets.UTF_8);
            }
            start = next;
        }
        return "{\"result\":\"OK\",\"uploadUrl\":\"" + uploadUrl + "\",\"type\":\"" + type + "\",\"files\":" + stored + "}";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static synchronized void append(String log, Map<String, String> params) throws IOException {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (line.length() > 0) {
                line.append('&');
            }
            line.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        Files.write(DIR.resolve(log), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
