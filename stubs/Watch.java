/*
 * Stand-in for the watch and its Bluetooth notification app. It frames requests as that app
 * delivers them (header, packets of 1024-byte chunks, message, JsonCodec body) and sends them as
 * the mtk_duvoice broadcast or as a start of BtNotifyListenerService. It reads every message the
 * phone app sends back, and answers each request of the app with a status-0 response.
 */
package stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.baidu.mtkwearable.voicesearch.rpc.JsonCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class Watch {
    public static final String SEND_ACTION = "com.mtk.ACTION_BLUETOOTH_SEND_MREE_CMD";
    private static final int CHUNK = 1024;

    /** A message as the watch reads it. */
    public static class Msg {
        public final boolean request;
        public final int op;
        public final short seq;
        public final byte status;
        public final JSONObject body;

        Msg(boolean request, int op, short seq, byte status, JSONObject body) {
            this.request = request;
            this.op = op;
            this.seq = seq;
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return String.format("%s op=%d seq=%d status=%d %s", request ? "request" : "response",
                    op, seq, status, body);
        }
    }

    private final Context context;
    private short nextSeq = 1;
    private final Map<Integer, byte[][]> partial = new HashMap<Integer, byte[][]>();
    /** Every message the app sent to the watch, in order. */
    public final List<Msg> received = new ArrayList<Msg>();
    private ServiceController<?> service;

    public Watch(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onAppData(intent.getByteArrayExtra("EXTRA_DATA"));
            }
        }, new IntentFilter(SEND_ACTION), Context.RECEIVER_EXPORTED);
    }

    /** Sends request op with body from the watch; returns its seq. */
    public short send(int op, JSONObject body, boolean throughService) throws Exception {
        return send(op, JsonCodec.encode(body), throughService);
    }

    public short send(int op, byte[] body, boolean throughService) throws Exception {
        short seq = nextSeq++;
        deliverMessage(seq, message(seq, op, (byte) 1, (byte) 0, body), throughService);
        return seq;
    }

    /** Splits a message into packets of the app's DataPacket layout and delivers each. */
    private void deliverMessage(short seq, byte[] message, boolean throughService) {
        short total = (short) Math.max(1, (message.length + CHUNK - 1) / CHUNK);
        for (short i = 0; i < total; i++) {
            byte[] chunk = Arrays.copyOfRange(message, i * CHUNK, Math.min(message.length, (i + 1) * CHUNK));
            ByteBuffer packet = ByteBuffer.allocate(16 + chunk.length);
            packet.putInt(seq).putShort(i).putShort(total).putInt(chunk.length).putInt(0).put(chunk);
            deliver(frame(packet.array()), throughService);
        }
    }

    /** The Bluetooth app's framing: the fourth space-separated field is the payload length. */
    public static byte[] frame(byte[] payload) {
        byte[] header = ("mtk_duvoice mtk_duvoice 3 " + payload.length + " ").getBytes();
        byte[] data = Arrays.copyOf(header, header.length + payload.length);
        System.arraycopy(payload, 0, data, header.length, payload.length);
        return data;
    }

    /** Delivers EXTRA_DATA as it is, by broadcast or by starting the listener service. */
    public void deliver(byte[] data, boolean throughService) {
        Intent intent = new Intent("mtk_duvoice").putExtra("EXTRA_DATA", data);
        if (!throughService) {
            context.sendBroadcast(intent);
            return;
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
        Intent started = shadowOf((Application) context).getNextStartedService();
        ResolveInfo info = context.getPackageManager().resolveService(started, 0);
        if (info == null) {
            throw new IllegalStateException("no service handles " + started);
        }
        started.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (service == null) {
            service = Robolectric.buildService(serviceClass(info.serviceInfo.name), started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] message(short seq, int op, byte type, byte status, byte[] body) {
        ByteBuffer buffer = ByteBuffer.allocate(20 + body.length);
        buffer.putShort(seq).putShort((short) 0).putInt(op).put(type).put(status).putInt(body.length);
        buffer.position(20);
        buffer.put(body);
        return buffer.array();
    }

    private void onAppData(byte[] data) {
        // The phone's send command: "mtk_duvoice mtk_duvoice 3 0 LENGTH " and the packet.
        String[] fields = new String(data).split(" ");
        int length = Integer.parseInt(fields[4]);
        ByteBuffer packet = ByteBuffer.wrap(data, data.length - length, length);
        int msgId = packet.getInt();
        short index = packet.getShort();
        short total = packet.getShort();
        byte[] chunk = new byte[packet.getInt()];
        packet.getInt();
        packet.get(chunk);
        byte[][] parts = partial.get(msgId);
        if (parts == null) {
            parts = new byte[total][];
            partial.put(msgId, parts);
        }
        parts[index] = chunk;
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
            whole.write(part, 0, part.length);
        }
        partial.remove(msgId);
        onAppMessage(ByteBuffer.wrap(whole.toByteArray()));
    }

    private void onAppMessage(ByteBuffer buffer) {
        short seq = buffer.getShort();
        buffer.getShort();
        int op = buffer.getInt();
        byte type = buffer.get();
        byte status = buffer.get();
        byte[] body = new byte[buffer.getInt()];
        buffer.position(20);
        buffer.get(body);
        Msg msg;
        try {
            msg = new Msg(type == 1, op, seq, status, JsonCodec.decode(body));
        } catch (Exception e) {
            throw new IllegalStateException("undecodable body from the app", e);
        }
        received.add(msg);
        if (msg.request) {
            deliverMessage(seq, message(seq, op, (byte) 2, (byte) 0, new byte[0]), false);
        }
    }

    /** The bundle encoding that op 1003 carries: key, type tag 0 (bytes), length, value. */
    public static byte[] audioBody(byte[] audio) {
        byte[] key = "data".getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(4 + key.length + 1 + 4 + audio.length);
        buffer.putInt(key.length).put(key).put((byte) 0).putInt(audio.length).put(audio);
        return buffer.array();
    }
}
