/*
 * Stand-in for China Mobile's SMS billing SDK, which no registry serves. It sends no SMS and
 * charges nothing: every order answers not paid, unless a test's own call to payNextOrder() makes
 * the next order answer paid.
 */
package mm.sms.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class SMSPurchase {
    static final String TAG = "SMSPurchase";
    static final int INIT_DONE = 100;
    static final int INIT_NO_APP_INFO = 101;
    static final int PAID = 1001;
    static final int NOT_PAID = 1002;

    private static SMSPurchase sInstance;
    private String mAppId;
    private boolean mPayNextOrder;

    public static synchronized SMSPurchase getInstance() {
        if (sInstance == null) {
            sInstance = new SMSPurchase();
        }
        return sInstance;
    }

    public void setAppInfo(String appId, String appKey) {
        mAppId = appId;
    }

    public void smsInit(Context context, OnSMSPurchaseListener listener) {
        listener.onInitFinish(mAppId == null ? INIT_NO_APP_INFO : INIT_DONE);
    }

    public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener, String orderId) {
        Log.i(TAG, "smsOrder " + payCode + " " + orderId);
        boolean paid = mPayNextOrder;
        mPayNextOrder = false;
        if (!paid) {
            listener.onBillingFinish(NOT_PAID, null);
            return;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", payCode);
        result.put("TradeID", UUID.randomUUID().toString());
        listener.onBillingFinish(PAID, result);
    }

    public static String getReason(int code) {
        switch (code) {
            case INIT_DONE: return "ready";
            case INIT_NO_APP_INFO: return "no app id";
            case PAID: return "paid";
            default: return "not paid (" + code + ")";
        }
    }

    /**
     * For tests only: the next order answers paid.
     */
    public void payNextOrder() {
        mPayNextOrder = true;
    }
}
