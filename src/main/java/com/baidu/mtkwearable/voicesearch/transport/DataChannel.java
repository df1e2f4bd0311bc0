/*
 * Moves packets between this process and a paired device over Android broadcasts. Outgoing packets
 * are serialized, prefixed with a plain-text header and broadcast. Incoming raw bytes, delivered
 * from outside through receive, are parsed and passed to the single registered listener, which is
 * the MessageManager in this program.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataChannel {
    private static final String TAG = "dataChannel";
    private Context context;

    private DataListener listener;

    public DataChannel(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    public void send(DataPacket data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "send data " + data);
        }
        sendBytes(data.buffer);
        // The packet's own onSent hook runs only after the broadcast has been handed to the
        // system.
        data.onSent();
    }

    /**
     * The wire frame is an ASCII header of two fixed tags, the number 3, a 0 and the data length,
     * each followed by a space, with the raw bytes after it. For 100 data bytes the header ends
     * with "0 100 ".
     */
    protected void sendBytes(byte[] data) {
        String aHeader = String.format("%1$s %2$s 3 %3$d %4$d ", "mtk_duvoice", "mtk_duvoice", 0,
                data.length);
        byte[] buffer = new byte[aHeader.getBytes().length + data.length];

        System.arraycopy(aHeader.getBytes(), 0, buffer, 0, aHeader.getBytes().length);
        System.arraycopy(data, 0, buffer, aHeader.getBytes().length, data.length);

        Intent intent = new Intent("com.mtk.ACTION_BLUETOOTH_SEND_MREE_CMD");
        intent.putExtra("EXTRA_DATA", buffer);
        // Lets the broadcast also reach receivers in apps that are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    public void receive(byte[] data) {
        DataPacket packet = DataPacket.parse(data);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "receive data " + packet);
        }

        // With no listener set, a parsed packet is silently discarded.
        if (listener != null) {
            listener.onPacket(packet);
        }
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public interface DataListener {
        void onPacket(DataPacket packet);
    }
}
