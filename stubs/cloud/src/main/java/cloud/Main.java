// Stand-in of the vendor cloud for local runs and tests: start-up.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the REST side and the firmware downloads on one HTTP server, then the MQTT side if the
 * class cloud.CloudMqtt is present.
 *
 * Settings (system properties; the port may also be the first argument):
 *   cloud.port                     6200
 *   cloud.bind                     127.0.0.1
 *   cloud.publicBase               http://127.0.0.1:<port>   (start of the firmware URLs)
 *   cloud.replyHost                127.0.0.1                 (host in the login reply; MQTT goes there)
 *   cloud.appAccessKey             jxhome-local-access       (manifest meta-data appAccessKey)
 *   cloud.secretCode               0123456789abcdef          (manifest meta-data secretCode)
 *   cloud.signatureIv              YOUR_AES_IV_HERE          (the IV SecurityHeaderInterceptor uses)
 *   cloud.signatureWindowSeconds   600                       (0: do not check the signature time)
 *   cloud.tokenTtlSeconds          604800
 *   cloud.store                    (none)                    (JSON file keeping accounts over restarts)
 *   cloud.firmware                 (class path firmware/catalogue.json)
 *   cloud.downloadDelayMs          0                         (pause after each 1 KB of a download)
 *   cloud.mqtt                     tcp://127.0.0.1:6300      (broker the MQTT side joins; "off": no MQTT side)
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("cloud.port", 6200);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        String bind = System.getProperty("cloud.bind", "127.0.0.1");
        String publicBase = System.getProperty("cloud.publicBase", "http://127.0.0.1:" + port);
        String replyHost = System.getProperty("cloud.replyHost", "127.0.0.1");
        long tokenTtl = Long.getLong("cloud.tokenTtlSeconds", 604_800L) * 1000L;
        String store = System.getProperty("cloud.store");
        String catalogue = System.getProperty("cloud.firmware");
        long delayPerKb = Long.getLong("cloud.downloadDelayMs", 0L);
        String mqttUri = System.getProperty("cloud.mqtt", "tcp://127.0.0.1:6300");

        Signature signature = signatureFromProperties();
        Accounts accounts = new Accounts(tokenTtl, store == null ? null : Path.of(store));
        Firmware firmware = Firmware.load(catalogue == null ? null : Path.of(catalogue));
        firmware.setBaseUrl(publicBase);

        RestApi rest = new RestApi(signature, accounts, firmware, replyHost);
        FileServer files = new FileServer(firmware, delayPerKb);

        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 50);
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
        System.out.println("cloud: REST and firmware on http://" + bind + ":" + port
                + " (firmware URLs " + publicBase + "/firmware/...; catalogue: " + firmware + ")");

        startMqtt(mqttUri, accounts, firmware);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pool.shutdownNow();
        }));
        System.out.println("cloud: ready");
        // the HTTP server's threads are daemons; keep the program alive until it is stopped
        Thread.currentThread().join();
    }

    /** The signature settings from system properties, with the local placeholder defaults. */
    static Signature signatureFromProperties() {
        return new Signature(
                System.getProperty("cloud.appAccessKey", "jxhome-local-access"),
                System.getProperty("cloud.secretCode", "0123456789abcdef"),
                System.getProperty("cloud.signatureIv", "YOUR_AES_IV_HERE"),
                Long.getLong("cloud.signatureWindowSeconds", 600L) * 1000L);
    }

    private static void route(HttpExchange ex, RestApi rest, FileServer files) throws IOException {
        String path = URI.create(ex.getRequestURI().getRawPath()).normalize().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/firmware/") && path.length() > "/firmware/".length()) {
            files.handle(ex, path.substring("/firmware/".length()));
        } else if (rest.handles(path)) {
            rest.handle(ex, path);
        } else if (path.equals("/")) {
            Json.sendText(ex, 200, "vendor cloud stand-in");
        } else {
            Json.readBody(ex);
            System.out.println("cloud: " + ex.getRequestMethod() + " " + path + " -> 404");
            Json.sendText(ex, 404, "no such call: " + path);
        }
    }

    /**
     * Starts cloud.CloudMqtt when that class exists: constructor (String brokerUri, Accounts,
     * Firmware) or (String brokerUri, Accounts), then start(). A failure there is reported and the
     * REST side keeps running.
     */
    private static void startMqtt(String brokerUri, Accounts accounts, Firmware firmware) {
        if (brokerUri.isBlank() || brokerUri.equalsIgnoreCase("off")) {
            System.out.println("cloud: MQTT side off (cloud.mqtt=" + brokerUri + ")");
            return;
        }
        Class<?> type;
        try {
            type = Class.forName("cloud.CloudMqtt");
        } catch (ClassNotFoundException e) {
            System.out.println("cloud: no cloud.CloudMqtt class, MQTT side not started");
            return;
        }
        try {
            Object mqtt;
            try {
                Constructor<?> c = type.getConstructor(String.class, Accounts.class, Firmware.class);
                mqtt = c.newInstance(brokerUri, accounts, firmware);
            } catch (NoSuchMethodException e) {
                Constructor<?> c = type.getConstructor(String.class, Accounts.class);
                mqtt = c.newInstance(brokerUri, accounts);
            }
            type.getMethod("start").invoke(mqtt);
            System.out.println("cloud: MQTT side started against " + brokerUri);
        } catch (InvocationTargetException e) {
            System.out.println("cloud: MQTT side failed to start: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("cloud: MQTT side could not be made: " + e);
        }
    }
}
