// Stand-in of the vendor cloud for local runs and tests: firmware downloads.
package cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET and HEAD /firmware/<file>: the files the firmware check names. No signature is needed, as
 * the SDK downloads them with okdownload outside its REST client.
 *
 * Honours Content-Length, a single byte range (okdownload's first request is
 * "Range: bytes=0-0", answered 206 with "Content-Range: bytes 0-0/<length>"), If-Range and
 * If-Match against the ETag. -Dcloud.downloadDelayMs=N waits N ms after each 1 KB sent, so a
 * download takes long enough to be watched or stopped.
 */
final class FileServer {
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d*)-(\\d*)$");

    private final Firmware firmware;
    private final long delayPerKb;

    FileServer(Firmware firmware, long delayPerKb) {
        this.firmware = firmware;
        this.delayPerKb = delayPerKb;
    }

    void handle(HttpExchange ex, String name) throws IOException {
        String method = ex.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            ex.getResponseHeaders().set("Allow", "GET, HEAD");
            Json.sendText(ex, 405, "use GET or HEAD");
            return;
        }
        byte[] data = firmware.file(name);
        if (data == null) {
            Json.sendText(ex, 404, "no firmware file " + name);
            return;
        }
        String etag = Firmware.etagOf(data);
        Headers req = ex.getRequestHeaders();
        Headers rsp = ex.getResponseHeaders();
        rsp.set("Accept-Ranges", "bytes");
        rsp.set("ETag", etag);

        String ifMatch = req.getFirst("If-Match");
        if (ifMatch != null && !ifMatch.trim().equals("*") && !ifMatch.contains(etag)) {
            Json.sendText(ex, 412, "the file changed");
            return;
        }

        int total = data.length;
        int start = 0;
        int end = total - 1;
        int status = 200;
        String range = req.getFirst("Range");
        String ifRange = req.getFirst("If-Range");
        if (range != null && (ifRange == null || ifRange.trim().equals(etag))) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long s;
                long e;
                if (m.group(1).isEmpty()) {
                    // suffix range: the last N bytes
                    long n = parse(m.group(2));
                    s = Math.max(0, total - n);
                    e = total - 1;
                    if (n == 0) {
                        s = total;
                    }
                } else {
                    s = parse(m.group(1));
                    e = m.group(2).isEmpty() ? total - 1 : Math.min(parse(m.group(2)), total - 1);
                }
                if (s >= total || s > e) {
                    rsp.set("Content-Range", "bytes */" + total);
                    Json.sendText(ex, 416, "range not satisfiable");
                    log(method, name, range, 416);
                    return;
                }
                start = (int) s;
                end = (int) e;
                status = 206;
                rsp.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            // anything else (several ranges, other units) gets the whole file
        }

        int length = end - start + 1;
        rsp.set("Content-Type", "application/octet-stream");
        rsp.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        log(method, name, range, status);
        if (head) {
            rsp.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            int at = start;
            while (at <= end) {
                int n = Math.min(1024, end - at + 1);
                out.write(data, at, n);
                at += n;
                if (delayPerKb > 0 && at <= end) {
                    out.flush();
                    try {
                        Thread.sleep(delayPerKb);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // the client went away, e.g. a stopped download
            System.out.println("cloud: download of " + name + " ended early: " + e.getMessage());
        }
    }

    private static long parse(String digits) {
        // more digits than a long holds still means "past the end"
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    private static void log(String method, String name, String range, int status) {
        System.out.println("cloud: " + method + " /firmware/" + name
                + (range == null ? "" : " [" + range + "]") + " -> " + status);
    }
}
