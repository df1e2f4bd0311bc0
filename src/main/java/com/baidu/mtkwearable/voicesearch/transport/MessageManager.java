/*
 * Turns messages into chunked packets and packets back into messages, using one sending thread and
 * one receiving thread. A call with a callback is stored by sequence number and re-sent on the
 * sender thread until a response with the same seq arrives or the retry intervals run out.
 * Incoming packets are reassembled on the receiver thread; complete requests go to the
 * ResponseHandler and its reply is sent once, while complete responses wake the matching pending
 * call. exchange wraps this in a blocking call.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class MessageManager implements DataChannel.DataListener, SyncTransport {
    private static final String TAG = "MessageManager";

    private Handler receiveHandler;

    private Handler sendHandler;

    private HandlerThread receiveThread = new HandlerThread("DataReceiver");

    private HandlerThread sendThread = new HandlerThread("MessageSender");

    // 接收消息的缓存
    private SparseArray<Reassembler> reassemblers = new SparseArray<Reassembler>();

    // 发送消息的缓存
    private SparseArray<SendTask> pendingTasks = new SparseArray<SendTask>();

    // 重试间隔的集合
    private int[] retryIntervals = {1000};

    private DataChannel channel;

    /**
     * Must be set before any request message arrives, because incoming requests are passed
     * straight to it.
     */
    private ResponseHandler handler;

    public MessageManager(DataChannel dataChannel) {
        this.channel = dataChannel;

        // 初始化接收消息的handlerThread
        receiveThread.start();
        receiveHandler = new Handler(receiveThread.getLooper());

        sendThread.start();
        // 初始化发送消息管理的的sendHandler
        sendHandler = new Handler(sendThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                SendTask taskInfo = (SendTask) msg.obj;
                if (Log.isLoggable("SenderHandler", Log.DEBUG)) {
                    Log.d("SenderHandler", "send Message task" + taskInfo);
                }
                // A task with no callback is a reply, so it goes out once and is never tracked.
                if (taskInfo.callback == null) {
                    sendChunks(taskInfo.request);
                } else if (taskInfo.sendCount < taskInfo.intervalCount) {
                    sendChunks(taskInfo.request);
                    Message toSend = Message.obtain(sendHandler, taskInfo.request.getSeq(), taskInfo);
                    sendHandler.sendMessageDelayed(toSend, taskInfo.intervals[taskInfo.sendCount]);
                    ++taskInfo.sendCount;
                } else {
                    synchronized (pendingTasks) {
                        pendingTasks.remove(taskInfo.request.getSeq());
                    }
                    if (taskInfo.callback != null) {
                        taskInfo.callback.onError(taskInfo.request, new IOException("网络超时."));
                    }
                }
                super.handleMessage(msg);
            }

            private void sendChunks(Message2 msg) {
                // Splits the encoded message into CHUNK_SIZE pieces that all carry the message seq
                // as msgId. A 2500-byte encoding gives total 3 and chunks of 1024, 1024 and 452
                // bytes. copyOf trims the last chunk to the bytes actually read.
                short total = (short) Math.ceil(msg.getEncoded().length / (double) CHUNK_SIZE);
                short index = 0;
                ByteArrayInputStream stream = new ByteArrayInputStream(msg.getEncoded());
                byte[] buffer = new byte[CHUNK_SIZE];
                try {
                    int r = 0;
                    while ((r = stream.read(buffer)) > 0) {
                        DataPacket pkg = DataPacket.create(msg.getSeq(), index++, total, Arrays.copyOf(buffer, r));
                        channel.send(pkg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void setHandler(ResponseHandler stack) {
        this.handler = stack;
    }

    /*
     * 同步执行的接口，当前线程阻塞知道reponse获取或者抛出异常
     */
    @Override
    public Message2 exchange(Message2 msg) throws IOException, InterruptedException {
        SyncCallback syncCallback = new SyncCallback();
        // enqueue runs while this lock is held, and the callback methods need the same lock, so a
        // reply cannot notify before wait has released it. The calling thread blocks until
        // onResponse or onError.
        synchronized (syncCallback) {
            enqueue(msg, syncCallback, retryIntervals);
            syncCallback.wait();
            if (syncCallback.error != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "send message error", syncCallback.error);
                }
                throw syncCallback.error;
            } else {
                return syncCallback.response;
            }
        }
    }

    /**
     * Only tracked tasks need intervals, so a callback without at least one interval is rejected
     * before anything is queued. The task is posted under the seq as its message code, the same
     * code later used to cancel retries.
     */
    private void enqueue(Message2 msg, Callback callback, int[] retryIntervals) {
        SendTask taskInfo = new SendTask(msg, callback, retryIntervals);
        if (callback != null) {
            if (retryIntervals == null || retryIntervals.length <= 0) {
                throw new IllegalArgumentException("at least 1 interval needed when listener is not null. intervals now: " + retryIntervals);
            }
            synchronized (this.pendingTasks) {
                this.pendingTasks.put(msg.getSeq(), taskInfo);
            }
        }

        Message.obtain(this.sendHandler, msg.getSeq(), taskInfo).sendToTarget();
    }

    @Override
    protected void finalize() throws Throwable {
        receiveThread.quit();
        sendThread.quit();
        super.finalize();
    }

    @Override
    public void onPacket(final DataPacket packet) {
        // All reassembly runs on the receive thread, so the reassemblers table is only touched
        // from that one thread. Chunks are grouped by msgId, and the first chunk seen fixes the
        // expected total.
        receiveHandler.post(new Runnable() {

            @Override
            public void run() {
                // 一个分包message的完成，将所有分包组装成一个消息
                Reassembler reassembler = reassemblers.get(packet.msgId);
                if (reassembler == null) {
                    reassembler = Reassembler.create(packet.total);
                    reassemblers.put(packet.msgId, reassembler);
                }

                Message2 message = null;
                try {
                    message = reassembler.addPacket(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (message != null) {
                    if (Log.isLoggable("ReceiverHandler", Log.DEBUG)) {
                        Log.d("ReceiverHandler", "receive a message " + message);
                    }
                    // The finished group is discarded, so a later message reusing the same seq
                    // starts a new reassembly.
                    reassemblers.remove(packet.msgId);
                    reassembler.release();

                    if (message.isRequest()) {
                        // The handler's reply goes out once, with no callback and no retries.
                        Message2 response = handler.handle(message);
                        enqueue(response, null, null);
                    } else {
                        // Remove the task and cancel its pending retry under the same seq before
                        // calling back. A response that arrives after the timeout finds no task
                        // and is ignored. The callback runs on the receive thread.
                        final SendTask taskInfo;
                        synchronized (pendingTasks) {
                            taskInfo = pendingTasks.get(message.getSeq());
                            pendingTasks.remove(message.getSeq());
                        }
                        if (taskInfo != null) {
                            sendHandler.removeMessages(message.getSeq());
                            taskInfo.callback.onResponse(taskInfo.request, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * The state of one queued send. sendCount indexes intervals and counts how many times the
     * message has gone out, up to intervalCount.
     */
    protected static class SendTask {

        Message2 request;

        int sendCount;

        int[] intervals;

        final int intervalCount;

        Callback callback;

        public SendTask(Message2 msg, Callback callback, int[] intervals) {
            this.request = msg;
            this.callback = callback;
            this.intervals = intervals;
            this.intervalCount = intervals == null ? 0 : intervals.length;

        }

        @Override
        public String toString() {
            return String.format("sendTaskInfo{request:%1$s,sendtimes:%2$d,intervals:%3$s}", this.request, this.sendCount, this.intervals);
        }
    }

    public interface Callback {
        void onResponse(Message2 request, Message2 response);

        void onError(Message2 request, IOException reason);
    }

    /**
     * Bridges the asynchronous callbacks to exchange. Exactly one of response or error is set
     * before notify.
     */
    static class SyncCallback implements Callback {

        Message2 response;

        IOException error;

        @Override
        public synchronized void onResponse(Message2 request, Message2 response) {
            this.response = response;
            this.notify();
        }

        @Override
        public synchronized void onError(Message2 request, IOException reason) {
            this.error = reason;
            this.notify();
        }

    }

    /**
     * Maximum payload bytes per packet, so each packet is at most 1024 plus its 16-byte header.
     */
    private static final int CHUNK_SIZE = 1024;

}
