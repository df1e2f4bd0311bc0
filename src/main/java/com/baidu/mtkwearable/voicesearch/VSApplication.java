/*
 * Initializes VoiceSearch2 at process start with null keys and the application context.
 */
package com.baidu.mtkwearable.voicesearch;

import android.app.Application;

public class VSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		VoiceSearch2.init(null,null,getApplicationContext());
	}
}
