/*
 * Tests the transport below RPC: splitting a message into DataPackets and joining them back in any
 * order, and MessageManager's exchange giving up when no answer comes.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import com.baidu.mtkwearable.voicesearch.AppCase;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TransportTest extends AppCase {
    @Test
    public void packetsOutOfOrderReassembleTheMessage() throws Exception {
        byte[] body = new byte[2500];
        for (int i = 0; i < body.length; i++) {
            // The bytes cycle through 0 to 255, so a chunk put in the wrong place changes the
            // body.
            body[i] = (byte) i;
        }
        Message2 sent = Message2.create(1002, Message2.MessageType.REQUEST, (byte) 0, body);
        byte[] encoded = sent.getEncoded();
        // Three packets, because the 2500-byte body alone already needs more than two 1024-byte
        // chunks.
        Reassembler reassembler = Reassembler.create((short) 3);
        Message2 got = null;
        for (int index : new int[] { 2, 0, 1 }) {
            byte[] chunk = Arrays.copyOfRange(encoded, index * 1024, Math.min(encoded.length, index * 1024 + 1024));
            // Each packet goes through create and parse, so the byte layout is tested too. Indexes
            // arrive as 2, 0, 1, and the message must not complete before the last of them.
            DataPacket packet = DataPacket.parse(DataPacket.create(sent.getSeq(), (short) index, (short) 3, chunk).buffer);
            assertNull(got);
            got = reassembler.addPacket(packet);
        }
        assertTrue(got.isRequest());
        assertEquals(sent.getSeq(), got.getSeq());
        assertEquals(1002, got.getOpCode());
        assertArrayEquals(body, got.getBody());
    }

    @Test
    public void exchangeWithNoAnswerFailsAfterTheRetryInterval() throws Exception {
        final MessageManager manager = new MessageManager(new DataChannel(phone.app));
        // exchange blocks until an answer or a failure, so it runs on its own thread while this
        // one drives the clock.
        Future<Exception> call = Executors.newSingleThreadExecutor().submit(new Callable<Exception>() {
            @Override
            public Exception call() {
                try {
                    manager.exchange(Message2.create(2002, Message2.MessageType.REQUEST, (byte) 0, new byte[0]));
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }
        });
        phone.settle();
        // At 999 ms of shadow clock the call is still waiting. The next millisecond reaches 1000
        // ms, and the call must fail with IOException.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        phone.settle();
        assertFalse(call.isDone());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        phone.settle();
        assertTrue(call.get(5, TimeUnit.SECONDS) instanceof IOException);
    }
}
