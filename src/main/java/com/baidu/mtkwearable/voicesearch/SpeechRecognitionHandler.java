/*
 * Turns SpeechRecognizer callbacks into numbered RPC calls on the given client: status changes go
 * out as 2001, a matched command as 2002 and errors as 2003. onResults takes the first hypothesis
 * and parses it on a background AsyncTask thread, treating the text as JSON that wraps a second
 * JSON string under json_res. The first entry of results, or else of commandlist, picks a handler
 * from IntentRegistry by its domain or command type, and the handler's IntentResult is packed into
 * the 2002 payload. Every failure along that path, including an empty hypothesis list, reports
 * ERROR_NO_MATCH through onError.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.intent.IntentRegistry;
import com.baidu.mtkwearable.voicesearch.intent.IntentResult;
import com.baidu.mtkwearable.voicesearch.rpc.RpcClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognitionHandler implements RecognitionListener {

	private RpcClient resultCallback;
	
    private IntentRegistry commandRegistry = new IntentRegistry();
    
    private Context appContext;
    
	public SpeechRecognitionHandler(RpcClient resultCallback,Context context) {
		super();
		this.resultCallback = resultCallback;
		// Keeps the application context rather than the one passed in, so a passed Activity is not
		// retained.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Takes alternating key and value arguments: ("status", 1) gives {"status":1}. A JSONException
	 * stops filling, but the partly filled object is still returned.
	 */
	private JSONObject buildJsonParams(Object... params) {
		JSONObject object = new JSONObject();
		try {
			for(int i=0;i<params.length;){
				String key = params[i++].toString();
				Object value = params[i++];
				object.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	@Override
	public void onReadyForSpeech(Bundle params) {
		// Status 1 marks ready for speech, 2 the beginning of speech and 3 its end.
		resultCallback.invoke(2001, buildJsonParams("status",
				1));
	}

	@Override
	public void onBeginningOfSpeech() {
		resultCallback.invoke(2001, buildJsonParams("status",
				2));

	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}

	@Override
	public void onEndOfSpeech() {
		resultCallback.invoke(2001, buildJsonParams("status",
				3));
	}

	@Override
	public void onError(int error) {
		// Carries the SpeechRecognizer error constant it was given.
		resultCallback.invoke(2003, buildJsonParams("code",
				error));
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> list = results.getStringArrayList("results_recognition");
		if(list!=null && list.size()>0){
			final String text = list.get(0);
			// Parsing and the handler's parse run off the callback thread, so the 2002 or 2003
			// call is made from that background thread.
			AsyncTask.execute(new Runnable() {
				
				@Override
				public void run() {
					parseRecognitionResult(text);
				}
			});
			
		}else{
			onError(SpeechRecognizer.ERROR_NO_MATCH);
		}
	}

	
	private void parseRecognitionResult(String intentResult)
	{
         JSONObject intentResultObj = null;
         String cmdType = null;
         String rawText = null;
         try {
             // Expected shape is an outer object whose json_res string is itself JSON holding
             // raw_text and either results or commandlist.
             JSONObject txtResult = new JSONObject(intentResult);
             String jsonResult = txtResult.optString("json_res");
             txtResult = new JSONObject(jsonResult);
             rawText = txtResult.optString("raw_text");
             JSONArray domainResult = txtResult.optJSONArray("results");
             if (domainResult != null && domainResult.length() > 0) {
                 intentResultObj = domainResult.optJSONObject(0);
                 // When both lists are non-empty, results wins over commandlist.
                 cmdType = intentResultObj.optString("domain");
             } else {
                 JSONArray cmdResult = txtResult.optJSONArray("commandlist");
                 if (cmdResult != null && cmdResult.length() > 0) {
                     intentResultObj = cmdResult.optJSONObject(0);
                     cmdType = intentResultObj.optString("commandtype");
                 }
             }
         } catch (JSONException e) {
             // On a parse failure cmdType stays null and is still looked up below.
             e.printStackTrace();
         }

         if (commandRegistry.findHandler(cmdType) != null) {
             try {
                 IntentResult intent = commandRegistry.findHandler(cmdType).parse(appContext, intentResultObj);
                 if (intent != null) {
                     JSONObject jsonParams = new JSONObject();

                     // raw, tts and commandParams are added only when non-empty; commandType is
                     // always present.
                     if (!TextUtils.isEmpty(rawText)) {
                         jsonParams.put("raw", rawText);
                     }

                     jsonParams.put("commandType", intent.getType());
                     if (!TextUtils.isEmpty(intent.getTtsText())) {
                         jsonParams.put("tts", intent.getTtsText());
                     }
                     if (intent.getData() != null
                             && intent.getData().length() > 0) {
                         jsonParams.put("commandParams", intent.getData());
                     }
                     
                     resultCallback.invoke(2002,jsonParams);
                     
                 } else {
                     onError(SpeechRecognizer.ERROR_NO_MATCH);
                 }
             } catch (Exception e) {
                 // Any exception from the handler or from building the JSON is logged and reported
                 // as ERROR_NO_MATCH.
                 Log.e("RecognitionListener", e.getMessage(), e);
                 onError(SpeechRecognizer.ERROR_NO_MATCH);
             }
         } else {
             onError(SpeechRecognizer.ERROR_NO_MATCH);
         }
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

}
