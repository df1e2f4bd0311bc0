/*
 * Process-wide entry point that builds and wires the transport stack once. A speech recognizer is
 * bound to an explicit recognition service component. A DataChannel feeds packets to a
 * MessageManager, which both sends outgoing calls for an RpcClient and hands incoming requests to
 * an RpcServer. The RpcServer holds the ASR and TTS controls. init must run before any static
 * getter, because until then the shared instance is null.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.ComponentName;
import android.content.Context;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.baidu.mtkwearable.voicesearch.transport.DataChannel;
import com.baidu.mtkwearable.voicesearch.transport.MessageManager;
import com.baidu.mtkwearable.voicesearch.rpc.AsrControl;
import com.baidu.mtkwearable.voicesearch.rpc.RpcClient;
import com.baidu.mtkwearable.voicesearch.rpc.RpcServer;
import com.baidu.mtkwearable.voicesearch.rpc.TtsControl;

public class VoiceSearch2 {

    public static String APIKEY = "YOUR_API_KEY"; // apiKey

    public static String SECRETKEY = "YOUR_SECRET_KEY"; // secretKey

    private static VoiceSearch2 instance;

    private SpeechRecognizer recognizer;

    private RpcClient dispatcher;

    private MessageManager messageManager;

    private RpcServer stack;

    private Context context;

    private DataChannel channel;

    /**
     * Keeps the application context so the singleton does not hold an Activity. The channel's
     * listener must be set before traffic arrives, or received packets are dropped.
     */
    private VoiceSearch2(Context ctx) {
        this.context = ctx.getApplicationContext();
        recognizer = SpeechRecognizer.createSpeechRecognizer(context,
                new ComponentName("com.baidu.android.speechengine",
                        "com.baidu.android.speechengine.BDRecognitionService"));

        channel = new DataChannel(this.context);
        messageManager = new MessageManager(channel);
        channel.setListener(messageManager);
        dispatcher = new RpcClient(messageManager);
        stack = new RpcServer();
    }

    public static final Context getContext() {
        return instance.context;
    }

    // Sets up the main components.
    private void setup() {
        AsrControl asr = new AsrControl(recognizer, context.getMainLooper());
        asr.setUserAgent("Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; MTK Watch v1.0 Build/GRJ22) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        // Registration happens before the server is installed as the message handler, so incoming
        // requests always find both controls.
        stack.register(asr);
        stack.register(new TtsControl());
        // Incoming request messages are passed to this server on the receive thread, and its reply
        // is sent back without retries.
        messageManager.setHandler(stack);
    }

    /**
     * Non-empty keys replace the static ones on every call, even after the instance exists, while
     * the instance and its setup are created only on the first call. Synchronization keeps two
     * concurrent first calls from building two stacks.
     */
    static synchronized void init(String apiKey, String secretKey, Context ctx) {
        if (!TextUtils.isEmpty(apiKey)) {
            VoiceSearch2.APIKEY = apiKey;
        }

        if (!TextUtils.isEmpty(secretKey)) {
            VoiceSearch2.SECRETKEY = secretKey;
        }

        if (instance == null) {
            instance = new VoiceSearch2(ctx);
            instance.setup();
        }

    }

    public static final RpcClient getDispatcher() {
        return instance.dispatcher;
    }

    public static final DataChannel getChannel() {
        return instance.channel;
    }
}
