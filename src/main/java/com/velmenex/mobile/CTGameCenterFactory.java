/*
 * Builds a CTGameCenter bound to the given activity whenever the factory's create is called.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class CTGameCenterFactory extends GameCenterFactory {
	public CTGameCenterFactory() {
	}
	
	@Override
	public GameCenter create(Activity activity) {
		return new CTGameCenter(activity);
	}
}
