/*
 * Defines how a game center is made for an activity and supplies DefaultGameCenter, whose calls
 * answer false, "", 0, null, an empty list or nothing. The one exception is generateOrderId, which
 * still returns a fresh random id. A subclass's create builds the real game center.
 * DefaultGameCenter keeps no fields, so its methods may be called in any order and none changes
 * what a later call returns.
 */
package com.velmenex.mobile;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GameCenterFactory {

    /**
     * Receives the activity the game center will serve. MainActivity calls a factory's create
     * once, in onCreate, and keeps the result for the activity's life.
     */
    public abstract GameCenter create(Activity activity);

    /**
     * A game center that offers nothing: false, "", 0 or no-op for every call.
     */
    public static class DefaultGameCenter implements GameCenter {
        @Override
        public boolean isAvailabe() {
            // False is the only sign this instance gives that no platform stands behind it; every
            // other call still returns normally.
            return false;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public int getFeatures() {
            return 0;
        }

        @Override
        public boolean isLoggedIn() {
            return false;
        }

        @Override
        public boolean login() {
            return false;
        }

        @Override
        public boolean logout() {
            return false;
        }

        @Override
        public boolean switchAccount() {
            return false;
        }

        @Override
        public String getSessionId() {
            return "";
        }

        @Override
        public String getAuthToken() {
            return "";
        }

        @Override
        public String getUserName() {
            return "";
        }

        @Override
        public String getUserId() {
            return "";
        }

        @Override
        public String getUserTag() {
            return "";
        }

        @Override
        public boolean show(String what) {
            return false;
        }

        @Override
        public boolean hide(String what) {
            return false;
        }

        /**
         * The listener is dropped, so no onPay, onLeave or onEvent ever reaches the game from this
         * instance.
         */
        @Override
        public void setListener(Listener listener) {
        }

        @Override
        public String generateOrderId() {
            // Still answers, unlike the purchase calls: a random type-4 UUID, a 36-character
            // string with hyphens, so ids stay distinct even without a platform.
            return UUID.randomUUID().toString();
        }

        @Override
        public boolean recharge(RechargeArgs args) {
            return false;
        }

        @Override
        public boolean canMakePurchase() {
            return false;
        }

        @Override
        public List<Product> getProducts() {
            // Returns a new empty list on each call, so a caller that adds to it changes nothing
            // shared. get(0) on it throws IndexOutOfBoundsException.
            return new ArrayList<Product>();
        }

        @Override
        public boolean purchase(Payment payment) {
            return false;
        }

        @Override
        public int getPurchaseFeatures() {
            return 0;
        }

        /**
         * Holds no property: refuses every one, and getProperty answers null.
         */
        @Override
        public boolean setProperty(String name, String value) {
            return false;
        }

        @Override
        public String getProperty(String name) {
            return null;
        }

        @Override
        public boolean hasProperty(String name) {
            return false;
        }

        @Override
        public boolean reportEvent(Event event) {
            return false;
        }

        @Override
        public void queryProducts() {
        }

        @Override
        public boolean isQueryingProducts() {
            return false;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }
    }
}
