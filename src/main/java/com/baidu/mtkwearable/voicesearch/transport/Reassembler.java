/*
 * Collects the packets of one message by their index. Once every index from 0 to total-1 has been
 * seen, it concatenates their payloads in index order and parses the result as a Message2.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import android.util.SparseIntArray;

import com.baidu.mtkwearable.voicesearch.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Reassembler {
    private short packetCount;

    private DataPacket[] packets;

    /**
     * Used as a set of the indexes seen, so a repeated packet overwrites its slot without
     * advancing the count.
     */
    SparseIntArray receivedSeqs = new SparseIntArray();

    public static Reassembler create(short packetTotal) {
        Reassembler r = new Reassembler();
        r.packetCount = packetTotal;
        r.packets = new DataPacket[packetTotal];
        return r;
    }

    public Message2 addPacket(DataPacket packet) throws IOException {
        int index = packet.index;
        // The index must be below the total given at creation, or the array store throws.
        packets[index] = packet;
        receivedSeqs.put(packet.index, packet.index);

        // With total 3 and arrivals 2, 0, 2, 1, the count goes 1, 2, 2, 3, so the message is built
        // only on the fourth arrival.
        if (receivedSeqs.size() == packetCount) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // read all packets from the list
            try {
                for (DataPacket p : packets) {
                    buffer.write(p.payload);
                    p.onSent();
                }
            } finally {
                Utils.closeQuietly(buffer);
            }

            // create a new message
            return Message2.parse(buffer.toByteArray());
        } else {
            return null;
        }
    }

    public void release() {
    }
}
