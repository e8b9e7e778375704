/*
 * Passes an orientation value straight to the activity's requested orientation.
 */
package com.obmerex.utils;

import android.app.Activity;

public
class ActivityUtils
{

	private
	ActivityUtils() {}

	public static 
	void setScreenOrientation(Activity activity, int o) {
		activity.setRequestedOrientation(o);
	}
	
}
