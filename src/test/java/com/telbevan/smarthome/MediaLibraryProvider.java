/*
 * Answers MediaStore audio queries from a CSV file: each query rereads the file into one map per
 * row, keyed by the header's column names, shapes those rows for the asked URI, then copies the
 * projected columns into a MatrixCursor. The album URI collapses rows to one per album_id and can
 * filter by the first selection argument; the media URI returns every song row; any other URI gets
 * null. Writes are refused.
 */
package com.telbevan.smarthome;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the phone's media library (Android's MediaStore), which nothing answers under
 * Robolectric: the songs of a CSV file whose first line names MediaStore's audio columns, plus
 * album_art for the album query.
 */
public class MediaLibraryProvider extends ContentProvider {
    /**
     * A relative path, resolved against the working directory; being static and not final, tests
     * can point it at another file before querying.
     */
    static String csvFile = "examples/music.csv";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, String>> rows = readRows();
        boolean albums = uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        if (albums) {
            // Albums are keyed by album_id; the code asks for one by "_id = ?".
            Map<String, Map<String, String>> byAlbum = new HashMap<>();
            for (Map<String, String> row : rows) {
                Map<String, String> album = new HashMap<>(row);
                album.put("_id", row.get("album_id"));
                // When several songs share an album_id, the last row read wins, so that album's
                // other columns come from its last song.
                byAlbum.put(row.get("album_id"), album);
            }
            rows = new ArrayList<>(byAlbum.values());
            // Only selectionArgs[0] is compared and the selection text is ignored; args {"7"} keep
            // just the album whose album_id is "7".
            if (selectionArgs != null) rows.removeIf(row -> !row.get("_id").equals(selectionArgs[0]));
        } else if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            return null;
        }
        // Any other sort order, null included, keeps file order for songs and HashMap order for
        // albums.
        if (MediaStore.Audio.Media.TITLE_KEY.equals(sortOrder)) {
            rows.sort(Comparator.comparing(row -> row.get("title").toLowerCase()));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, String> row : rows) {
            Object[] values = new Object[projection.length];
            // A projected column absent from the CSV gives a null cell, not an error.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static List<Map<String, String>> readRows() {
        try {
            // Read on every query, so edits to the file show in the next query.
            List<String> lines = Files.readAllLines(Paths.get(csvFile));
            List<String> columns = Arrays.asList(lines.get(0).split(","));
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (line.trim().isEmpty()) continue;
                // Limit -1 keeps trailing empty cells, so "a,b," gives three cells; there is no
                // quoting, so every comma splits.
                String[] cells = line.split(",", -1);
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), cells[i]);
                rows.add(row);
            }
            return rows;
        } catch (IOException e) {
            // A missing or unreadable file reaches the caller of query as an unchecked exception.
            throw new IllegalStateException("No media library at " + csvFile, e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
