/*
 * Receives Bluetooth connection and voice-data broadcasts, and forwards each voice-data payload
 * straight to the VoiceSearch2 channel inside onReceive. Payload extraction is the same as in
 * BtNotifyListenerService: the length comes from the fourth space-separated field and the payload
 * is that many trailing bytes. The two connection-state actions are matched but do nothing.
 */
package com.baidu.mtkwearable.voicesearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class BtNotifyReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if("com.mtk.QUERY_BLUETOOTH_CONNECTION_TRUE".equals(action)){
        	
        }else if("com.mtk.QUERY_BLUETOOTH_CONNECTION_FALSE".equals(action)){
        	
        }else if("mtk_duvoice".equals(action)){
        	byte[] data = intent.getByteArrayExtra("EXTRA_DATA");

            if (data == null) {
                Log.w("BtNotifyReceiver", "receive data is null");
            } else {
                if (Log.isLoggable("BtNotifyReceiver", Log.VERBOSE)) {
                    Log.v("BtNotifyReceiver",
                            "data length is " + data.length + " "
                                    + Utils.toHexString(data));
                }
                // The fourth space-separated field holds the payload length at the end of the data
                String dataStr = new String(data);
                // Example: for the text p q r 0 the length is 0, and an empty payload is
                // forwarded.
                String[] dataArr = dataStr.split(" ");
                int payloadLen = -1;
                if (dataArr.length > 3) {
                    try {
                        payloadLen = Integer.parseInt(dataArr[3]);
                    } catch (NumberFormatException e) {
                        payloadLen = -1;
                    }
                }
                // Rejecting lengths above data.length keeps the copy start at zero or above;
                // invalid data is only logged.
                if (payloadLen < 0 || payloadLen > data.length) {
                    Log.w("BtNotifyReceiver", "invalid payload length in data");
                } else {
                    byte[] payload = Arrays.copyOfRange(data, data.length - payloadLen,
                            data.length);

                    VoiceSearch2.getChannel().receive(payload);
                }
            }
        }
        
        // Logged for every intent, including the actions that do nothing.
        if (Log.isLoggable("BtNotifyReceiver", Log.DEBUG)) {
			Log.d("BtNotifyReceiver", "BtNotifyReceiver receive intent:" + intent);
		}
    }
}
