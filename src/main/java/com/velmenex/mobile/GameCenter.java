package com.velmenex.mobile;

import android.app.Activity;

import java.util.List;

/**
 * A game's platform: account, purchase and UI calls, and the activity's lifecycle.
 */
public interface GameCenter {

    /**
     * Receives a game center's events. onPay and onLeave report through onEvent, so a proxy that
     * passes onEvent on passes them too.
     */
    abstract class Listener {
        public static final int EVENT_PAY = 1;
        public static final int EVENT_LEAVE = 2;

        /**
         * result: 0 when paid, else not paid (the module tells why); given to onEvent as extra.
         */
        public void onPay(Activity activity, GameCenter gameCenter, int result) {
            onEvent(activity, gameCenter, EVENT_PAY, result, null);
        }

        public void onLeave(Activity activity, GameCenter gameCenter) {
            onEvent(activity, gameCenter, EVENT_LEAVE, 0, null);
        }

        public abstract void onEvent(Activity activity, GameCenter gameCenter, int code, int extra, String data);
    }

    class Payment {
        public String identifier;
        public String userId;
        public String zoneId;
        public String description;
    }

    class Product {
        public String identifier;
        public float price;
        public String description;
        public String detail;
        public String currency;
        public String source;
        public int features;
        public int priority;
        public String ext1;
        public String ext2;
    }

    class RechargeArgs {
    }

    class Event {
        public String event;
    }

    boolean isAvailabe();

    String getName();

    int getFeatures();

    boolean isLoggedIn();

    boolean login();

    boolean logout();

    boolean switchAccount();

    String getSessionId();

    String getAuthToken();

    String getUserName();

    String getUserId();

    String getUserTag();

    boolean show(String what);

    boolean hide(String what);

    void setListener(Listener listener);

    String generateOrderId();

    boolean recharge(RechargeArgs args);

    boolean canMakePurchase();

    List<Product> getProducts();

    boolean purchase(Payment payment);

    int getPurchaseFeatures();

    boolean setProperty(String name, String value);

    String getProperty(String name);

    boolean hasProperty(String name);

    boolean reportEvent(Event event);

    void queryProducts();

    boolean isQueryingProducts();

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();
}
