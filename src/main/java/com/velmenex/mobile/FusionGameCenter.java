/*
 * A FusionBaseGameCenter that loads its module config, and may start the remote query, as soon as
 * it is built.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class FusionGameCenter extends FusionBaseGameCenter {
    static final String TAG = "FusionGameCenter";

    public FusionGameCenter(Activity activity) {
        super(activity);
        
        loadFactoryCfg();
    }
}
