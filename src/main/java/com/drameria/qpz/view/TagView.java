/*
 * Adds a background toggle to AutoImageView: showTag sets a white-stroked frame over a faint dark
 * fill, and hideTag removes it.
 */
package com.drameria.qpz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * The tag laid over the picture. It loads its picture from a URL as AutoImageView does; while
 * its handles are shown a frame around it marks it as editable.
 */
public class TagView extends AutoImageView {

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showTag() {
		GradientDrawable frame = new GradientDrawable();
		// The cast truncates the density before doubling it. Density 1.5 gives 1 × 2 = 2 px, and
		// 0.75 gives 0, which Math.max raises to 1 px.
		frame.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density * 2), Color.WHITE);
		frame.setColor(0x33000000);
		setBackgroundDrawable(frame);
	}

	public void hideTag() {
		setBackgroundDrawable(null);
	}
}
