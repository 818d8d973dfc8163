/*
 * Loads a list of system tag images from a server and shows them in a list whose rows each hold
 * several images side by side, handing the tapped image's url to a listener. onActivityCreated
 * creates the shared data list and the Adapter, registers a one-time layout listener that picks
 * the column count and gap from the screen width, and starts the first load through _handleTask.
 * _handleTask launches a Network task, which posts a form body, parses the JSON reply into
 * ImageObjects, replaces data and refreshes the NetStatusViewGroup and the list on the UI thread.
 * The _downloading and taskType fields keep only one request in flight. A retry from the status
 * view comes back through onRefresh.
 */
package com.drameria.qpz.controller;

import android.app.Activity;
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

public class SystemTagListFragment extends Fragment implements NetStatusViewGroup.RefreshListener {
	private static final String TAG = "SystemAvatorListFragment";
	/**
	 * getView compares this against INVISIBAL, and only that value hides items whose id is empty.
	 */
	private static final SHOWSTYLW SHOW_STYLE = SHOWSTYLW.NORMAL;

	/**
	 * Is null until setOnSelectListener is called, and each click checks it before use.
	 */
	private onSelectListener mOnSelectListener;
	
	private NetStatusViewGroup netStatus;
	private CustomListView listView;

	private Adapter adapter;

	/**
	 * Is created in onActivityCreated and replaced as a whole after each successful reply. The
	 * adapter reads it in groups of mItemNum.
	 */
	private ArrayList<ImageObject> data;

	private int lastid = 1;
	// 是否正在进行网络任务
	private boolean _downloading = false;

	/**
	 * Chooses the branch taken by _handleTask. It starts as REFRESH so the first call loads, and
	 * it goes back to NONE whenever a task ends.
	 */
	private TaskType taskType = TaskType.REFRESH;

	public static SystemTagListFragment newInstance() {

		SystemTagListFragment fragment = new SystemTagListFragment();

		Bundle args = new Bundle();

		args.putString("data", "");

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is inflated.
		if (container == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.systemtag, container, false);

		netStatus = (NetStatusViewGroup) v.findViewById(R.id.netStatus);
		netStatus.setOnRefreshListener(this);
		netStatus.setTransparent(false);

		listView = (CustomListView) v.findViewById(R.id.list);

		// The list shows this view whenever getCount is 0, which includes the time before the
		// first layout, while mItemNum is still 0.
		listView.setEmptyView(v.findViewById(R.id.empty));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		data = new ArrayList<ImageObject>();

		adapter = new Adapter(getActivity());

		// Must be added before the first layout pass so that mItemNum and mGap are set; until then
		// the adapter reports no rows.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(mFirstLayoutListener);
		
		listView.setAdapter(adapter);

		// taskType is still REFRESH here, so this starts the first download.
		_handleTask();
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
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.e(TAG, "onResume");
		super.onResume();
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Columns per row and the pixel gap between images, both 0 until mFirstLayoutListener runs.
	 */
	private int mItemNum = 0;
	private int mGap = 0;

	private void _handleTask() {

		// Stops a second request while one is running; only onPostExecute or onCancelled clears
		// the flag.
		if (_downloading) {
			return;
		}

		// Offline shows the error state and returns without setting _downloading, so a later retry
		// can still start.
		if (!netStatus.isOnline()) {
			netStatus.setVisibility(View.VISIBLE);
			netStatus.setStatus(false);
			netStatus.setTransparent(false);
			return;
		}

		netStatus.setVisibility(View.VISIBLE);
		netStatus.setStatus(true);

		// REFRESH shows the status view opaque over the list, MORE hides it, and CHANGE shows it
		// transparent over the current list. NONE starts no request and shows the list if items
		// exist, or the error state if not.
		switch (taskType) {
		case REFRESH:
			netStatus.setTransparent(false);
			lastid = 0;
			_downloading = true;
			// doInBackground ignores its arguments, so the empty string is never read.
			new Network().execute("");

			break;

		case MORE:
			netStatus.setVisibility(View.GONE);
			_downloading = true;
			new Network().execute("");

			break;
			
		case CHANGE:
			netStatus.setVisibility(View.VISIBLE);
			netStatus.setTransparent(true);
			_downloading = true;
			new Network().execute("");
			break;

		default:
			if (data.size() > 0) {
				netStatus.setVisibility(View.GONE);
				break;
			}
			netStatus.setVisibility(View.VISIBLE);
			netStatus.setStatus(false);
			netStatus.setTransparent(false);
			break;
		}
	}

	@Override
	public void onRefresh(boolean clicked) {
		if (clicked) {
			taskType = TaskType.REFRESH;
			_handleTask();
		}
	}

	/**
	 * doInBackground runs on a worker thread and only returns the reply text. Parsing and every
	 * field update happen in onPostExecute or onCancelled on the UI thread.
	 */
	private class Network extends AsyncTask<String, String, String> {
		/**
		 * handleJSON fills this only when ret is 1, and it is read only after handleJSON returns
		 * true, so it is non-null when used.
		 */
		private ArrayList<ImageObject> tempdata;

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			HttpURLConnection connection = null;
			try {
				URL url;
				url = new URL("http://imagehost.example/index.php/index/systemtag");

				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(NetUtil.CONNECTTIMEOUT);
				connection.setReadTimeout(NetUtil.READTIMEOUT);
				// Output must be enabled before getOutputStream can send the form body below.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
						
				PrintWriter writer = new PrintWriter(
						connection.getOutputStream());
				writer.write("userid=0");
				writer.flush();
				writer.close();

				InputStream is = connection.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				int len;
				byte[] buffer = new byte[1024];

				// The buffered read returns at least one byte or -1 at end of stream, so the loop
				// ends only when the reply is fully read.
				while (true) {
					len = bis.read(buffer);
					if (len > 0) {
						bo.write(buffer, 0, len);
					} else {
						break;
					}
				}

				// Decoded with the platform default charset.
				result = new String(bo.toByteArray());

				is.close();
				bis.close();

			} catch (IOException e) {
				// Any I/O failure, including a timeout from the limits set above, gives an empty
				// string, which handleJSON rejects.
				result = "";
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
			// On success the old items are replaced. A valid reply with no items still leaves the
			// list empty and shows the error state.
			if (handleJSON(result)) {
				netStatus.setVisibility(View.GONE);
				data.clear();
				data.addAll(tempdata);

				if (tempdata.size() == 0) {
					netStatus.setVisibility(View.VISIBLE);
					netStatus.setStatus(false);
					netStatus.setTransparent(false);
				}

			} else {
				// On failure data is left as it was, so any previous items stay listed under the
				// error state.
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(false);
				netStatus.setTransparent(false);
			}
			// Clearing the flag and resetting taskType lets the next _handleTask call start a new
			// request.
			_downloading = false;
			taskType = TaskType.NONE;
			
			// Catches both a failed first load and an empty reply.
			if (data.size() == 0) {
				netStatus.setVisibility(View.VISIBLE);
				netStatus.setStatus(false);
				netStatus.setTransparent(false);
			}
			setFooterStatus();
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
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

		/**
		 * Returns true only when the JSON has "ret" equal to 1. For example {"ret":1,"data":null}
		 * gives true with an empty tempdata. A missing key, or an item lacking id, name or url,
		 * throws JSONException and rejects the whole reply.
		 */
		private boolean handleJSON(String jsonString) {
			LogUtil.e(TAG, jsonString);
			boolean isJSON = false;

			if ("".equals(jsonString) || jsonString == null) {
				return false;
			}

			try {
				JSONObject json = new JSONObject(jsonString);
				int ret = json.getInt("ret");
				if (ret == 1) {
					tempdata = new ArrayList<ImageObject>();
					
					if(!json.isNull("data")){
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							ImageObject item = new ImageObject();
							item.id = obj.getString("id");
							item.name = obj.getString("name");
							item.url = obj.getString("url");
							tempdata.add(item);
						}						
					}
					isJSON = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			return isJSON;
		}

		private void setFooterStatus() {
			// 重置列表底部并标记加载完成

			listView.resetFooter();

			listView.setFinished(true);
		}
	}

	/**
	 * Each list row stands for up to mItemNum consecutive items of data.
	 */
	public class Adapter extends BaseAdapter {
		/**
		 * Held weakly so the adapter does not keep the activity alive. getView returns null once
		 * the activity has been collected.
		 */
		private WeakReference<Activity> context;

		public Adapter(Activity activity) {
			super();
			this.context = new WeakReference<Activity>(activity);
		}

		@Override
		public int getCount() {
			// Rounds up: 7 items in 3 columns give 2 full rows plus 1 partial row, so 3. With 0
			// columns there are 0 rows.
			int num = 0;
			if(mItemNum == 0){
				num = 0;
			}else{
				num = data.size() / mItemNum;
				
				if(data.size() % mItemNum > 0){
					num++;
				}
			}
			return num;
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
			
			if(context.get() == null)
				return null;
			
			// A row is built once with mItemNum image slots and reused through its tag. Rows are
			// never built while mItemNum is 0, because getCount is then 0.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context.get());
				convertView = inflater.inflate(R.layout.listitem_container, null);
				
				ListGridItemViewCache2 viewCache = new ListGridItemViewCache2(mItemNum);
				
				for(int i=0;i<mItemNum;i++){
					View subitemView = inflater.inflate(R.layout.listitem_subitem, null);
					viewCache.setImageView(i, (AutoImageView)subitemView.findViewById(R.id.imageView));
					
					LinearLayout.LayoutParams	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.weight = 1;
					int top = (int) getResources().getDimension(R.dimen.main_header_margin);
					// Each side gets half the gap, and top plus bottom add up to mGap, so
					// neighbouring images are spaced by mGap both across and down.
					lp.setMargins(mGap / 2, top , mGap / 2, mGap - top);
					
					((ViewGroup) convertView).addView(subitemView, lp);
				}
				
				convertView.setTag(viewCache);
			}
				
			ListGridItemViewCache2 viewCache = (ListGridItemViewCache2) convertView.getTag();
			for(int i=0;i<mItemNum;i++){
				// The row covers indices position * mItemNum to position * mItemNum + mItemNum - 1.
				// Slots past the end are made INVISIBLE, not GONE, so the last row keeps the same
				// column widths.
				if(mItemNum * position + i < data.size()){
					ImageObject itemdata = data.get(mItemNum * position + i);
					final int j = i;
					
					if(itemdata.id.equals("") && SHOW_STYLE == SHOWSTYLW.INVISIBAL){
						((View) viewCache.getImageView(i).getParent()).setVisibility(View.INVISIBLE);
					}else{
						((View) viewCache.getImageView(i).getParent()).setVisibility(View.VISIBLE);
						// The item's url is a path appended to the fixed host. The listener below
						// receives only that path.
						viewCache.getImageView(i).setUrl("http://imagehost.example/" + itemdata.url);
						LogUtil.e(TAG, "http://imagehost.example/" + itemdata.url);
						viewCache.getImageView(i).setAspect(1.0f);
					
						// The listener is set again on every bind so a recycled row reports its
						// current position. The item is looked up in data at click time.
						viewCache.getImageView(i).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(getActivity() != null && mOnSelectListener != null){
									mOnSelectListener.onSelect(data.get(position * mItemNum + j).url);
								}
							}
						});
					}
				}else{
					((View) viewCache.getImageView(i).getParent()).setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}
	
	/**
	 * Runs once the list has been laid out, and then sizes the grid.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mFirstLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			// Removed on its first call, so the column count is worked out only once.
			listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			int width = getResources().getDisplayMetrics().widthPixels;
			
			// Picks the column count from the screen width. mGap is the space left per column
			// after each image's nominal width, capped at 30 px. For example, a width of 720 gives
			// 3 columns and (720 - 450) / 3 = 90, which is capped to 30.
			if(width < 480){
				mItemNum = 2;
				// For example, a width of 400 gives (400 - 200) / 2 = 100, which is then capped to
				// 30.
				mGap = (width - mItemNum * 100)/ mItemNum;
			}else if(width < 800){
				mItemNum = 3;
				mGap = (width - mItemNum * 150)/ mItemNum;
			}else{
				mItemNum = 4;	
				mGap = (width - mItemNum * 150)/ mItemNum;
			}
			
			if(mGap > 30){
				mGap = 30;
			}
			
			// mItemNum is now set, so getCount can return rows and the list redraws.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Receives the url path of the tapped image, as given in the JSON, without the host prefix.
	 */
	public static interface onSelectListener {
		public void onSelect(String url);
	}
	
	/**
	 * Tells _handleTask what to do. NONE means idle, and its branch starts no request.
	 */
	private enum TaskType {
		NONE, REFRESH, MORE, CHANGE
	}
	
	private enum SHOWSTYLW{
		NORMAL, 
		DIFFRENT,
		INVISIBAL
	};
	
	public onSelectListener getOnSelectListener() {
		return mOnSelectListener;
	}

	/**
	 * Can be set at any time, because the click handler reads the field when the tap happens.
	 */
	public void setOnSelectListener(onSelectListener mOnSelectListener) {
		this.mOnSelectListener = mOnSelectListener;
	}
}
