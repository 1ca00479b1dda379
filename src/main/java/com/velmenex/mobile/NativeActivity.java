package com.velmenex.mobile;

import android.app.Activity;

/**
 * The engine's activity: the modules read their settings through it.
 */
public class NativeActivity extends Activity {

    public String getAppMetaData(String key, String defaultValue) {
        return MetadataHelper.getAppMetaData(this, key, defaultValue);
    }
}
