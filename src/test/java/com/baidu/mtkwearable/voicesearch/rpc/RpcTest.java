/*
 * Tests the RPC layer without the watch. RpcServer maps a request's op code to the registered
 * OpHandler and turns that handler's outcome into a status. RpcClient turns a response's status
 * into the outcome of its Future.
 */
package com.baidu.mtkwearable.voicesearch.rpc;

import android.os.RemoteException;

import com.baidu.mtkwearable.voicesearch.AppCase;
import com.baidu.mtkwearable.voicesearch.transport.Message2;
import com.baidu.mtkwearable.voicesearch.transport.SyncTransport;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RpcTest extends AppCase {
    /**
     * Handles one op code: it either throws the given failure or answers {"echo": n} from the
     * request body. A body without n raises IllegalStateException.
     */
    private static class Handler implements OpHandler {
        private final int op;
        private final RuntimeException failure;

        Handler(int op, RuntimeException failure) {
            this.op = op;
            this.failure = failure;
        }

        @Override
        public JSONObject invoke(int opCode, byte[] body) {
            if (failure != null) {
                throw failure;
            }
            try {
                return new JSONObject().put("echo", JsonCodec.decode(body).getInt("n"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int[] getOpCodes() {
            return new int[] { op };
        }
    }

    /**
     * A request for op with body {"n": 4}. Its seq comes from Message2.create, and the server's
     * answer must repeat it.
     */
    private static Message2 request(int op) throws Exception {
        return Message2.create(op, Message2.MessageType.REQUEST, (byte) 0,
                JsonCodec.encode(new JSONObject().put("n", 4)));
    }

    @Test
    public void serverAnswersUnderTheSeqWithItsStatus() throws Exception {
        RpcServer server = new RpcServer();
        server.register(new Handler(1, null));
        server.register(new Handler(2, new IllegalArgumentException("bad")));
        server.register(new Handler(3, new IllegalStateException("broken")));
        Message2 ok = request(1);
        Message2 answer = server.handle(ok);
        assertEquals(ok.getSeq(), answer.getSeq());
        assertEquals(0, answer.getStatusCode());
        assertEquals("{\"echo\":4}", JsonCodec.decode(answer.getBody()).toString());
        // Statuses by outcome: 0 when answered, 2 for IllegalArgumentException, 3 for
        // IllegalStateException, and 1 for an op that no handler registered.
        assertEquals(2, server.handle(request(2)).getStatusCode());
        assertEquals(3, server.handle(request(3)).getStatusCode());
        assertEquals(1, server.handle(request(4)).getStatusCode());
    }

    @Test
    public void duplicateOpCodeIsRefused() {
        RpcServer server = new RpcServer();
        server.register(new Handler(1, null));
        try {
            // A second handler for op 1 must be refused, with a message that contains duplicate.
            server.register(new Handler(1, null));
            fail("registered op 1 twice");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("duplicate"));
        }
    }

    @Test
    public void clientFailsWithRemoteExceptionOnNonZeroStatus() throws Exception {
        // Answers every exchange at once with a response to it, marked status 2.
        RpcClient client = new RpcClient(new SyncTransport() {
            @Override
            public Message2 exchange(Message2 msg) {
                Message2 answer = Message2.createResponse(msg);
                answer.setStatusCode((byte) 2);
                return answer;
            }
        });
        try {
            client.invoke(2002, new JSONObject()).get();
            fail("a failed call completed");
        } catch (ExecutionException e) {
            // The failed call completes its Future exceptionally, and get wraps the
            // RemoteException in ExecutionException.
            assertTrue(e.getCause() instanceof RemoteException);
        }
    }
}
