/*
 * Event names emitted to JavaScript and the key names used in every audio map that RCTAudioHandler
 * builds.
 */
package com.melvilio.rnaudiomgr;

interface AudioQueryEvent {
    /**
     * Still emitted once per song, alongside the batch event.
     */
    @Deprecated
    String EVENT_AUDIO_QUERIED = "AUDIO_QUERIED";
    String EVENT_AUDIO_BATCH_QUERIED = "AUDIO_BATCH_QUERIED";

    String ID = "id";
    String ARTIST = "artist";
    String TITLE = "title";
    String ALBUM = "album";
    String ALBUM_ID = "albumId";
    String DURATION = "duration";

    String PATH = "path";
    String URI = "uri";
    String FILE_NAME = "fileName";
    String SIZE = "size";
    String ALBUM_ART = "albumArt";
    String ALBUM_ART_PATH = "albumArtPath";
    String ALBUM_ART_URI = "albumArtUri";
}
