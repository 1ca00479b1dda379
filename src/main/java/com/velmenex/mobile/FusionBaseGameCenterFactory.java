/*
 * Builds a FusionBaseGameCenter for the activity, which loads no module config on its own.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class FusionBaseGameCenterFactory extends GameCenterFactory {
    @Override
    public GameCenter create(Activity activity) {
        return new FusionBaseGameCenter(activity);
    }
}
