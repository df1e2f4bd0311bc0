/*
 * Streams audio for a session into a pipe whose read end is published through AudioProvider, and
 * decodes a compact binary key/value format into a Bundle. The calls are expected in order:
 * openAudioPipe creates the pipe and keeps its write end under the session id, writeAudioData
 * appends each chunk, and closeAudio closes the write end and clears every published pipe. The
 * static stream map is the state those three calls share.
 */
package com.baidu.mtkwearable.voicesearch;

import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AudioTransport {
    /**
     * Write ends of open pipes, keyed by session id.
     */
    private static ConcurrentHashMap<String, OutputStream> outputStreams = new ConcurrentHashMap<String, OutputStream>(); 
    
    public static JSONObject writeAudioData(byte[] data, String sessionId) {
        try {
            // An unknown session id gives a null stream; the resulting exception is caught and
            // only printed, so that chunk is dropped.
            OutputStream os = outputStreams.get(sessionId);
            os.write(data);
            if (Log.isLoggable("AudioTransport", Log.VERBOSE)) {
                Log.v("AudioTransport",
                        "WriteAudioData : " + sessionId + outputStreams.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns null.
        return null;
    }

    public static Uri openAudioPipe(String sessionId) {
        Uri uri = null;
        try {
            ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
            // AutoCloseOutputStream closes pipes[1] when the stream is closed, so closing this
            // stream also closes the pipe's write end.
            OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(
                    pipes[1]);
            outputStreams.put(sessionId, os);
            // On any failure the method returns null and nothing is published.
            uri = AudioProvider.publishPipe(sessionId, pipes[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Each entry is a 4-byte big-endian key length, the key bytes in the default charset, a 1-byte
     * type tag, a 4-byte value length, then the value. Tags 3, 20 and unknown tags read valueLen
     * bytes, while the fixed-size tags 1, 2, 4, 5, 6 and 7 read their value directly and do not
     * use valueLen. Example: 00000001 61 01 00000004 00000005 puts int 5 under key a.
     */
    public static Bundle decodeBundle(byte[] bytes) {
        Bundle bundle = new Bundle();
        if (bytes != null && bytes.length > 0) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    bytes));
            try {
                // Reading continues until the buffer is used up; a truncated entry throws, but
                // entries decoded before it stay in the returned bundle.
                while (dis.available() > 0) {
                    int len = dis.readInt();
                    byte[] keyBytes = new byte[len];
                    dis.read(keyBytes);
                    String key = new String(keyBytes, Charset.defaultCharset());

                    byte type = dis.readByte();
                    int valueLen = dis.readInt();
                    switch (type) {
                    default:
                        byte[] valueBytes = new byte[valueLen];
                        dis.read(valueBytes);
                        bundle.putByteArray(key, valueBytes);
                        break;
                    case 1:
                        bundle.putInt(key, dis.readInt());
                        break;
                    case 2:
                        bundle.putFloat(key, dis.readFloat());
                        break;
                    case 3:
                        byte[] strBytes = new byte[valueLen];
                        dis.read(strBytes);
                        bundle.putString(key,
                                new String(strBytes, Charset.defaultCharset()));
                        break;
                    case 4:
                        bundle.putByte(key, dis.readByte());
                        break;
                    case 5:
                        bundle.putBoolean(key, dis.readBoolean());
                        break;
                    case 6:
                        bundle.putLong(key, dis.readLong());
                        break;
                    case 7:
                        bundle.putShort(key, dis.readShort());
                        break;
                    case 20:
                        byte[] bundleBytes = new byte[valueLen];
                        dis.read(bundleBytes);
                        // Nested bundles recurse on their own value bytes, so any depth of nesting
                        // is decoded.
                        bundle.putBundle(key, decodeBundle(bundleBytes));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(dis);
            }
        }

        return bundle;
    }

    public static void closeAudio(String sessionId) {
        try {
            // Removing first means the session cannot be written again; an unknown id gives null
            // and the exception is only printed.
            OutputStream os = outputStreams.remove(sessionId);
            os.close();
            if (Log.isLoggable("AudioTransport", Log.DEBUG)) Log.d("AudioTransport", "closeAudio : " + sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Runs even when closing the stream failed, and it closes the read ends published for
        // every session, not only this one.
        AudioProvider.clearPipes();
    }
}
