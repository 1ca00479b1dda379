/*
 * Builds a ChinaUnicomGameCenter for the given activity, which runs its setup during construction.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class ChinaUnicomGameCenterFactory extends GameCenterFactory {
    @Override
    public GameCenter create(Activity activity) {
        return new ChinaUnicomGameCenter(activity);
    }
}
