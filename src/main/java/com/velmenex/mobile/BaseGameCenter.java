/*
 * Loads and holds a product list for a game center, either from a bundled XML file or by
 * requesting a config from a production or test URL. The URLs are read from app metadata by
 * setupProductCfgURL, and queryProducts starts at most one ConfigInfoTask at a time. The task
 * calls back into onGotConfigInfo, which parses the XML and hands the result to the onProductCfg
 * hook for subclasses. The TestMode property switches between the two URLs and, when its value
 * changes, cancels any pending request and queries again. loadProductCfg turns the Products and
 * Product elements into a ProductCfg holding ProductConfig entries.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velmenex.mobile.util.ConfigInfoListener;
import com.velmenex.mobile.util.ConfigInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseGameCenter extends GameCenterFactory.DefaultGameCenter implements ConfigInfoListener {

    protected Context mContext;

    private static String TAG = BaseGameCenter.class.getSimpleName();

    protected String mProductCfgURL;

    protected String mTestProductCfgURL;

    /**
     * Selects the test URL over the production URL in queryProductCfg, but only when a test URL is
     * set.
     */
    protected boolean mTestMode = false;

    /**
     * A value of "test" makes queryProducts skip the server request entirely; the value is set by
     * subclasses from the source of a locally loaded config.
     */
    protected String mProductCfgSource;

    /**
     * Non-null while a request is in flight; queryProductCfg returns early while it is set, and
     * onGotConfigInfo or a TestMode change clears it.
     */
    protected ConfigInfoTask mConfigInfoTask;

    public BaseGameCenter(Context context) {
        mContext = context;
    }

    /**
     * The test key is derived by replacing "CfgURL" in the key, so "MMCfgURL" yields
     * "MMTestCfgURL"; a key without that text gets no test key, and an empty key does nothing.
     */
    public void setupProductCfgURL(String productCfgURLKey) {
        if (!TextUtils.isEmpty(productCfgURLKey)) {
            String testProductCfgURLKey = "";
            if (productCfgURLKey.contains("CfgURL")) {
                testProductCfgURLKey = productCfgURLKey.replace("CfgURL", "TestCfgURL");
            }
            setupProductCfgURL(productCfgURLKey, testProductCfgURLKey);
        }
    }

    /**
     * Both URLs come from app metadata with "" as the fallback; when the test key is empty the
     * previously stored test URL is left unchanged.
     */
    public void setupProductCfgURL(String productCfgURLKey, String testProductCfgURLKey) {
        if (!TextUtils.isEmpty(productCfgURLKey)) {
            String productCfgURL = MetadataHelper.getAppMetaData(mContext, productCfgURLKey, "");
            setProductCfgURL(productCfgURL);

            if (!TextUtils.isEmpty(testProductCfgURLKey)) {
                String testProductCfgURL = MetadataHelper.getAppMetaData(mContext, testProductCfgURLKey, "");
                setTestProductCfgURL(testProductCfgURL);
            }
            Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
            Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);
        }
    }

    public void setProductCfgURL(String url) {
        mProductCfgURL = url;
    }

    public String getProductCfgURL() {
        return mProductCfgURL;
    }

    public void setTestProductCfgURL(String url) {
        mTestProductCfgURL = url;
    }

    public String getTestProductCfgURL() {
        return mTestProductCfgURL;
    }

    public void setProductCfgSource(String source) {
        mProductCfgSource = source;
    }

    public String getProductCfgSource() {
        return mProductCfgSource;
    }

    public void reloadProducts() {
        queryProducts();
    }

    /**
     * The server config is requested unless the current source is exactly "test"; a null source
     * still queries.
     */
    @Override
    public void queryProducts() {
        if (mProductCfgSource == null || !mProductCfgSource.equals("test")) {
            queryProductCfg();
        }
    }

    @Override
    public boolean isQueryingProducts() {
        return isQueryingProductCfg();
    }

    /**
     * Only "TestMode" is handled here; Boolean.valueOf treats anything other than a
     * case-insensitive "true" as false.
     */
    @Override
    public boolean setProperty(String name, String value) {
        Log.i(TAG, "setProperty: " +name + " => " + value);
        if (name.equals("TestMode")) {
            boolean isTestMode = mTestMode;
            mTestMode = Boolean.valueOf(value);
            if (isTestMode != mTestMode) {
                Log.i(TAG, "Reloading product list...");
                // The pending task must be dropped first, because queryProductCfg refuses to start
                // while mConfigInfoTask is set and the reload would be ignored.
                if (mConfigInfoTask != null) {
                    mConfigInfoTask.doCancel();
                    mConfigInfoTask = null;
                }
                reloadProducts();
            }
            return true;
        }
        return super.setProperty(name, value);
    }

    @Override
    public String getProperty(String name) {
        if (name.equals("TestMode")) {
            return String.valueOf(mTestMode);
        }
        return super.getProperty(name);
    }

    @Override
    public boolean hasProperty(String name) {
        if (name.equals("TestMode")) {
            return true;
        }
        return super.hasProperty(name);
    }

    /**
     * Starts the request only when none is pending and a URL resolves; on an empty URL it returns
     * without a task, so isQueryingProductCfg stays false.
     */
    public void queryProductCfg(Map<String, String> cfgParams) {
        if (mConfigInfoTask != null) {
            return;
        }

        Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
        Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);
        String url = mProductCfgURL;
        // Test mode with an empty test URL falls back to the production URL rather than skipping
        // the request.
        if (mTestMode && !TextUtils.isEmpty(mTestProductCfgURL)) {
            url = mTestProductCfgURL;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        mConfigInfoTask =  ConfigInfoTask.newInstance();
        mConfigInfoTask.doRequest(mContext, url, cfgParams, this);
    }

    /**
     * Returns "" if the package cannot be found.
     */
    public String getVersionName() {

        String version = "";
        try {
            PackageInfo p = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns 0 if the package cannot be found.
     */
    public int getVersionCode() {
        int version = 0;
        try {
            PackageInfo p = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Request parameters sent with the config query; the channel values come through getProperty,
     * so subclasses that override it supply their own channel.
     */
    protected void fillProductCfgParams(Map<String, String> params) {
        params.put("app_name", mContext.getPackageName());
        params.put("version", String.valueOf(getVersionCode()));
        params.put("version_name", getVersionName());
        params.put("channel", getProperty("Channel"));
        params.put("update_channel", getProperty("UpdateChannel"));
        params.put("name", getName());
    }

    public void queryProductCfg() {
        Map<String, String> params = new HashMap<String, String>();
        fillProductCfgParams(params);
        queryProductCfg(params);
    }

    public boolean isQueryingProductCfg() {
        return mConfigInfoTask != null;
    }

    /**
     * Receives the ConfigInfoTask result; a null, unparseable or unusable response is dropped
     * silently, and the current products are kept.
     */
    @Override
    public void onGotConfigInfo(String info) {
        // Cleared before any check so that a failed response still lets later queries start.
        mConfigInfoTask = null;

        if (info == null) {
            return;
        }
        Document doc = AssetLoader.getDomElement(info);
        if (doc == null) {
            return;
        }

        ProductCfg cfg = loadProductCfg(doc);
        if (cfg == null) {
            return;
        }
        cfg.mSource = "server";
        onProductCfg(cfg);
    }

    /**
     * Subclass hook for a config received from the server; does nothing by default.
     */
    protected void onProductCfg(ProductCfg cfg) {
    }

    /**
     * When false, products that declare both amount and paycode with an amount above 1 are skipped
     * by loadProductCfg.
     */
    protected boolean isCompoundItemAllowed() {
        return false;
    }

    /**
     * Reads only the first Products element for the provider, customer service and app name, then
     * builds one ProductConfig per Product element in document order; returns null only for a null
     * document.
     */
    protected ProductCfg loadProductCfg(Document doc) {

        if (doc == null) {
            return null;
        }

        ProductCfg cfg = new ProductCfg();

        NodeList nl = doc.getElementsByTagName("Products");
        if (nl != null && nl.getLength() != 0) {
            Element e = (Element) nl.item(0);
            if (e.hasAttribute("customer_service")) {
                cfg.mCustomerService = e.getAttribute("customer_service");
            }
            if (e.hasAttribute("provider")) {
                cfg.mProvider = e.getAttribute("provider");
            }
            if (e.hasAttribute("app_name")) {
                cfg.mAppName = e.getAttribute("app_name");
            }
            // Every attribute of Products is also copied into the extras map, including the three
            // already stored in fields.
            NamedNodeMap nodeMap = e.getAttributes();
            if (nodeMap != null) {
                for (int j = 0; j < nodeMap.getLength(); ++j) {
                    Node a = nodeMap.item(j);
                    cfg.put(a.getNodeName(), a.getNodeValue());
                }
            }
        }

        nl = doc.getElementsByTagName("Product");
        if (nl != null && nl.getLength() != 0) {
            for (int i = 0; i < nl.getLength(); ++i) {
                Element e = (Element) nl.item(i);
                // DOM getAttribute returns "" for a missing attribute, so absent values arrive as
                // empty strings, not null.
                String identifier = e.getAttribute("identifier");
                String price = e.getAttribute("price");
                String detail = e.getAttribute("detail");
                String desc = e.getAttribute("desc");
                String currency = e.getAttribute("currency");
                String priority = e.getAttribute("priority");
                String ext1 = e.getAttribute("ext1");
                String ext2 = e.getAttribute("ext2");
                String url = e.getAttribute("url");
                String image = e.getAttribute("image");
                String quantity = "1";
                if (e.hasAttribute("amount")) {
                    quantity = e.getAttribute("amount");
                }
                // Without a paycode attribute the identifier doubles as the pay code, so a
                // non-empty identifier always gives a non-empty pay code.
                String payCode = identifier;
                if (e.hasAttribute("paycode")) {
                    payCode = e.getAttribute("paycode");
                }

                // Example: amount="5" with paycode="P" is skipped by default, while amount="5"
                // without a paycode is kept with quantity 5.
                if (e.hasAttribute("amount") && e.hasAttribute("paycode")) {
                    String q = e.getAttribute("amount");
                    if (!isCompoundItemAllowed() && Float.valueOf(q) > 1) {
                        Log.i(TAG, "Ignored " + identifier + " " + price
                                + " => " + detail);
                        continue;
                    }
                }

                Log.i(TAG, identifier + " " + price
                        + " => " + detail);
                // The price and detail attributes must parse as floats, since the constructor
                // passes them to Float.valueOf, which throws NumberFormatException otherwise.
                ProductConfig product = new ProductConfig(identifier, price, detail, desc, currency);
                product.payCode = payCode;
                product.quantity = Float.valueOf(quantity);

                // Priority stays 0 when the attribute is absent; a non-integer value makes
                // Integer.valueOf throw.
                if (!TextUtils.isEmpty(priority)) {
                    product.priority = Integer.valueOf(priority);
                }
                if (!TextUtils.isEmpty(ext1)) {
                    product.ext1 = ext1;
                }
                if (!TextUtils.isEmpty(ext2)) {
                    product.ext2 = ext2;
                }
                if (!TextUtils.isEmpty(url)) {
                    product.url = url;
                }
                if (!TextUtils.isEmpty(image)) {
                    product.image = image;
                }
                // All attributes, including those already mapped to fields, are stored in the
                // product's extras and logged.
                NamedNodeMap nodeMap = e.getAttributes();
                if (nodeMap != null) {
                    Log.i(TAG, "extras: ");
                    for (int j = 0; j < nodeMap.getLength(); ++j) {
                        Node a = nodeMap.item(j);
                        product.put(a.getNodeName(), a.getNodeValue());
                        Log.i(TAG, String.format("\t%s => %s", a.getNodeName(), a.getNodeValue()));
                    }
                }
                cfg.mProducts.add(product);
            }
        }

        return cfg;
    }

    /**
     * Loads a config file through AssetLoader and tags the result with the first element of the
     * returned pair as its source; returns null when nothing is loaded.
     */
    protected ProductCfg loadProductCfg(String configFileName, Context context) {
        Pair<String, Document> result = AssetLoader.loadXMLDocument(configFileName, context);

        ProductCfg cfg = null;
        if (result != null && result.second != null) {
            cfg = loadProductCfg(result.second);
            if (cfg != null) {
                cfg.mSource = result.first;
            }
        }

        return cfg;
    }

    /**
     * Parsed configuration: header values default to "" and the product list and extras start
     * empty, so callers never see null fields from a new instance.
     */
    public static class ProductCfg {
        public String mSource;
        public String mProvider;
        public String mCustomerService;
        public String mAppName;

        public ArrayList<ProductConfig> mProducts;
        public Map<String, String> mExtras;

        public ProductCfg() {
            mSource = "";
            mProvider = "";
            mCustomerService = "";
            mAppName = "";
            mProducts = new ArrayList<ProductConfig>();
            mExtras = new HashMap<String, String>();

        }

        public void put(String key, String value) {
            mExtras.put(key, value);
        }

        /**
         * The default is returned only when the key is absent; a stored value is returned as is.
         */
        public String get(String key, String defaultValue) {
            if (mExtras.containsKey(key)) {
                return mExtras.get(key);
            }
            return defaultValue;
        }
    }

    /**
     * One product entry; payCode and quantity are reset to "" and 1 by both constructors and
     * overwritten by loadProductCfg afterwards.
     */
    static class ProductConfig {
        public String id;
        public float price;
        public float amount;
        public String description;
        public String currency;
        public String payCode;
        public float quantity;

        public int priority = 0;
        public String ext1 = "";
        public String ext2 = "";
        public String url = "";
        public String image = "";

        public Map<String, String> extras = new HashMap<String, String>();

        public ProductConfig(String id, float price, float amount, String desc) {
            this.id = id;
            this.price = price;
            this.amount = amount;
            this.description = desc;
            payCode = "";
            quantity = 1;
        }

        /**
         * Parses price and amount from strings, so both must be numeric.
         */
        public ProductConfig(String id, String price, String amount, String desc, String currency) {
            this.id = id;
            this.price = Float.valueOf(price);
            this.amount = Float.valueOf(amount);
            this.description = desc;
            this.currency = currency;
            payCode = "";
            quantity = 1;
        }

        public void put(String key, String value) {
            extras.put(key, value);
        }

        public String get(String key, String defaultValue) {
            if (extras.containsKey(key)) {
                return extras.get(key);
            }
            return defaultValue;
        }
    }
}
