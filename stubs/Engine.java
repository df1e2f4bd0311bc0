/*
 * Stand-in for the speech engine app, through Robolectric's ShadowSpeechRecognizer and
 * ShadowTextToSpeech: it reports what the engine would to the app's listeners, and reads the
 * recording from the AUDIO_URI of the latest recognizer intent through the ContentResolver.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Engine {
    private final Context context;

    public Engine(Context context) {
        this.context = context.getApplicationContext();
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The engine's TextToSpeech service has bound. */
    public void ttsReady() {
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public void ready() {
        recognizer().triggerOnReadyForSpeech(new Bundle());
    }

    public void begin() {
        Object state = ReflectionHelpers.callInstanceMethod(recognizer(), "getState");
        ((RecognitionListener) ReflectionHelpers.getField(state, "recognitionListener"))
                .onBeginningOfSpeech();
    }

    public void end() {
        recognizer().triggerOnEndOfSpeech();
    }

    public void error(int code) {
        recognizer().triggerOnError(code);
    }

    public void results(String text) {
        Bundle results = new Bundle();
        ArrayList<String> list = new ArrayList<String>();
        list.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
        recognizer().triggerOnResults(results);
    }

    /** The latest intent the recognizer was started with, or null. */
    public Intent lastIntent() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null ? null
                : recognizer().getLastRecognizerIntent();
    }

    public List<String> spoken() {
        return tts().getSpokenTextList();
    }

    /** Reads what the current recording holds so far. */
    public byte[] readAudio() throws Exception {
        Uri uri = lastIntent().getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        ParcelFileDescriptor pipe = context.getContentResolver().openFileDescriptor(uri, "r");
        FileInputStream in = new FileInputStream(pipe.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (in.available() > 0 && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
