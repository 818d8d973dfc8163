/*
 * Stand-in for MultiTouchListener of the android-collage-views library, which no reachable
 * registry serves. Written from the app's own use of it (EditActivity sets it on the tag's
 * container): one finger drags the touched view, two fingers scale it by the change in the
 * distance between them.
 */
package com.thuytrinh.android.collageviews;

import android.view.MotionEvent;
import android.view.View;

/**
 * Only drags and scales; the library's listener also rotates the view with two fingers.
 */
public class MultiTouchListener implements View.OnTouchListener {

	private float lastX = Float.NaN;
	private float lastY = Float.NaN;
	private float startDistance;
	private float startScale;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startScale = view.getScaleX();
			startDistance = distance(event) * startScale;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				if (startDistance > 0) {
					// The pointers' local distance shrinks as the view grows, so it is taken back
					// to screen pixels with the view's current scale.
					float scale = startScale * distance(event) * view.getScaleX() / startDistance;
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
			} else {
				if (!Float.isNaN(lastX)) {
					view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
					view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
				}
				lastX = event.getRawX();
				lastY = event.getRawY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays picks up the drag from where it is on its next move.
			startDistance = 0;
			lastX = Float.NaN;
			break;
		default:
			lastX = Float.NaN;
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
