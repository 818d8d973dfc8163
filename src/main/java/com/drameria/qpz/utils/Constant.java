/*
 * Reads screen measurements in pixels: the status bar height, the action bar height and the
 * display height. HelpersTest subtracts the two bar heights from the display height to get the
 * room left for content.
 */
package com.drameria.qpz.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

public class Constant {

	/**
	 * The system status bar height in pixels, as the platform's dimension gives it.
	 */
	public static int getSystemStatusBarHeight(Activity activity) {
		// A resource id of 0 means the platform has no such dimension, so the height is taken as
		// 0.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The height of the activity's title (action) bar in pixels, 0 when it has none.
	 */
	public static int getTitleBarHeight(Context context) {
		TypedValue value = new TypedValue();
		// The theme's actionBarSize would still resolve on a screen without a bar, so the bar is
		// checked first. The resolved value is a complex dimension and is converted with the
		// display metrics.
		if (context instanceof Activity && ((Activity) context).getActionBar() != null
				&& context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
