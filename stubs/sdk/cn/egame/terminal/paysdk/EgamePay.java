/*
 * Stand-in for China Telecom's billing SDK, which no registry serves. It charges nothing: every
 * payment fails, unless a test's own call to payNextOrder() makes the next one succeed.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class EgamePay {
    static final String TAG = "EgamePay";
    static final int NOT_PAID = -1;

    private static boolean sPayNextOrder;

    public static void init(Activity activity) {
        Log.i(TAG, "init");
    }

    public static void pay(Activity activity, HashMap<String, String> params, EgamePayListener listener) {
        Log.i(TAG, "pay " + params);
        boolean paid = sPayNextOrder;
        sPayNextOrder = false;
        if (paid) {
            listener.paySuccess(params);
        } else {
            listener.payFailed(params, NOT_PAID);
        }
    }

    /**
     * For tests only: the next payment succeeds.
     */
    public static void payNextOrder() {
        sPayNextOrder = true;
    }
}
