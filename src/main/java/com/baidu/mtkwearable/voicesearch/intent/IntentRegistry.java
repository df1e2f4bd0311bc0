/*
 * Maps an intent type string to the parser that handles it; the table is filled once in the
 * constructor.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import java.util.HashMap;

/**
 * 意图注册器
 */
public class IntentRegistry {
    private HashMap<String, IntentParser> handlers = new HashMap<String, IntentParser>();

    public IntentRegistry() {
        handlers.put("telephone", new TelephoneIntentHandler());
        handlers.put("search",new SearchIntentHandler());
    }

    public IntentParser findHandler(String type) {
        // Unregistered types fall back to the "default" key; with only telephone and search stored
        // here, that lookup returns null.
        if (!handlers.containsKey(type)) {
            type = "default";
        }
        return handlers.get(type);
    }
}
