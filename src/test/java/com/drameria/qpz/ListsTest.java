/*
 * Checks the two picture lists against the local image server that the Host rule starts: the main
 * screen's avatar grid with its network error panel, and the editor's tag list. Each test idles
 * the main looper until every shown picture has loaded, since downloads run on real threads and
 * post back. The server sorts each folder by file name, which fixes the order of URLs the
 * assertions expect.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.drameria.qpz.controller.EditActivity;
import com.drameria.qpz.controller.MainActivity;
import com.drameria.qpz.view.AutoImageView;
import com.drameria.qpz.view.NetStatusViewGroup;
import com.drameria.qpz.view.TagView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.ImageHost;

/** The avatar grid and the tag list, loading through the image hosts' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * An empty folder. When it is served in place of the pictures, the list requests find no
	 * avatar folder and get ret 0.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public TestSupport.Host images = new TestSupport.Host();

	/**
	 * The URLs of the pictures that are shown, in view-tree order.
	 */
	private static List<String> urls(View view) {
		List<String> urls = new ArrayList<String>();
		for (AutoImageView picture : TestSupport.pictures(view)) {
			urls.add(picture.getUrl());
		}
		return urls;
	}

	/** The refetch button when netStatus shows its error panel, else null. */
	private static Button refetch(View netStatus) {
		List<Button> buttons = TestSupport.shown(netStatus, Button.class);
		return buttons.isEmpty() ? null : buttons.get(0);
	}

	/**
	 * Sets the network that Robolectric's ConnectivityManager reports as active; null means there
	 * is none.
	 */
	private static void setNetwork(NetworkInfo info) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	@Test
	public void gridShowsEveryAvatarAndACellOpensTheEditor() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View grid = main.findViewById(R.id.list);
		TestSupport.waitUntil(() -> TestSupport.loaded(grid));
		assertEquals(List.of("http://avatar-host.example/avatar/blue.png", "http://avatar-host.example/avatar/green.png",
				"http://avatar-host.example/avatar/red.png"), urls(grid));
		assertEquals(View.GONE, main.findViewById(R.id.netStatus).getVisibility());

		// Index 1 is green.png. The editor gets its relative URL from the list reply,
		// avatar/green.png, under bitmappath.
		TestSupport.pictures(grid).get(1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("avatar/green.png", intent.getStringExtra("bitmappath"));
	}

	@Test
	public void withoutNetworkTheErrorPanelRefetchesOnceItIsBack() {
		setNetwork(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetStatusViewGroup netStatus = (NetStatusViewGroup) main.findViewById(R.id.netStatus);
		// Idles the main looper once so the screen's posted work runs and the panel shows with its
		// button.
		TestSupport.waitUntil(() -> true);
		Button button = refetch(netStatus);
		assertEquals(main.getString(R.string.refetch), button.getText().toString());

		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The network is back before the click, so the refetch loads the grid and hides the panel.
		button.performClick();
		View grid = main.findViewById(R.id.list);
		TestSupport.waitUntil(() -> TestSupport.loaded(grid));
		assertEquals(3, urls(grid).size());
		assertEquals(View.GONE, netStatus.getVisibility());
	}

	@Test
	public void aReplyThatIsNotRetOneShowsTheErrorPanel() throws Exception {
		// The field is reassigned so that the rule's after() stops this new server rather than the
		// one already stopped.
		images.host.stop();
		images.host = ImageHost.start(folder.getRoot());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetStatusViewGroup netStatus = (NetStatusViewGroup) main.findViewById(R.id.netStatus);
		// A ret 0 reply gives no pictures, so the test waits for the refetch button instead of for
		// loaded pictures.
		TestSupport.waitUntil(() -> refetch(netStatus) != null);
		assertTrue(urls(main.findViewById(R.id.list)).isEmpty());
	}

	@Test
	public void aChosenTagIsShownOnTheTagViewAndTheListCloses() {
		// The editor reads its picture from the bitmapdata extra.
		Intent intent = new Intent().putExtra("bitmapdata", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		edit.findViewById(R.id.addbutton).performClick();
		View list = edit.findViewById(R.id.listcontainer);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.listmask).getVisibility());
		TestSupport.waitUntil(() -> TestSupport.loaded(list));
		assertEquals(List.of("http://imagehost.example/tag/magenta.png", "http://imagehost.example/tag/yellow.png"), urls(list));

		TestSupport.pictures(list).get(1).performClick();
		TagView tag = (TagView) edit.findViewById(R.id.tagView1);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, tag.getVisibility());
		// The list's pictures come from imagehost.example, but the tag view gets the same path
		// under images.example.
		assertEquals("http://images.example/tag/yellow.png", tag.getUrl());
		// The tag view's own download must finish too, also through the proxy.
		TestSupport.waitUntil(tag::isDownload);
	}
}
