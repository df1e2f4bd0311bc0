/*
 * Static helpers: one closes a stream and only logs a close failure, the other renders bytes as
 * uppercase hex for the packet log output.
 */
package com.baidu.mtkwearable.voicesearch;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class Utils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(Utils.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Returns null for a null array; otherwise each byte becomes exactly two characters, so the
     * builder is sized to twice the length.
     */
    public static String toHexString(byte[] buffer) {
        String result = null;
        if (buffer != null) {
            StringBuilder hexStr = new StringBuilder(buffer.length * 2);
            for (int i = 0, len = buffer.length; i < len; i++) {
                // The high nibble comes first, and the 0x0F mask strips the sign bits that the
                // shift keeps: byte 0xA5 (-91) >> 4 is -6, and -6 & 0x0F is 10, giving 'A', then 5
                // gives '5'.
                hexStr.append(HEX_DIGITS[buffer[i] >> 4 & 0x0F]);
                hexStr.append(HEX_DIGITS[buffer[i] & 0x0F]);
            }
            result = hexStr.toString();
        }

        return result;
    }
}
