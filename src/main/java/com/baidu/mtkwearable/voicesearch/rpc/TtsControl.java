/*
 * Speaks text for the peer through the platform TextToSpeech engine on opcode 1002 and reports
 * each utterance's progress back with opcode 2006. The request carries an utterance id and text.
 * The reply holds the speak result under "error". Status messages use 1 for start, 2 for done and
 * 3 for error, keyed by the same id.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.mtkwearable.voicesearch.VoiceSearch2;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsControl implements OpHandler {
    private RpcClient client;
    private TextToSpeech tts;
    /**
     * Written by the init callback and read by invoke on another thread, hence volatile; false
     * until initialization succeeds.
     */
    private volatile boolean ready;

    @Override
    public int[] getOpCodes() {
        return new int[]{1002};
    }

    public TtsControl() {
        tts = new TextToSpeech(VoiceSearch2.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
            }
        }, "com.baidu.android.speechengine");

        client = VoiceSearch2.getDispatcher();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
             @Override
             public void onStart(String s) {
                 sendStatus(s, 1);
             }

             @Override
             public void onError(String s) {
                 sendStatus(s, 3);
             }

             @Override
             public void onDone(String s) {
                 sendStatus(s, 2);

             }
         });
    }

    private void sendStatus(String id, int status) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.invoke(2006, object);
    }

    @Override
    public JSONObject invoke(int opCode, byte[] body) throws IllegalArgumentException {
        JSONObject json = null;
        try {
            json = JsonCodec.decode(body);
        } catch (IOException e) {
            e.printStackTrace();
            // Undecodable bodies get a null result, which the server sends as an empty body.
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject result = new JSONObject();
        // Stays -1 when the engine is not ready, so the reply reports failure without speaking.
        int status = -1;
        if (ready) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, json.optString("id"));
            // QUEUE_FLUSH drops anything still queued, so a new request interrupts the current
            // utterance.
            status = tts.speak(json.optString("text"), TextToSpeech.QUEUE_FLUSH, params);
        }
        try {
            result.put("error", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any non-zero result, including the not-ready -1, is also sent to the peer as an error
        // status for that id.
        if (status != 0) {
            sendStatus(json.optString("id"), 3);
        }
        return result;
    }
}
