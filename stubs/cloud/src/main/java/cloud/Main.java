// Stand-in of the vendor cloud for local runs and tests: start-up.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the REST side and the firmware downloads on one HTTP server on 127.0.0.1:6200, then the
 * MQTT side against the broker on tcp://127.0.0.1:6300.
 *
 * The signature check wants the manifest meta-data appAccessKey (jxhome-local-access) and
 * secretCode (0123456789abcdef), the IV SecurityHeaderInterceptor uses (YOUR_AES_IV_HERE) and a
 * time within 600 s of this clock. Tokens last 604800 s. The login reply names 127.0.0.1 as the
 * host, where the app's MQTT goes.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Signature signature = new Signature("jxhome-local-access", "0123456789abcdef", "YOUR_AES_IV_HERE", 600_000L);
        Accounts accounts = new Accounts(604_800_000L);
        Firmware firmware = Firmware.load();

        RestApi rest = new RestApi(signature, accounts, firmware, "127.0.0.1");
        FileServer files = new FileServer(firmware);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 6200), 50);
        server.createContext("/", ex -> {
            try {
                route(ex, rest, files);
            } catch (IOException | RuntimeException e) {
                System.out.println("cloud: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            } finally {
                ex.close();
            }
        });
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        System.out.println("cloud: REST and firmware on http://127.0.0.1:6200 (catalogue: " + firmware + ")");

        new CloudMqtt("tcp://127.0.0.1:6300", accounts, firmware).start();
        System.out.println("cloud: MQTT side started against tcp://127.0.0.1:6300");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pool.shutdownNow();
        }));
        System.out.println("cloud: ready");
        // the HTTP server's threads are daemons; keep the program alive until it is stopped
        Thread.currentThread().join();
    }

    private static void route(HttpExchange ex, RestApi rest, FileServer files) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/firmware/")) {
            files.handle(ex, path.substring("/firmware/".length()));
        } else if (rest.handles(path)) {
            rest.handle(ex, path);
        } else {
            Json.readBody(ex);
            System.out.println("cloud: " + ex.getRequestMethod() + " " + path + " -> 404");
            Json.sendText(ex, 404, "no such call: " + path);
        }
    }
}
