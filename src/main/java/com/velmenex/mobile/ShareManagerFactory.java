/*
 * Holds DefaultShareManager, a share manager with no fields: the three share calls return id 0,
 * getName returns "", getFeatures returns 0, and every other call ignores its input.
 */
package com.velmenex.mobile;

import android.graphics.Bitmap;

public class ShareManagerFactory {

    /**
     * A share manager that shares nothing: every share answers 0.
     */
    public static class DefaultShareManager implements ShareManager {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public int getFeatures() {
            return 0;
        }

        @Override
        public int share(String msg, String imgPath) {
            // Every share returns 0, so two shares cannot be told apart by id. No listener
            // callback follows either, because setListener keeps nothing.
            return 0;
        }

        @Override
        public int share(String msg, Bitmap bitmap) {
            return 0;
        }

        @Override
        public int share(Post post) {
            return 0;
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

        @Override
        public void setAppName(int id) {
        }

        @Override
        public void setAppIcon(int id) {
        }

        @Override
        public void setListener(Listener listener) {
        }
    }
}
