/*
 * Contract for a share backend. Each of the three share forms returns an int id, and the
 * Listener's complete, error or cancel callback later carries that id back so the game can match
 * the outcome to its share. The activity's lifecycle and the app's name and icon resource ids are
 * passed in separately.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Shares a message from the game. Each share returns an id that the listener gets back.
 */
public interface ShareManager {

    interface Listener {
        void onShareComplete(Activity activity, ShareManager shareManager, int id);

        void onShareError(Activity activity, ShareManager shareManager, int id);

        void onShareCancel(Activity activity, ShareManager shareManager, int id);
    }

    class Post {
        public String title;
        public String titleURL;
        public String image;
        public String targetURL;
        public String content;
    }

    String getName();

    int getFeatures();

    int share(String msg, String imgPath);

    int share(String msg, Bitmap bitmap);

    int share(Post post);

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    /**
     * Takes resource ids, as MainActivity passes labelRes and icon, not the text or image itself.
     */
    void setAppName(int id);

    void setAppIcon(int id);

    void setListener(Listener listener);
}
