/*
 * Robolectric tests of the app-info and audio-query native modules, called the way the bridge
 * calls them through JXHome. setUp installs a static ReactContext.jsEventListener that records
 * every emitted event as a name and data pair. Audio tests can point MediaLibraryProvider.csvFile
 * at a generated CSV, call queryAudio, then poll until the expected number of AUDIO_BATCH_QUERIED
 * events has arrived. tearDown clears both statics so that no test leaks them into the next.
 */
package com.telbevan.smarthome;

import android.content.pm.ApplicationInfo;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Events may be emitted off the test thread, so a copy-on-write list is used.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        ReactContext.jsEventListener = (name, data) -> events.add(new Object[]{name, data});
        activity = JXHome.start();
    }

    @After
    public void tearDown() {
        ReactContext.jsEventListener = null;
        // useFortySixSongs changes this static, so it is set back to the default CSV after every
        // test.
        MediaLibraryProvider.csvFile = "examples/music.csv";
    }

    @Test
    public void getAppInfoResolvesBuildFactsAndLabel() throws Exception {
        Js.Result result = new Js.Result();
        JXHome.call(activity, "RCTAppInfo", "getAppInfo", result);
        Map<String, Object> info = ((ReadableMap) result.value()).toHashMap();
        // Bridge numbers come back from toHashMap as Double, so versionCode is compared as a
        // double.
        assertEquals(1810261618.0, info.get("versionCode"));
        assertEquals("1.9.297", info.get("versionName"));
        assertEquals("brand_home", info.get("flavor"));
        assertEquals(false, info.get("debug"));
        assertEquals("JXHome", info.get("appName"));
    }

    @Test
    public void getAppInfoReadsALabelGivenAsText() throws Exception {
        // With labelRes set to 0, the label exists only as the text in nonLocalizedLabel.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.labelRes = 0;
        app.nonLocalizedLabel = "JX Home";
        Js.Result registered = new Js.Result();
        JXHome.call(activity, "RCTAppInfo", "getAppInfo", registered);
        Js.Result library = new Js.Result();
        // The same module class, constructed outside the activity's module registry, must give the
        // same text label.
        new com.melvilio.rnappinfo.RCTAppInfo(new ReactApplicationContext(activity.getApplication())).getAppInfo(library);
        assertEquals("JX Home", ((ReadableMap) registered.value()).toHashMap().get("appName"));
        assertEquals("JX Home", ((ReadableMap) library.value()).toHashMap().get("appName"));
    }

    @Test
    public void queryAudioListsOnlyMusic() throws Exception {
        JXHome.call(activity, "RCTAudioMgr", "queryAudio");
        waitForBatches(1);
        List<Object> list = new ArrayList<>();
        JXHome.call(activity, "RCTAudioMgr", "getQueriedAudioList", (Callback) args -> list.add(args[0]));
        HashMap<String, Object> map = ((ReadableMap) list.get(0)).toHashMap();
        List<Object> ids = new ArrayList<>();
        for (Object song : (List<?>) map.get("audioList")) ids.add(((Map<?, ?>) song).get("id"));
        // Ids come back as doubles; the row with is_music 0 (id 3) must be left out.
        assertTrue(ids.containsAll(List.of(1.0, 2.0, 4.0)));
        assertFalse("is_music 0 is left out", ids.contains(3.0));
        assertTrue((Double) map.get("lastQueriedTime") > 0);
        // One AUDIO_QUERIED per song listed: three.
        assertEquals(3, count("AUDIO_QUERIED"));
    }

    @Test
    public void queriedSongsComeInBatchesOfTwenty() throws Exception {
        useFortySixSongs();
        JXHome.call(activity, "RCTAudioMgr", "queryAudio");
        waitForBatches(3);
        // 45 music rows in batches of at most 20 give 20, 20 and then the remainder of 5.
        assertEquals(List.of(20, 20, 5), batchSizes());
        assertEquals(45, count("AUDIO_QUERIED"));
    }

    @Test
    public void twoQueriesInARowSendWholeBatchesEach() throws Exception {
        useFortySixSongs();
        JXHome.call(activity, "RCTAudioMgr", "queryAudio");
        JXHome.call(activity, "RCTAudioMgr", "queryAudio");
        waitForBatches(6);
        // Two queries in a row give two full batch runs of 20, 20 and 5 each, for 90 song events.
        assertEquals(List.of(20, 20, 5, 20, 20, 5), batchSizes());
        assertEquals(90, count("AUDIO_QUERIED"));
    }

    /** 45 songs and one row that is not music. */
    private static void useFortySixSongs() throws Exception {
        File csv = File.createTempFile("music", ".csv");
        StringBuilder rows = new StringBuilder("_id,is_music,title,artist,album,album_id,_data,_display_name,_size,duration,album_art\n");
        for (int i = 1; i <= 46; i++) {
            // Row i gets id 100+i; only row 46 has is_music 0, so 45 rows are music.
            rows.append(100 + i).append(i == 46 ? ",0," : ",1,").append("Song ").append(100 + i)
                    .append(",A,B,7,/music/").append(i).append(".mp3,").append(i).append(".mp3,1,1,\n");
        }
        Files.writeString(csv.toPath(), rows);
        MediaLibraryProvider.csvFile = csv.getPath();
    }

    private List<Integer> batchSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals("AUDIO_BATCH_QUERIED")) {
                sizes.add(((List<?>) ((ReadableMap) event[1]).toHashMap().get("audioList")).size());
            }
        }
        return sizes;
    }

    private long count(String name) {
        return events.stream().filter(e -> e[0].equals(name)).count();
    }

    private void waitForBatches(int batches) {
        // Gives up after 500 rounds of about 10 ms each, plus the time the looper takes.
        for (int i = 0; i < 500 && count("AUDIO_BATCH_QUERIED") < batches; i++) JXHome.pass(10);
        // An exact count, so extra batches fail as well as missing ones.
        assertEquals(batches, count("AUDIO_BATCH_QUERIED"));
    }
}
