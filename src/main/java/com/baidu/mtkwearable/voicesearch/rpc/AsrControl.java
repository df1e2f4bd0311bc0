/*
 * Handles speech-recognition requests from the peer: opcode 1001 carries start, stop or cancel
 * commands and opcode 1003 carries audio chunks for the current session. Commands are replayed on
 * the main looper, where the SpeechRecognizer is driven. When audio comes through a pipe, a random
 * session id ties the pipe, the audio writes and the status messages sent back with opcode 2007
 * together. The recognition listener also reports end of audio as status 2 and refreshes the
 * access token on one specific error code.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.AudioTransport;
import com.baidu.mtkwearable.voicesearch.SpeechRecognitionHandler;
import com.baidu.mtkwearable.voicesearch.TokenManager;
import com.baidu.mtkwearable.voicesearch.VoiceSearch2;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrControl implements OpHandler {
	private TokenManager tokenManager;
	private static final int[] opCodes = { 1001, 1003 };
	private SpeechRecognizer recognizer;
	private Handler mainHandler;
	private RpcClient rpcClient;
	private String userAgent;
	private RecognitionListener recognitionListener;
	/**
	 * Set by a pipe-based start and cleared by stop or cancel; null means audio is not arriving
	 * through a pipe.
	 */
	private String sessionId;

	public AsrControl(SpeechRecognizer recognizer, Looper mainLooper) {
		this.recognizer = recognizer;
		rpcClient = VoiceSearch2.getDispatcher();
		mainHandler = new Handler(mainLooper);
		tokenManager = new TokenManager(VoiceSearch2.APIKEY,
				VoiceSearch2.SECRETKEY);
		// Started at construction; each start request reads whatever token the manager holds at
		// that moment.
		tokenManager.fetchTokenAsync();
		recognitionListener = new SpeechRecognitionHandler(rpcClient,
				VoiceSearch2.getContext()) {
			@Override
			public void onError(int error) {
				// this error code triggers a new token request
				if (error == 339972) {
					tokenManager.fetchTokenAsync();
				}
				// Status 2 tells the peer that audio for this session has ended; sessionId itself
				// is cleared only by a stop or cancel request.
				if (sessionId != null) {
					sendStatus(sessionId, 2, 0);
				}
				super.onError(error);
			}

			@Override
			public void onEndOfSpeech() {
				if (sessionId != null) {
					sendStatus(sessionId, 2, 0);
				}
				super.onEndOfSpeech();
			}
		};
		this.recognizer.setRecognitionListener(recognitionListener);
	}

	@Override
	public int[] getOpCodes() {
		return opCodes;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public JSONObject invoke(int opCode, byte[] body)
			throws IllegalArgumentException {
		JSONObject jsonObject = null;
		if (opCode == 1001) {
			try {
				jsonObject = JsonCodec.decode(body);
				if (Log.isLoggable("ASRControl", Log.DEBUG)) {
					Log.d("ASRControl",
							"onInvoke code is " + opCode + " "
									+ jsonObject.toString());
				}
				// handleAsrAction only posts work and returns null, which the server encodes as an
				// empty body; its IllegalArgumentException is not caught here and reaches the
				// caller.
				jsonObject = handleAsrAction(jsonObject);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (opCode == 1003) {
			try {
				// The body is a bundle whose "data" byte array is written to the current session's
				// pipe; any failure leaves the result null.
				byte[] data = AudioTransport.decodeBundle(body).getByteArray("data");
				jsonObject = AudioTransport.writeAudioData(data, sessionId);
			} catch (Exception e) {
				// failures while passing audio on are ignored
			}
		}

		return jsonObject;
	}

	private JSONObject handleAsrAction(JSONObject jsonObject) {
		final int action = jsonObject.optInt("action");
		final int audioRecord = jsonObject.optInt("audioRecord");
		// optInt gives 0 for a missing action, so a request without one is rejected here, before
		// anything is posted.
		if (action < 1 || action > 3) {
			throw new IllegalArgumentException("invalid params " + jsonObject);
		}
		// SpeechRecognizer must be called on the main thread, so the command runs later on the
		// main looper and the reply does not wait for it.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (action) {
				case 1:
					Intent intent = new Intent(
							RecognizerIntent.ACTION_WEB_SEARCH);
					if (tokenManager != null) {
						intent.putExtra("baidu.speechengine.extra.ACCESS_TOKEN",
								tokenManager.getToken());
					}
					if (!TextUtils.isEmpty(userAgent)) {
						intent.putExtra("baidu.speechengine.extra.USER_AGENT", userAgent);
					}

					// Pipe mode: a fresh UUID names the session, the recognizer reads from that
					// pipe at 8000 Hz, and status 1 with sampleRate 8000 is sent to the peer.
					if (audioRecord == 2) { // 使用语音通道

						sessionId = UUID.randomUUID().toString();
						intent.putExtra("baidu.speechengine.extra.AUDIO_URI",
								AudioTransport.openAudioPipe(sessionId));
						intent.putExtra("baidu.speechengine.extra.SAMPLE_RATE",
								8000);
						recognizer.startListening(intent);
						sendStatus(sessionId, 1, 8000);
					} else {
						// Any other audioRecord value asks the engine for Bluetooth input; no
						// session id is created and no status is sent.
						intent.putExtra("baidu.speechengine.extra.BLUETOOTH", true);
						intent.putExtra("baidu.speechengine.extra.SAMPLE_RATE",
								8000);
						recognizer.startListening(intent);
					}
					break;
				case 2:
					// Stop ends listening, then closes the session's pipe and reports status 2
					// before forgetting the id.
					recognizer.stopListening();
					if (sessionId != null) {
						AudioTransport.closeAudio(sessionId);
						sendStatus(sessionId, 2, 0);
						sessionId = null;
					}
					break;
				case 3:
					// Cancel closes the pipe but sends no status message.
					recognizer.cancel();
					if (sessionId != null) {
						AudioTransport.closeAudio(sessionId);
						sessionId = null;
					}
					break;
				default:
					break;
				}
			}
		});
		return null;
	}

	private void sendStatus(String sessionId, int action, int sample) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("session", sessionId);
			jsonObject.put("action", action);
			// A sample of 0 leaves sampleRate out, as in the end-of-audio messages.
			if (sample != 0) {
				jsonObject.put("sampleRate", sample);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The returned Future is not kept, so an error reply from the peer is not seen here.
		rpcClient.invoke(2007, jsonObject);
	}

}
