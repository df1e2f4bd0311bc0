/*
 * Runs as a started service that handles voice-data intents off the main thread and forwards their
 * payload to the VoiceSearch2 channel. onCreate starts a dedicated HandlerThread, and each start
 * request is wrapped in a Message and queued on it, so intents are handled one at a time in
 * arrival order. handleDuVoiceIntent reads the payload length from the fourth space-separated
 * field of the data's text form, then takes that many bytes from the end. onDestroy quits the
 * looper, which discards intents that are still queued.
 */
package com.baidu.mtkwearable.voicesearch;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class BtNotifyListenerService extends Service {
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            handleDuVoiceIntent(intent);
        }
    }

    /**
     * Both are set once in onCreate; onStart and onDestroy rely on onCreate having run first.
     */
    private volatile Looper looper;
    private volatile ServiceHandler handler;

    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("BtNotifyListenerService");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        if (Log.isLoggable("BtListenerService", Log.DEBUG)) {
            Log.d("BtListenerService", "onCreate");
        }
    }

    public void onStart(Intent intent, int startId) {
        // arg1 carries startId, but handleMessage reads only obj.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        looper.quit();
        if (Log.isLoggable("BtListenerService", Log.DEBUG)) {
            Log.d("BtListenerService", "onDestroy");
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Intents with any other action are ignored.
     */
    private void handleDuVoiceIntent(Intent intent) {
        String action = intent.getAction();

        if ("mtk_duvoice".equals(action)) {
            byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
            if (data != null) {
                if (Log.isLoggable("BtListenerService", Log.VERBOSE)) {
                    Log.v("BtListenerService",
                            "data length is " + data.length + " "
                                    + Utils.toHexString(data));
                }
                // The fourth space-separated field holds the payload length at the end of the data
                String dataStr = new String(data);
                // The text is built with the default charset. Example: the text a b c 3 xyz splits
                // into five fields, field four is 3, and the payload is the last three bytes, xyz.
                String[] dataArr = dataStr.split(" ");
                int payloadLen = -1;
                if (dataArr.length > 3) {
                    try {
                        payloadLen = Integer.parseInt(dataArr[3]);
                    } catch (NumberFormatException e) {
                        payloadLen = -1;
                    }
                }
                // A missing, non-numeric, negative or oversized length is rejected, which also
                // keeps the copy's start index data.length - payloadLen at zero or above.
                if (payloadLen < 0 || payloadLen > data.length) {
                    Log.w("BtListenerService", "invalid payload length in data");
                    return;
                }
                byte[] payload = Arrays.copyOfRange(data, data.length - payloadLen,
                        data.length);

                // Runs on the handler thread, not the main thread.
                VoiceSearch2.getChannel().receive(payload);
            } else {
                Log.w("BtListenerService", "receive data is null");
            }
        }
    }
    
    
}
