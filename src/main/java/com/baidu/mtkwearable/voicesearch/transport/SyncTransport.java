/*
 * A blocking send that returns the matching response or throws on timeout.
 */
package com.baidu.mtkwearable.voicesearch.transport;

import java.io.IOException;

public interface SyncTransport {
    /**
     * Sends msg out and wait for response.This api is thread blocked，so never call this api in main thread.
     */
    Message2 exchange(Message2 msg) throws IOException, InterruptedException;
}
