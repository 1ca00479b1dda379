/*
 * Stand-in for ShareSDK's share sheet, which no registry serves. show() posts nothing: it logs
 * the sheet and reports, as a person would end it, an error when the image file is missing, a
 * cancel when there is nothing to share, else a completed share.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class OnekeyShare {
    static final String TAG = "OnekeyShare";
    static final int ACTION_SHARE = 9;

    private final HashMap<String, Object> mSheet = new HashMap<String, Object>();

    public OnekeyShare() {
    }

    public void setNotification(int icon, String title) {
        mSheet.put("notification", title);
    }

    public void setTitle(String title) {
        mSheet.put("title", title);
    }

    public void setTitleUrl(String url) {
        mSheet.put("titleUrl", url);
    }

    public void setText(String text) {
        mSheet.put("text", text);
    }

    public void setImagePath(String path) {
        mSheet.put("imagePath", path);
    }

    public void setImageData(Bitmap bitmap) {
        mSheet.put("imageData", bitmap);
    }

    public void setUrl(String url) {
        mSheet.put("url", url);
    }

    public void setComment(String comment) {
        mSheet.put("comment", comment);
    }

    public void setSite(String site) {
        mSheet.put("site", site);
    }

    public void setSiteUrl(String url) {
        mSheet.put("siteUrl", url);
    }

    public void setVenueName(String name) {
        mSheet.put("venueName", name);
    }

    public void setVenueDescription(String description) {
        mSheet.put("venueDescription", description);
    }

    public void setSilent(boolean silent) {
        mSheet.put("silent", silent);
    }

    public void disableSSOWhenAuthorize() {
        mSheet.put("sso", false);
    }

    /**
     * Unlike ShareSDK's sheet, which opens on screen and reports once the person finishes, this
     * calls one of the three handlers below at once, inside show(). The path check comes first, so
     * a path that is not a file gives an error even when text is set.
     */
    public void show(Context context) {
        Log.i(TAG, "show " + mSheet);
        Platform platform = new Platform();
        String image = (String) mSheet.get("imagePath");
        if (image != null && !new File(image).isFile()) {
            onError(platform, ACTION_SHARE, new FileNotFoundException(image));
        } else if (image == null && mSheet.get("imageData") == null && TextUtils.isEmpty((String) mSheet.get("text"))) {
            onCancel(platform, ACTION_SHARE);
        } else {
            onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
    }

    public void onError(Platform platform, int action, Throwable t) {
    }

    public void onCancel(Platform platform, int action) {
    }
}
