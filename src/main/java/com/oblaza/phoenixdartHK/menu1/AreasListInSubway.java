/*
 * Shows the subway lines of one area as a list and opens a line's detail screen when one is
 * tapped. onCreate reads NAME and CODE from the intent extras, builds the list with a loading
 * footer and sends the "/subway/lines/list" request. onReceiveCompleted appends the returned lines
 * to mSubwayLinesList and sets mLoadedCount, which is the row count the adapter reports. mLockList
 * stays set while a request is pending, so the refresh menu item cannot start a second one.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.SubwayLinesList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AreasListInSubway extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		Webservice.OnApiResponseListener {

	protected static String TAG = "AreasListInSubway";

	private ListAdapter mListAdapter;
	private ListView mListView;
	private FrameLayout mFooterLoading;

	private SubwayLinesList mSubwayLinesList;
	/**
	 * Row count the adapter reports. It is set to the list size after a successful load and to 0
	 * on an empty result or a refresh, so getView is never asked for a row past the list.
	 */
	private int mLoadedCount;

	private String mAreaCode;
	private String mSubName;

	/**
	 * Set when a request is sent and cleared by either callback; the refresh item does nothing
	 * while it is true.
	 */
	private boolean mLockList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m2_view);

		G.getInstance();
		G.mActivity = this;

		TextView title = (TextView) findViewById(R.id.txt_title);

		Button btnLeft = (Button) findViewById(R.id.left_btn);
		btnLeft.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.right_btn);
		btnRight.setVisibility(View.INVISIBLE);

		Bundle e = getIntent().getExtras();
		title.setText(e.getString("NAME"));

		mAreaCode = e.getString("CODE");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mListAdapter = new ListAdapter(R.layout.m1_area_cell);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// The footer is added before setAdapter because older Android versions require footer
		// views to be added first. It shows a spinner until results arrive and a no-data message
		// if none come.
		mListView.addFooterView(inflater.inflate(
				R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);

		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);

		mSubwayLinesList = new SubwayLinesList();
		// The list starts empty so results can be appended with addAll, and so the null check in
		// onReceiveCompleted lets the first response through.
		mSubwayLinesList.line_list = new ArrayList<>();
		addAreaListItems(mAreaCode);
	}

	/************************************************************
	 * API
	 ************************************************************/
	private void addAreaListItems(String area_code) {

		mLockList = true;

		Map<String, String> params = new HashMap<String, String>();
		// Concatenating with an empty string sends the string form of shop_search_conditions,
		// whatever its type.
		params.put("filter", "" + G.getInstance().shop_search_conditions);
		params.put("area_code", area_code);

		Webservice.requestObjectRemoteWeb(this, params, this,
				"/subway/lines/list", null, null, false);
	}

	/************************************************************
	 * EVENTS
	 ************************************************************/
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.left_btn:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

		// The footer row sits at position mLoadedCount, so it and any later position are ignored.
		// With 5 lines loaded, a tap on position 5 is the footer and does nothing.
		if (mLoadedCount > position) {
			Intent i = new Intent(this, LinesListInSubway.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("NAME", mSubwayLinesList.line_list.get(position).name);
			i.putExtra("LINE_CODE", mSubwayLinesList.line_list.get(position).code);
			i.putExtra("SUB_NAME", mSubName);
			startActivity(i);

		}
	}

	@Override
	public void onReceiveCompleted(String api, Object response) {

		if (api.equals("/subway/lines/list")) {

			mLockList = false;

			// After onDestroy has cleared mSubwayLinesList, a late response is dropped here.
			if (mSubwayLinesList == null || mSubwayLinesList.line_list == null)
				return;

			SubwayLinesList line_list = (SubwayLinesList) response;

			// A null response, a missing list or an empty list all take the else branch, which
			// swaps the spinner for the no-data text and keeps the footer visible.
			if (line_list != null && line_list.line_list != null
					&& line_list.line_list.size() > 0) {

				mFooterLoading.setVisibility(View.GONE);

				// Results are appended, not swapped in; the refresh path clears the list first so
				// rows are not duplicated.
				mSubwayLinesList.line_list.addAll(line_list.line_list);

				mLoadedCount = mSubwayLinesList.line_list.size();
				mListAdapter.notifyDataSetChanged();

			} else {

				mLoadedCount = 0;
				mListAdapter.notifyDataSetChanged();

				ProgressBar b = (ProgressBar) findViewById(R.id.footer_progress_icon);
				b.setVisibility(View.GONE);

				TextView txt = (TextView) findViewById(R.id.footer_no_data);
				txt.setVisibility(View.VISIBLE);

				mFooterLoading.setVisibility(View.VISIBLE);

			}

			L.v(TAG, "onReceiveCompleted: API_SUBWAY_LINES_LIST");

		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String errmsg) {
		mLockList = false;
		// On failure the footer is hidden and any rows already loaded stay on screen.
		mFooterLoading.setVisibility(View.GONE);
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errmsg);
	}

	/************************************************************
	 * MENU OPTIONS
	 ************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {

		case R.id.update: {
			// Refresh empties the list, shows the loading footer again and re-sends the request,
			// but only when no request is pending.
			if (!mLockList) {
				mLoadedCount = 0;
				mSubwayLinesList.line_list.clear();
				mListAdapter.notifyDataSetChanged();

				mFooterLoading.setVisibility(View.VISIBLE);
				addAreaListItems(mAreaCode);
			}
			break;

		}

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;

	}

	/************************************************************
	 * KEYS
	 ************************************************************/
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		// Returning true without calling super swallows a long press of the menu key; every other
		// key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// long press on the menu key is consumed
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyUp(keyCode, event);
		return ret;
	}

	/************************************************************
	 * LIFE CYCLE
	 ************************************************************/
	protected void onResume() {
		super.onResume();

		L.e(TAG, "onResume");
	}

	public void onPause() {

		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		L.e(TAG, "onDestroy");
		// Both references are cleared so a response arriving after destruction is caught by the
		// null check in onReceiveCompleted.
		mSubwayLinesList.line_list = null;
		mSubwayLinesList = null;
		super.onDestroy();

	}

	/***************************************************************************
	 * LIST ADAPTER
	 * **************************************************************************/
	private class ListAdapter extends BaseAdapter {

		int mLayout;

		public ListAdapter(int layout) {
			mLayout = layout;
		}

		@Override
		public int getCount() {
			// The count comes from mLoadedCount, not from the list size, so rows appear only once
			// a response has been handled.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) {
			// The position itself is returned, not the line object; callers read the line from
			// mSubwayLinesList by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Recycled row views keep their ViewHolder in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater
						.from(AreasListInSubway.this);
				convertView = inflater.inflate(mLayout, null);

				holder = new ViewHolder();
				holder.txt_name = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.txt_sub_name = (TextView) convertView
						.findViewById(R.id.txt_sub_name);
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			// Any exception while binding is printed and the row keeps whatever text it had
			// before.
			try {
				holder.txt_name.setText(mSubwayLinesList.line_list
						.get(position).name);
				holder.txt_sub_name
						.setText(mSubwayLinesList.line_list.get(position).area_name);

				// This is overwritten for every row bound, so it holds the area name of the last
				// row drawn; onItemClick sends it as SUB_NAME.
				mSubName=mSubwayLinesList.line_list.get(position).area_name;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	private final class ViewHolder {

		TextView txt_name;

		TextView txt_sub_name;
	}

}
