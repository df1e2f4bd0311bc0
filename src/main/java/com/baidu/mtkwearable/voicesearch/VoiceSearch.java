/*
 * Passes its keys and context unchanged to VoiceSearch2.init and does nothing else.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.Context;

public class VoiceSearch {

    public static final void init(String apiKey, String secretKey,
            Context applicationContext) {
    	
    	VoiceSearch2.init(apiKey, secretKey, applicationContext);
    }
}
