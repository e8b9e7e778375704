/*
 * Opens the system accessibility settings screen and reports whether accessibility is switched on
 * with an enabled service entry containing this app's package name. Both methods take their
 * context from ContextUtils.
 */
package com.obmerex.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public
class AccessibilityUtils
{

	private AccessibilityUtils() {}

	
    private static
    Context getContext() {
    	return ContextUtils.get();
    }

	public static
	void gotoAccessibilitySetting() {
		Context context = getContext();

	    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, and
	    // starting an activity from a non-activity context without it throws.
	    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
	    			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}

	/**
	 * Check whether Accessibility Settings are on for the app
	 */
	public static
	boolean isAccessibilitySettingsOn() {
	
	    Context context = getContext();

		// Matching is a case-insensitive substring test: both this name and the setting value are
		// lowercased, so any enabled entry containing the package name counts.
		String service = context.getPackageName().toLowerCase();
		
	    // A missing setting leaves this at 0, so the method returns false.
	    int accessibilityEnabled = 0;
	    try {
	        accessibilityEnabled = Settings.Secure.getInt(
	                context.getContentResolver(),
	                Settings.Secure.ACCESSIBILITY_ENABLED);
	        
	    } catch (Settings.SettingNotFoundException e) {
	        e.printStackTrace();
	    }

	    if (accessibilityEnabled == 1) {
	        String settingValue = Settings.Secure.getString(
	                context.getContentResolver(),
	                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        if (settingValue == null) return false;
	        return settingValue.toLowerCase().contains(service);
	    }

	    return false;
	}
	
}
