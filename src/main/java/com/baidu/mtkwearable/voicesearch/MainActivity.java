/*
 * Shows a demo screen whose buttons send canned recognition results to the dispatcher, so the
 * result path can be exercised without speech. onCreate fetches the dispatcher from VoiceSearch2.
 * onClick builds one result JSON per button and invokes it with code 2002, the same code
 * SpeechRecognitionHandler uses for parsed commands.
 */
package com.baidu.mtkwearable.voicesearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.szfunyundevice.btnotification.R;

import com.baidu.mtkwearable.voicesearch.rpc.RpcClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Fixed sample results in the same raw, commandType and commandParams shape that
	 * SpeechRecognitionHandler builds.
	 */
	private String stockJsonSample = "{\"commandParams\":{\"type\":2,\"data\":{\"text1_color\":\"#000000\",\"text1_size\":\"中\",\"text0_color\":\"#ffffff\",\"text0\":\"股票\",\"text3_color\":\"#34A53C\",\"text3_size\":\"中\",\"text3\":\"-0.03(-0.39%)\",\"text2_size\":\"中\",\"text1\":\"中国石油[601857]\",\"text2\":\"7.64\",\"text2_color\":\"#34A53C\",\"text0_size\":\"中\"},\"time\":1400764529},\"raw\":\"中国石油\",\"commandType\":2}";
	private String lunarJsonSample = "{\"commandParams\":{\"type\":4,\"data\":{\"text1_color\":\"#000000\",\"text1_size\":\"中\",\"text0_color\":\"#ffffff\",\"text0\":\"农历\",\"text2_size\":\"中\",\"text1\":\"2014年5月20日\",\"text2\":\"甲午年 【马年】\n四月廿二\",\"text2_color\":\"#DC3618\",\"text0_size\":\"中\"},\"time\":\"1400642409\"},\"raw\":\"五月二十日农历\",\"commandType\":2}";
	
	/**
	 * Set in onCreate; onClick relies on it being set.
	 */
	RpcClient resultCallback;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        resultCallback = VoiceSearch2.getDispatcher();
    }

    /**
     * For a view id outside the switch, or if a sample fails to parse, result stays an empty
     * object and is still sent.
     */
    public void onClick(View view){
    	
    	JSONObject result = new JSONObject();
    	
    	try {
    		switch(view.getId()){
    		// Builds a call command by hand with raw text, commandType 1, tts text and name and
    		// number parameters.
    		case R.id.btn_intent:
    			result.put("raw", "打电话给张三");
                result.put("commandType", 1);
                result.put("tts", "打电话给张三");

    			JSONObject cmdParams = new JSONObject();
                cmdParams.put("name", "张三");
                cmdParams.put("number", "10010");
                result.put("commandParams", cmdParams);
    			break;
    		case R.id.btn_lunar:
    			result = new JSONObject(lunarJsonSample);
    			break;
    		case R.id.btn_stock:
    			result = new JSONObject(stockJsonSample);
    			break;
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	resultCallback.invoke(2002, result);
    }
    
}
