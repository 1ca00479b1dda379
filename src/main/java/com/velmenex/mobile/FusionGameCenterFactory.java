/*
 * Builds a FusionGameCenter, which loads its module config during construction.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class FusionGameCenterFactory extends GameCenterFactory {
    @Override
    public GameCenter create(Activity activity) {
        return new FusionGameCenter(activity);
    }
}
