/*
 * Turns a received request into the response message to send back.
 */
package com.baidu.mtkwearable.voicesearch.transport;

/**
 * handel incoming message. handler return a response message ,if opcode is request.
 */
public interface ResponseHandler {
    Message2 handle(Message2 req);
}
