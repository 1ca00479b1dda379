/*
 * Implements the game-center contract for carrier billing through the dcLoader Utils SDK, with no
 * login or account support. Construction reads a channel id from an asset file and runs
 * initPlatform. That call loads the bundled product config, reads ids and URLs from manifest
 * meta-data and initializes the SDK; most other entry points call it again, and it does nothing
 * after the first call or off the constructing thread. purchase resolves the pay code and price
 * from mProducts. It then either pays directly via buy or, when an order URL is set, posts order
 * details through OrderInfoTask and pays from the returned parameters in onGotOrderInfo. Results
 * reach the registered Listener as onPay codes 0, 1 or -1, each followed by onLeave.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velmenex.mobile.ui.ProgressHUD;
import com.velmenex.mobile.ui.ProgressUtil;
import com.velmenex.mobile.util.Base64Helper;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;
import com.velmenex.mobile.util.OrderInfoTask;
import com.unicom.dcLoader.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChinaUnicomGameCenter extends BaseGameCenter implements OrderInfoListener {
    final static String TAG = "ChinaUnicomGameCenter";
    private static final String CHANNEL_FILE = "premessable.txt";

    /**
     * Captured at construction; initPlatform does work only on this thread, so calls from other
     * threads skip initialization.
     */
    private Thread mMainThread = Thread.currentThread();
    /**
     * Set before any checks in initPlatform, so a failed setup such as missing meta-data is never
     * retried; mInited records whether SDK init actually ran.
     */
    private boolean mPlatformInited = false;
    private boolean mInited = false;
    private String mAppId;
    private String mCpId;
    private String mOrderURL;
    private String mNotifyURL;
    /**
     * Reported as the Channel property and sent as channel_id; stays empty when the channel asset
     * is missing or blank.
     */
    private String mChannel = "";
    private String mCompanyName = "";
    private String mCustomService = "";
    private String mAppName = "";
    /**
     * Replaced wholesale by onProductCfg; purchase and getProducts both read it.
     */
    private ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();
    private MainActivity mActivity;
    private OrderInfoTask mOrderInfoTask;
    private ProgressHUD mProgressHUD;
    private Listener mListener;

    public ChinaUnicomGameCenter(Activity activity) {
        super(activity);
        mActivity = (MainActivity) activity;

        // getResFileContent returns null when the asset is absent, and TextUtils.isEmpty treats
        // null as empty, so the default empty channel stays.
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
        return "ChinaUnicom";
    }

    @Override
    public int getFeatures() {
        return 16;
    }

    void initPlatform() {
        // Makes the method idempotent and thread-bound: only the first call on the constructing
        // thread does anything.
        if (Thread.currentThread() != mMainThread || mPlatformInited) {
            return;
        }

        mPlatformInited = true;

        // Loads the bundled config first, so its provider, customer service and app name become
        // the defaults for the meta-data reads below.
        load("CUProductCfg.xml", mActivity);

        String appId = mActivity.getAppMetaData("CUAppId", "");
        String cpId = mActivity.getAppMetaData("CUCpId", "");
        String cpCode = mActivity.getAppMetaData("CUCpCode", "");
        String companyName = mActivity.getAppMetaData("CUCompanyName", mCompanyName);
        String customService = mActivity.getAppMetaData("CUCustomService", mCustomService);

        // Removes every occurrence of "cu", e.g. "cu12345" becomes "12345"; the stripped id is
        // what the SDK and order requests receive.
        appId = appId.replace("cu", "");
        mAppId = appId;
        mCpId = cpId;

        mOrderURL = mActivity.getAppMetaData("CUOrderURL", "");
        mNotifyURL = mActivity.getAppMetaData("CUNotifyURL", "");

        // Returning here leaves mInited false, so canMakePurchase and purchase refuse payments,
        // while mPlatformInited stays true and blocks retries.
        if (appId.isEmpty() || cpId.isEmpty() || cpCode.isEmpty()) {
            Log.e(TAG, "CUAppId, CUCpId, CUCpId or CUCompanyNameis not set in AndroidManifest.xml");
            return;
        }

        setupProductCfgURL("CUCfgURL");

        Log.i(TAG, "AppId: " + mAppId);
        Log.i(TAG, "CpId: " + cpId);
        Log.i(TAG, "CpCode: " + cpCode);
        Log.i(TAG, "NotifyURL: " + mNotifyURL);
        Log.i(TAG, "ConfigURL: " + getProductCfgURL());

        // Falls back to the application label when no config supplied an app name.
        if (TextUtils.isEmpty(mAppName)) {
            int resId = mActivity.getApplicationInfo().labelRes;
            mAppName = mActivity.getText(resId).toString();
        }
        // The init listener ignores its result; payment outcomes are handled per call in buy.
        Utils.getInstances().init(mActivity, appId, cpCode, cpId, companyName, customService, mAppName, new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int flags, int flags2, String error) {

            }
        });

        // Set only after SDK init, so canMakePurchase becomes true only here.
        mInited = true;

        // Products are queried once setup succeeds; onResume repeats this.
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

        // Both calls return false here, so switching always reports false.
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
        return "CU";
    }

    @Override
    public boolean show(String content) {
        initPlatform();
        return false;
    }

    @Override
    public boolean hide(String content) {
        initPlatform();
        return false;
    }

    @Override
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public String generateOrderId() {
        // Keeps the first 24 of the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    @Override
    public boolean recharge(RechargeArgs args) {
        initPlatform();
        return false;
    }

    @Override
    public boolean canMakePurchase() {
        return mPlatformInited && mInited;
    }

    @Override
    public List<Product> getProducts() {
        ArrayList<Product> products = new ArrayList<Product>();

        for (ProductConfig cfg : mProducts) {
            Product p = new Product();

            p.identifier = cfg.id;
            p.price = cfg.price;
            p.description = cfg.description;
            // The numeric amount is exposed as text, e.g. amount 100 gives detail "100".
            p.detail = String.valueOf(cfg.amount);
            p.currency = cfg.currency;
            p.source = getName();
            p.features = getPurchaseFeatures();
            p.priority = cfg.priority;
            p.ext1 = cfg.ext1;
            p.ext2 = cfg.ext2;

            products.add(p);
        }

        return products;
    }

    private void buy(String paycode, String description, String price, String orderid, String userId) {
        // Base info with the notify URL is set before every payment, not once at init.
        Utils.getInstances().setBaseInfo(mActivity, true, false, mNotifyURL);
        Utils.getInstances().pay(mActivity, paycode, "", description, price, orderid,
                userId, Utils.VacMode.single, new Utils.UnipayPayResultListener() {
                    @Override
                    public void PayResult(String resultPaycode, int flags, int flags2, String error) {

                        Log.i(TAG, String.format("Paycode %s flags %d flags2 %d error %s", resultPaycode, flags, flags2, error));

                        // Maps SDK flags to listener codes: 1 gives 0, 2 gives 1 and 3 gives -1;
                        // any other flag sends no onPay, though onLeave still fires.
                        switch (flags) {
                            case 1:
                                // Success
                                if (mListener != null) {
                                    mListener.onPay(mActivity, ChinaUnicomGameCenter.this, 0);
                                }
                                break;
                            case 2:
                                // Trade continue
                                if (mListener != null) {
                                    mListener.onPay(mActivity, ChinaUnicomGameCenter.this, 1);
                                }
                                break;
                            case 3:
                                // Failed
                                if (mListener != null) {
                                    mListener.onPay(mActivity, ChinaUnicomGameCenter.this, -1);
                                }
                                break;
                        }

                        if (mListener != null) {
                            mListener.onLeave(mActivity, ChinaUnicomGameCenter.this);
                        }
                    }
                });
    }

    @Override
    public boolean purchase(Payment payment) {
        // A null payment or identifier is rejected before initialization is attempted.
        if (payment == null || payment.identifier == null) {
            return false;
        }

        initPlatform();

        if (!mInited) {
            return false;
        }

        // Defaults cover identifiers missing from the config: the identifier itself is the pay
        // code, with price "0" and an empty description.
        String paycode = payment.identifier;
        String price = "0";
        String description = "";

        // No break, so with repeated ids the last match wins; an empty payCode keeps the
        // identifier as the pay code.
        for (ProductConfig p : mProducts) {
            if (p.id.equals(payment.identifier)) {
                if (!p.payCode.isEmpty()) paycode = p.payCode;
                price = String.valueOf(p.price);
                description = p.description;
            }
        }

        String orderid = generateOrderId();
        Log.i(TAG, "purchase: " + payment.identifier + " " + price);

        // Packs id, uid, zid and optional desc into JSON, then URL-safe Base64; on a JSON error
        // data stays empty and the purchase still goes ahead.
        String data = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", payment.identifier);
            obj.put("uid", payment.userId);
            obj.put("zid", payment.zoneId);

            if (!TextUtils.isEmpty(payment.description)) {
                obj.put("desc", payment.description);
            }

            data = Base64Helper.base64URLEncode(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an order URL the SDK is called directly; otherwise payment waits for the server
        // order in onGotOrderInfo.
        if (TextUtils.isEmpty(mOrderURL)) {
            buy(paycode, description, price, orderid, payment.userId);
        } else {
            order(orderid, paycode, price, description, data, payment);
        }

        // True means the flow started, not that payment succeeded.
        return true;
    }

    @Override
    public int getPurchaseFeatures() {
        return 6;
    }

    @Override
    public String getProperty(String key) {
        // Channel is answered here; every other key goes to the base class.
        if (key.equals("Channel")) {
            return mChannel;
        }

        return super.getProperty(key);
    }

    @Override
    public boolean hasProperty(String key) {
        if (key.equals("Channel")) {
            return true;
        }

        return super.hasProperty(key);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Re-queries products each time the activity resumes.
        queryProducts();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returns false when the asset config can't be loaded, leaving mProducts empty and the name
     * defaults unchanged.
     */
    private boolean load(String path, Context context) {
        ProductCfg productCfg = loadProductCfg(path, context);

        if (productCfg != null) {
            setProductCfgSource(productCfg.mSource);
            onProductCfg(productCfg);
            return true;
        }

        return false;
    }


    /**
     * Empty strings in the config never overwrite existing values, but the product list is always
     * replaced.
     */
    @Override
    protected void onProductCfg(ProductCfg productCfg) {

        if (productCfg != null) {
            mProducts = productCfg.mProducts;

            if (!TextUtils.isEmpty(productCfg.mProvider)) {
                mCompanyName = productCfg.mProvider;
            }

            if (!TextUtils.isEmpty(productCfg.mCustomerService)) {
                mCustomService = productCfg.mCustomerService;
            }

            if (!TextUtils.isEmpty(productCfg.mAppName)) {
                mAppName = productCfg.mAppName;
            }
        }
    }


    /**
     * Reads an asset as text, joining lines with no separator and trimming; returns null when the
     * asset is missing or reading throws.
     */
    public static String getResFileContent(String file, Context context) {
        InputStream inputStream = AssetLoader.readFromAsset(file, context);
        if (inputStream == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while (reader.ready()) {
                sb.append(reader.readLine());
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }

        return sb.toString().trim();
    }

    public static String loadChannelId(Context context) {
        return getResFileContent(CHANNEL_FILE, context);
    }

    private String getIpAddress() {
        // Fallback when Wi-Fi info is unavailable.
        String result = "010203040506";
        WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Each octet as three zero-padded digits, without separators
                int ipAddress = wifiInfo.getIpAddress();

                result = String.format(Locale.US,
                        "%03d%03d%03d%03d",
                        (ipAddress & 0xFF),
                        (ipAddress >> 8 & 0xFF),
                        (ipAddress >> 16 & 0xFF),
                        (ipAddress >> 24 & 0xFF)
                );
            }
        }

        return result;
    }

    protected void order(String orderId, String payCode, String price, String description, String data, GameCenter.Payment purchase) {
        Log.i(TAG, String.format("OrderId: %s", orderId));
        // A new task per order; the cancel listener reads this field, so cancelling the HUD
        // cancels whichever task is current.
        mOrderInfoTask = OrderInfoTask.newInstance();
        mProgressHUD = ProgressUtil.show(mActivity, com.velmenex.mobile.chinaunicom.base.R.string.cu_ordering, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOrderInfoTask != null) {
                    mOrderInfoTask.doCancel();
                }
            }
        });

        Date date = new Date();
        // Order time as 14 digits, year through seconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String now = simpleDateFormat.format(date);

        // Parameters for the order server; onGotOrderInfo later reads service_id, desc, price and
        // order_id from the reply's params.
        Map<String, String> map = new HashMap<String, String>();
        map.put("product_id", purchase.identifier);
        map.put("order_id", orderId);
        map.put("service_id", payCode);
        map.put("price", price);
        map.put("desc", description);
        map.put("provider", mCompanyName);
        map.put("user_id", purchase.userId);
        // MAC address is sent with its colons removed.
        map.put("macaddr", mActivity.getMacAddress().replace(":", ""));
        map.put("ipaddr", getIpAddress());
        map.put("app_id", mAppId);
        map.put("cp_id", mCpId);
        map.put("channel_id", mChannel);
        map.put("imei", mActivity.getPhoneDeviceId());
        map.put("order_time", now);
        map.put("app_name", mAppName);
        map.put("app_version", mActivity.getVersionName());
        map.put("data", data);

        // The result comes back through onGotOrderInfo on this object.
        mOrderInfoTask.doRequest(mActivity, mOrderURL, map, purchase, this);
    }

    @Override
    public void onGotOrderInfo(OrderInfo orderInfo) {

        // Dismisses the HUD and clears both fields before handling the result, so a later cancel
        // no longer reaches the finished task.
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }

        mProgressHUD = null;
        mOrderInfoTask = null;

        // A failed order is reported as code 1, the same as the SDK's continue flag, then onLeave
        // and an error toast.
        if (orderInfo == null) {
            if (mListener != null) {
                mListener.onPay(mActivity, this, 1);
            }

            if (mListener != null) {
                mListener.onLeave(mActivity, this);
            }

            Toast.makeText(mActivity,
                    com.velmenex.mobile.chinaunicom.base.R.string.cu_order_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> arg = orderInfo.getParams();
            // order_id from the reply is passed both as the order id and as the user id.
            buy(arg.get("service_id"), arg.get("desc"), arg.get("price"), arg.get("order_id"), arg.get("order_id"));
        }
    }
}
