/*
 * Holder of a parsed intent: a numeric type (1 from the telephone handler, 2 from search),
 * optional speech text and a JSON payload.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import org.json.JSONObject;

public class IntentResult{
	private short type;
	private String ttsText;
	private JSONObject data;
	public IntentResult(short type,String ttsText,JSONObject data){
		this.type = type;
		this.ttsText = ttsText;
		this.data = data;
	}
	public short getType() {
		return type;
	}
	public  JSONObject getData(){
		return data;
	}
	public String getTtsText(){return ttsText;}
}
