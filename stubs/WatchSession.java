/*
 * The start: runs the app under Robolectric as Android starts it, opens MainActivity, then carries
 * out each line of the session file named by -Dsession=FILE and prints all that follows from it.
 * Run with: mvn -q test -Dtest=WatchSession -Dsession=FILE
 */
package stubs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.MainActivity;
import com.baidu.mtkwearable.voicesearch.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WatchSession {
    private Phone phone;
    private MainActivity activity;
    private int shownMessages;
    private int shownSpoken;
    private int shownLogs;
    private Intent shownIntent;

    @Test
    public void session() throws Exception {
        String file = System.getProperty("session");
        phone = new Phone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("app: " + phone.app.getClass().getName() + ", " + activity.getClass().getSimpleName() + " open");
        shownLogs = ShadowLog.getLogs().size();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                carryOut(line);
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            phone.settle();
            report();
        }
        in.close();
    }

    private void carryOut(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = line.substring(Math.min(line.length(), words[0].length() + 1));
        if (words[0].equals("contact")) {
            phone.contacts.add(words[1], words[2]);
        } else if (words[0].equals("watch") || words[0].equals("service")) {
            phone.watch.send(Integer.parseInt(words[1]), new JSONObject(words[2]), words[0].equals("service"));
        } else if (words[0].equals("audio")) {
            phone.watch.send(1003, Watch.audioBody(fromHex(rest)), false);
        } else if (words[0].equals("raw")) {
            phone.watch.deliver(rest.getBytes("UTF-8"), false);
        } else if (words[0].equals("click")) {
            int id = activity.getResources().getIdentifier(rest, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        } else if (words[0].equals("engine")) {
            engine(words[1], words.length > 2 ? words[2] : "");
        } else {
            throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void engine(String what, String arg) throws Exception {
        if (what.equals("ready")) {
            phone.engine.ready();
        } else if (what.equals("begin")) {
            phone.engine.begin();
        } else if (what.equals("end")) {
            phone.engine.end();
        } else if (what.equals("error")) {
            phone.engine.error(Integer.parseInt(arg));
        } else if (what.equals("results")) {
            phone.engine.results(arg);
        } else if (what.equals("audio")) {
            try {
                System.out.println("  engine read audio: " + Utils.toHexString(phone.engine.readAudio()));
            } catch (Exception e) {
                System.out.println("  engine read audio: " + e);
            }
        } else {
            throw new IllegalArgumentException("unknown engine event " + what);
        }
    }

    private void report() {
        List<Watch.Msg> messages = phone.watch.received;
        for (; shownMessages < messages.size(); shownMessages++) {
            System.out.println("  app -> watch: " + messages.get(shownMessages));
        }
        Intent intent = phone.engine.lastIntent();
        if (intent != null && intent != shownIntent) {
            shownIntent = intent;
            Bundle extras = intent.getExtras();
            List<String> keys = new ArrayList<String>(extras.keySet());
            Collections.sort(keys);
            StringBuilder text = new StringBuilder(intent.getAction());
            for (String key : keys) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println("  recognizer started: " + text);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; shownLogs < logs.size(); shownLogs++) {
            ShadowLog.LogItem log = logs.get(shownLogs);
            if (log.type >= Log.WARN) {
                System.out.println("  app warns: " + log.tag + ": " + log.msg);
            }
        }
        List<String> spoken = phone.engine.spoken();
        for (; shownSpoken < spoken.size(); shownSpoken++) {
            System.out.println("  engine speaks: " + spoken.get(shownSpoken));
        }
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
