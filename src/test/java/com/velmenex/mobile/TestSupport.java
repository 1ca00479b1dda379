/*
 * Gives the tests static access to the Robolectric application, its editable manifest metadata and
 * the SIM operator, and starts MainActivity through create, start and resume. server() points the
 * metadata's URLs at a GameServer on a free port. The server answers on other threads, so
 * idleUntil and answered run the main looper between short sleeps. log, Events and payment turn
 * log output, listener calls and purchases into values that tests compare.
 */
package com.velmenex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velmenex.stubs.GameServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the Robolectric tests share: the app's settings, the SIM, the start and the main loop. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Bundle metaData() {
        // This is the package's own metadata bundle, so edits reach an activity started afterwards
        // and must come before start().
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData;
    }

    static void sim(String operator) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /** The stand-in game server on a port of its own; the app's server URLs point at it. */
    static GameServer server(File root) throws IOException {
        // Port 0 takes a free port, so tests do not clash with the fixed port.
        GameServer server = new GameServer(0, root);
        Bundle meta = metaData();
        for (String key : meta.keySet()) {
            Object value = meta.get(key);
            if (value instanceof String && ((String) value).startsWith("http://127.0.0.1:18080")) {
                meta.putString(key, ((String) value).replace("http://127.0.0.1:18080", server.url("")));
            }
        }
        return server;
    }

    static GameServer server() throws IOException {
        // A relative path, taken from the working directory.
        return server(new File("stubs/host/files"));
    }

    static ActivityController<MainActivity> start() {
        // Each call builds a new MainActivity.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // An existing file of that name is overwritten.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** Runs the main loop until the condition holds, five seconds at the most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after each idle, so one that already holds returns
            // without sleeping.
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits until the server has answered the path and the answer has reached the main loop. */
    static void answered(GameServer server, String path) throws Exception {
        idleUntil(() -> server.lastForm(path) != null);
        // The form is recorded before the reply is sent, so this waits while the looper has
        // nothing queued, up to about five seconds, and then runs what arrived. When nothing
        // arrives, it goes on without failing.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each message ends with a newline, so equality checks include the trailing "\n".
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** A game's listener that keeps each event as "code:extra". */
    static class Events extends GameCenter.Listener {
        final List<String> events = new ArrayList<String>();
        GameCenter from;

        @Override
        public void onEvent(Activity activity, GameCenter gameCenter, int code, int extra, String data) {
            events.add(code + ":" + extra);
            // Keeps whichever center reported last.
            from = gameCenter;
        }
    }

    static GameCenter.Payment payment(String identifier, String description) {
        GameCenter.Payment payment = new GameCenter.Payment();
        payment.identifier = identifier;
        // Fixed user and zone, which show up in order strings as "42:1".
        payment.userId = "42";
        payment.zoneId = "1";
        payment.description = description;
        return payment;
    }
}
