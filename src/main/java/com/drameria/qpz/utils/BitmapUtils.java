/*
 * Makes a bitmap's corners transparent by first drawing a rounded rectangle as a mask, then
 * drawing the bitmap through that mask.
 */
package com.drameria.qpz.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

	/**
	 * Returns a copy of bitmap whose corners are rounded to the radius in pixels; the pixels
	 * outside the rounded corners are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 is needed so the pixels outside the corners can stay fully transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle has already painted,
		// which is why the mask must be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
