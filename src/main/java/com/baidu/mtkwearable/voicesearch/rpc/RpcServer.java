/*
 * Dispatches incoming request messages to registered OpHandlers by opcode and builds the response
 * message. The response status code reports the outcome: 1 when no handler owns the opcode, 2 when
 * the handler rejects its arguments with IllegalArgumentException, 3 for any other exception;
 * otherwise the handler's JSON is encoded into the body.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.util.Log;
import android.util.SparseArray;

import com.baidu.mtkwearable.voicesearch.transport.Message2;
import com.baidu.mtkwearable.voicesearch.transport.ResponseHandler;

import org.json.JSONObject;

public class RpcServer implements ResponseHandler {
	private SparseArray<OpHandler> handlers;

	public RpcServer() {
		super();
		this.handlers = new SparseArray<OpHandler>();
	}

	@Override
	public Message2 handle(Message2 requestMsg) {
		Message2 responseMsg = Message2.createResponse(requestMsg);
		OpHandler handler = handlers.get(requestMsg.getOpCode());
		if (handler == null) {// 未找到
			responseMsg.setStatusCode((byte) 1);
		} else {
			try {
				JSONObject result = handler.invoke(requestMsg.getOpCode(),
						requestMsg.getBody());
				if (Log.isLoggable("RPCServer", Log.DEBUG)) {
					Log.d("RPCServer", String.format(
							"opCode %1$d,request %2$s,result %3$s",
							requestMsg.getOpCode(), requestMsg.getBody(),
							result));
				}
				// A null result encodes to an empty body.
				responseMsg.setBody(JsonCodec.encode(result));
			} catch (IllegalArgumentException e) {
				if (Log.isLoggable("RPCServer", Log.DEBUG)) {
					Log.e("RPCServer", e.getMessage(), e);
				}
				responseMsg.setStatusCode((byte) 2);
			} catch (Exception e) {
				if (Log.isLoggable("RPCServer", Log.DEBUG)) {
					Log.e("RPCServer", e.getMessage(), e);
				}
				responseMsg.setStatusCode((byte) 3);
			}
		}
		if (Log.isLoggable("RPCServer", Log.DEBUG)) {
			Log.d("RPCServer", String.format(
					"request message:%1$s,response message:%2$s", requestMsg,
					responseMsg));
		}
		return responseMsg;
	}

	public void register(OpHandler handler) {
		synchronized (handlers) {
			// An opcode may belong to only one handler; a clash throws after the handler's earlier
			// opcodes have already been registered.
			for (int opCode : handler.getOpCodes()) {
				if (handlers.get(opCode) == null) {
					handlers.put(opCode, handler);
				} else {
					throw new RuntimeException("opCode:" + opCode + " duplicate");
				}
			}
		}
	}
}
