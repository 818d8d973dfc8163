/*
 * Opens each of the four screens and checks the views, extras and resources each one needs. The
 * Host rule runs the local image server and mounts storage first, so the splash and the main
 * screen start with what they read.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.drameria.qpz.controller.EditActivity;
import com.drameria.qpz.controller.GuideActivity;
import com.drameria.qpz.controller.LogoActivity;
import com.drameria.qpz.controller.MainActivity;
import com.drameria.qpz.view.AutoImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens with its layout, resources and classes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TestSupport.Host images = new TestSupport.Host();

	@Test
	public void everyScreenOpens() {
		// The splash is only started here; its delayed switch to another screen is not waited for.
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals("www.app.example", ((TextView) logo.findViewById(R.id.notification)).getText().toString());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.list));
		assertNotNull(main.findViewById(R.id.netStatus));

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertNotNull(guide.findViewById(R.id.userguideviewpagerLayout));

		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Intent intent = new Intent().putExtra("bitmapdata", bitmap);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		AutoImageView image = (AutoImageView) edit.findViewById(R.id.imageView);
		// This asserts the same object, so the editor shows the bitmap from the intent's
		// bitmapdata extra itself, not a copy.
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertNotNull(edit.findViewById(R.id.tagView1));
	}
}
