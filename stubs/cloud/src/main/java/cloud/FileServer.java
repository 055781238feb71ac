// Stand-in of the vendor cloud for local runs and tests: firmware downloads.
package cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /firmware/<file>: the files the firmware check names. No signature is needed, as the SDK
 * downloads them with okdownload outside its REST client.
 *
 * Honours Content-Length, a single byte range "bytes=<first>-[<last>]" (okdownload's first
 * request is "Range: bytes=0-0", answered 206 with "Content-Range: bytes 0-0/<length>") and
 * If-Match against the ETag.
 */
final class FileServer {
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");

    private final Firmware firmware;

    FileServer(Firmware firmware) {
        this.firmware = firmware;
    }

    void handle(HttpExchange ex, String name) throws IOException {
        String method = ex.getRequestMethod();
        if (!"GET".equals(method)) {
            ex.getResponseHeaders().set("Allow", "GET");
            Json.sendText(ex, 405, "use GET");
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
        if (ifMatch != null && !ifMatch.contains(etag)) {
            Json.sendText(ex, 412, "the file changed");
            return;
        }

        int total = data.length;
        int start = 0;
        int end = total - 1;
        int status = 200;
        String range = req.getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (m.matches()) {
                long s = Long.parseLong(m.group(1));
                long e = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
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
        }

        int length = end - start + 1;
        rsp.set("Content-Type", "application/octet-stream");
        rsp.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        log(method, name, range, status);
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, start, length);
        } catch (IOException e) {
            // the client went away, e.g. a stopped download
            System.out.println("cloud: download of " + name + " ended early: " + e.getMessage());
        }
    }

    private static void log(String method, String name, String range, int status) {
        System.out.println("cloud: " + method + " /firmware/" + name
                + (range == null ? "" : " [" + range + "]") + " -> " + status);
    }
}
