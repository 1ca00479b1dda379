/*
 * Stand-in for the Android host: starts the stand-in game server on the manifest's port and runs
 * MainActivity under Robolectric as a phone would (create, start, resume, a few seconds of the
 * main loop, then pause, stop, destroy). Started by the README's start command; not a test.
 */
package com.velmenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmenex.mobile.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(18080, new File("stubs/host/files"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            controller.create().start().resume();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
