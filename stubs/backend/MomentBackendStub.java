// Stand-in: replaces the app's backend, which can't be had here (see the class comment).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which can't be had here: the two endpoints that the widget's
 * quick-entry screen and MomentUploadWorker call, for one accepted bearer token, on this machine.
 * <ul>
 *   <li>GET /blog/uploads/limit-status/ answers {"limit": L, "used_today": U}, U being the photos
 *   accepted today.</li>
 *   <li>POST /blog/moments-of-day/quick/ (multipart: "text", files "photos") stores the moment and
 *   answers 201; with neither text nor photo, or more photos than today's remainder, 400
 *   {"detail": ...}.</li>
 * </ul>
 * Another token is answered 401. Start: java stubs/backend/MomentBackendStub.java PORT TOKEN LIMIT
 */
public final class MomentBackendStub {

    /** One stored moment: its text (null when none was sent) and its photos' bytes. */
    public static final class Moment {
        public final String text;
        public final List<byte[]> photos;

        Moment(String text, List<byte[]> photos) {
            this.text = text;
            this.photos = photos;
        }
    }

    private final HttpServer server;
    private final String token;
    private final int dailyLimit;
    private final List<Moment> moments = Collections.synchronizedList(new ArrayList<>());
    private LocalDate usedDay = LocalDate.now();
    private int usedToday;

    public MomentBackendStub(int port, String token, int dailyLimit) throws IOException {
        this.token = token;
        this.dailyLimit = dailyLimit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/blog/uploads/limit-status/", this::limitStatus);
        server.createContext("/blog/moments-of-day/quick/", this::quickMoment);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MomentBackendStub stub = new MomentBackendStub(
                Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Backend stand-in on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Moment> moments() {
        return moments;
    }

    public synchronized int usedToday() {
        if (!LocalDate.now().equals(usedDay)) {
            usedDay = LocalDate.now();
            usedToday = 0;
        }
        return usedToday;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        reply(ex, 401, detail("Authentication credentials were not provided or are invalid."));
        return false;
    }

    private void limitStatus(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            reply(ex, 405, detail("Method not allowed."));
        } else if (authorized(ex)) {
            reply(ex, 200, "{\"limit\": " + dailyLimit + ", \"used_today\": " + usedToday() + "}");
        }
    }

    private void quickMoment(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, detail("Method not allowed."));
            return;
        }
        if (!authorized(ex)) return;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) {
            reply(ex, 400, detail("multipart/form-data expected."));
            return;
        }
        String text = null;
        List<byte[]> photos = new ArrayList<>();
        for (byte[] part : split(ex.getRequestBody().readAllBytes(), ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd < 0) continue;
            String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, headerEnd + 4, part.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if ("photos".equals(name.group(1)) && headers.contains("filename=")) {
                photos.add(content);
            } else if ("text".equals(name.group(1))) {
                text = new String(content, StandardCharsets.UTF_8);
            }
        }
        if ((text == null || text.trim().isEmpty()) && photos.isEmpty()) {
            reply(ex, 400, detail("Нужен текст или хотя бы одно фото."));
            return;
        }
        synchronized (this) {
            int remaining = dailyLimit - usedToday();
            if (photos.size() > remaining) {
                reply(ex, 400, detail("Лимит фото на сегодня: осталось " + Math.max(0, remaining) + "."));
                return;
            }
            usedToday += photos.size();
            moments.add(new Moment(text, photos));
        }
        reply(ex, 201, "{\"id\": " + moments.size() + "}");
    }

    /** The parts between boundary lines; the preamble and the closing "--" are left out. */
    private static List<byte[]> split(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        // Prefixing CRLF lets the first boundary, at the very start, match the same delimiter.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < all.length && all[from] == '-' && all[from + 1] == '-') break;
            int next = indexOf(all, delimiter, from);
            if (next < 0) break;
            // Skip the CRLF that ends the boundary line.
            parts.add(Arrays.copyOfRange(all, from + 2, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String detail(String reason) {
        return "{\"detail\": \"" + reason.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
