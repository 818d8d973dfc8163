/*
 * Tests URLLoader, AutoImageView, CustomListView, FillWidthImageView, NetStatusViewGroup and
 * LogUtil on a plain Robolectric activity with native graphics. The Host rule serves pictures and
 * JSON replies by URL, and the pictures folder gives the same files on disk so cached bytes can be
 * compared. Asynchronous work is awaited with TestSupport.waitUntil on a flag set by a listener or
 * a view. One test runs its own socket server to produce a reply of unknown length and a chunked
 * reply that is cut short.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.drameria.qpz.utils.Constant;
import com.drameria.qpz.utils.FileManager;
import com.drameria.qpz.utils.LogUtil;
import com.drameria.qpz.utils.URLLoader;
import com.drameria.qpz.view.AutoImageView;
import com.drameria.qpz.view.CustomListView;
import com.drameria.qpz.view.FillWidthImageView;
import com.drameria.qpz.view.NetStatusViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** URLLoader and the views that other code builds on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

	@Rule
	public TestSupport.Host images = new TestSupport.Host();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * This is the folder the host's pictures come from, overridable by the imagehost.pictures
	 * property; it is read here to compare downloads with the originals.
	 */
	private final File pictures = new File(System.getProperty("imagehost.pictures", "stubs/imagehost/pictures"));

	/** Records what a URLLoader reports, and whether it has ended. */
	private static class Recorder implements URLLoader.OnHttpResultListener {
		/**
		 * Start, progress and fault are logged in order; onComplete only stores the data.
		 */
		final List<String> events = new ArrayList<String>();
		Object data;
		boolean ended;

		public void onStart() {
			events.add("start");
		}

		public void onProgress(int downloadsize, int total) {
			events.add("progress " + downloadsize + "/" + total);
		}

		public void onComplete(Object data) {
			this.data = data;
			// ended is set by either outcome, so run's wait ends on success and on fault alike.
			ended = true;
		}

		public void onFault() {
			events.add("fault");
			ended = true;
		}
	}

	/**
	 * The recorder is attached before call starts the load, so no early callback is missed; run
	 * then waits until the load ends.
	 */
	private static Recorder run(java.util.function.Consumer<URLLoader> call) {
		URLLoader loader = new URLLoader();
		Recorder recorder = new Recorder();
		loader.setOnHttpResultListener(recorder);
		call.accept(loader);
		TestSupport.waitUntil(() -> recorder.ended);
		return recorder;
	}

	@Test
	public void urlLoaderGetsPostsRequestsImagesAndReportsFaults() {
		String list = "http://avatar-host.example/index.php/index/systemavator";
		Recorder get = run(loader -> loader.load(list));
		String reply = (String) get.data;
		// The reply is checked only by its opening, which must be the first avatar entry.
		assertTrue(reply, reply.startsWith("{\"ret\":1,\"data\":[{\"id\":\"1\",\"name\":\"blue\",\"url\":\"avatar/blue.png\"}"));
		int size = reply.getBytes().length;
		// size is the reply's byte count, and exactly one progress event carries size of size
		// after start, so the body arrived in a single report.
		assertEquals(List.of("start", "progress " + size + "/" + size), get.events);

		Recorder post = run(loader -> loader.load("http://imagehost.example/index.php/index/systemtag",
				URLLoader.METHOD.POST, "userid=0"));
		assertTrue(((String) post.data).contains("\"url\":\"tag/yellow.png\""));

		Recorder image = run(loader -> loader.requestImage("http://images.example/tag/magenta.png"));
		// requestImage completes with a Drawable rather than a String; this tag picture is 24 px
		// wide.
		assertEquals(24, ((Drawable) image.data).getIntrinsicWidth());

		Recorder missing = run(loader -> loader.load("http://images.example/none.png"));
		// A picture the host lacks yields start and then fault, with no progress event.
		assertEquals(List.of("start", "fault"), missing.events);
	}

	@Test
	public void autoImageViewCachesItsPictureInTheFileCache() throws Exception {
		AutoImageView first = new AutoImageView(activity);
		first.setUrl("http://avatar-host.example/avatar/green.png");
		TestSupport.waitUntil(first::isDownload);
		// The cache file is named after the URL's last path segment, which is why kept.png is
		// found below under a different host and path.
		File cached = new File(FileManager.CACHEPATH, "green.png");
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(pictures, "avatar/green.png").toPath()),
				Files.readAllBytes(cached.toPath())));

		// With the host gone, a picture under a name the file cache holds still loads from there.
		images.host.stop();
		// Green's cached bytes are copied under the new name, so the pixel check below expects
		// green's colour.
		Files.copy(cached.toPath(), new File(FileManager.CACHEPATH, "kept.png").toPath());
		AutoImageView second = new AutoImageView(activity);
		second.setUrl("http://images.example/gone/kept.png");
		TestSupport.waitUntil(second::isDownload);
		assertEquals(Color.rgb(0x43, 0xa0, 0x47), ((BitmapDrawable) second.getDrawable()).getBitmap().getPixel(1, 1));
	}

	@Test
	public void aPictureOfUnknownLengthLoadsAndACutOneLeavesNoFile() throws Exception {
		byte[] png = Files.readAllBytes(new File(pictures, "avatar/blue.png").toPath());
		// Port 0 picks a free port on loopback. Leaving the try closes the socket, which makes
		// accept throw and ends the thread.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						// The request line decides the reply: a path containing cut gets a chunked
						// reply, any other path one delimited by closing the connection.
						boolean cut = request.readLine().contains("cut");
						// Reading up to the blank line consumes the request headers before
						// replying.
						while (!request.readLine().isEmpty()) {
						}
						// No length, the reply ends with the connection; or a chunk that it cuts short.
						socket.getOutputStream().write((cut ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ Integer.toHexString(png.length) + "\r\n" : "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.ISO_8859_1));
						// For cut, only half of the announced chunk is sent before the socket
						// closes, so the body ends early.
						socket.getOutputStream().write(png, 0, cut ? png.length / 2 : png.length);
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			String host = "http://localhost:" + server.getLocalPort();
			AutoImageView whole = new AutoImageView(activity);
			whole.setUrl(host + "/whole.png");
			TestSupport.waitUntil(whole::isDownload);

			AutoImageView cut = new AutoImageView(activity);
			List<BitmapDrawable> completed = new ArrayList<BitmapDrawable>();
			cut.setOnCompleteListener(completed::add);
			cut.setUrl(host + "/cut.png");
			TestSupport.waitUntil(() -> !completed.isEmpty());
			// A cut download completes with null and leaves no cut.png in the file cache.
			assertNull(completed.get(0));
			assertFalse(new File(FileManager.CACHEPATH, "cut.png").exists());
		}
	}

	@Test
	public void clearingOrRecyclingAViewSparesThePictureThatTheMemoryCacheShares() {
		AutoImageView first = new AutoImageView(activity);
		first.setUrl("http://avatar-host.example/avatar/blue.png");
		TestSupport.waitUntil(first::isDownload);
		AutoImageView second = new AutoImageView(activity);
		second.setUrl("http://avatar-host.example/avatar/blue.png");
		TestSupport.waitUntil(second::isDownload);
		// Both views load the same URL and are expected to share one Bitmap from the memory cache,
		// so neither clear nor recycle may recycle it.
		Bitmap shared = ((BitmapDrawable) second.getDrawable()).getBitmap();
		first.clear();
		second.recycle();
		assertFalse(shared.isRecycled());
	}

	@Test
	public void aFailedLoadShowsThePlaceholderAndTheSameUrlCanBeSetAgain() {
		AutoImageView view = new AutoImageView(activity);
		List<BitmapDrawable> completed = new ArrayList<BitmapDrawable>();
		view.setOnCompleteListener(completed::add);
		String url = "http://images.example/missing.png";
		view.setUrl(url);
		// getUrl returns the URL while the load runs. After the failure it is reset to empty,
		// which is what lets the same URL start a new load.
		assertEquals(url, view.getUrl());
		TestSupport.waitUntil(() -> completed.size() == 1);
		assertNull(completed.get(0));
		assertEquals("", view.getUrl());
		assertFalse(view.isDownload());
		view.setUrl(url);
		assertEquals(url, view.getUrl());
		TestSupport.waitUntil(() -> completed.size() == 2);
	}

	@Test
	public void roundedCornersAndAspect() {
		AutoImageView view = new AutoImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.roundedCornerSize, "16px").build());
		view.setUrl("http://avatar-host.example/avatar/red.png");
		TestSupport.waitUntil(view::isDownload);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
		assertEquals(0, Color.alpha(bitmap.getPixel(63, 63)));
		assertEquals(Color.rgb(0xe5, 0x39, 0x35), bitmap.getPixel(32, 32));

		// With aspect 0.5 and an exact width of 300, the height is 300 × 0.5 = 150.
		view.setAspect(0.5f);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void draggingTheFooterUpPastTheThresholdAsksForMore() {
		CustomListView list = new CustomListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, R.layout.dialoglistitem, new String[] { "一", "二" }));
		activity.setContentView(list);
		// Two rows plus the footer give a last visible position of 2 once the list is laid out.
		TestSupport.waitUntil(() -> list.getLastVisiblePosition() == 2);
		List<String> more = new ArrayList<String>();
		list.setOnMoreListener(() -> more.add("more"));
		View text = list.findViewById(R.id.textview);

		// A 50 px upward drag stays below the threshold. A 100 px drag asks once and shows the
		// footer's spinner.
		drag(list, 50);
		assertTrue(more.isEmpty());
		drag(list, 100);
		assertEquals(1, more.size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());

		// Once the list is finished, the footer's text and spinner are hidden and a further drag
		// asks for nothing.
		list.setFinished(true);
		assertEquals(View.GONE, text.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
		drag(list, 100);
		assertEquals(1, more.size());

		// Of a drag that brings the footer into view, only what comes after counts.
		String[] rows = new String[40];
		java.util.Arrays.fill(rows, "行");
		CustomListView tall = new CustomListView(activity);
		tall.setAdapter(new ArrayAdapter<String>(activity, R.layout.dialoglistitem, rows));
		tall.setOnMoreListener(() -> more.add("more"));
		activity.setContentView(tall);
		// This drag moves 200 px before the footer comes into view and only 10 px after
		// setSelection shows it. Only those 10 px count, which is below the threshold.
		tall.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		tall.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		tall.setSelection(40);
		TestSupport.waitUntil(() -> tall.getLastVisiblePosition() == 40);
		tall.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 90, 0));
		tall.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 90, 0));
		assertEquals(1, more.size());
	}

	private static void drag(View view, int up) {
		// Down at y 300, then move and up at 300 − up, is an upward finger motion of up pixels.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300 - up, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300 - up, 0));
	}

	@Test
	public void fillWidthImageViewKeepsTheRatioUnderTheScreenHeight() {
		FillWidthImageView view = new FillWidthImageView(activity, Robolectric.buildAttributeSet().build());
		// A 100x50 picture at an exact width of 300 measures 300 by 150, keeping its 2:1 ratio.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(exactly300, any);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888)));
		view.measure(exactly300, any);
		// A 1:10 picture at width 300 would need 3000 px. The height is capped at the screen
		// height minus the status and title bars, and the width follows at a tenth of that.
		int room = Constant.getScreenHeight(activity) - Constant.getSystemStatusBarHeight(activity) - Constant.getTitleBarHeight(activity);
		// A non-zero status bar height proves it is really subtracted, so the cap is not just the
		// screen height.
		assertTrue(Constant.getSystemStatusBarHeight(activity) > 0);
		assertEquals(room, view.getMeasuredHeight());
		assertEquals(room / 10, view.getMeasuredWidth());
	}

	@Test
	public void netStatusShowsSpinnerOrErrorPanelAndNamesTheNetwork() {
		NetStatusViewGroup status = new NetStatusViewGroup(activity);
		List<Boolean> refreshes = new ArrayList<Boolean>();
		status.setOnRefreshListener(refreshes::add);
		// Children are reached by index: 1 is the spinner and 2 the error panel, whose first child
		// is the refetch button.
		View spinner = status.getChildAt(1);
		View panel = status.getChildAt(2);
		status.setStatus(true);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());
		status.setStatus(false);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.VISIBLE, panel.getVisibility());
		Button refetch = (Button) ((ViewGroup) panel).getChildAt(0);
		assertEquals(activity.getString(R.string.refetch), refetch.getText().toString());
		// The refetch click passes true to the refresh listener.
		refetch.performClick();
		assertEquals(List.of(true), refreshes);

		// Robolectric's default mobile network is named 3G, a WiFi network gives WiFi, and no
		// network gives an empty string.
		assertEquals("3G", status.getNettype());
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("WiFi", status.getNettype());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("", status.getNettype());
	}

	@Test
	public void logUtilCanBeSilenced() {
		// The log is cleared first so earlier logging does not count.
		ShadowLog.clear();
		// report(false) silences even errors; report(true) lets a warning through at WARN level.
		LogUtil.report(false);
		LogUtil.e("t", "hidden");
		assertTrue(ShadowLog.getLogsForTag("t").isEmpty());
		LogUtil.report(true);
		LogUtil.w("t", "shown");
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("t").get(0).type);
	}
}
