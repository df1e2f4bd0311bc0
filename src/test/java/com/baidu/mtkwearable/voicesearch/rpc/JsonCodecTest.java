/*
 * Round-trips JSONObjects through JsonCodec's binary form and checks how the decoder handles
 * broken and unknown entries. entry builds a raw entry by hand, so the tests can write lengths and
 * tags the encoder never would.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import com.baidu.mtkwearable.voicesearch.AppCase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class JsonCodecTest extends AppCase {
    @Test
    public void eachWrittenTypeSurvivesARoundTrip() throws Exception {
        JSONObject json = new JSONObject();
        json.put("b", true);
        json.put("d", 2.5);
        json.put("i", 7);
        json.put("l", 1L << 40);
        json.put("s", "语音");
        json.put("o", new JSONObject().put("n", 1));
        json.put("a", new JSONArray().put("x").put(2));
        json.put("f", Float.valueOf(1.5f));
        // Every type comes back in the order it was written. An array returns as an object keyed
        // by index, and 1 << 40 = 1099511627776 keeps all its bits.
        assertEquals("{\"b\":true,\"d\":2.5,\"i\":7,\"l\":1099511627776,\"s\":\"语音\",\"o\":{\"n\":1},"
                + "\"a\":{\"0\":\"x\",\"1\":2},\"f\":1.5}", JsonCodec.decode(JsonCodec.encode(json)).toString());
    }

    @Test
    public void badLengthsThrowIOException() throws Exception {
        // A length of -1, and a length of 10 with only 3 bytes behind it, must each raise
        // IOException.
        byte[][] bad = { entry("k", 3, -1, new byte[0]), entry("k", 3, 10, "abc".getBytes()) };
        for (byte[] data : bad) {
            try {
                JsonCodec.decode(data);
                fail("decoded a bad length");
            } catch (IOException expected) {
            }
        }
        ByteArrayOutputStream negativeKey = new ByteArrayOutputStream();
        new DataOutputStream(negativeKey).writeInt(-5);
        try {
            JsonCodec.decode(negativeKey.toByteArray());
            fail("decoded a negative key length");
        } catch (IOException expected) {
        }
    }

    @Test
    public void unknownTagsAndTypesAreSkipped() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The entry with unknown tag 9 is skipped by its length of 3 bytes, and the entry after it
        // still decodes; a null value does not come back at all.
        data.write(entry("x", 9, 3, "abc".getBytes()));
        data.write(JsonCodec.encode(new JSONObject().put("y", 1)));
        assertEquals("{\"y\":1}", JsonCodec.decode(data.toByteArray()).toString());
        JSONObject withNull = new JSONObject("{\"n\":null,\"y\":1}");
        assertEquals("{\"y\":1}", JsonCodec.decode(JsonCodec.encode(withNull)).toString());
    }

    /**
     * Layout: big-endian int key length, key bytes, one tag byte, big-endian int value length,
     * then the value. key.length() counts chars, so keys here must be ASCII.
     */
    private static byte[] entry(String key, int tag, int length, byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(key.length());
        out.write(key.getBytes());
        out.write(tag);
        out.writeInt(length);
        out.write(value);
        return bytes.toByteArray();
    }
}
