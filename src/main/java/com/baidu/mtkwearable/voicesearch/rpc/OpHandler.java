/*
 * Contract for a server-side handler: getOpCodes names the opcodes it serves and invoke turns a
 * raw request body into a JSON reply.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import org.json.JSONObject;

public interface OpHandler {
	public JSONObject invoke(int opCode, byte[] body)
			throws IllegalArgumentException;

	public int[] getOpCodes();
}
