/*
 * Checks how product files become GameCenter products. Each of the three pay modules' factories is
 * expected to give the same two products from its own file, tagged with its own source.
 * BaseGameCenter.loadProductCfg is fed an inline XML tree to pin down which products it keeps and
 * which attributes it copies. The China Unicom module is expected to pass the provider, service
 * and app name from an external CUProductCfg.xml on to the Unipay init call.
 */
package com.velmenex.mobile;

import static com.velmenex.mobile.TestSupport.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    @Test
    public void eachModuleReadsItsProductFile() {
        MainActivity activity = start().get();
        // The factories and names arrays run in parallel: names[i] is the source that the i-th
        // module's products must report.
        GameCenterFactory[] factories = {new CMSMSGameCenterFactory(), new CTGameCenterFactory(),
                new ChinaUnicomGameCenterFactory()};
        String[] names = {"ChinaMMSMS", "ChinaTelcomSMS", "ChinaUnicom"};
        for (int i = 0; i < factories.length; i++) {
            List<GameCenter.Product> products = factories[i].create(activity).getProducts();
            assertEquals(2, products.size());
            // Index 1 is checked, so gold_600 is expected to be the second of the two products in
            // every module's file.
            GameCenter.Product product = products.get(1);
            assertEquals("gold_600", product.identifier);
            assertEquals(10f, product.price, 0);
            assertEquals("600 gold", product.description);
            assertEquals("600.0", product.detail);
            assertEquals(1, product.priority);
            assertEquals(names[i], product.source);
        }
    }

    @Test
    public void productRules() {
        // loadProductCfg needs only the application context, so no activity is started for this
        // test.
        BaseGameCenter center = new BaseGameCenter(app());
        BaseGameCenter.ProductCfg cfg = center.loadProductCfg(AssetLoader.getDomElement(
                "<Products provider='P' app_name='A' customer_service='S'>"
                + "<Product identifier='a' price='1' detail='1' priority='3' ext1='x' ext2='y' url='u'/>"
                + "<Product identifier='b' price='2' detail='5' paycode='pb' amount='5'/>"
                + "<Product identifier='c' price='3' detail='5' amount='5'/>"
                + "<Product identifier='d' price='4' detail='1' paycode='pd' amount='1'/>"
                + "</Products>"));
        assertEquals("P", cfg.mProvider);
        assertEquals("A", cfg.mAppName);
        assertEquals("S", cfg.mCustomerService);
        // Root attributes can also be read by name through get(key, default), besides the typed
        // fields.
        assertEquals("P", cfg.get("provider", null));
        // b: amount above 1 with a paycode is skipped; c: without one it is kept.
        assertEquals(3, cfg.mProducts.size());
        BaseGameCenter.ProductConfig a = cfg.mProducts.get(0);
        // Product a has no paycode attribute, and its payCode is expected to fall back to its
        // identifier.
        assertEquals("a", a.payCode);
        assertEquals(3, a.priority);
        assertEquals("x", a.ext1);
        assertEquals("y", a.ext2);
        assertEquals("u", a.get("url", null));
        // Because b is dropped, index 1 is c and index 2 is d; c's amount of 5 is expected to show
        // up as quantity.
        assertEquals(5f, cfg.mProducts.get(1).quantity, 0);
        assertEquals("pd", cfg.mProducts.get(2).payCode);
    }

    @Test
    public void chinaUnicomTakesProviderServiceAndAppNameFromItsConfig() throws Exception {
        // The file is written before create(), and the init log is checked as soon as create()
        // returns.
        write(app().getExternalFilesDir(null), "CUProductCfg.xml",
                "<Products provider='P' customer_service='S' app_name='Game'>"
                + "<Product identifier='a' price='1' detail='1'/></Products>");
        new ChinaUnicomGameCenterFactory().create(start().get());
        // Going by the Unipay stub's log format, P arrives as the company name, S as the customer
        // service and Game as the app name, after the app id.
        assertTrue(log("Unipay").contains("init 900000000001 P S Game"));
    }
}
