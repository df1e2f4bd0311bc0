/*
 * One chunk of a larger message with a fixed 16-byte big-endian header. create fills the fields
 * and serializes at once, so buffer always holds the full wire bytes. parse does the reverse and
 * keeps the incoming array as buffer. msgId carries the message sequence number, and index and
 * total let the receiver put the chunks back in order.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import com.baidu.mtkwearable.voicesearch.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * data packet<br>
 * <p>
 * msgid       int   4 bytes<br>
 * index       short 2 bytes<br>
 * total       short 2 bytes<br>
 * bodylength  int   4 bytes<br>
 * reserved    int   4 bytes<br>
 * body        ...
 */
class DataPacket {
    int msgId;

    short index;

    short total;

    int length;

    byte[] payload;

    byte[] buffer;

    static DataPacket create(int msgId, short index, short total, byte[] data) {
        DataPacket packet = allocate();
        packet.msgId = msgId;
        packet.index = index;
        packet.total = total;
        packet.payload = data;
        // A null payload gives length 0, so the serialized packet is just the 16-byte header.
        packet.length = data == null ? 0 : data.length;
        packet.serialize();
        return packet;
    }

    private static DataPacket allocate() {
        return new DataPacket();
    }

    private void serialize() {
        ByteBuffer buff = ByteBuffer.allocate(4 + 2 + 2 + 4 + 4 + this.length);

        buff.putInt(msgId);
        buff.putShort(index);
        buff.putShort(total);
        buff.putInt(length);
        ((Buffer) buff).position(buff.position() + 4);
        buff.put(payload);

        buffer = buff.array();
    }

    static DataPacket parse(byte[] data) {
        DataPacket packet = allocate();

        // The input is copied into a fresh buffer and flipped so the reads start at offset 0. The
        // payload size comes from the header field, not from the array length.
        ByteBuffer buff = ByteBuffer.allocate(data.length);
        buff.put(data);
        ((Buffer) buff).flip();
        packet.msgId = buff.getInt();
        packet.index = buff.getShort();
        packet.total = buff.getShort();
        packet.length = buff.getInt();
        packet.payload = new byte[packet.length];
        packet.buffer = data;
        ((Buffer) buff).position(buff.position() + 4);
        buff.get(packet.payload);
        return packet;
    }

    @Override
    public String toString() {
        return String.format("dataPacket{msgId:%1$d,index:%2$d,total:%3$d,length:%4$d,buffer:%5$s}",
                msgId, index, total, length, Utils.toHexString(buffer));
    }

    void onSent() {
    }
}
