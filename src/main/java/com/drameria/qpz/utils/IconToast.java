/*
 * Shows short toasts whose view is a black, centered TextView on the toast drawable, placed either
 * near the top or in the middle of the screen.
 */
package com.drameria.qpz.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.qpz.R;

public class IconToast {

	public static void show(Context context, CharSequence message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		// Placed at the top, horizontally centered, 30 px down; this form is always LENGTH_SHORT.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
		// The custom view replaces the layout built by makeText, so the message has to be set on
		// it again.
		TextView tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.toast);
		tv.setText(message);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		toast.setView(tv);
		toast.show();
	}

	public static void show(Context context, CharSequence message, boolean showAtCenterOfScreen) {
		show(context, message, Toast.LENGTH_SHORT, showAtCenterOfScreen);
	}

	/**
	 * duration is used only in the centered form; when showAtCenterOfScreen is false, the top
	 * toast shows with LENGTH_SHORT.
	 */
	public static void show(Context context, CharSequence message, int duration, boolean showAtCenterOfScreen) {
		if (showAtCenterOfScreen) {
			Toast toast = Toast.makeText(context, message, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView tv = new TextView(context);
			tv.setBackgroundResource(R.drawable.toast);
			tv.setText(message);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			toast.setView(tv);
			toast.show();
		} else {
			show(context, message);
		}
	}
}
