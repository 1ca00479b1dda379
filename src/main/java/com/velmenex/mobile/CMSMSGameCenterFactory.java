/*
 * Factory that creates a CMSMSGameCenter for the given activity.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class CMSMSGameCenterFactory extends GameCenterFactory {

    @Override
    public GameCenter create(Activity activity) {
        return new CMSMSGameCenter(activity);
    }
}
