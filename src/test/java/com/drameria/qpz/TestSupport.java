/*
 * Helpers shared by the tests: a rule that starts the local image server and mounts storage, a
 * wait loop that keeps running the main looper while the app's worker threads finish, and searches
 * of the view tree for what is visible. loaded builds on pictures, which builds on shown.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.drameria.qpz.utils.FileManager;
import com.drameria.qpz.view.AutoImageView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ImageHost;

/** What the tests share: the device's storage, and waiting for real threads to post back. */
public final class TestSupport {

	private TestSupport() {
	}

	/** A rule: the image hosts' stand-in serves the pictures folder, and storage is mounted. */
	public static class Host extends ExternalResource {
		/**
		 * Public and not final so a test can replace the server; after() stops whichever server is
		 * here at the end.
		 */
		public ImageHost host;

		@Override
		protected void before() throws IOException {
			host = ImageHost.start();
			mountStorage();
		}

		@Override
		protected void after() {
			host.stop();
		}
	}

	/** Mounts external storage, as on a device with a card, and makes the app's folders. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Fails the test at once if the app's folder setup reports failure.
		assertTrue(FileManager.getInstance().initFileSystem(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper, as the device would, until done holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs what worker threads posted to the main thread before done is checked, so a
			// condition those tasks make true is seen on this pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A real sleep gives worker threads time. With the deadline at 20000 ms, a stuck
				// wait fails as timed out instead of hanging.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The views of that type that view shows: those that are visible, as are their parents. */
	public static <T extends View> List<T> shown(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A hidden view hides its whole subtree, so nothing below it is returned.
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(shown(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The pictures that view shows. */
	public static List<AutoImageView> pictures(View view) {
		return shown(view, AutoImageView.class);
	}

	/** True once view shows at least one picture and every one of them has loaded. */
	public static boolean loaded(View view) {
		List<AutoImageView> shown = pictures(view);
		for (AutoImageView picture : shown) {
			if (!picture.isDownload()) {
				return false;
			}
		}
		// An empty view counts as not loaded, so a wait on it goes on until pictures appear.
		return !shown.isEmpty();
	}
}
