/*
 * Turns a "call" intent into a type-1 result whose data holds the number and, when found, the
 * contact name, filling the missing half through ContactResolver. A number in the request takes
 * priority over a name. Without either, or for any other intent, the result is null.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TelephoneIntentHandler implements IntentParser {

    @Override
    public IntentResult parse(Context context, JSONObject json) throws JSONException {
        String intent = json.optString("intent");
        JSONObject object = json.optJSONObject("object");
        if ("call".equals(intent) && object != null) {
            String name = object.optString("name");
            String number = object.optString("number");
            // Number path: the result keeps the given number even if no contact has it, and adds
            // the first matching name when one exists.
            if (!TextUtils.isEmpty(number)) {
                JSONObject result = new JSONObject();
                ArrayList<String> names = new ContactResolver(context).findNamesByNumber(number);
                if (names != null && names.size() > 0) {
                    result.put("name", names.get(0));
                }
                result.put("number", number);
                return new IntentResult((short) 1,null,result);
            } else if (!TextUtils.isEmpty(name)) {
               return lookupByName(context,name);
            }
        }
        return null;
    }

    private IntentResult lookupByName(Context context,String name) throws JSONException {
        // Exact-name match; only the first number found is used, and no match gives null.
        ArrayList<String> numbers = new ContactResolver(context).findNumbersByName(name);
        if (numbers != null && numbers.size() > 0) {
            JSONObject result = new JSONObject();
            result.put("name", name);
            result.put("number", numbers.get(0));
            return new IntentResult((short) 1,null,result);
        }
        return null;
    }
}
