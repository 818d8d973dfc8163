/*
 * Walks the app in one Robolectric test, from its launch intent through every screen it starts
 * until the main screen's list has loaded. Each loop pass does one of three things: it follows a
 * newly started activity, completes the guide once, or stops when MainActivity's list reports
 * loaded. A 60-second deadline fails the walk if none of this ends it. open builds each activity
 * from its intent's class name, and show and print dump a screen before the walk leaves it.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drameria.qpz.controller.GuideActivity;
import com.drameria.qpz.controller.MainActivity;
import com.drameria.qpz.view.AutoImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.ImageHost;

/**
 * The start (mvn -Pstart test): runs the app in its host, Robolectric, with the image hosts'
 * stand-in, from the launcher activity to the loaded avatar grid. Each screen it leaves is printed
 * (its texts and pictures) and saved as a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * This is the folder the PNGs go to, and the start.output system property can override it.
	 */
	private final File output = new File(System.getProperty("start.output", "target/start"));

	@Test
	public void start() throws Exception {
		ImageHost host = ImageHost.start();
		// A device with a card; Robolectric's active network is already connected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> controller = open(intent);
		boolean guided = false;
		// This is the deadline for the whole walk; the assertion at the top of the loop fails once
		// it passes.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue("the main screen's grid did not load", System.currentTimeMillis() < end);
			TestSupport.waitUntil(() -> true);
			Activity activity = controller.get();
			// getNextStartedActivity consumes the recorded intent, so each start is followed only
			// once. A pending start takes precedence over the guide and main-screen checks.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				show(activity);
				// Only a finishing activity is torn down; one that started another screen but
				// stays open is left as it is.
				if (activity.isFinishing()) {
					controller.pause().stop().destroy();
				}
				controller = open(next);
			} else if (activity instanceof GuideActivity && !guided) {
				// The person swipes to the last guide page and taps its button.
				ViewPager pager = (ViewPager) activity.findViewById(R.id.userguideviewpagerLayout);
				// This jumps to the last page without animation, since that page holds the button
				// that leaves the guide.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				TestSupport.waitUntil(() -> true);
				// The flag is set before the click, so the guide is not driven again if it is
				// still the current activity on later passes.
				guided = true;
				List<Button> buttons = TestSupport.shown(pager, Button.class);
				buttons.get(buttons.size() - 1).performClick();
			} else if (activity instanceof MainActivity && TestSupport.loaded(activity.findViewById(R.id.list))) {
				show(activity);
				break;
			}
		}
		host.stop();
	}

	private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component. Its class is loaded by name, and asSubclass
		// throws ClassCastException if the class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, post-create, resume and visible, so the returned controller
		// holds a shown activity.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Prints the screen's name, texts and picture URLs, and saves it as a PNG. */
	private void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getName());
		print(decor);
		output.mkdirs();
		// Files are named by the activity's simple name, so showing the same class twice
		// overwrites its PNG.
		File png = new File(output, activity.getClass().getSimpleName() + ".png");
		// This uses the decor view's laid-out size; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved: " + png);
	}

	private static void print(View view) {
		// Invisible and gone views are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text, which includes a Button, or an AutoImageView with a URL is printed
		// as a leaf and its children are not visited. Other views recurse only when they are
		// groups.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		} else if (view instanceof AutoImageView && !((AutoImageView) view).getUrl().isEmpty()) {
			System.out.println("  picture: " + ((AutoImageView) view).getUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
