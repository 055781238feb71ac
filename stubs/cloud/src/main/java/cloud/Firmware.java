// Stand-in of the vendor cloud for local runs and tests: the firmware catalogue and its files.
package cloud;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Which firmware version is newest for a manufacturer and model, and the firmware files
 * themselves. The catalogue is a JSON file (firmware/catalogue.json, on the class path, or the
 * file named by -Dcloud.firmware); the files are made in memory at start-up with a fixed content
 * per file name, so their length and ETag stay the same between runs.
 *
 * The MQTT side finds the loaded catalogue through Firmware.current() and asks
 * newestVersion(manufacturer, model).
 */
public final class Firmware {

    /** One catalogue entry. */
    public static final class Entry {
        public String manufacturer;
        public String model;
        public String version;
        public String file;
        public int size;
        public String description;
        public List<Bundle> bundles;
    }

    /** One part of a bundled firmware, answered as urlBundles {tag, url}. */
    public static final class Bundle {
        public String tag;
        public String file;
        public int size;
    }

    private static final class Catalogue {
        List<Entry> firmware;
    }

    private static volatile Firmware current;

    private final List<Entry> entries;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private volatile String baseUrl = "http://127.0.0.1:6200";

    private Firmware(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
        for (Entry e : entries) {
            if (e.version == null || e.model == null) {
                throw new IllegalArgumentException("catalogue entry without model or version");
            }
            if (e.file != null) {
                files.put(e.file, makeFile(e.file, e.model, e.version, e.size));
            }
            if (e.bundles != null) {
                for (Bundle b : e.bundles) {
                    files.put(b.file, makeFile(b.file, e.model + "/" + b.tag, e.version, b.size));
                }
            }
        }
    }

    /** The catalogue Main loaded, or null before that. */
    public static Firmware current() {
        return current;
    }

    /** Loads the catalogue from a file, or from /firmware/catalogue.json on the class path when null. */
    public static Firmware load(Path file) throws IOException {
        Catalogue c;
        if (file != null) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                c = new Gson().fromJson(r, Catalogue.class);
            }
        } else {
            InputStream in = Firmware.class.getResourceAsStream("/firmware/catalogue.json");
            if (in == null) {
                throw new IOException("firmware/catalogue.json is not on the class path");
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                c = new Gson().fromJson(r, Catalogue.class);
            }
        }
        Firmware f = new Firmware(c == null || c.firmware == null ? new ArrayList<>() : c.firmware);
        current = f;
        return f;
    }

    /** The scheme, host and port the file URLs start with, e.g. http://127.0.0.1:6200. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public List<Entry> entries() {
        return entries;
    }

    /** The newest version the catalogue has for this manufacturer and model, or null. */
    public String newestVersion(String manufacturer, String model) {
        Entry e = newest(manufacturer, model);
        return e == null ? null : e.version;
    }

    /**
     * The newest entry for the manufacturer whose model equals one of the given names (case does
     * not matter), or null. A catalogue manufacturer "*" (or none) matches any manufacturer,
     * a missing one included.
     */
    public Entry newest(String manufacturer, String... models) {
        Entry best = null;
        for (Entry e : entries) {
            boolean anyMaker = e.manufacturer == null || "*".equals(e.manufacturer);
            if (!anyMaker && (manufacturer == null || !e.manufacturer.equalsIgnoreCase(manufacturer))) {
                continue;
            }
            boolean modelMatches = false;
            for (String m : models) {
                if (m != null && e.model.equalsIgnoreCase(m)) {
                    modelMatches = true;
                    break;
                }
            }
            if (modelMatches && (best == null || compareVersions(e.version, best.version) > 0)) {
                best = e;
            }
        }
        return best;
    }

    /** The file's bytes, or null for an unknown name. */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** The URL the file is served at. */
    public String urlOf(String name) {
        return baseUrl + "/firmware/" + name;
    }

    /** The bytes behind a URL this catalogue handed out, or null. */
    public byte[] fileByUrl(String url) {
        String prefix = "/firmware/";
        int at = url == null ? -1 : url.lastIndexOf(prefix);
        return at < 0 ? null : files.get(url.substring(at + prefix.length()));
    }

    /** A quoted strong ETag of the file. */
    public static String etagOf(byte[] data) {
        return "\"" + HexFormat.of().formatHex(sha256(data), 0, 12) + "\"";
    }

    /**
     * Compares dotted versions part by part, numbers as numbers: 1.10.0 > 1.9.2, 2.0 == 2.0.0.
     * A leading "v" is ignored; a part that is not a number compares as text.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = strip(a).split("[._-]");
        String[] pb = strip(b).split("[._-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** True when candidate is newer than current; an unknown current version counts as older. */
    public static boolean isNewer(String candidate, String current) {
        return current == null || current.isBlank() || compareVersions(candidate, current) > 0;
    }

    private static String strip(String v) {
        String s = v == null ? "" : v.trim();
        if (s.startsWith("v") || s.startsWith("V")) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * A small firmware image: "JXFW", a text line naming model and version, then bytes that
     * depend only on the file name, then a 4-byte CRC-32 of everything before it.
     */
    private static byte[] makeFile(String name, String model, String version, int size) {
        byte[] header = ("JXFW " + model + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        int length = Math.max(size <= 0 ? 4096 : size, header.length + 4);
        byte[] data = new byte[length];
        System.arraycopy(header, 0, data, 0, header.length);
        Random random = new Random(ByteBuffer.wrap(sha256(name.getBytes(StandardCharsets.UTF_8))).getLong());
        byte[] body = new byte[length - header.length - 4];
        random.nextBytes(body);
        System.arraycopy(body, 0, data, header.length, body.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data, 0, length - 4);
        ByteBuffer.wrap(data, length - 4, 4).putInt((int) crc.getValue());
        return data;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        List<String> list = new ArrayList<>();
        for (Entry e : entries) {
            list.add(e.manufacturer + "/" + e.model + " " + e.version);
        }
        return String.join(", ", list);
    }
}
