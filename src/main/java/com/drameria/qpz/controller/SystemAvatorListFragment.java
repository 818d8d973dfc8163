/*
 * Shows a grid of system avatar images fetched from a server, laid out as a list whose rows each
 * hold several image cells. onActivityCreated creates the data list and adapter, registers a
 * one-shot layout listener that picks the column count and gap from the screen width, and starts a
 * load through _handleTask. The Network AsyncTask posts to the server in the background, parses
 * the JSON reply into a temporary list and, back on the UI thread, swaps it into data and
 * refreshes the adapter. The NetStatusViewGroup shows offline, empty or error states, and its
 * refresh callback restarts a REFRESH load. _downloading and taskType are shared by these steps so
 * that a second load is not started while one is running, and tapping a cell opens EditActivity
 * with that image's url.
 */
package com.drameria.qpz.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.drameria.qpz.R;
import com.drameria.qpz.bean.ImageObject;
import com.drameria.qpz.bean.ListGridItemViewCache2;
import com.drameria.qpz.utils.LogUtil;
import com.drameria.qpz.utils.NetUtil;
import com.drameria.qpz.view.AutoImageView;
import com.drameria.qpz.view.CustomListView;
import com.drameria.qpz.view.NetStatusViewGroup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemAvatorListFragment extends Fragment implements NetStatusViewGroup.RefreshListener{

	private static final String TAG = "SystemAvatorListFragment";
	private int lastid = 1;
	
	/**
	 * Flat list of all loaded images; each adapter row is a slice of mItemNum consecutive entries,
	 * and the list is replaced as a whole on each successful load.
	 */
	private ArrayList<ImageObject> data ;
	private Adapter adapter;
	
	private NetStatusViewGroup netStatus;
	private CustomListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container to attach to, no view is inflated.
		if ( container == null ){
			return null;
		}
		View v = inflater.inflate(R.layout.systemavator, container, false);
		netStatus = (NetStatusViewGroup) v.findViewById(R.id.netStatus);
		netStatus.setOnRefreshListener(this);
		netStatus.setTransparent(false);
		listView = (CustomListView)v.findViewById(R.id.list);
		// The empty view appears whenever the adapter reports zero rows, including before the
		// first layout sets mItemNum.
		listView.setEmptyView(v.findViewById(R.id.empty));
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter reads data and mItemNum directly, and mItemNum stays 0 until the layout
		// listener runs, so no rows are shown until that listener calls notifyDataSetChanged.
		data = new ArrayList<ImageObject>();
		adapter = new Adapter(this.getActivity());
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				mFirstLayoutListener);
		listView.setAdapter(adapter);
		_handleTask();
	}
	
	@Override
	public void onResume() {
		LogUtil.e(TAG, "onResume");
		super.onResume();
	}
	
	
	
	/**
	 * Set just before a Network task is executed and cleared in onPostExecute or onCancelled;
	 * while it is true _handleTask does nothing.
	 */
	private boolean _downloading = false;
	/**
	 * Starts as REFRESH so the first _handleTask call fetches; each finished load resets it to
	 * NONE, so a later call without onRefresh falls to the default branch and only shows or hides
	 * the status view.
	 */
	private TaskType taskType = TaskType.REFRESH;
	
	private void _handleTask() {
		if (!_downloading) {
			// When offline, the status view shows its failure state and no task starts.
			if (!netStatus.isOnline()) {
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(false);
				netStatus.setTransparent(false);
			} else {
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(true);
				switch (taskType) {
				case REFRESH:
					netStatus.setTransparent(false);
					lastid = 0;
					_downloading = true;
					// The string argument is never read by doInBackground; the request it sends is
					// fixed.
					new Network()
							.execute(new String[] { "" });
					break;
				case MORE:
					// MORE hides the status view, so this load runs without a visible indicator.
					netStatus.setVisibility(View.GONE);
					_downloading = true;
					new Network()
							.execute(new String[] { "" });
					break;
				case CHANGE:
					netStatus.setVisibility(View.VISIBLE);
					// CHANGE keeps the status view visible but transparent over the list.
					netStatus.setTransparent(true);
					_downloading = true;
					new Network()
							.execute(new String[] { "" });
					break;
				default:
					if (data.size() > 0) {
						netStatus.setVisibility(View.GONE);
					} else {
						
						netStatus.setVisibility(View.VISIBLE);
						netStatus.setStatus(false);
						netStatus.setTransparent(false);
					}
					break;
				}
			}

		}
	}

	private class Network extends AsyncTask<String, String, String> {
		/**
		 * Filled by handleJSON only when the reply has ret 1; onPostExecute reads it only in that
		 * case.
		 */
		private ArrayList<ImageObject> tempdata;

		@Override
		protected String doInBackground(String... params) {
			// Stays empty on any IOException, which handleJSON then treats as a failed reply.
			String result = "";
			HttpURLConnection connection = null;
			try {
				URL url = new URL("http://avatar-host.example/index.php/index/systemavator");
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(NetUtil.CONNECTTIMEOUT);
				connection.setReadTimeout(NetUtil.READTIMEOUT);
				// Needed before getOutputStream so the POST body userid=0 can be written.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// 发请求
				PrintWriter pout = new PrintWriter(connection
						.getOutputStream());
				String postString = "userid="+0;
				pout.write(postString);
				pout.flush();
				pout.close();

				// 读取相应
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the reply in 1024-byte chunks until read signals end of stream.
				while ((len = bis.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				// Decoded with the platform default charset.
				result = new String(out.toByteArray());
				is.close();
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			LogUtil.i(TAG, result);
			// Runs on the UI thread; data is only replaced after the whole reply parses, so a
			// failed parse leaves the previous images in place.
			boolean isjson = handleJSON(result);
			if (isjson) {
				netStatus.setVisibility(View.GONE);
				data.clear();
				data.addAll(tempdata);
				// A valid but empty reply clears data and shows the failure state.
				if (tempdata.size() == 0) {
					netStatus.setVisibility(View.VISIBLE);
					netStatus.setStatus(false);
					netStatus.setTransparent(false);
				}
			} else {
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(false);
				netStatus.setTransparent(false);
			}
			_downloading = false;
			taskType = TaskType.NONE;
			// Whichever branch ran above, ending with no images leaves the failure status visible.
			if ( data.size() == 0 ) {
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(false);
				netStatus.setTransparent(false);
			}
			// The footer is reset and marked finished after every load, successful or not.
			setFooterStatus();
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		private boolean handleJSON(String jsonString) {
			boolean isJSON = false;
			
			LogUtil.e(TAG, jsonString);
			// Both an empty and a null string skip parsing and return false.
			if (!"".equals(jsonString) && jsonString != null) {
				try {
					JSONObject json = new JSONObject(jsonString);
					// A missing "ret" throws and is caught as a failure; any value other than 1
					// returns false without touching tempdata.
					int ret = json.getInt("ret");
					if (ret == 1) {
						tempdata = new ArrayList<ImageObject>();
						isJSON = true;
						// A missing or null "data" yields an empty list that still counts as
						// success, while an item lacking id, name or url throws and rejects the
						// whole reply.
						if (!json.isNull("data")) {
							JSONArray array = json.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array
										.getJSONObject(i);
								ImageObject img = new ImageObject();
								img.id = jsonObject.getString("id");
								img.name = jsonObject.getString("name");
								img.url = jsonObject.getString("url");
								tempdata.add(img);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isJSON = false;
				}
			}
			return isJSON;
		}

		@Override
		protected void onCancelled() {
			_downloading = false;
			taskType = TaskType.NONE;
			netStatus.setVisibility(View.VISIBLE);
			netStatus.setStatus(false);
			netStatus.setTransparent(false);
			setFooterStatus();
			adapter.notifyDataSetChanged();
			super.onCancelled();
		}

		private void setFooterStatus() {
			listView.resetFooter();
			listView.setFinished(true);
		}
	}

	@Override
	public void onRefresh(boolean isreload) {
		// Only a reload request starts a fetch; false is ignored.
		if (isreload) {
			taskType = TaskType.REFRESH;
			_handleTask();
		}
	}
	
	private enum SHOWSTYLW {
		NORMAL, DIFFRENT, INVISIBAL
	};

	/**
	 * Fixed at NORMAL, so the branch in getView that hides cells with an empty id never applies.
	 */
	private static final SHOWSTYLW SHOW_STYLE = SHOWSTYLW.NORMAL;
	public class Adapter extends BaseAdapter {
		private WeakReference<Activity> context;

		public Adapter(Activity context) {
			this.context = new WeakReference<Activity>(context);
		}

		@Override
		public int getCount() {
			// Rows are the ceiling of data.size() / mItemNum, e.g. 7 images in 3 columns gives 2
			// plus 1 for the remainder, so 3 rows; a zero mItemNum before first layout returns no
			// rows and avoids dividing by zero.
			if (mItemNum == 0) {
				return 0;
			} else {
				int count = data.size() / mItemNum;
				if (data.size() % mItemNum > 0) {
					count++;
				}
				return count;
			}
		}

		@Override
		public Object getItem(int position) {
			// A row's pictures, as getView shows them.
			return data.subList(mItemNum * position, Math.min(data.size(), mItemNum * position + mItemNum));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// If the activity held by the weak reference has been collected, no row view is
			// produced.
			if (context.get() != null) {
				ListGridItemViewCache2 viewcache;
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(context
							.get());
					convertView = inflater.inflate(
							R.layout.listitem_container, null);
					// A new row inflates mItemNum cells once and keeps them in the tag; reused
					// rows only rebind, which relies on mItemNum being set once by the layout
					// listener.
					viewcache = new ListGridItemViewCache2(mItemNum);
					for (int i = 0; i < mItemNum; i++) {
						View item = inflater.inflate(R.layout.listitem_subitem,null);
						viewcache.setImageView(i, (AutoImageView)item.findViewById(R.id.imageView));
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.weight = 1;
						// The top margin is padding and the bottom is mGap - padding, so each
						// cell's vertical margins sum to mGap; e.g. mGap 30 with padding 10 gives
						// 10 above and 20 below.
						int padding = (int) getResources().getDimension(R.dimen.main_header_margin);
						// Each cell gets half the gap on each side, so neighbouring cells end up
						// mGap apart.
						params.setMargins(mGap / 2, padding, mGap / 2, mGap
								- padding);
						
						((ViewGroup) convertView).addView(item, params);
					}
					convertView.setTag(viewcache);
				} else {
					viewcache = (ListGridItemViewCache2) convertView
							.getTag();
				}

				for (int i = 0; i < mItemNum; i++) {
					// position is a row index, so the item index is mItemNum * position + i. Slots
					// past the end of data in the last row are made INVISIBLE rather than GONE, so
					// the other cells keep their weighted width.
					if (mItemNum * position + i < data.size()) {
						final int column = i;
						final ImageObject itemdata = data.get(mItemNum * position + i);
						if (itemdata.id.equals("") && SHOW_STYLE == SHOWSTYLW.INVISIBAL) {
							((View)viewcache.getImageView(i).getParent()).setVisibility(View.INVISIBLE);
						} else {
							((View)viewcache.getImageView(i).getParent()).setVisibility(View.VISIBLE);
							// The server base address is prefixed to the relative path stored in
							// the item.
							viewcache.getImageView(i).setUrl("http://avatar-host.example/"+itemdata.url);
							LogUtil.e(TAG, "http://avatar-host.example/"+itemdata.url);
							viewcache.getImageView(i).setBackgroundResource(R.drawable.ic_launcher);
							viewcache.getImageView(i).setAspect(1);
							// A new listener is set on every bind so it captures this row's
							// position and column; at click time it re-reads the item from data
							// and passes the relative url, not the full address, as "bitmappath".
							viewcache.getImageView(i).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if ( getActivity() == null ) {
										return;
									}
									Intent intent = new Intent(getActivity(), EditActivity.class);
									intent.putExtra("bitmappath", data.get(mItemNum * position + column).url);
									startActivity(intent);
								}
							});
						}
					} else {
						((View)viewcache.getImageView(i).getParent()).setVisibility(View.INVISIBLE);
					}
				}
				return convertView;
			}

			return null;
		}

	}
	
	
	/**
	 * Columns per row, 0 until the first layout; mGap is the pixel space between cells, at most
	 * 30.
	 */
	private int mItemNum = 0;
	private int mGap = 0;
	// Column count and spacing are decided from the screen width on first layout
	private ViewTreeObserver.OnGlobalLayoutListener mFirstLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Removed at once so the column count is computed only on the first layout.
			listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			// Based on the full screen width, not the list's own width.
			int width = getResources().getDisplayMetrics().widthPixels;

			if (width < 480) {
				mItemNum = 2;
				// mGap is the spare width per column. For example, 720 pixels gives 3 columns and
				// (720 - 450) / 3 = 90, which is then capped to 30.
				mGap = (width - mItemNum * 100) / mItemNum;
			} else if (width < 800) {
				mItemNum = 3;
				mGap = (width - mItemNum * 150) / mItemNum;
			} else {
				mItemNum = 4;
				mGap = (width - mItemNum * 150) / mItemNum;
			}
			if (mGap > 30) {
				mGap = 30;
			}
			// Lets getCount and getView pick up the new column count.
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	private enum TaskType {
		/**
		 * NONE is the state after any load finishes or is cancelled.
		 */
		NONE, REFRESH, MORE, CHANGE
	}

	public static SystemAvatorListFragment newInstance() {
		// Attaches an arguments bundle whose "data" entry is an empty string.
		SystemAvatorListFragment fragment = new SystemAvatorListFragment();
		Bundle args = new Bundle();
		args.putString("data", "");
		fragment.setArguments(args);
		return fragment;
	}
}
