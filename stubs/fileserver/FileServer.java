package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the account's file server, which can't be had here: one account (USER, PASSWORD)
 * whose space is the folder ROOT, with the calls the app makes and no more. WebDAV under
 * /remote.php/dav/files/USER (PROPFIND, MKCOL, PUT, GET, HEAD), the OCS app-password revocation
 * (DELETE /ocs/v2.php/core/apppassword) and the preview endpoint (/index.php/core/preview).
 * Run: java stubs/fileserver/FileServer.java ROOT USER PASSWORD [PORT]
 */
public class FileServer {

    public static void main(String[] args) throws IOException {
        FileServer s = new FileServer(new File(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("File server for " + args[1] + " on " + s.url() + " serving " + s.root.getAbsolutePath());
    }

    private final File root;
    private final String dav;
    private final String basic;
    private boolean revoked;
    private final HttpServer http;
    // A file's id stays the same for its path while the server runs.
    private final Map<String, Long> ids = new HashMap<>();

    public FileServer(File root, String user, String password, int port) throws IOException {
        this.root = root;
        this.dav = "/remote.php/dav/files/" + user;
        this.basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** The server's address, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (revoked || !basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, null, null);
        } else if (path.equals("/ocs/v2.php/core/apppassword") && method.equals("DELETE")) {
            if (!"true".equals(ex.getRequestHeaders().getFirst("OCS-APIRequest"))) {
                send(ex, 412, null, null);
                return;
            }
            revoked = true;
            send(ex, 200, "application/json", "{\"ocs\":{\"meta\":{\"status\":\"ok\"},\"data\":[]}}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/index.php/core/preview") && method.equals("GET")) {
            preview(ex);
        } else if (path.equals(dav) || path.startsWith(dav + "/")) {
            webdav(ex, method, path.substring(dav.length()));
        } else {
            send(ex, 404, null, null);
        }
    }

    private void webdav(HttpExchange ex, String method, String rel) throws IOException {
        File f = root;
        StringBuilder name = new StringBuilder();
        for (String seg : rel.split("/")) {
            if (seg.isEmpty()) continue;
            String s = URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8);
            f = new File(f, s);
            name.append('/').append(s);
        }
        String key = name.toString();
        switch (method) {
            case "PROPFIND": {
                if (!f.exists()) { send(ex, 404, null, null); return; }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n"
                    + "<d:multistatus xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\">\n");
                entry(xml, f, key);
                File[] children = f.listFiles();
                // A PROPFIND without a Depth header lists one level in this stub, while WebDAV
                // treats a missing Depth as infinity.
                if (!"0".equals(ex.getRequestHeaders().getFirst("Depth")) && children != null) {
                    for (File c : children) entry(xml, c, key + "/" + c.getName());
                }
                send(ex, 207, "application/xml; charset=utf-8", xml.append("</d:multistatus>\n").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "MKCOL":
                send(ex, f.exists() ? 405 : f.getParentFile().isDirectory() && f.mkdir() ? 201 : 409, null, null);
                return;
            case "PUT": {
                if (!f.getParentFile().isDirectory()) { send(ex, 409, null, null); return; }
                if (f.isDirectory()) { send(ex, 405, null, null); return; }
                boolean existed = f.exists();
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                String mtime = ex.getRequestHeaders().getFirst("X-OC-Mtime");
                if (mtime != null) f.setLastModified(Long.parseLong(mtime) * 1000);
                send(ex, existed ? 204 : 201, null, null);
                return;
            }
            case "GET":
            case "HEAD":
                if (!f.isFile()) { send(ex, 404, null, null); return; }
                ex.getResponseHeaders().set("Content-Type", type(f));
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
                return;
            // Methods outside this switch, PROPPATCH among them, get 405 in this stub, whereas
            // WebDAV defines PROPPATCH.
            default:
                send(ex, 405, null, null);
        }
    }

    private void entry(StringBuilder xml, File f, String key) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder href = new StringBuilder(dav);
        for (String seg : key.split("/")) {
            if (!seg.isEmpty()) href.append('/').append(encode(seg));
        }
        if (f.isDirectory()) href.append('/');
        xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>")
            .append("<d:getlastmodified>").append(http.format(new Date(f.lastModified()))).append("</d:getlastmodified>")
            .append("<oc:fileid>").append(id(key)).append("</oc:fileid>");
        if (f.isDirectory()) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontentlength>").append(f.length()).append("</d:getcontentlength>")
                .append("<d:getcontenttype>").append(type(f)).append("</d:getcontenttype>");
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
    }

    private long id(String key) {
        return ids.computeIfAbsent(key, k -> (long) ids.size() + 1);
    }

    private void preview(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        BufferedImage img = null;
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            File f = new File(root, e.getKey());
            if (String.valueOf(e.getValue()).equals(q.get("fileId")) && f.isFile()) img = ImageIO.read(f);
        }
        if (img == null) { send(ex, 404, null, null); return; }
        int w = Integer.parseInt(q.get("x")), h = Integer.parseInt(q.get("y"));
        // Cover: scaled so that it fills W x H, then cropped around the centre.
        double scale = Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
        int sw = (int) Math.ceil(img.getWidth() * scale), sh = (int) Math.ceil(img.getHeight() * scale);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static String type(File f) {
        String t = URLConnection.guessContentTypeFromName(f.getName());
        return t != null ? t : "application/octet-stream";
    }

    private static String encode(String seg) {
        return java.net.URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }
}
