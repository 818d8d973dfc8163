package com.drameria.qpz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.drameria.qpz.utils.FileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the device's storage, and waiting for real threads to post back. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Mounts external storage, as on a device with a card, and makes the app's folders. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(FileManager.getInstance().initFileSystem(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper, as the device would, until done holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
