/*
 * The phone around the app under Robolectric: the Application that Robolectric created from the
 * manifest, with the watch, the speech engine and the contacts played by the stand-ins beside this
 * file. settle() lets the app's threads and loopers run until nothing more happens.
 */
package stubs;

import android.app.Application;
import android.os.Looper;

import com.baidu.mtkwearable.voicesearch.TokenManager;
import com.baidu.mtkwearable.voicesearch.VoiceSearch2;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private static final long QUIET_NANOS = 100000000L;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Watch watch = new Watch(app);
    public final Engine engine = new Engine(app);
    public final Contacts contacts = Contacts.install();

    /** Starts the phone side; the engine's TTS service binds once the app has started. */
    public Phone() {
        settle();
        engine.ttsReady();
    }

    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int seen = -1;
        long quietSince = System.nanoTime();
        while (System.nanoTime() - quietSince < QUIET_NANOS) {
            main.idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                } catch (IllegalStateException quitting) {
                    // a looper of an earlier test, on its way out
                }
            }
            int now = watch.received.size() + engine.spoken().size();
            if (now != seen || !main.isIdle() || appRunning()) {
                seen = now;
                quietSince = System.nanoTime();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a thread besides this one runs app code; the token request is left to itself. */
    private static boolean appRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(TokenManager.class.getName())) {
                    app = false;
                    break;
                }
                app |= frame.getClassName().startsWith("com.baidu.");
            }
            if (app) {
                return true;
            }
        }
        return false;
    }

    /** The app keeps its parts in statics; a new test's Application starts them anew. */
    public static void reset() {
        ReflectionHelpers.setStaticField(VoiceSearch2.class, "instance", null);
    }
}
