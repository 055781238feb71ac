// Stand-in of the vendor cloud for local runs and tests: the firmware catalogue and its files.
package cloud;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Which firmware version is newest for a manufacturer and model, and the firmware files
 * themselves. The catalogue is a JSON file (firmware/catalogue.json, on the class path); the files
 * are made in memory at start-up with a fixed content per file name, so their length and ETag stay
 * the same between runs.
 *
 * The REST side's upgrade check and the MQTT side's StartOta both ask newest(manufacturer, models).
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

    private final List<Entry> entries;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final String baseUrl = "http://127.0.0.1:6200";

    private Firmware(List<Entry> entries) {
        this.entries = entries;
        for (Entry e : entries) {
            files.put(e.file, makeFile(e.file, e.model, e.version, e.size));
            if (e.bundles != null) {
                for (Bundle b : e.bundles) {
                    files.put(b.file, makeFile(b.file, e.model + "/" + b.tag, e.version, b.size));
                }
            }
        }
    }

    /** Loads the catalogue from /firmware/catalogue.json on the class path. */
    public static Firmware load() throws IOException {
        Catalogue c;
        InputStream in = Firmware.class.getResourceAsStream("/firmware/catalogue.json");
        if (in == null) {
            throw new IOException("firmware/catalogue.json is not on the class path");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            c = new Gson().fromJson(r, Catalogue.class);
        }
        return new Firmware(c.firmware);
    }

    /**
     * The newest entry for the manufacturer whose model equals one of the given names (case does
     * not matter), or null. A catalogue manufacturer "*" matches any manufacturer, a missing one
     * included.
     */
    public Entry newest(String manufacturer, String... models) {
        Entry best = null;
        for (Entry e : entries) {
            boolean anyMaker = "*".equals(e.manufacturer);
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

    /** A quoted strong ETag of the file. */
    public static String etagOf(byte[] data) {
        return "\"" + HexFormat.of().formatHex(sha256(data), 0, 12) + "\"";
    }

    /**
     * Compares dotted versions part by part, numbers as numbers: 1.10.0 > 1.9.2, 2.0 == 2.0.0.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** True when candidate is newer than current; an unknown current version counts as older. */
    public static boolean isNewer(String candidate, String current) {
        return current == null || compareVersions(candidate, current) > 0;
    }

    /**
     * A small firmware image: "JXFW", a text line naming model and version, then bytes that
     * depend only on the file name, then a 4-byte CRC-32 of everything before it.
     */
    private static byte[] makeFile(String name, String model, String version, int size) {
        byte[] header = ("JXFW " + model + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        int length = size;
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
