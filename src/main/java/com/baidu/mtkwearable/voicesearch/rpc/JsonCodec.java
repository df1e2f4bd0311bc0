/*
 * Converts JSON objects to and from a flat binary record format used as RPC message bodies. encode
 * walks an object's keys and encodePair writes each value with a type tag and length, recursing
 * for nested objects and arrays; decode reads the records back into a JSONObject, recursing on
 * nested payloads. Arrays are written as objects keyed "0", "1" and so on, so they decode as
 * JSONObjects, not JSONArrays. Strings use the platform default charset, so both ends must share
 * it.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.util.Log;

import com.baidu.mtkwearable.voicesearch.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCodec {
	private static final Charset charset = Charset.defaultCharset();

	private static final byte[] encodeArray(JSONArray jsonArray)
			throws JSONException, IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream fos = new DataOutputStream(bos);
		try {
			// A null array encodes to zero bytes.
			int len = jsonArray == null ? 0 : jsonArray.length();
			for (int i = 0; i < len; i++) {
				String key = String.valueOf(i);
				Object obj = jsonArray.opt(i);
				encodePair(fos, obj, key);
			}
		} finally {
			Utils.closeQuietly(fos);
		}
		if (Log.isLoggable("JsonCodec", Log.DEBUG)) {
			Log.d("JsonCodec", String.format(
					"JSONArray %1$s,length %2$d,data %3$s", jsonArray,
					bos.size(), bos.toString()));
		}
		return bos.toByteArray();
	}

	public static final byte[] encode(JSONObject json) throws JSONException,
			IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream fos = new DataOutputStream(bos);
		try {
			// names() is null for an empty object, so both null and empty input give an empty byte
			// array.
			JSONArray keys = json == null ? null : json.names();
			int len = keys == null ? 0 : keys.length();
			for (int i = 0; i < len; i++) {
				String key = keys.getString(i);
				Object obj = json.opt(key);
				encodePair(fos, obj, key);
			}
		} finally {
			Utils.closeQuietly(fos);
		}
		if (Log.isLoggable("JsonCodec", Log.DEBUG)) {
			Log.d("JsonCodec", String.format(
					"JSONObject %1$s,length %2$d,data %3$s", json, bos.size(),
					bos.toString()));
		}
		return bos.toByteArray();
	}

	// Each entry is written as: key length, key bytes, type tag, value length, value.
	private static void encodePair(DataOutputStream fos, Object obj, String key)
			throws IOException, JSONException {
		if (Log.isLoggable("JsonCodec", Log.DEBUG)) {
			Log.d("JsonCodec", String.format(
					"before encodePair key:%1$s,value %2$s,data %3$d", key, obj,
					fos.size()));
		}
		// Lengths are 4-byte big-endian ints from DataOutputStream. Example: key "a" with Integer
		// 5 gives 00 00 00 01, 61, 01, 00 00 00 04, 00 00 00 05, fourteen bytes in all.
		byte[] keyBytes = key.getBytes(charset);
		fos.writeInt(keyBytes.length);
		fos.write(keyBytes);

		// Tags: 1 int, 2 float, 3 string, 5 boolean, 6 long, 8 double, 20 nested object or array.
		// Any other value, such as JSONObject.NULL, gets tag 0 and length 0, which decode skips.
		if (obj instanceof Boolean) {
			fos.write(5);
			fos.writeInt(1);
			fos.writeBoolean((Boolean) obj);
		} else if (obj instanceof Double) {
			fos.write(8);
			fos.writeInt(8);
			fos.writeDouble((Double) obj);
		} else if (obj instanceof Integer) {
			fos.write(1);
			fos.writeInt(4);
			fos.writeInt((Integer) obj);
		} else if (obj instanceof Long) {
			fos.write(6);
			fos.writeInt(8);
			fos.writeLong((Long) obj);
		} else if (obj instanceof String) {
			byte[] vbytes = ((String) obj).getBytes(charset);
			fos.write(3);
			fos.writeInt(vbytes.length);
			fos.write(vbytes);
		} else if (obj instanceof JSONObject) {
			// Nested values are encoded into their own buffer first so their total length can be
			// written before them.
			byte[] buf = encode((JSONObject) obj);
			fos.write(20);
			fos.writeInt(buf.length);
			fos.write(buf);
		} else if (obj instanceof JSONArray) {
			byte[] buf = encodeArray((JSONArray) obj);
			fos.write(20);
			fos.writeInt(buf.length);
			fos.write(buf);
		} else if (obj instanceof Float) {
			fos.write(2);
			fos.writeInt(4);
			fos.writeFloat((Float) obj);
		} else {
			fos.write(0);
			fos.writeInt(0);
		}
		if (Log.isLoggable("JsonCodec", Log.DEBUG)) {
			Log.d("JsonCodec", String.format(
					"encodePair key:%1$s,value %2$s,data %3$d", key, obj,
					fos.size()));
		}
	}

	private static byte[] readBytes(DataInputStream in, int len)
			throws IOException {
		// For a byte-array stream available() is the exact count of unread bytes, so a negative
		// length or one past the end is rejected before allocating.
		if (len < 0 || len > in.available()) {
			throw new IOException("invalid length " + len);
		}
		byte[] buf = new byte[len];
		in.readFully(buf);
		return buf;
	}

	public static final JSONObject decode(byte[] data) throws IOException,
			JSONException {
		JSONObject jsonObject = new JSONObject();
		// Null or empty input yields an empty object.
		if (data != null && data.length > 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					data));
			try {
				// Each pass reads one record; a record cut off inside a fixed-size field makes the
				// DataInputStream read throw an EOFException.
				while (in.available() > 0) {
					int keyLen = in.readInt();
					byte[] keyBytes = readBytes(in, keyLen);
					String key = new String(keyBytes, charset);
					byte type = in.readByte();
					int len = in.readInt();
					// For fixed-size types the length field is read but not used, and the value is
					// read by its type. Tags 4 (byte) and 7 (short) are accepted here though
					// encode never writes them.
					switch (type) {

					case 5:
						boolean booleanValue = in.readBoolean();
						jsonObject.put(key, booleanValue);
						break;
					case 4:
						byte byteValue = in.readByte();
						jsonObject.put(key, byteValue);
						break;
					case 2:
						// put widens float to double and byte or short to int, so these values
						// come back as Double or Integer and re-encode with tag 8 or 1.
						float floatValue = in.readFloat();
						jsonObject.put(key, floatValue);
						break;
					case 1:
						int intValue = in.readInt();
						jsonObject.put(key, intValue);
						break;
					case 6:
						long longValue = in.readLong();
						jsonObject.put(key, longValue);
						break;
					case 7:
						short shortValue = in.readShort();
						jsonObject.put(key, shortValue);
						break;
					case 8:
						double doubleValue = in.readDouble();
						jsonObject.put(key, doubleValue);
						break;
					case 3:
						byte[] stringBytes = readBytes(in, len);
						jsonObject.put(key, new String(stringBytes, charset));
						break;
					case 20:
						byte[] nestedBytes = readBytes(in, len);
						// The nested payload is decoded on its own, always into a JSONObject.
						jsonObject.put(key, decode(nestedBytes));
						break;
					default:
						// Unknown tags, including the 0 written for null values, are skipped by
						// their length field so the following records stay aligned.
						readBytes(in, len);
						Log.w("JsonCodec", String.format(
								"invalid type %1$d,key is %2$S", type, key));
						break;

					}

				}

			} finally {
				Utils.closeQuietly(in);
			}
			if (Log.isLoggable("JsonCodec", Log.DEBUG)) {
				Log.d("JsonCodec", String.format("decode data:%1$s,json %2$s",
						new String(data), jsonObject));
			}
		}

		return jsonObject;
	}
}
