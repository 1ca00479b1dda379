/*
 * Stand-in for China Mobile's SMS billing SDK, which no registry serves: see SMSPurchase.
 */
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
    void onBillingFinish(int code, HashMap map);

    void onInitFinish(int code);
}
