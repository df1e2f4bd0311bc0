/*
 * Checks how the app copes with bad input and a failed engine: malformed packet framing, unknown
 * recognition actions, audio provider opens it must refuse, and speaking after TTS failed to
 * start.
 */
package com.baidu.mtkwearable.voicesearch;

import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ErrorPathsTest extends AppCase {
    @Test
    public void badLengthFieldIsDroppedWithAWarning() throws Exception {
        // No fourth field, a length that is not a number, and a length of 99 with no payload
        // behind it.
        String[] bad = { "mtk_duvoice 3", "mtk_duvoice mtk_duvoice 3 x ", "mtk_duvoice mtk_duvoice 3 99 " };
        for (String data : bad) {
            phone.watch.deliver(data.getBytes(), false);
            phone.watch.deliver(data.getBytes(), true);
        }
        phone.settle();
        assertTrue(phone.watch.received.isEmpty());
        int warnings = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.msg.equals("invalid payload length in data")) {
                warnings++;
            }
        }
        // Each bad string went in twice, by broadcast and by service start, so both paths must log
        // the warning: 3 × 2 = 6.
        assertEquals(6, warnings);
    }

    @Test
    public void invalidRecognitionActionIsStatus2() throws Exception {
        assertEquals(2, request(1001, "{}").status);
        assertEquals(2, request(1001, "{\"action\":4}").status);
    }

    @Test
    public void audioProviderRefusesUnknownSessionAndWrongMode() throws Exception {
        assertEquals(0, request(1001, "{\"action\":1,\"audioRecord\":2}").status);
        Uri current = phone.engine.lastIntent().getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        // Same provider authority, but a session the provider never handed out.
        Uri unknown = current.buildUpon().path("/last_recorded_audio/nobody").build();
        // The unknown session in read mode and the real session in write mode must each fail with
        // FileNotFoundException.
        for (Object[] open : new Object[][] { { unknown, "r" }, { current, "w" } }) {
            try {
                phone.app.getContentResolver().openFileDescriptor((Uri) open[0], (String) open[1]);
                fail("opened " + Arrays.toString(open));
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void speakBeforeTheEngineIsReadyFails() throws Exception {
        // The Phone already reported TTS success, so reporting ERROR afterwards leaves the engine
        // not ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // The watch gets error -1 as the answer, plus a status 3 report under op 2006 for the
        // utterance id, and nothing is spoken.
        assertEquals("{\"error\":-1}", request(1002, "{\"id\":\"u\",\"text\":\"hi\"}").body.toString());
        assertEquals(Arrays.asList("{\"id\":\"u\",\"status\":3}"), sent(2006));
        assertTrue(phone.engine.spoken().isEmpty());
    }
}
