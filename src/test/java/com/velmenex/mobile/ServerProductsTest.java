/*
 * Checks the China Mobile module's product refresh from the local GameServer: the form it posts
 * when fetching MMProductConfig.xml, switching sources with TestMode, keeping the built-in list
 * when the reply does not parse, and not fetching over products read from external storage. setUp
 * picks the China Mobile SIM and writes a truncated file into a separate root that only one test
 * serves.
 */
package com.velmenex.mobile;

import static com.velmenex.mobile.TestSupport.*;
import static org.junit.Assert.*;

import com.velmenex.stubs.GameServer;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerProductsTest {
    /**
     * Assigned by each test, because one of them serves root instead of the default folder;
     * tearDown stops it.
     */
    GameServer server;
    File root;

    @Before
    public void setUp() throws Exception {
        sim("46000");
        root = new File(app().getCacheDir(), "server");
        // Unclosed XML, for anUnparsableReplyChangesNothing.
        write(root, "MMProductConfig.xml", "<Products");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void productsFromTheServerAndTestMode() throws Exception {
        server = server();
        GameCenter center = start().get().getGameCenter();
        // Three products means the server's file has replaced the two built-in ones.
        idleUntil(() -> center.getProducts().size() == 3);
        Map<String, String> form = server.lastForm("/MMProductConfig.xml");
        assertEquals("com.velmenex.mobile", form.get("app_name"));
        assertEquals("1", form.get("version"));
        assertEquals("1.0", form.get("version_name"));
        assertEquals("mmchannel0001", form.get("channel"));
        assertEquals("", form.get("update_channel"));
        assertEquals("ChinaMMSMS", form.get("name"));

        // Setting TestMode starts another fetch; the third product's description then carries
        // "(test)" from the test source.
        assertTrue(center.setProperty("TestMode", "true"));
        assertEquals("true", center.getProperty("TestMode"));
        idleUntil(() -> center.getProducts().get(2).description.equals("1500 gold (test)"));
    }

    @Test
    public void testModeFallsBackToTheProductionURL() throws Exception {
        server = server();
        // A bare BaseGameCenter with both URLs set by hand. With the test URL empty, TestMode is
        // expected to query the production URL straight away.
        BaseGameCenter center = new BaseGameCenter(app());
        center.setProductCfgURL(server.url("/MMProductConfig.xml"));
        center.setTestProductCfgURL("");
        center.setProperty("TestMode", "true");
        assertTrue(center.isQueryingProducts());
        idleUntil(() -> !center.isQueryingProducts());
        assertNotNull(server.lastForm("/MMProductConfig.xml"));
    }

    @Test
    public void anUnparsableReplyChangesNothing() throws Exception {
        server = server(root);
        FusionBaseGameCenter center = (FusionBaseGameCenter) start().get().getGameCenter();
        GameCenter module = center.getPayModule();
        // The server did answer, with the unclosed file, yet the module keeps its two products.
        idleUntil(() -> !module.isQueryingProducts());
        assertNotNull(server.lastForm("/MMProductConfig.xml"));
        assertEquals(2, module.getProducts().size());
    }

    @Test
    public void productsFromTheTestSourceAreNeverReplaced() throws Exception {
        server = server();
        write(app().getExternalFilesDir(null), "MMProductConfig.xml",
                "<Products><Product identifier='a' price='1' detail='1'/></Products>");
        FusionBaseGameCenter center = (FusionBaseGameCenter) start().get().getGameCenter();
        GameCenter module = center.getPayModule();
        // onResume must not start a query, since the module's single product comes from external
        // storage.
        center.onResume();
        assertFalse(module.isQueryingProducts());
        // Waits until the Telecom module's fetch has been answered, so that the missing MM request
        // is not explained by timing.
        answered(server, "/CTProductCfg.xml");
        assertNull(server.lastForm("/MMProductConfig.xml"));
        assertEquals(1, module.getProducts().size());
    }
}
