/*
 * Drives the launch flow under Robolectric. The splash screen prepares storage on a worker thread,
 * then opens either the guide or the main screen, and the guide's last page opens the main screen.
 * The launch helper idles the main looper until the splash finishes and returns the intent it
 * started, so two calls in one test show a first launch and a later one. Each test sets the
 * external storage state first, because the splash reads it to choose between setting up folders
 * and showing its error dialog.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drameria.qpz.controller.GuideActivity;
import com.drameria.qpz.controller.LogoActivity;
import com.drameria.qpz.controller.MainActivity;
import com.drameria.qpz.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The splash, its storage dialog, and the first-launch guide. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Runs the splash until it finishes and returns the screen it opened. */
	private static Intent launch() {
		long start = System.currentTimeMillis();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals("www.app.example", ((TextView) logo.findViewById(R.id.notification)).getText().toString());
		TestSupport.waitUntil(logo::isFinishing);
		// Measured in real time because the splash waits on its own thread, not on Robolectric's
		// clock; a splash that finishes before 2900 ms fails the test.
		assertTrue(System.currentTimeMillis() - start >= 2900);
		return shadowOf(logo).getNextStartedActivity();
	}

	@Test
	public void splashSetsUpStorageThenOpensTheGuideOnlyOnTheFirstLaunch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
		assertTrue(new File(FileManager.CACHEPATH, ".nomedia").exists());
		assertTrue(new File(FileManager.AVATORPATH).isDirectory());
		assertFalse(new File(FileManager.AVATORPATH, ".nomedia").exists());
		// The first launch stores guide0.2.3 as true. The second launch below runs in the same
		// test and so sees the same preferences, which is why it goes straight to the main screen.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("guide0.2.3", false));

		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void withoutStorageTheDialogClosesTheSplash() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("SD卡不可用!", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		// The splash shows the dialog from its worker thread, which also runs its dismissal.
		dialog.findViewById(R.id.positiveButton).performClick();
		TestSupport.waitUntil(() -> !dialog.isShowing());
		assertTrue(logo.isFinishing());
		// Dismissing the dialog only finishes the splash; no further screen is started.
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void guideShowsItsPagesAndTheLastOneOpensTheMainScreen() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.userguideviewpagerLayout);
		int pages = pager.getAdapter().getCount();
		assertEquals(3, pages);
		assertEquals(pages, ((ViewGroup) guide.findViewById(R.id.ly_pager_point)).getChildCount());

		pager.setCurrentItem(pages - 1);
		// The condition is true on the first check, so this only idles the main looper once,
		// letting the page change settle before the buttons are searched.
		TestSupport.waitUntil(() -> true);
		// Takes the first visible Button inside the pager; on the last page that is the one that
		// opens the main screen.
		TestSupport.shown(pager, Button.class).get(0).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
