/*
 * Drives EditActivity through Robolectric with native graphics. Each test opens it from an intent
 * carrying either a picture path or a bitmap, then acts on it by touches, Back key events, and
 * title-bar buttons found by their text. The Host rule serves path-loaded pictures and tag
 * pictures. Results are read back through view visibility, the container's translation and scale,
 * the toast and dialog shadows, and the JPEG files written to FileManager.AVATORPATH.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drameria.qpz.controller.EditActivity;
import com.drameria.qpz.utils.FileManager;
import com.drameria.qpz.view.AutoImageView;
import com.drameria.qpz.view.TagView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The edit screen: its picture, moving the tag, preview and Back, saving, and its guide overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

	/**
	 * The image host is run around each test; the picture and tag URLs below are fetched from it.
	 */
	@Rule
	public TestSupport.Host images = new TestSupport.Host();

	private static EditActivity open(Intent intent) {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		TestSupport.waitUntil(() -> true);
		return edit;
	}

	private static EditActivity openWithPicture(int color) {
		// A solid 40x40 bitmap gives saved output a known colour to compare against.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return open(new Intent().putExtra("bitmapdata", bitmap));
	}

	/** Taps the title bar's button with that word. */
	private static void tap(EditActivity edit, String word) {
		ViewGroup titlecon = (ViewGroup) edit.findViewById(R.id.titlecon);
		for (int i = 0; i < titlecon.getChildCount(); i++) {
			// Every child is cast to Button, so the title bar must hold only Buttons; the first
			// matching one is clicked and the search stops.
			if (word.equals(((android.widget.Button) titlecon.getChildAt(i)).getText().toString())) {
				titlecon.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + word);
	}

	private static void pressBack(EditActivity edit) {
		// Both down and up are sent because the Activity handles Back on key up.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static int visibility(EditActivity edit, int id) {
		return edit.findViewById(id).getVisibility();
	}

	@Test
	public void pictureComesFromAPathOrABitmapElseTheToastShows() {
		EditActivity edit = open(new Intent().putExtra("bitmappath", "avatar/red.png"));
		AutoImageView image = (AutoImageView) edit.findViewById(R.id.imageView);
		// The path extra is appended to the base URL after a slash of its own, which gives the
		// double slash.
		assertEquals("http://images.example//avatar/red.png", image.getUrl());
		TestSupport.waitUntil(image::isDownload);

		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		edit = open(new Intent().putExtra("bitmapdata", bitmap));
		image = (AutoImageView) edit.findViewById(R.id.imageView);
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// No toast appears here; the failure toast is only for an intent with neither extra.
		assertNull(ShadowToast.getLatestToast());

		open(new Intent());
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneFingerMovesTheTagAndTwoFingersScaleIt() {
		View container = openWithPicture(Color.RED).findViewById(R.id.container);
		// Down at (10,10) and move to (40,25) shift the container by the differences, 30 px right
		// and 15 px down.
		container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 25, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 25, 0));
		assertEquals(30f, container.getTranslationX(), 0.01f);
		assertEquals(15f, container.getTranslationY(), 0.01f);

		container.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The pointer index 1 in the action's index bits marks the second finger going down.
		container.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		// The spread grows from 50 to 100 px, so the scale doubles to 2 and the translation stays
		// at 30.
		container.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
		assertEquals(2f, container.getScaleX(), 0.01f);
		assertEquals(2f, container.getScaleY(), 0.01f);
		assertEquals(30f, container.getTranslationX(), 0.01f);
	}

	/** Two fingers, the second one spread pixels right of the first. */
	private static MotionEvent pinch(int action, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The first finger sits at x 0 and the second at x = spread; y is 0 for both.
			coords[i].x = i * spread;
		}
		// The pointer count of 2 must match the length of both arrays.
		return MotionEvent.obtain(0, 40, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void previewAndBackUndoOneLayerAtATime() {
		EditActivity edit = openWithPicture(Color.RED);
		TagView tag = (TagView) edit.findViewById(R.id.tagView1);
		// The frame is shown first so the test can watch preview strip it and the mask tap bring
		// it back.
		tag.showTag();
		tap(edit, "预览");
		assertEquals(View.GONE, visibility(edit, R.id.titlecon));
		assertEquals(View.GONE, visibility(edit, R.id.addbutton));
		assertEquals(View.VISIBLE, visibility(edit, R.id.mask));
		assertNull(tag.getBackground());

		// Tapping the mask leaves preview and restores the title bar, the add button and the tag
		// frame.
		edit.findViewById(R.id.mask).performClick();
		assertEquals(View.VISIBLE, visibility(edit, R.id.titlecon));
		assertEquals(View.VISIBLE, visibility(edit, R.id.addbutton));
		assertEquals(View.GONE, visibility(edit, R.id.mask));
		assertNotNull(tag.getBackground());

		// Back closes the tag list, then preview, and only then the screen.
		edit.findViewById(R.id.addbutton).performClick();
		tap(edit, "预览");
		pressBack(edit);
		assertEquals(View.GONE, visibility(edit, R.id.listcontainer));
		assertEquals(View.GONE, visibility(edit, R.id.listmask));
		assertEquals(View.VISIBLE, visibility(edit, R.id.mask));
		pressBack(edit);
		assertEquals(View.GONE, visibility(edit, R.id.mask));
		assertEquals(View.VISIBLE, visibility(edit, R.id.titlecon));
		assertFalse(edit.isFinishing());
		pressBack(edit);
		assertTrue(edit.isFinishing());

		// The title bar's back button closes an open tag list, else the screen.
		edit = openWithPicture(Color.RED);
		edit.findViewById(R.id.addbutton).performClick();
		tap(edit, "返回");
		assertEquals(View.GONE, visibility(edit, R.id.listcontainer));
		assertFalse(edit.isFinishing());
		tap(edit, "返回");
		assertTrue(edit.isFinishing());
	}

	@Test
	public void saveWritesAJpegOfThePictureWithTheTagOnIt() throws Exception {
		EditActivity edit = openWithPicture(Color.RED);
		TagView tag = (TagView) edit.findViewById(R.id.tagView1);
		// The tag gets its picture and is made visible before saving, so the JPEG can be checked
		// for it.
		tag.setUrl("http://images.example/tag/yellow.png");
		tag.setVisibility(View.VISIBLE);
		TestSupport.waitUntil(tag::isDownload);
		// Saves go into this folder; counting the .jpg files there shows how many saves succeeded.
		File folder = new File(FileManager.AVATORPATH);

		tap(edit, "保存");
		// The progress dialog shows while saving and is dismissed before the success toast
		// appears.
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving.isShowing());
		TestSupport.waitUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saving.isShowing());
		File[] saved = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		View panel = edit.findViewById(R.id.panel);
		byte[] bytes = Files.readAllBytes(saved[0].toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The first two bytes are combined low byte first, so 0xd8ff means byte 0 is ff and byte 1
		// is d8, the JPEG start marker.
		assertEquals(0xd8ff, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
		// The image has the panel's size, not the 40x40 source size, so the whole panel is what
		// gets drawn.
		assertEquals(panel.getWidth(), jpeg.getWidth());
		assertEquals(panel.getHeight(), jpeg.getHeight());
		// Pixel (2,2) lies near a corner and must still be the red picture. assertClose tolerates
		// JPEG error in each channel.
		assertClose(Color.RED, jpeg.getPixel(2, 2));
		assertClose(0xfffdd835, jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2));

		// Resetting means the wait below needs a fresh success toast rather than the first one.
		ShadowToast.reset();
		Thread.sleep(5);
		tap(edit, "保存");
		assertTrue(saving.isShowing());
		TestSupport.waitUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The second save reuses the same progress dialog instead of creating another.
		assertSame(saving, ShadowDialog.getLatestDialog());
		assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(".jpg")).length);

		// Without its folder the save fails, and says so.
		FileManager.getInstance().deleteDir(FileManager.AVATORPATH);
		tap(edit, "保存");
		TestSupport.waitUntil(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed save also dismisses the dialog.
		assertFalse(saving.isShowing());
	}

	private static void assertClose(int expected, int actual) {
		// Each RGB channel must be within 32 of the expected value. Alpha is ignored, and the
		// actual colour in hex is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 32
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 32
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 32);
	}

	@Test
	public void guideOverlayShowsOnTheFirstVisitOnly() {
		EditActivity edit = openWithPicture(Color.RED);
		assertEquals(View.VISIBLE, visibility(edit, R.id.guide));
		edit.findViewById(R.id.guide).performClick();
		assertEquals(View.GONE, visibility(edit, R.id.guide));

		// The second open runs in the same test, so state from the first visit carries over and
		// the guide stays hidden.
		assertEquals(View.GONE, visibility(openWithPicture(Color.RED), R.id.guide));
	}
}
