/*
 * Robolectric tests that start MainActivity under different SIM operator codes and module lists.
 * Each test reads which module the game center picked from the source of its first product. The
 * helpers sim, start, write, log, server and metaData come from TestSupport. The tests cover
 * lifecycle forwarding, module choice by carrier, by mask and by default entry, saved lists
 * against assets, the account calls' answers, and the module list posted to and fetched from a
 * local GameServer.
 */
package com.velmenex.mobile;

import static com.velmenex.mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.velmenex.stubs.GameServer;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FusionTest {

    /**
     * Takes the first product's source as the module's tag; it throws if the game center lists no
     * product.
     */
    static String module(MainActivity activity) {
        return activity.getGameCenter().getProducts().get(0).source;
    }

    @Test
    public void lifecycleReachesTheModulesAndTheShareManager() {
        sim("46000");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertEquals("ChinaMMSMS", module(activity));
        // The share happens before ShadowLog.clear, so only the pause-to-destroy steps reach the
        // logs compared below.
        activity.getShareManager().share("hi", "");
        ShadowLog.clear();
        controller.pause().resume().stop().destroy();
        // Each tag's log is compared as lines joined by "\n". One tag is expected to record just
        // the pause and the resume, the other a single stop line, so stop and destroy add nothing
        // to the first.
        assertEquals("onPause\nonResume\n", log("MobileAgent"));
        assertEquals("stopSDK\n", log("ShareSDK"));
    }

    @Test
    public void theSimsCarrierPicksTheModule() {
        sim("46001");
        MainActivity activity = start().get();
        assertEquals("ChinaUnicom", module(activity));
        // Under "46001" the chosen module lists two products and answers the "Channel" property
        // with its own value.
        assertEquals(2, activity.getGameCenter().getProducts().size());
        assertEquals("cuchannel0001", activity.getGameCenter().getProperty("Channel"));

        // An operator code that is in no carrier list falls back to the same module the first test
        // gets.
        sim("99999");
        assertEquals("ChinaMMSMS", module(start().get()));
    }

    @Test
    public void payAndLeaveReachTheGameThroughFusion() {
        MainActivity activity = start().get();
        Events game = new Events();
        activity.getGameCenter().setListener(game);
        // purchase returns true, and the game then hears one pay event with extra 1 and one leave
        // event with extra 0. An extra other than 0 means not paid, and the events come from the
        // outer game center itself, not from a module inside it.
        assertTrue(activity.getGameCenter().purchase(payment("gold_100", null)));
        assertEquals(Arrays.asList(GameCenter.Listener.EVENT_PAY + ":1", GameCenter.Listener.EVENT_LEAVE + ":0"),
                game.events);
        assertSame(activity.getGameCenter(), game.from);
    }

    @Test
    public void maskThenMaskZeroThenDefault() throws Exception {
        File test = app().getExternalFilesDir(null);
        // Four entries: one masked to a single carrier, one with mask Any, a default masked to
        // another carrier, and a class that is not a factory.
        write(test, "FusionModules.xml", "<Modules>"
                + "<Module name='com.velmenex.mobile.CTGameCenterFactory' mask='ChinaTelecom'/>"
                + "<Module name='com.velmenex.mobile.ChinaUnicomGameCenterFactory' mask='Any'/>"
                + "<Module name='com.velmenex.mobile.CMSMSGameCenterFactory' mask='ChinaMobile' default='yes'/>"
                + "<Module name='java.lang.String' mask='Any'/></Modules>");
        // "46003" matches the first entry's mask, and "46000" matches the default entry's mask.
        // "46099" matches no carrier, so the Any entry wins over the default.
        sim("46003");
        assertEquals("ChinaTelcomSMS", module(start().get()));
        sim("46000");
        assertEquals("ChinaMMSMS", module(start().get()));
        sim("46099");
        assertEquals("ChinaUnicom", module(start().get()));

        // With the SIM still on "46099", no mask matches and there is no Any entry, so the entry
        // marked default='true' is taken, showing "true" counts like "yes".
        write(test, "FusionModules.xml", "<Modules>"
                + "<Module name='com.velmenex.mobile.CTGameCenterFactory' mask='ChinaTelecom' default='true'/>"
                + "<Module name='com.velmenex.mobile.ChinaUnicomGameCenterFactory' mask='ChinaUnicom'/></Modules>");
        assertEquals("ChinaTelcomSMS", module(start().get()));
    }

    @Test
    public void savedModulesComeBeforeTheAssetsUntilTheAppVersionChanges() throws Exception {
        // A saved list in the files dir, with a recorded version "1.0 1" that pairs the version
        // name and code the server test expects. With a match, the saved list is used.
        File saved = write(app().getFilesDir(), "FusionModules.xml",
                "<Modules><Module name='com.velmenex.mobile.CTGameCenterFactory' mask='ChinaTelecom' default='yes'/></Modules>");
        app().getSharedPreferences("com.velmenex.mobile.fusion", Context.MODE_PRIVATE).edit()
                .putString("LastModulesCfgVersion", "1.0 1").commit();
        assertEquals("ChinaTelcomSMS", module(start().get()));

        // A different recorded version makes the start ignore the saved list, use the asset list's
        // default module and delete the saved file.
        app().getSharedPreferences("com.velmenex.mobile.fusion", Context.MODE_PRIVATE).edit()
                .putString("LastModulesCfgVersion", "0.9 0").commit();
        assertEquals("ChinaMMSMS", module(start().get()));
        assertFalse(saved.exists());
    }

    @Test
    public void accountAndUiCallsStartThePlatformAndAnswerTheDefaults() {
        sim("46003");
        GameCenter center = start().get().getGameCenter();
        // Nothing is logged under the payment tag before the first account call; login then logs
        // one init, so that platform starts only when first used.
        assertEquals("", log("EgamePay"));
        assertFalse(center.login());
        assertEquals("init\n", log("EgamePay"));
        assertFalse(center.logout() || center.switchAccount() || center.isLoggedIn());
        assertFalse(center.show("ranking") || center.hide("ranking"));
        assertFalse(center.recharge(new GameCenter.RechargeArgs()));
        assertEquals("", center.getUserName() + center.getUserId() + center.getAuthToken() + center.getSessionId());
        // The cast reaches the pay module behind the outer center. Its user tag is "CT", while the
        // outer center's own string getters all return "".
        GameCenter module = ((FusionBaseGameCenter) center).getPayModule();
        assertEquals("CT", module.getUserTag());
        assertFalse(module.login() || module.show("ranking"));
    }

    @Test
    public void modulesFromTheServer() throws Exception {
        GameServer server = server();
        try {
            MainActivity activity = start().get();
            answered(server, "/FusionModules.xml");
            Map<String, String> form = server.lastForm("/FusionModules.xml");
            // The posted form carries the package name, version code and version name, the
            // carrier, and, under Robolectric, an empty IMSI and number.
            assertEquals("com.velmenex.mobile", form.get("app_name"));
            assertEquals("1", form.get("version"));
            assertEquals("1.0", form.get("version_name"));
            assertEquals("Unknown", form.get("carrier"));
            assertEquals("", form.get("imsi"));
            assertEquals("", form.get("number"));
            // The server's list, used at once, makes ChinaTelecom the default.
            assertEquals("ChinaTelcomSMS", module(activity));
            // The reply is also saved to the files dir, where a later start finds it before the
            // assets.
            assertTrue(new File(app().getFilesDir(), "FusionModules.xml").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unparsableLateAnd404Replies() throws Exception {
        File root = new File(app().getCacheDir(), "server");
        write(root, "FusionModules.xml", "<Modules><Module name='com.velmenex.mobile.CTGameCenterFactory' mask='ChinaTelecom' default='yes'/></Modules>");
        write(root, "broken.xml", "<Modules");
        GameServer server = server(root);
        try {
            File saved = new File(app().getFilesDir(), "FusionModules.xml");
            // The module-list URL meta-data points at a body that does not parse, so nothing is
            // saved and the default module stays.
            metaData().putString("FusionModulesCfgURL", server.url("/broken.xml"));
            // Each start is destroyed before the next one, which cancels its query.
            ActivityController<MainActivity> controller = start();
            answered(server, "/broken.xml");
            assertFalse(saved.exists());
            assertEquals("ChinaMMSMS", module(controller.get()));
            controller.destroy();

            // Modules made before the reply keep their list; the reply is saved for the next start.
            metaData().putString("FusionModulesCfgURL", server.url("/FusionModules.xml"));
            controller = start();
            assertEquals("ChinaMMSMS", module(controller.get()));
            idleUntil(saved::exists);
            assertEquals("ChinaMMSMS", module(controller.get()));
            controller.destroy();
            controller = start();
            // A new start reads the saved list, whose only entry is also its default, so that
            // module is chosen.
            assertEquals("ChinaTelcomSMS", module(controller.get()));
            controller.destroy();

            metaData().putString("FusionModulesCfgURL", server.url("/missing.xml"));
            // The server has no such path, and the start that gets that failed reply removes the
            // saved list.
            start();
            idleUntil(() -> !saved.exists());
        } finally {
            server.stop();
        }
    }
}
