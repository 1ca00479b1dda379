/*
 * Stand-in for China Unicom's billing SDK, which no registry serves. It charges nothing: every
 * payment answers failed (flag 3), unless a test's own call to answerNextPay(flags) sets the
 * next answer (1 success, 2 goes on, 3 failed).
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {
    static final String TAG = "Unipay";
    static final int FAILED = 3;

    public enum VacMode {
        single
    }

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int flags, int flags2, String error);
    }

    private static Utils sInstance;
    private int mNextFlags = FAILED;

    public static synchronized Utils getInstances() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    public void init(Context context, String appId, String cpCode, String cpId, String companyName,
                     String customService, String appName, UnipayPayResultListener listener) {
        Log.i(TAG, "init " + appId + " " + companyName + " " + customService + " " + appName);
    }

    public void setBaseInfo(Context context, boolean a, boolean b, String notifyURL) {
    }

    public void pay(Context context, String paycode, String vacCode, String description, String price,
                    String orderId, String userId, VacMode mode, UnipayPayResultListener listener) {
        Log.i(TAG, "pay " + paycode + " " + price + " " + orderId);
        int flags = mNextFlags;
        mNextFlags = FAILED;
        listener.PayResult(paycode, flags, 0, flags == FAILED ? "not paid" : "");
    }

    /**
     * For tests only: the flags of the next answer.
     */
    public void answerNextPay(int flags) {
        mNextFlags = flags;
    }
}
