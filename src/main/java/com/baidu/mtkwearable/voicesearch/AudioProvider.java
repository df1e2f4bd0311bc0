/*
 * Exposes the read ends of audio pipes as content URIs so that another component can stream audio
 * from them with the audio/l16 type. A caller registers a pipe under a request id with publishPipe
 * and gets back a URI ending in that id. openFile later matches that URI, accepts only read mode,
 * and returns the registered descriptor. The static map is shared by all callers, and clearPipes
 * closes and drops every registered pipe at once. Insert, update, query and delete are all
 * rejected.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioProvider extends ContentProvider {
    private static final Uri AUTHORITY_URI = Uri
            .parse("content://com.baidu.mtkwearable.voicesearch.raw_audio");
    private static final Uri LAST_AUDIO_URI = Uri.withAppendedPath(
            AUTHORITY_URI, "last_recorded_audio");
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Keyed by request id; a concurrent map, so publishPipe, openFile and clearPipes need no extra
     * locking.
     */
    private static final Map<String, ParcelFileDescriptor> pipes;

    static {
        // Code 1 matches last_recorded_audio followed by exactly one path segment, the request id,
        // and both getType and openFile test for it.
        URI_MATCHER.addURI("com.baidu.mtkwearable.voicesearch.raw_audio",
                "last_recorded_audio/*", 1);
        pipes = new ConcurrentHashMap<String, ParcelFileDescriptor>();
    }

    /**
     * Publishing an existing request id replaces the earlier descriptor. Example: id abc yields a
     * URI whose last path segment is abc.
     */
    public static Uri publishPipe(String requestId, ParcelFileDescriptor pipe) {
        pipes.put(requestId, pipe);
        return Uri.withAppendedPath(LAST_AUDIO_URI, requestId);
    }

    public static void clearPipes() {
        for (ParcelFileDescriptor pipe : pipes.values()) {
            Utils.closeQuietly(pipe);
        }
        // Clearing after closing makes later openFile calls fail with FileNotFoundException
        // instead of returning a closed descriptor.
        pipes.clear();
    }

    public static String getPcmMimeType() {
        return "audio/l16";
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public String getType(Uri uri) {
        String res = null;
        // Any URI not of the published shape gets null.
        if (URI_MATCHER.match(uri) == 1) {
            res = getPcmMimeType();
        }
        return res;
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public boolean onCreate() {
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (Log.isLoggable("AudioProvider", Log.DEBUG)) Log.d("AudioProvider", "openFile" + uri);
        // Write modes are refused because only the read end of each pipe is stored.
        if ((URI_MATCHER.match(uri) != 1) || (!"r".equals(mode))) {
            throw new FileNotFoundException("Unmatched URL: " + uri.getPath());
        }
        String requestId = uri.getLastPathSegment();
        if ((requestId == null) || (!pipes.containsKey(requestId))) {
            throw new FileNotFoundException("Unknown requestId: " + requestId);
        }
        // The same descriptor is returned on every open of the URI; entries leave the map only
        // through clearPipes.
        return pipes.get(requestId);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
