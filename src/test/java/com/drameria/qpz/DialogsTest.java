/*
 * Exercises CustomDialog's builder, CustomProgressDialog2, IconToast and NetUtil on a bare
 * Robolectric activity, checking what each shows through view ids and Robolectric's shadows. Each
 * test gets a fresh activity and an empty clicks list. The shared record listener appends every
 * which value it receives, so a test can compare the order of button constants or item positions
 * in a single assertion.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.qpz.dialog.CustomDialog;
import com.drameria.qpz.dialog.CustomProgressDialog2;
import com.drameria.qpz.utils.IconToast;
import com.drameria.qpz.utils.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The dialogs, the toast and the network prompts. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * This is a plain Activity rather than one of the app's screens, so each dialog is checked on
	 * its own.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> clicks = new ArrayList<Integer>();
	private final DialogInterface.OnClickListener record = (dialog, which) -> clicks.add(which);

	/**
	 * The id must be a TextView in the dialog; a null lookup would throw NullPointerException
	 * here.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void buttonsRunTheirListenersAndOnlyTheNegativeOneDismisses() {
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("提示").setMessage("正文")
				.setPositiveButton("好", record).setNegativeButton("不", record).create();
		dialog.show();
		assertEquals("提示", text(dialog, R.id.title));
		assertEquals("正文", text(dialog, R.id.message));
		dialog.findViewById(R.id.positiveButton).performClick();
		// The dialog is still showing: the positive listener ran and was recorded, but that button
		// does not dismiss.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);

		// These checks run without show(), by looking views up on the created dialog. With no
		// message or negative button, those views are hidden rather than left empty.
		dialog = new CustomDialog.Builder(activity).setTitle("提示").setPositiveButton("好", record).create();
		assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.message).getVisibility());
	}

	@Test
	public void anItemGivesItsPositionThenDismisses() {
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("选择")
				.setItems(new CharSequence[] { "一", "二", "三" }, record).create();
		dialog.show();
		ListView list = (ListView) dialog.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		// Position 2, the third item, must reach the listener as which 2, and the dialog must then
		// close.
		list.performItemClick(null, 2, 2);
		assertEquals(List.of(2), clicks);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void textsMayComeFromStyledResources() {
		// This framework string is used only because it carries styling, which the next assertion
		// confirms. It lets the builder's resource-id setters be checked with Spanned text.
		int styled = activity.getResources().getIdentifier("candidates_style", "string", "android");
		assertTrue(activity.getText(styled) instanceof Spanned);
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle(styled).setMessage(styled)
				.setPositiveButton(styled, record).setNegativeButton(styled, record).create();
		// The title and button are compared as plain strings; only the message is checked for
		// keeping its underline span.
		assertEquals(activity.getString(styled), text(dialog, R.id.title));
		assertEquals(activity.getString(styled), text(dialog, R.id.negativeButton));
		Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.message)).getText();
		assertEquals(1, message.getSpans(0, message.length(), UnderlineSpan.class).length);
	}

	@Test
	public void hintInputContentViewAndCancelListener() {
		CustomDialog dialog = new CustomDialog.Builder(activity).setHintString("名字").create();
		// editText is read directly as a field; with only a hint given, it is created and shown
		// with that hint.
		assertEquals(View.VISIBLE, dialog.editText.getVisibility());
		assertEquals("名字", dialog.editText.getHint().toString());

		View custom = new View(activity);
		List<DialogInterface> cancelled = new ArrayList<DialogInterface>();
		dialog = new CustomDialog.Builder(activity).setContentView(custom).setHintString("名字")
				.setOnCancelListener(cancelled::add).create();
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.content);
		assertEquals(1, content.getChildCount());
		assertSame(custom, content.getChildAt(0));
		// With a custom content view, the hint is ignored: the content holds only the custom view
		// and no edit text exists.
		assertNull(dialog.editText);
		dialog.show();
		dialog.cancel();
		// Dialog.cancel delivers the cancel listener through a posted message, so the test waits
		// before checking.
		TestSupport.waitUntil(() -> !cancelled.isEmpty());
		assertEquals(List.of(dialog), cancelled);
	}

	@Test
	public void progressDialogHidesABlankTitleAndTakesANewMessage() {
		// A title of a single space counts as blank, so the title view is hidden. The message can
		// be replaced after showing.
		CustomProgressDialog2 dialog = CustomProgressDialog2.show(activity, " ", "正在保存", false, null);
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
		dialog.setMessage("快好了");
		assertEquals("快好了", text(dialog, R.id.message));
		// A null message with a real title still shows the title.
		dialog = CustomProgressDialog2.show(activity, "提示", null, true, null);
		assertEquals("提示", text(dialog, R.id.title));
	}

	@Test
	public void toastShowsAtTheTopOrTheCentre() {
		// Without extra arguments the toast goes to the top, centred horizontally and 30 px down.
		// Passing true as the last argument moves it to the centre.
		IconToast.show(activity, "上面");
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
		assertEquals(30, toast.getYOffset());
		assertEquals("上面", ((TextView) toast.getView()).getText().toString());

		IconToast.show(activity, "中间", Toast.LENGTH_LONG, true);
		toast = ShadowToast.getLatestToast();
		assertEquals(Gravity.CENTER, toast.getGravity());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
	}

	@Test
	public void netUtilReadsTheActiveNetwork() {
		// Robolectric's default active network is a connected mobile one. Clearing it makes
		// checkNet false and netType -1.
		assertTrue(NetUtil.checkNet(activity));
		assertEquals(ConnectivityManager.TYPE_MOBILE, NetUtil.netType(activity));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtil.checkNet(activity));
		assertEquals(-1, NetUtil.netType(activity));
	}

	@Test
	public void mobileNetworkPromptStopsAfterItsNoMoreButton() {
		NetUtil.check3G(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The prompt texts are compared literally, so any change to the app's wording breaks this
		// test.
		assertEquals("您现在使用的是3G网络，是否总是提示!", text(dialog, R.id.message));
		assertEquals("不提示", text(dialog, R.id.positiveButton));
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		// The positive button stores false under nettypetip in the default shared preferences. A
		// second check3G then opens no dialog, so the latest dialog is still the first one.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nettypetip", true));
		NetUtil.check3G(activity);
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noNetworkPromptOpensTheWirelessSettings() {
		NetUtil.showNotNet(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started.intent.getAction());
		// The settings screen is started for a result with request code 0.
		assertEquals(0, started.requestCode);
	}
}
