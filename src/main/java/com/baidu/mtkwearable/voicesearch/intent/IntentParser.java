/*
 * Contract for turning a recognition JSON into an IntentResult, returning null when the input is
 * not one this parser handles.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单的intent指令解析器
 */
public interface IntentParser {
	public IntentResult parse(Context context, JSONObject json)
			throws JSONException;
}
