/*
 * Stands in for the GitHub "latest release" API that AppUpdateManager reads: a local HTTP server
 * (AppUpdateManager accepts http:// as well as https://) answering one release document with
 * tag_name, name, html_url, body and one .apk asset (name, size, browser_download_url), and
 * serving that asset's bytes from the same server. While "down" every request gets 503.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a release document and its asset from one loopback HttpServer, where handle routes each
 * request by path; setVersion and setDown change later answers at once because the handler reads
 * those volatile fields on every request, and stop must be called to free the port.
 */
public final class ReleaseFeedStub {
    private static final String FEED_PATH = "/repos/example/app/releases/latest";
    private static final String ASSET_PREFIX = "/releases/download/";

    private final HttpServer server;
    private final long sizeBytes;
    private final AtomicInteger feedHits = new AtomicInteger();
    private volatile String version;
    private volatile boolean down;

    private ReleaseFeedStub(HttpServer server, String version, long sizeBytes) {
        this.server = server;
        this.version = version;
        this.sizeBytes = sizeBytes;
    }

    /** Starts on the loopback address; port 0 picks a free port. version may carry a leading "v". */
    public static ReleaseFeedStub start(int port, String version, long sizeBytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ReleaseFeedStub stub = new ReleaseFeedStub(server, version, sizeBytes);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public void setVersion(String version) { this.version = version; }

    public void setDown(boolean down) { this.down = down; }

    /** How many times the feed document was requested (not counting asset downloads). */
    public int feedHits() { return feedHits.get(); }

    /** The full feed address, for the "feed_url" value of the "app_update" preferences. */
    public String url() { return base() + FEED_PATH; }

    public void stop() { server.stop(0); }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            // Unlike GitHub, which returns a tag exactly as it was published, this adds a leading
            // "v" when there is none, so version "1.0.1" gives tag "v1.0.1".
            String tag = version.startsWith("v") || version.startsWith("V") ? version : "v" + version;
            if (path.equals(FEED_PATH)) feedHits.incrementAndGet();
            if (down) {
                send(ex, 503, "application/json", "{\"message\":\"Service Unavailable\"}");
            } else if (path.equals(FEED_PATH)) {
                send(ex, 200, "application/json", feed(tag));
            } else if (path.startsWith(ASSET_PREFIX) && path.endsWith(".apk")) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                boolean head = "HEAD".equals(ex.getRequestMethod());
                ex.getResponseHeaders().set("Content-Length", Long.toString(sizeBytes));
                ex.sendResponseHeaders(200, head ? -1 : sizeBytes == 0 ? -1 : sizeBytes);
                if (!head) {
                    OutputStream out = ex.getResponseBody();
                    // The asset body is sizeBytes zero bytes, not a real package as GitHub would
                    // serve.
                    byte[] chunk = new byte[8192];
                    for (long left = sizeBytes; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, left));
                    }
                }
            } else {
                send(ex, 404, "application/json", "{\"message\":\"Not Found\"}");
            }
        }
    }

    private String feed(String tag) {
        String t = json(tag);
        String asset = base() + ASSET_PREFIX + t + "/app-release.apk";
        return "{\"tag_name\":\"" + t + "\",\"name\":\"" + t + "\",\"draft\":false,\"prerelease\":false,"
                + "\"html_url\":\"" + base() + "/releases/tag/" + t + "\","
                + "\"body\":\"Release " + t + "\\n\\n- Test build.\","
                + "\"assets\":[{\"name\":\"app-release.apk\","
                + "\"content_type\":\"application/vnd.android.package-archive\","
                + "\"size\":" + sizeBytes + ",\"browser_download_url\":\"" + asset + "\"}]}";
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        ReleaseFeedStub stub = start(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 0 ? args[0] : "1.0.1", args.length > 2 ? Long.parseLong(args[2]) : 1024L);
        System.out.println(stub.url());
    }
}
