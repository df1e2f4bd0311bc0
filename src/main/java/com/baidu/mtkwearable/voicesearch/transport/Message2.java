/*
 * Application-level message carried over the chunked transport. It has a 20-byte big-endian header
 * of seq, version, opCode, type, statusCode, length and 6 reserved bytes, followed by the body.
 * Requests take a fresh sequence number. Responses copy the request's seq so the sender can match
 * them, and the receiver rebuilds a message from joined chunk payloads through parse.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Message2 {
    public static enum MessageType {
        REQUEST, RESPONSE;
    }

    private int opCode;

    private short seq;

    /**
     * Shared counter for all created messages. As a short, it wraps from 32767 to -32768.
     */
    private static short nextSeq = 1;

    private short version; // message version

    private byte type; // message type: 1.request 2.response

    private byte statusCode; // status code

    private int length;

    private byte[] body;

    private byte[] encoded;

    public static Message2 create(int opCode, MessageType type, byte statusCode, byte[] body) {
        Message2 msg = allocate();
        msg.seq = nextSeq++;
        msg.opCode = opCode;
        msg.statusCode = statusCode;
        msg.setBody(body);
        // Any type other than REQUEST is encoded as 2, the same value isRequest treats as a
        // response.
        msg.type = (byte) (type == MessageType.REQUEST ? 1 : 2);
        return msg;
    }

    public static Message2 allocate() {
        return new Message2();
    }

    /**
     * Copies seq and opCode so the peer can match the reply to its pending request. Body and
     * status are left for the handler to set.
     */
    public static Message2 createResponse(Message2 request) {
        Message2 msg = allocate();
        msg.seq = request.seq;
        msg.opCode = request.opCode;
        msg.type = 2;
        return msg;
    }

    public static Message2 parse(byte[] buffer) {
        Message2 msg = allocate();

        ByteBuffer buff = ByteBuffer.allocate(buffer.length);
        buff.put(buffer);
        ((Buffer) buff).flip();
        msg.seq = buff.getShort();
        msg.version = buff.getShort();
        msg.opCode = buff.getInt();
        msg.type = buff.get();
        msg.statusCode = buff.get();
        msg.length = buff.getInt();

        ((Buffer) buff).position(buff.position() + 6);
        msg.body = new byte[msg.length];
        buff.get(msg.body);

        return msg;
    }

    public void release() {

    }

    int encodedLength() {
        // A fixed 20-byte header plus the body: 2+2+4+1+1+4+6 is the same 20 as the sum written
        // here. A 100-byte body encodes to 120 bytes.
        return length + 4 + 2 + 2 + 4 + 2 + 4 + 2;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The encoding is cached on the first call, so changing the body or status code afterwards
     * does not change what is sent.
     */
    public byte[] getEncoded() {
        if (encoded == null) {
            encode();
        }
        return encoded;
    }

    public void setBody(byte[] body) {
        this.body = body;
        if (body != null) {
            this.length = body.length;
        }
    }

    boolean isRequest() {
        return this.type == 1;
    }

    public int getOpCode() {
        return opCode;
    }

    public short getSeq() {
        return seq;
    }

    public void setStatusCode(byte statusCode) {
        this.statusCode = statusCode;
    }

    public byte getStatusCode() {
        return statusCode;
    }

    private void encode() {
        ByteBuffer buffer = ByteBuffer.allocate(encodedLength());
        buffer.putShort(seq);
        buffer.putShort(version);
        buffer.putInt(opCode);
        buffer.put(type);
        buffer.put(statusCode);
        buffer.putInt(length);
        ((Buffer) buffer).position(buffer.position() + 6);
        // A message with no body is sent as only the 20-byte header.
        if (length > 0) {
            buffer.put(body);
        }
        encoded = buffer.array();
    }

    @Override
    public String toString() {
        return String.format("message{seq:%1$d,version:%2$d,opCode:%3$d,type:%4$d,statusCode:%5$d,length:%6$d}", seq, version, opCode, type, statusCode, length);
    }
}
