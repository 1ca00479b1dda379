/*
 * Drives purchases through the game center that MainActivity builds for a chosen SIM operator,
 * against the stub billing SDKs and the local GameServer. center() sets the operator, starts the
 * activity and attaches an Events listener. Each test then checks what purchase() returns, the
 * latest toast, the stub SDK logs, the order form the server received and the listener's
 * "code:extra" list. The stub SDKs fail by default, so a paid purchase needs payNextOrder or
 * answerNextPay first. Tests that post orders redirect the metadata URLs through
 * TestSupport.server and stop the server in finally.
 */
package com.velmenex.mobile;

import static com.velmenex.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import com.velmenex.stubs.GameServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Collects events from every purchase in one test; aFailedOrderAndACancelledOne clears it
     * between its two halves.
     */
    Events game = new Events();
    ActivityController<MainActivity> controller;

    /**
     * The operator is set before start(), since the tests expect the center to follow the SIM;
     * controller is kept so that a test can destroy the activity.
     */
    GameCenter center(String sim) {
        sim(sim);
        controller = start();
        GameCenter center = controller.get().getGameCenter();
        center.setListener(game);
        return center;
    }

    @Test
    public void chinaMobileSmsPurchase() {
        GameCenter center = center("46000");
        assertTrue(center.purchase(payment("gold_600", "gems")));
        // purchase() returned true even though the stub refused payment, so its boolean means the
        // purchase was started, not that it was paid.
        assertEquals("Payment failed: not paid (1002)", ShadowToast.getTextOfLatestToast());
        SMSPurchase.getInstance().payNextOrder();
        assertTrue(center.purchase(payment("gold_100", null)));
        assertEquals("Payment succeeded", ShadowToast.getTextOfLatestToast());
        // gold_600 with description gems is logged as "42:1:gems", while gold_100 with a null
        // description leaves out the third part; 42 and 1 are the user and zone from
        // TestSupport.payment.
        assertEquals("smsOrder 300000000102 42:1:gems\nsmsOrder 300000000101 42:1\n", log("SMSPurchase"));
        // Each purchase gives two events: the failed one gives 1:1 then 2:0, and the paid one
        // gives 1:0 then 2:0.
        assertEquals(Arrays.asList("1:1", "2:0", "1:0", "2:0"), game.events);
        assertEquals("mmchannel0001", center.getProperty("Channel"));
        GameCenter.Event event = new GameCenter.Event();
        event.event = "level_up";
        // reportEvent is reached through the fusion center's pay module, and the MobileAgent stub
        // log shows that the event was passed on.
        assertTrue(((FusionBaseGameCenter) center).getPayModule().reportEvent(event));
        assertEquals("onEvent level_up\n", log("MobileAgent"));
    }

    @Test
    public void chinaMobileRefusesWithoutItsAppKey() {
        // Metadata is edited before center() starts the activity, so the module is built without
        // the key.
        metaData().remove("MMAppKey");
        assertFalse(center("46000").purchase(payment("gold_100", null)));
    }

    @Test
    public void chinaTelecomPaysAtOnceWithoutAnOrderURL() {
        // With no order URL nothing is posted, and the events are checked without running the main
        // looper.
        metaData().remove("CTOrderURL");
        GameCenter center = center("46003");
        assertTrue(center.purchase(payment("gold_600", null)));
        EgamePay.payNextOrder();
        assertTrue(center.purchase(payment("gold_100", null)));
        // Both purchases' params go to the EgamePay log; 10 is gold_600's price.
        assertTrue(log("EgamePay").contains("toolsPrice=10"));
        assertEquals(Arrays.asList("1:1", "2:0", "1:0", "2:0"), game.events);
    }

    @Test
    public void chinaTelecomRefusesUnknownAndFreeProducts() throws Exception {
        write(app().getExternalFilesDir(null), "CTProductCfg.xml",
                "<Products><Product identifier='free' price='0' detail='1'/></Products>");
        GameCenter center = center("46003");
        assertFalse(center.purchase(payment("free", null)));
        assertFalse(center.purchase(payment("unknown", null)));
    }

    @Test
    public void chinaTelecomPostsTheOrderAndPaysTheReply() throws Exception {
        // server() points the metadata URLs at a free port before center() builds the module.
        GameServer server = server();
        try {
            GameCenter center = center("46003");
            // Armed before the purchase, because the payment runs only after the order reply and
            // must succeed.
            EgamePay.payNextOrder();
            assertTrue(center.purchase(payment("gold_600", "gems")));
            Dialog hud = ShadowDialog.getLatestDialog();
            assertTrue(hud.isShowing());
            // The order is posted off the main thread; by the time the listener hears the result,
            // the progress dialog shown during the post is expected to be gone.
            idleUntil(() -> !game.events.isEmpty());
            assertFalse(hud.isShowing());
            Map<String, String> order = server.lastForm("/order");
            assertEquals("gold_600", order.get("product_id"));
            assertEquals("10", order.get("price"));
            assertEquals("600 gold", order.get("desc"));
            assertEquals("ctchannel0001", order.get("channel_id"));
            assertEquals("Velmenex", order.get("app_name"));
            // GameServer echoes the form back as JSON, so the order_id the app posted returns and
            // reaches EgamePay as cpParams.
            assertTrue(log("EgamePay").contains("cpParams=" + order.get("order_id")));
            assertEquals(Arrays.asList("1:0", "2:0"), game.events);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedOrderAndACancelledOne() throws Exception {
        GameServer server = server();
        // /missing is neither under /order nor a file, so the server answers 404 and the order
        // fails with the toast below.
        metaData().putString("CTOrderURL", server.url("/missing"));
        try {
            assertTrue(center("46003").purchase(payment("gold_100", null)));
            idleUntil(() -> !game.events.isEmpty());
            assertEquals(Arrays.asList("1:1", "2:0"), game.events);
            assertEquals("The order could not be placed", ShadowToast.getTextOfLatestToast());
            // The second half calls center() again, which replaces controller with a new activity.
            controller.destroy();
        } finally {
            server.stop();
        }
        game.events.clear();
        // A socket with a backlog of 1 that never accepts leaves the order request waiting.
        // Cancelling the dialog must then produce no event, even after the socket closes and 300
        // ms of late results are run through the looper.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            metaData().putString("CTOrderURL", "http://127.0.0.1:" + silent.getLocalPort() + "/order");
            assertTrue(center("46003").purchase(payment("gold_100", null)));
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void chinaUnicomResultFlags() {
        // With no CUOrderURL, Unipay's pay runs at once, in the purchase call.
        metaData().remove("CUOrderURL");
        GameCenter center = center("46001");
        // Flags map to events: 1 gives 1:0, 2 gives 1:1, and the third purchase gets the stub's
        // default 3, which gives 1:-1.
        Utils.getInstances().answerNextPay(1);
        assertTrue(center.purchase(payment("gold_100", null)));
        Utils.getInstances().answerNextPay(2);
        assertTrue(center.purchase(payment("gold_100", null)));
        assertTrue(center.purchase(payment("gold_100", null)));
        assertTrue(log("Unipay").contains("pay 001 2.0"));
        assertEquals(Arrays.asList("1:0", "2:0", "1:1", "2:0", "1:-1", "2:0"), game.events);
    }

    @Test
    public void chinaUnicomPostsTheOrderAndPaysTheReply() throws Exception {
        GameServer server = server();
        try {
            // No answerNextPay, so the stub answers failed and the events end up 1:-1 then 2:0.
            assertTrue(center("46001").purchase(payment("gold_600", null)));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            idleUntil(() -> !game.events.isEmpty());
            Map<String, String> order = server.lastForm("/order");
            // The form carries the price as "10.0", while the Telecom order form carries "10"; 002
            // is the paycode that is later passed to pay.
            assertEquals("002", order.get("service_id"));
            assertEquals("10.0", order.get("price"));
            assertEquals("Velmenex", order.get("provider"));
            assertEquals("900000000001", order.get("app_id"));
            assertEquals("cuchannel0001", order.get("channel_id"));
            assertTrue(log("Unipay").contains("pay 002 10.0 " + order.get("order_id")));
            assertEquals(Arrays.asList("1:-1", "2:0"), game.events);
        } finally {
            server.stop();
        }
    }

    @Test
    public void chinaUnicomIsRefusedWithoutItsIds() {
        // The factory is used directly, without a SIM; without CUCpCode the module reports that it
        // cannot purchase and refuses.
        metaData().remove("CUCpCode");
        GameCenter unicom = new ChinaUnicomGameCenterFactory().create(start().get());
        assertFalse(unicom.canMakePurchase());
        assertFalse(unicom.purchase(payment("gold_100", null)));
    }
}
