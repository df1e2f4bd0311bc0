/*
 * Recognizes search answers for the watch: commandcontent.webtype must equal "watch" and
 * commandcontent.formatted must be an object, otherwise null is returned.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchIntentHandler implements IntentParser {
    @Override
    public IntentResult parse(Context context, JSONObject json) throws JSONException {
        JSONObject object = json.optJSONObject("commandcontent");
        if(object != null && "watch".equals(object.optString("webtype"))){
            JSONObject data = object.optJSONObject("formatted");
            if(data != null){
                // Type 2 with ttsbody as speech text; optString gives an empty string when ttsbody
                // is absent.
                return new IntentResult((short) 2,object.optString("ttsbody"),data);
            }
        }
        return null;
    }
}
