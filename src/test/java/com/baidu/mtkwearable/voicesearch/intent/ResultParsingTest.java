/*
 * Feeds engine results to the app and checks which command or error goes to the watch. result
 * wraps one domain result under raw text r and quotes it into json_res. It returns the first op
 * 2002 command, or the first op 2003 error if no command went out.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import com.baidu.mtkwearable.voicesearch.AppCase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ResultParsingTest extends AppCase {
    private static final String NO_MATCH = "{\"code\":7}";

    private String result(String domainResult) {
        String json = "{\"raw_text\":\"r\",\"results\":[" + domainResult + "]}";
        phone.engine.results("{\"json_res\":" + org.json.JSONObject.quote(json) + "}");
        phone.settle();
        return sent(2002).isEmpty() ? sent(2003).get(0) : sent(2002).get(0);
    }

    @Test
    public void domainWithoutHandlerIsNoMatch() {
        assertEquals(NO_MATCH, result("{\"domain\":\"music\"}"));
    }

    @Test
    public void callByNumberCarriesTheFirstContactName() {
        // Two contacts share the number, and the name of the first one added goes with it.
        phone.contacts.add("王五", "10086");
        phone.contacts.add("赵六", "10086");
        assertEquals("{\"raw\":\"r\",\"commandType\":1,\"commandParams\":{\"name\":\"王五\",\"number\":\"10086\"}}",
                result("{\"domain\":\"telephone\",\"intent\":\"call\",\"object\":{\"number\":\"10086\"}}"));
    }

    @Test
    public void callByNameWithoutContactIsNoMatch() {
        // A contact whose name only starts with the asked name does not count, because names must
        // match in full.
        phone.contacts.add("张三丰", "10010");
        assertEquals(NO_MATCH, result("{\"domain\":\"telephone\",\"intent\":\"call\",\"object\":{\"name\":\"张三\"}}"));
    }

    @Test
    public void searchAnswerOfAnotherWebtypeIsNoMatch() {
        // Webtype web rather than watch: nothing goes out under 2002, only code 7 under 2003.
        phone.engine.results("{\"json_res\":\"{\\\"commandlist\\\":[{\\\"commandtype\\\":\\\"search\\\","
                + "\\\"commandcontent\\\":{\\\"webtype\\\":\\\"web\\\",\\\"formatted\\\":{}}}]}\"}");
        phone.settle();
        assertEquals(Collections.emptyList(), sent(2002));
        assertEquals(Arrays.asList(NO_MATCH), sent(2003));
    }
}
