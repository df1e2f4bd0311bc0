/*
 * Base of the app's Robolectric tests. Each test builds a fresh Phone before it runs and clears
 * the app's static instance afterwards, so no test sees another test's state. The helpers read the
 * watch's log of messages from the app: request pairs a watch request with its response, and sent
 * gathers the app's own requests under one op.
 */
package com.baidu.mtkwearable.voicesearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Watch;

/** The app as Robolectric starts it from the manifest, with the stand-ins around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @After
    public void resetApp() {
        Phone.reset();
    }

    /** Sends a request from the watch by broadcast and returns the app's response to it. */
    protected Watch.Msg request(int op, String json) throws Exception {
        short seq = phone.watch.send(op, new JSONObject(json), false);
        phone.settle();
        for (Watch.Msg msg : phone.watch.received) {
            // A response repeats the seq of its request, so seq and op pick out this answer; null
            // means the app never answered once things settled.
            if (!msg.request && msg.seq == seq && msg.op == op) {
                return msg;
            }
        }
        return null;
    }

    /** The bodies of the requests the app sent to the watch under op, in order. */
    protected List<String> sent(int op) {
        List<String> bodies = new ArrayList<String>();
        for (Watch.Msg msg : phone.watch.received) {
            if (msg.request && msg.op == op) {
                bodies.add(msg.body.toString());
            }
        }
        return bodies;
    }
}
