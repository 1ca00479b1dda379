/*
 * Provides the SMS purchase SDK as a GameCenter: construction reads a channel id from a bundled
 * resource and initialises the platform once on the constructing thread. That setup registers this
 * object with SMSPurchase, configures the MMCfgURL config keys, loads a bundled product file and
 * then queries the server config. Incoming configs replace the product list, which getProducts
 * converts into Product objects. A purchase maps the payment identifier to a pay code and submits
 * an SMS order; onBillingFinish reports the result to the listener. Account and display methods
 * return empty results and only make sure initialisation has run.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.chinaMobile.MobileAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CMSMSGameCenter extends BaseGameCenter implements OnSMSPurchaseListener {

    static final String TAG = "CMSMSGameCenter";

    // 通道号文件名
    private static final String CHANNEL_FILE = "mmiap.xml";

    private GameCenter.Listener mListener;

    /**
     * The thread that built this object; initPlatform runs only on it.
     */
    private Thread mMainThread;
    /**
     * Set once initialisation has been attempted; it gates canMakePurchase, reportEvent and the
     * lifecycle calls.
     */
    private boolean mPlatformInited;
    /**
     * Set by onInitFinish; purchase refuses to run until it is true.
     */
    private boolean mInited;

    /**
     * Channel id read from the resource file; stays "" when that file is missing, has no channel
     * element or fails to parse.
     */
    private String mChannel = "";
    private MainActivity mActivity;

    private ArrayList<ProductConfig> mProducts;

    public CMSMSGameCenter(Activity activity) {
        super(activity);

        mMainThread = Thread.currentThread();
        mPlatformInited = false;
        mInited = false;
        mProducts = new ArrayList<ProductConfig>();
        mActivity = (MainActivity) activity;
        String channel = loadChannelId(mActivity);
        if (!TextUtils.isEmpty(channel)) {
            mChannel = channel;
        }
        initPlatform();
    }

    @Override
    public boolean isAvailabe() {
        return true;
    }

    @Override
    public String getName() {
        return "ChinaMMSMS";
    }

    @Override
    public int getFeatures() {
        return 16;
    }

    /**
     * Runs at most once, and only on the constructing thread; calls from other threads return
     * without doing anything.
     */
    void initPlatform() {
        if (Thread.currentThread() != mMainThread || mPlatformInited) {
            return;
        }
        // The flag is set before the credential check, so a missing app id or key is not retried
        // on later calls.
        mPlatformInited = true;

        String appId = mActivity.getAppMetaData("MMAppId", "");
        String appKey = mActivity.getAppMetaData("MMAppKey", "");

        // Every "mm" in the id is removed, so a metadata value of "mm12345" becomes "12345".
        appId = appId.replace("mm", "");

        if (appId.isEmpty() || appKey.isEmpty()) {
            Log.e(TAG, "MMAppId or MMAppKey is not set in AndroidManifest.xml");
            return;
        }

        // CMSMS
        SMSPurchase purchase = SMSPurchase.getInstance();
        try {
            purchase.setAppInfo(appId, appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            purchase.smsInit(mActivity, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // GameCenter
        setupProductCfgURL("MMCfgURL");

        // The second file name is tried only when the first yields no config.
        boolean success = load("MMProductConfig.xml", mActivity);
        if (!success) {
            load("MMProductCfg.xml", mActivity);
        }
        // Runs after the local load, so its source can suppress the server request when it is
        // "test".
        queryProducts();
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public boolean login() {
        Log.i(TAG, "login()");
        initPlatform();
        return false;
    }

    @Override
    public boolean logout() {
        Log.i(TAG, "logout()");
        initPlatform();
        return false;
    }

    @Override
    public boolean switchAccount() {
        Log.i(TAG, "switchAccount()");
        logout();
        return login();
    }

    @Override
    public String getSessionId() {
        initPlatform();
        return "";
    }

    @Override
    public String getAuthToken() {
        initPlatform();
        return "";
    }

    @Override
    public String getUserName() {
        initPlatform();
        return "";
    }

    @Override
    public String getUserId() {
        initPlatform();
        return "";
    }

    @Override
    public String getUserTag() {
        return "MM";
    }

    @Override
    public boolean show(String where) {
        initPlatform();
        return false;
    }

    @Override
    public boolean hide(String what) {
        initPlatform();
        return false;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Random UUID string, unrelated to the order data that purchase sends.
     */
    @Override
    public String generateOrderId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public boolean recharge(GameCenter.RechargeArgs args) {
        initPlatform();
        return false;
    }

    @Override
    public boolean canMakePurchase() {
        return mPlatformInited;
    }

    /**
     * Builds new Product objects on each call; detail is the amount as text, so an amount of 6
     * gives "6.0".
     */
    @Override
    public List<Product> getProducts() {
        ArrayList<Product> products = new ArrayList<Product>();
        for (ProductConfig cfg : mProducts) {
            Product product = new Product();
            product.identifier = cfg.id;
            product.price = cfg.price;
            product.description = cfg.description;
            product.detail = String.valueOf(cfg.amount);
            product.currency = cfg.currency;
            product.source = getName();
            product.features = getPurchaseFeatures();
            product.priority = cfg.priority;
            product.ext1 = cfg.ext1;
            product.ext2 = cfg.ext2;
            products.add(product);
        }
        return products;
    }

    /**
     * Returns true once the order is submitted; the actual outcome arrives later through
     * onBillingFinish.
     */
    @Override
    public boolean purchase(GameCenter.Payment payment) {
        if (payment == null || payment.identifier == null) {
            return false;
        }
        initPlatform();
        if (!mInited) {
            return false;
        }

        String payCode = payment.identifier;
        // Every entry is checked, so the last entry matching the identifier with a non-empty pay
        // code wins; with no match the identifier itself is sent.
        for (ProductConfig p : mProducts) {
            if (p.id.equals(payment.identifier) && !p.payCode
                    .isEmpty()) {
                payCode = p.payCode;
            }
        }

        // Order data is userId:zoneId with the description appended when present, for example
        // "u1:3:gem" or "u1:3".
        StringBuilder sb = new StringBuilder();
        sb.append(payment.userId);
        sb.append(":");
        sb.append(payment.zoneId);
        if (!TextUtils.isEmpty(payment.description)) {
            sb.append(":");
            sb.append(payment.description);
        }

        String orderId = sb.toString();
        SMSPurchase purchase = SMSPurchase.getInstance();
        purchase.smsOrder(mActivity, payCode, this, orderId);
        return true;
    }

    @Override
    public int getPurchaseFeatures() {
        return 7;
    }

    @Override
    public String getProperty(String name) {
        // Supplies the channel used by fillProductCfgParams for the config request.
        if (name.equals("Channel")) {
            return mChannel;
        }
        return super.getProperty(name);
    }

    @Override
    public boolean hasProperty(String name) {
        if (name.equals("Channel")) {
            return true;
        }
        return super.hasProperty(name);
    }

    @Override
    public boolean reportEvent(Event e) {
        if (!mPlatformInited) {
            return false;
        }

        MobileAgent.onEvent(mActivity, e.event);
        return true;
    }

    public void onStart() {

    }

    public void onPause() {
        if (mPlatformInited) {
            MobileAgent.onPause(mActivity);
        }
    }

    /**
     * Re-queries products on every resume; queryProducts itself skips when a request is pending or
     * the source is "test".
     */
    public void onResume() {
        if (mPlatformInited) {
            MobileAgent.onResume(mActivity);
            queryProducts();
        }
    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    @Override
    public void onBillingFinish(int statusCode, HashMap map) {
        if (statusCode == 1001) {
            if (map != null) {
                String payCode = (String) map.get("Paycode");
                String tradeId = (String) map.get("TradeID");
                Log.i(TAG, "payCode: " + payCode + "tradeId: " + tradeId);
                String msg = mActivity.getString(com.velmenex.mobile.cmsms.base.R.string.mm_pay_success);
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                if (mListener != null) {
                    mListener.onPay(mActivity, this, 0);
                }
            }
        } else {
            String msg = mActivity.getString(com.velmenex.mobile.cmsms.base.R.string.mm_pay_error)
                    + SMSPurchase.getReason(statusCode);
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            if (mListener != null) {
                mListener.onPay(mActivity, this, 1);
            }
        }
        if (mListener != null) {
            mListener.onLeave(mActivity, this);
        }
    }

    @Override
    public void onInitFinish(int statusCode) {
        Log.i(TAG, "Init result："
                + SMSPurchase.getReason(statusCode));
        mInited = true;
    }

    /**
     * Replaces the product list and source only when the file yields a config.
     */
    private boolean load(String configFileName, Context context) {
        ProductCfg cfg = loadProductCfg(configFileName, context);
        if (cfg != null) {
            mProducts = cfg.mProducts;
            setProductCfgSource(cfg.mSource);
            return true;
        }
        return false;
    }

    @Override
    protected void onProductCfg(ProductCfg cfg) {
        if (cfg != null) {
            mProducts = cfg.mProducts;
        }
    }

    /**
     * Reads a classpath resource through the context class's loader, joining lines without
     * separators; returns null when the resource is missing or reading fails.
     */
    public static String getResFileContent(String filename, Context context) {
        ClassLoader loader = context.getClass().getClassLoader();
        InputStream is = loader.getResourceAsStream(filename);
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                while (br.ready()) {
                    String s = br.readLine();
                    sb.append(s);
                }
                br.close();
            } catch (IOException e) {
                return null;
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns "" for a missing or empty file, the text of the last channel element found, or null
     * when none exists or parsing fails.
     */
    public static String loadChannelId(Context context) {
        String id = null;
        String content = getResFileContent(CHANNEL_FILE, context);
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(content.getBytes()), "utf-8");
            int eventType = parser.getEventType();
            String nodeName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("channel".equals(nodeName)) {
                            id = parser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return id;
        } catch (XmlPullParserException | IOException e) {
            // ignore
        }
        return null;
    }

}
