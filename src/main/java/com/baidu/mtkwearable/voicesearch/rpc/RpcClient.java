/*
 * Sends JSON requests to the peer over a SyncTransport, one at a time on a background thread. Each
 * call encodes the parameters, waits for the matching response, turns a non-zero status code into
 * a RemoteException delivered through the Future, and decodes the response body into a JSONObject.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.os.RemoteException;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.transport.Message2;
import com.baidu.mtkwearable.voicesearch.transport.SyncTransport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class RpcClient {
	private SyncTransport transport;
	private ExecutorService executor;

	public RpcClient(SyncTransport syncTransport) {
		this.transport = syncTransport;
		// A single worker thread means requests are exchanged strictly in submission order.
		executor = Executors.newSingleThreadExecutor();
	}

	public Future<JSONObject> invoke(final int opCode, final JSONObject params) {

		return executor.submit(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				if (Log.isLoggable("RPCClient", Log.DEBUG)) {
					Log.d("RPCClient", String.format(
							"rpc invoke code %1$d,params %2$s", opCode, params));
				}
				Message2 req = Message2.create(opCode,
						Message2.MessageType.REQUEST, (byte) 0,
						JsonCodec.encode(params));

				Message2 resp = transport.exchange(req);

				byte code = resp.getStatusCode();
				// The exception fails the Future; callers see it only through Future.get.
				if (code != 0) {
					throw new RemoteException(String.format(
							"seq %1$d,code %2$d", resp.getSeq(), code));
				}

				JSONObject result = JsonCodec.decode(resp.getBody());

				if (Log.isLoggable("RPCClient", Log.DEBUG)) {
					Log.d("RPCClient", String
							.format("rpc invoke code %1$d,params %2$s,result %3$s",
									opCode, params, result));
				}
				req.release();
				resp.release();
				return result;
			}

		});
	}

}
