/*
 * Runs each job of the app end to end, talking to it only as the watch, the speech engine, the
 * contacts or the screen would, then reading what reached the watch. Requests go in through
 * request or a direct watch send, and settle lets the app run to rest. The constants are engine
 * results whose json_res field holds a second, escaped JSON document, which the app has to parse
 * again.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import com.baidu.mtkwearable.voicesearch.rpc.RpcClient;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.Watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, through the app as Android joins it. */
public class JobsTest extends AppCase {
    private static final String CALL_BY_NAME = "{\"json_res\":\"{\\\"raw_text\\\":\\\"打电话给张三\\\","
            + "\\\"results\\\":[{\\\"domain\\\":\\\"telephone\\\",\\\"intent\\\":\\\"call\\\","
            + "\\\"object\\\":{\\\"name\\\":\\\"张三\\\"}}]}\"}";
    static final String CALL_BY_NUMBER = "{\"json_res\":\"{\\\"raw_text\\\":\\\"打10086\\\","
            + "\\\"results\\\":[{\\\"domain\\\":\\\"telephone\\\",\\\"intent\\\":\\\"call\\\","
            + "\\\"object\\\":{\\\"number\\\":\\\"10086\\\"}}]}\"}";
    /**
     * A format string: %s fills in the webtype, so job11 can ask for the watch form.
     */
    static final String SEARCH = "{\"json_res\":\"{\\\"raw_text\\\":\\\"天气\\\",\\\"commandlist\\\":"
            + "[{\\\"commandtype\\\":\\\"search\\\",\\\"commandcontent\\\":{\\\"webtype\\\":\\\"%s\\\","
            + "\\\"ttsbody\\\":\\\"晴\\\",\\\"formatted\\\":{\\\"type\\\":1}}}]}\"}";

    /**
     * Checks that the start was accepted with status 0, then returns the intent the app gave the
     * recognizer.
     */
    private Intent startRecognition(int audioRecord) throws Exception {
        assertEquals(0, request(1001, "{\"action\":1,\"audioRecord\":" + audioRecord + "}").status);
        return phone.engine.lastIntent();
    }

    @Test
    public void job1StartJoinsTheControlsToTheWatchLink() throws Exception {
        assertTrue(phone.app instanceof VSApplication);
        // One request per control op, each answered with status 0: op 1001 with action 3, op 1002
        // to speak, and op 1003 with an empty body.
        assertEquals(0, request(1001, "{\"action\":3}").status);
        assertEquals(0, request(1002, "{\"id\":\"a\",\"text\":\"hi\"}").status);
        assertEquals(0, request(1003, "{}").status);
    }

    @Test
    public void job2ScreenButtonsSendTheirSamples() {
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // are wired.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = { com.szfunyundevice.btnotification.R.id.btn_intent,
                com.szfunyundevice.btnotification.R.id.btn_lunar,
                com.szfunyundevice.btnotification.R.id.btn_stock };
        for (int id : ids) {
            assertTrue(activity.findViewById(id).performClick());
        }
        phone.settle();
        // Each click sends one request under op 2002, in click order, carrying the sample command
        // of its button.
        assertEquals(3, sent(2002).size());
        assertTrue(sent(2002).get(0).contains("\"number\":\"10010\""));
        assertTrue(sent(2002).get(1).contains("\"raw\":\"五月二十日农历\""));
        assertTrue(sent(2002).get(2).contains("\"raw\":\"中国石油\""));
    }

    @Test
    public void job3BroadcastRequestInSeveralPacketsIsAnsweredUnderItsSeq() throws Exception {
        // 3000 characters make the body longer than 3000 bytes, so Watch cuts the message into at
        // least three 1024-byte packets that the app must join.
        char[] text = new char[3000];
        Arrays.fill(text, 'a');
        Watch.Msg answer = request(1002, "{\"id\":\"long\",\"text\":\"" + new String(text) + "\"}");
        // request only finds this answer if it came back under the seq that the packets carried.
        assertEquals("{\"error\":0}", answer.body.toString());
        assertEquals(new String(text), phone.engine.spoken().get(0));
    }

    @Test
    public void job4ServiceStartIsHandledLikeTheBroadcast() throws Exception {
        short seq = phone.watch.send(1002, new JSONObject("{\"id\":\"s\",\"text\":\"hi\"}"), true);
        phone.settle();
        // The answer must be the first message back, ahead of the speech progress reports under op
        // 2006.
        Watch.Msg answer = phone.watch.received.get(0);
        assertEquals(seq, answer.seq);
        assertEquals("{\"error\":0}", answer.body.toString());
    }

    @Test
    public void job5CallToTheWatchCompletesWithItsAnswer() throws Exception {
        // Here the app is the caller. Watch answers every request from the app with status 0 and
        // an empty body, which decodes to {}.
        RpcClient client = VoiceSearch2.getDispatcher();
        Future<JSONObject> call = client.invoke(2002, new JSONObject("{\"raw\":\"x\"}"));
        phone.settle();
        assertEquals("{}", call.get(1, TimeUnit.SECONDS).toString());
        assertEquals(Arrays.asList("{\"raw\":\"x\"}"), sent(2002));
    }

    @Test
    public void job6RecognitionStartAndStop() throws Exception {
        // Mode 1 records over Bluetooth: the intent asks for a web search at 8000 Hz, with the
        // Bluetooth flag set and a user agent that names the watch.
        Intent bluetooth = startRecognition(1);
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, bluetooth.getAction());
        assertTrue(bluetooth.getBooleanExtra("baidu.speechengine.extra.BLUETOOTH", false));
        assertEquals(8000, bluetooth.getIntExtra("baidu.speechengine.extra.SAMPLE_RATE", 0));
        assertTrue(bluetooth.getStringExtra("baidu.speechengine.extra.USER_AGENT").contains("MTK Watch"));

        // Mode 2 streams audio from the watch. The session is the last segment of the audio URI,
        // and the watch is told to start it under op 2007 at 8000 Hz; action 2 then sends the
        // matching stop.
        Intent channel = startRecognition(2);
        Uri uri = channel.getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        String session = uri.getLastPathSegment();
        assertEquals("{\"session\":\"" + session + "\",\"action\":1,\"sampleRate\":8000}", sent(2007).get(0));
        assertEquals(0, request(1001, "{\"action\":2}").status);
        assertEquals("{\"session\":\"" + session + "\",\"action\":2}", sent(2007).get(1));
    }

    @Test
    public void job7AudioReachesTheEngineThroughTheProvider() throws Exception {
        startRecognition(2);
        // Two audio bodies, 1,2,3 and then 4, must come out of the provider joined in order as
        // 01020304.
        phone.watch.send(1003, Watch.audioBody(new byte[] { 1, 2, 3 }), false);
        phone.watch.send(1003, Watch.audioBody(new byte[] { 4 }), false);
        phone.settle();
        assertEquals("01020304", Utils.toHexString(phone.engine.readAudio()));
        Uri uri = phone.engine.lastIntent().getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        assertEquals("audio/l16", phone.app.getContentResolver().getType(uri));
    }

    @Test
    public void job8RecognitionProgressGoesToTheWatch() throws Exception {
        startRecognition(2);
        // Ready, beginning and end of speech reach the watch as statuses 1, 2 and 3 under op 2001.
        // End of speech also sends a second op 2007 message, the stop.
        phone.engine.ready();
        phone.engine.begin();
        phone.engine.end();
        phone.settle();
        assertEquals(Arrays.asList("{\"status\":1}", "{\"status\":2}", "{\"status\":3}"), sent(2001));
        assertEquals(2, sent(2007).size());
        assertTrue(sent(2007).get(1).endsWith("\"action\":2}"));
        // Error 5 sends one more op 2007 message and passes the code to the watch under op 2003.
        phone.engine.error(5);
        phone.settle();
        assertEquals(3, sent(2007).size());
        assertEquals(Arrays.asList("{\"code\":5}"), sent(2003));
    }

    @Test
    public void job9RecognitionResultGoesToTheWatch() throws Exception {
        // No recognition is started first: a result alone turns into a call command, commandType
        // 1, carrying the number.
        phone.engine.results(CALL_BY_NUMBER);
        phone.settle();
        assertEquals(Arrays.asList("{\"raw\":\"打10086\",\"commandType\":1,\"commandParams\":{\"number\":\"10086\"}}"),
                sent(2002));
    }

    @Test
    public void job10CallByNameFindsTheContactsNumber() throws Exception {
        // Two contacts share the name that was asked for, and the number of the first one added,
        // 10010, is the one sent.
        phone.contacts.add("李四", "10000");
        phone.contacts.add("张三", "10010");
        phone.contacts.add("张三", "10011");
        phone.engine.results(CALL_BY_NAME);
        phone.settle();
        assertEquals(Arrays.asList("{\"raw\":\"打电话给张三\",\"commandType\":1,"
                + "\"commandParams\":{\"name\":\"张三\",\"number\":\"10010\"}}"), sent(2002));
    }

    @Test
    public void job11SearchAnswerForTheWatch() throws Exception {
        // Webtype watch yields commandType 2, with tts taken from ttsbody and commandParams taken
        // from formatted.
        phone.engine.results(String.format(SEARCH, "watch"));
        phone.settle();
        assertEquals(Arrays.asList("{\"raw\":\"天气\",\"commandType\":2,\"tts\":\"晴\",\"commandParams\":{\"type\":1}}"),
                sent(2002));
    }

    @Test
    public void job12SpeakWithProgress() throws Exception {
        assertEquals("{\"error\":0}", request(1002, "{\"id\":\"u1\",\"text\":\"你好\"}").body.toString());
        assertEquals("你好", phone.engine.spoken().get(0));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        // Progress goes out under op 2006 with the utterance id: status 1, then status 2.
        assertEquals(Arrays.asList("{\"id\":\"u1\",\"status\":1}", "{\"id\":\"u1\",\"status\":2}"), sent(2006));
    }

    @Test
    public void job13RecognitionStartsWithoutATokenWhenTheServerIsUnreachable() throws Exception {
        // No token server answers in the test, so the recognizer starts anyway, with the token
        // extra present but null.
        Intent intent = startRecognition(1);
        assertTrue(intent.hasExtra("baidu.speechengine.extra.ACCESS_TOKEN"));
        assertNull(intent.getStringExtra("baidu.speechengine.extra.ACCESS_TOKEN"));
    }
}
