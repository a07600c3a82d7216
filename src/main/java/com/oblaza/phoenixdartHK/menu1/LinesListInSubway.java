/*
 * Shows the stations of one subway line in a list loaded from a remote service, and opens a map
 * screen for the station the user taps. onCreate reads the title, line code and sub name from the
 * launching intent, builds the list with a loading footer and sends the first request.
 * onReceiveCompleted appends the returned stations to the shared station_list and sets
 * mLoadedCount, which the adapter reports as its row count. mLockList is set while a request is
 * pending, and the refresh menu item only clears and reloads when it is false.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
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
import com.oblaza.phoenixdartHK.apis.SubwayStationsList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LinesListInSubway extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		Webservice.OnApiResponseListener {
	protected static String TAG = "LinesListInSubway";

	private ListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Rows the adapter shows. It equals station_list size after a non-empty reply and is 0 after a
	 * refresh or an empty reply, so any position below it is a valid index into station_list.
	 */
	private int mLoadedCount;

	private SubwayStationsList mSubwayLinesList;

	private FrameLayout mFooterLoading;

	private String mLineCode;

	private String mSubName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m2_view);

		G.getInstance();
		G.mActivity = this;

		TextView lTitle = (TextView) findViewById(R.id.txt_title);
		Button lLeftButton = (Button) findViewById(R.id.left_btn);
		lLeftButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		lLeftButton.setOnClickListener(this);

		Button rightButton = (Button) findViewById(R.id.right_btn);
		rightButton.setVisibility(View.INVISIBLE);

		Bundle extras = getIntent().getExtras();
		// getExtras() returns null if the intent carries no extras, so this screen must be started
		// with at least the NAME and LINE_CODE extras.
		lTitle.setText(extras.getString("NAME"));

		mLineCode = extras.getString("LINE_CODE");
		// Layout Inflater
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		mListAdapter = new ListAdapter(R.layout.m1_area_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require. It takes
		// the position right after the last station row.
		mListView.addFooterView(inflater.inflate(
				R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);

		// This lookup works because the inflated footer is now part of the list's view tree.
		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);

		mSubwayLinesList = new SubwayStationsList();
		// Starting with an empty list lets the non-null check in onReceiveCompleted pass, so the
		// first reply can be appended.
		mSubwayLinesList.station_list = new ArrayList<>();
		
		Intent in = getIntent();
		mSubName = in.getStringExtra("SUB_NAME");

		addAreaListItems(mLineCode);
	}

	private void addAreaListItems(String line_code) {
		// Set before sending and cleared in both response callbacks. The refresh menu item checks
		// it so a reload cannot start while a reply is pending.
		mLockList = true;

		Map<String, String> params = new HashMap<String, String>();
		// Concatenating with the empty string turns the search condition value into its string
		// form for the request map.
		params.put("filter", G.getInstance().shop_search_conditions + "");
		params.put("line_code", line_code);

		Webservice.requestObjectRemoteWeb(this, params, this,
				"/subway/stations/list", null, null, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the footer view sits at position mLoadedCount and is ignored
		if (mLoadedCount > position) {
			Intent _intent = new Intent(this, StationOnMap.class);
			// With CLEAR_TOP and SINGLE_TOP together, an existing StationOnMap instance on the
			// back stack is reused instead of a new one being stacked.
			_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			_intent.putExtra("NAME",
					mSubwayLinesList.station_list.get(position).name);
			_intent.putExtra("LATITUDE",
					mSubwayLinesList.station_list.get(position).latitude);
			_intent.putExtra("LONGITUDE",
					mSubwayLinesList.station_list.get(position).longitude);
			startActivity(_intent);
		}
	}

	@Override
	public void onReceiveCompleted(String api, Object response) {
		if (api.equals("/subway/stations/list")) {
			mLockList = false;
			// onDestroy sets mSubwayLinesList to null, so a reply that arrives after the screen is
			// destroyed is ignored.
			if (mSubwayLinesList != null && mSubwayLinesList.station_list != null) {
				SubwayStationsList responseObj = (SubwayStationsList) response;

				if (responseObj == null || responseObj.station_list == null
						|| responseObj.station_list.size() <= 0) {
					// No data: show the "no data" footer instead of the progress icon
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();

					ProgressBar footer_progress_icon = (ProgressBar) LinesListInSubway.this
							.findViewById(R.id.footer_progress_icon);
					footer_progress_icon.setVisibility(View.GONE);
					TextView footer_no_data = (TextView) LinesListInSubway.this
							.findViewById(R.id.footer_no_data);
					footer_no_data.setVisibility(View.VISIBLE);

					mFooterLoading.setVisibility(View.VISIBLE);
				} else {
					mFooterLoading.setVisibility(View.GONE);
					// Stations are appended, not replaced; refresh clears the list first so a
					// reload does not duplicate rows. For example, a reply of 12 stations makes
					// mLoadedCount 12, rows 0–11 can be tapped, and the footer sits at position
					// 12.
					mSubwayLinesList.station_list.addAll(responseObj.station_list);
					mLoadedCount = mSubwayLinesList.station_list.size();
					mListAdapter.notifyDataSetChanged();
				}
				L.v(TAG, "onReceiveCompleted: API_SUBWAY_STATIONS_LIST");
			}
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// A failure unlocks refresh and hides the footer, and keeps any rows already loaded.
		mLockList = false;
		mFooterLoading.setVisibility(View.GONE);
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ifSuccess = true;
		switch (item.getItemId()) {
		case R.id.update:
			// While a request is pending the tap is still consumed but does nothing.
			if (mLockList == false) {
				mLoadedCount = 0;
				mSubwayLinesList.station_list.clear();
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.VISIBLE);

				addAreaListItems(mLineCode);
			}
			break;

		default:
			ifSuccess = super.onOptionsItemSelected(item);
			break;
		}

		return ifSuccess;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			// consume a long press of the menu key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();

		L.e(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();

		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		L.e(TAG, "onDestroy");
		// Clearing these references makes the null check in onReceiveCompleted drop any late
		// reply.
		mSubwayLinesList.station_list = null;
		mSubwayLinesList = null;
		super.onDestroy();
	}

	private boolean mLockList = false;

	private class ListAdapter extends BaseAdapter {

		int mLayout;

		public ListAdapter(int input_layout) {
			mLayout = input_layout;
		}

		@Override
		public int getCount() {
			// The count comes from mLoadedCount, not from station_list, so new rows appear only
			// when a callback updates it and calls notifyDataSetChanged.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a station object; callers read station_list
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View _v, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row already holds its ViewHolder in its tag, so only new rows are
			// inflated and looked up.
			if (_v == null) {
				LayoutInflater _vi = LayoutInflater
						.from(LinesListInSubway.this);
				_v = _vi.inflate(mLayout, null);

				holder = new ViewHolder();
				holder.txt_name = (TextView) _v.findViewById(R.id.txt_name);
				holder.txt_sub_name = (TextView) _v
						.findViewById(R.id.txt_sub_name);
				_v.setTag(holder);
			} else {
				holder = (ViewHolder) _v.getTag();
			}

			try {
				holder.txt_name.setText(mSubwayLinesList.station_list
						.get(position).name);
				// With mSubName "A" and a line_name of "B", the second line reads "A > B".
				holder.txt_sub_name.setText(mSubName + " > "
						+ mSubwayLinesList.station_list.get(position).line_name);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return _v;
		}
	}

	private final class ViewHolder {
		TextView txt_name;
		TextView txt_sub_name;
	}

}
