/*
 * Scans the device's MediaStore for music on a background thread and streams the results to React
 * Native JavaScript as device events. queryAudio submits a QueryAudioRunnable to a single-thread
 * executor. The runnable reads each music row, looks up its album art path, and hands each
 * AudioInfo to handleAudioQueried. That method emits one event per song, groups songs into batches
 * of PER_BATCH_SIZE, and adds them to a set of every song seen. getQueriedAudioListMap reads that
 * set later on the caller's thread. setReactContext must run before queryAudio, because both the
 * runnable and every event use the stored context.
 */
package com.melvilio.rnaudiomgr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RCTAudioHandler {
    private static final String TAG = "RCTAudioHandler";
    /**
     * Songs per batch event; the final flush may carry fewer songs, or none.
     */
    private static final int PER_BATCH_SIZE = 20;

    /**
     * Base content URIs for album art; an album id is appended to form a cover URI.
     */
    private static final String INTERNAL_ALBUM_ART_URI = "content://media/internal/audio/albumart";
    private static final String EXTERNAL_ALBUM_ART_URI = "content://media/external/audio/albumart";

    /**
     * Keys of the maps built by getQueriedBatchAudioListMap and getQueriedAudioListMap.
     */
    private static final String EVENT_PROP_LAST_QUERIED_TIME = "lastQueriedTime";
    private static final String EVENT_PROP_AUDIO_LIST = "audioList";

    private static RCTAudioHandler instance;
    private ReactContext reactContext;
    private long lastQueriedTime = 0L;
    /**
     * Every song from every query so far, deduplicated by id through AudioInfo.equals. When an id
     * repeats, add keeps the existing entry, so its fields stay as first read. Copy-on-write lets
     * the read from JavaScript iterate while the query thread adds.
     */
    private CopyOnWriteArraySet<AudioInfo> audioInfoHashSet = new CopyOnWriteArraySet<>();

    /**
     * Songs of the current batch not yet sent; only the executor thread touches this list.
     */
    private ArrayList<AudioInfo> tempBatchAudioList = new ArrayList<>();

    private static ExecutorService executorService;

    /**
     * The pool is static but created here, so it exists only once getInstance has run. It has one
     * thread, so queries run one after another and never share the batch list.
     */
    private RCTAudioHandler() {
        executorService = Executors.newSingleThreadExecutor();
    }

    public static RCTAudioHandler getInstance() {
        // Locking on the class makes concurrent first calls create a single instance; later calls
        // just read the field.
        synchronized (RCTAudioHandler.class) {
            if (instance == null) {
                instance = new RCTAudioHandler();
            }
        }
        return instance;
    }

    /**
     * The handler is a static singleton, so each new module replaces the context used for later
     * queries and events.
     */
    public void setReactContext(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Returns at once; results arrive as events. lastQueriedTime marks when the latest query was
     * asked for, not when it ran or finished.
     */
    public void queryAudio() {
        lastQueriedTime = System.currentTimeMillis();
        executorService.submit(new QueryAudioRunnable(reactContext));
    }

    /**
     * With 45 songs, batches of 20 and 20 go out as the list fills, and the final call with
     * isQueriedFinished flushes the remaining 5. With 40 songs the final flush sends an empty
     * list.
     */
    private void handleAudioQueried(AudioInfo audioInfo, boolean isQueriedFinished) {
        if (audioInfo != null) {
            tempBatchAudioList.add(audioInfo);
            audioInfoHashSet.add(audioInfo);

            //send event audio queried
            sendEvent(reactContext, AudioQueryEvent.EVENT_AUDIO_QUERIED, putAudioInfoIntoMap(audioInfo));
        }

        // Testing equality rather than >= works because the list is cleared each time it reaches
        // the batch size.
        if (isQueriedFinished || (tempBatchAudioList.size() == PER_BATCH_SIZE)) {
            sendEvent(reactContext, AudioQueryEvent.EVENT_AUDIO_BATCH_QUERIED, getQueriedBatchAudioListMap());
            // The map is built from the list before sendEvent posts it, so clearing now cannot
            // change an event still waiting on the JavaScript thread.
            tempBatchAudioList.clear();
        }
    }

    private WritableMap getQueriedBatchAudioListMap() {
        WritableMap queriedAudioList = Arguments.createMap();
        WritableArray array = Arguments.createArray();

        for (AudioInfo audioInfo : tempBatchAudioList) {
            array.pushMap(putAudioInfoIntoMap(audioInfo));
        }

        queriedAudioList.putArray(EVENT_PROP_AUDIO_LIST, array);

        return queriedAudioList;
    }

    /**
     * WritableMap has no long type, so ids, sizes and durations go as doubles, which are exact up
     * to 2^53. albumArt is left out; only its path and URI are sent.
     */
    private WritableMap putAudioInfoIntoMap(AudioInfo audioInfo) {
        WritableMap map = Arguments.createMap();
        map.putDouble(AudioQueryEvent.ID, audioInfo.id);
        map.putString(AudioQueryEvent.TITLE, audioInfo.title);
        map.putString(AudioQueryEvent.ARTIST, audioInfo.artist);
        map.putString(AudioQueryEvent.ALBUM, audioInfo.album);
        map.putDouble(AudioQueryEvent.ALBUM_ID, audioInfo.albumId);
        map.putDouble(AudioQueryEvent.DURATION, audioInfo.duration);
        map.putString(AudioQueryEvent.URI, audioInfo.uri);
        map.putString(AudioQueryEvent.PATH, audioInfo.path);
        map.putString(AudioQueryEvent.FILE_NAME, audioInfo.fileName);
        map.putDouble(AudioQueryEvent.SIZE, audioInfo.size);
        map.putString(AudioQueryEvent.ALBUM_ART_PATH, audioInfo.albumArtPath);
        map.putString(AudioQueryEvent.ALBUM_ART_URI, audioInfo.albumArtUri);
        return map;
    }

    protected WritableMap getQueriedAudioListMap() {
        WritableMap queriedAudioList = Arguments.createMap();
        WritableArray array = Arguments.createArray();

        // Iterates a snapshot of the set, so songs a running query adds during this loop do not
        // appear and cause no ConcurrentModificationException. The result can be partial while a
        // query runs.
        for (AudioInfo audioInfo : audioInfoHashSet) {
            array.pushMap(putAudioInfoIntoMap(audioInfo));
        }

        // Time of the latest queryAudio call in epoch milliseconds, carried as a double.
        queriedAudioList.putDouble(EVENT_PROP_LAST_QUERIED_TIME, lastQueriedTime);
        queriedAudioList.putArray(EVENT_PROP_AUDIO_LIST, array);

        return queriedAudioList;
    }

    protected void sendEvent(final ReactContext reactContext, final String eventName, @Nullable final WritableMap params) {
        // Without a context the event is logged and dropped, not queued.
        if (reactContext == null) {
            Log.e(TAG, "sendEvent: reactContext==null");
            return;
        }

        // emit runs later on the JavaScript queue thread, so the log line below is written once
        // the event is posted, not when it is delivered.
        reactContext.runOnJSQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        });
        Log.i(TAG, "sendEvent: eventName:" + eventName);
    }

    private class QueryAudioRunnable implements Runnable {
        /**
         * Holds the context weakly so that a queued query does not keep it alive.
         */
        private WeakReference<Context> ref;

        public QueryAudioRunnable(Context context) {
            ref = new WeakReference<>(context);
        }

        @Override
        public void run() {
            ContentResolver contentResolver = ref.get().getContentResolver();
            String[] projection = {
                    AudioColumns._ID,
                    AudioColumns.IS_MUSIC,
                    AudioColumns.TITLE,
                    AudioColumns.ARTIST,
                    AudioColumns.ALBUM,
                    AudioColumns.ALBUM_ID,
                    AudioColumns.DATA,
                    AudioColumns.DISPLAY_NAME,
                    AudioColumns.SIZE,
                    AudioColumns.DURATION
            };

            // TITLE_KEY orders rows by a title sort key, so songs, and therefore batches, arrive
            // in title order.
            String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            // A null cursor ends the run with no events at all, not even the final batch flush.
            if (cursor == null) return;
            //遍历
            while (cursor.moveToNext()) {
                //是否为音乐
                int isMusic = cursor.getInt(cursor.getColumnIndex(AudioColumns.IS_MUSIC));
                // Rows that MediaStore does not mark as music are skipped and never count toward a
                // batch.
                if (isMusic == 0) {
                    continue;
                }

                long id = cursor.getLong(cursor.getColumnIndex(AudioColumns._ID));
                String title = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
                String artist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
                String album = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
                long albumId = cursor.getLong(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(AudioColumns.DURATION));
                String path = cursor.getString(cursor.getColumnIndex(AudioColumns.DATA));
                // getContentUriForPath picks the internal or external audio content URI from the
                // file path. Appending the row id to it gives the song's content URI.
                Uri pathUri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(path), String.valueOf(id));
                String fileName = cursor.getString(cursor.getColumnIndex(AudioColumns.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndex(AudioColumns.SIZE));

                AudioInfo audioInfo = new AudioInfo();
                audioInfo.id = id;
                audioInfo.title = title;
                audioInfo.artist = artist;
                audioInfo.album = album;
                audioInfo.albumId = albumId;
                audioInfo.duration = duration;
                audioInfo.uri = pathUri.toString();
                audioInfo.path = path;
                audioInfo.fileName = fileName;
                audioInfo.size = size;

                // One extra query per song looks up its album's row by albumId to read the cover
                // file path.
                Cursor albumCursor = ref.get().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + " = ? ",
                        new String[]{String.valueOf(albumId)},
                        MediaStore.Audio.Albums.ALBUM_KEY);
                if (albumCursor != null) {
                    if (albumCursor.moveToNext()) {
                        Log.d(TAG, "QueryAudioRunnable " + "albumArtCursor:" + Arrays.toString(albumCursor.getColumnNames()));
                        String albumArtPath = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        // The cover URI is always built under the external art URI, whatever
                        // volume the song is on.
                        Uri albumArtUri = Uri.withAppendedPath(Uri.parse(EXTERNAL_ALBUM_ART_URI), String.valueOf(albumId));
                        audioInfo.albumArtPath = albumArtPath;
                        // An empty or missing art path leaves albumArtUri null. Both fields stay
                        // null when no album row is found.
                        audioInfo.albumArtUri = TextUtils.isEmpty(albumArtPath) ? null : albumArtUri.toString();
                    }
                    albumCursor.close();
                }

                // No cover bytes are loaded here; albumArt is left empty and putAudioInfoIntoMap
                // never sends it.
                audioInfo.albumArt = "";

                RCTAudioHandler.this.handleAudioQueried(audioInfo, false);
                Log.i(TAG, "QueryAudioRunnable: " + "audioInfo:" + audioInfo + "\nalbumArt.size:" + audioInfo.albumArt.length());
            }
            // Passing a null song with isQueriedFinished true only flushes the last batch, which
            // may be partial or empty.
            RCTAudioHandler.this.handleAudioQueried(null, true);
            cursor.close();
        }
    }

    private static String loadCoverFromMediaStore(Context context, String path, long albumId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = getMediaStoreAlbumCoverUri(path, albumId);
        String result = null;
        //Declare the byte array with a dynamic size.
        byte[] binaryData;
        //Create a buffer.
        byte[] buffer = new byte[1024];
        //Create an int to find out the end of stream.
        int n;

        try {
            //The openInputStream() method of the ContentResolver class returns the input stream of the current opened file.
            InputStream is = cr.openInputStream(uri);
            //Creating the byte array as stream of data.
            binaryData = new byte[0];
            if (is == null) return null;
            //It returns -1 when stream ends.
            while ((n = is.read(buffer)) != -1) {
                byte[] temp = new byte[n];
                //Coping byte array.
                System.arraycopy(buffer, 0, temp, 0, n);
                //Updating the byte array in each iteration.
                binaryData = mergeArray(binaryData, temp);
            }
            //Converting the byte array to an encoded string.
            result = Base64.encodeToString(binaryData, Base64.DEFAULT);
        } catch (IOException e) {
            //Printing errors to the Logcat
            e.printStackTrace();
        }

        return result;
    }

    private static Uri getMediaStoreAlbumCoverUri(String path, long albumId) {
        String prefix = TextUtils.isEmpty(path) ? EXTERNAL_ALBUM_ART_URI : path.contains("internal") ? INTERNAL_ALBUM_ART_URI : EXTERNAL_ALBUM_ART_URI;
        Uri artworkUri = Uri.parse(prefix);
        Log.i(TAG, "getMediaStoreAlbumCoverUri: artworkUri:" + artworkUri);
        Uri uri = ContentUris.withAppendedId(artworkUri, albumId);
        if (uri != null) {
            return uri;
        }
        return ContentUris.withAppendedId(Uri.parse(INTERNAL_ALBUM_ART_URI), albumId);
    }

    private static byte[] mergeArray(byte[]... a) {
        // Get total size of result byte array.
        int totalLength = 0;
        for (byte[] array : a) {
            totalLength += array.length;
        }

        byte[] result = new byte[totalLength];
        int currentIndex = 0;

        // Loop the given arrays and copying bytes to result byte array.
        for (byte[] array : a) {
            int length = array.length;
            if (length == 0) {
                continue;
            }
            System.arraycopy(array, 0, result, currentIndex, length);
            currentIndex += length;
        }
        return result;
    }
}
