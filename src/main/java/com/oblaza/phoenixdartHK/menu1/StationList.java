/*
 * Lists subway stations matching a search keyword, and opens the chosen one on a map. onCreate
 * reads the keyword, sets up the list with a loading footer, and sends the
 * "/subway/stations/search" request. onReceiveCompleted appends the results to
 * mSubwayStationsSearch.station_list and sets mLoadedCount. The adapter uses that count as its row
 * count, and onItemClick checks it before starting StationOnMap. The refresh menu item clears the
 * list and sends the request again. onDestroy nulls the shared list, so a response that arrives
 * late is ignored.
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
import com.oblaza.phoenixdartHK.apis.SubwayStationsSearch;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StationList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Webservice.OnApiResponseListener {
	
	/********************************************************************************
	 * Variables
	 ********************************************************************************/
	protected static String TAG = "StationList";
	/**
	 * Holder of every station loaded so far. Rows and clicks index into its station_list.
	 */
	private SubwayStationsSearch mSubwayStationsSearch;
	private ListAdapter mListAdapter;
	private ListView mListView;
	private FrameLayout mFooterLoading;
	/**
	 * Row count reported by the adapter. It is set to the list size after a non-empty response and
	 * to 0 on an empty one.
	 */
	private int mLoadedCount;
	private String mKeyword;

	/*****************************************************************
	 * Override Functions
	 *****************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m2_view);

		G.getInstance().mActivity = this;

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		Button btnLeft = (Button) findViewById(R.id.left_btn);
		btnLeft.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.right_btn);
		btnRight.setVisibility(View.INVISIBLE);

		Bundle bundle = this.getIntent().getExtras();
		mKeyword = bundle.getString("SEARCH_KEYWORD");

		txt_title.setText(mKeyword);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		mListAdapter = new ListAdapter(R.layout.m1_station_cell);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));

		mListView.setAdapter(mListAdapter);

		// Found through the activity because the footer is now part of the list's view tree.
		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);

		mSubwayStationsSearch = new SubwayStationsSearch();
		// Starts with an empty list so addAll in onReceiveCompleted has a target and its null
		// check passes.
		mSubwayStationsSearch.station_list = new ArrayList<>();

		addSubwayStationsSearchItems(mKeyword, false);
	}

	private void addSubwayStationsSearchItems(String keyword, boolean showLoadingProgress) {

		// The footer's spinner shows the wait; both callers pass false for showLoadingProgress.
		mFooterLoading.setVisibility(View.VISIBLE);

		Map<String, String> param = new HashMap<String, String>();
		param.put("keyword", keyword);

		Webservice.requestObjectRemoteWeb(this, param, this, "/subway/stations/search", null, null, showLoadingProgress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			this.finish();
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits at position mLoadedCount, so this skips it. With 3 stations, tapping the
		// footer gives position 3, and 3 > 3 is false.
		if (mLoadedCount > position) {
			Intent _intent = new Intent(this, StationOnMap.class);
			_intent.putExtra("NAME", mSubwayStationsSearch.station_list
					.get(position).name);
			_intent.putExtra("LATITUDE", mSubwayStationsSearch.station_list
					.get(position).latitude);
			_intent.putExtra("LONGITUDE", mSubwayStationsSearch.station_list
					.get(position).longitude);
			// If StationOnMap is already on the task stack, the activities above it are cleared
			// and that instance receives the intent instead of a new one starting.
			_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(_intent);
		}
	}

	@Override
	public void onReceiveCompleted(String api, Object result) {
		if (api.equals("/subway/stations/search")) {
			// Both are null after onDestroy, so a response arriving after this activity is gone
			// changes nothing.
			if (mSubwayStationsSearch != null
					&& mSubwayStationsSearch.station_list != null) {
				SubwayStationsSearch _subway_stations_search = (SubwayStationsSearch) result;
				if (_subway_stations_search != null
						&& _subway_stations_search.station_list != null
						&& _subway_stations_search.station_list.size() > 0) {
					mSubwayStationsSearch.station_list
							.addAll(_subway_stations_search.station_list);
					mLoadedCount = mSubwayStationsSearch.station_list.size();
					mListAdapter.notifyDataSetChanged();
					mFooterLoading.setVisibility(View.GONE);
				}
				else {
					// No results: the row count drops to 0 and the footer stays visible, with its
					// spinner swapped for the no-data text.
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					
					ProgressBar _footer_progress_icon = (ProgressBar) findViewById(R.id.footer_progress_icon);
					_footer_progress_icon.setVisibility(View.GONE);
					
					TextView _footer_no_data = (TextView) findViewById(R.id.footer_no_data);
					_footer_no_data.setVisibility(View.VISIBLE);
				}
				L.v(TAG, "onReceiveCompleted: SubwayStationsSearch");
			}
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String err) {
		// On failure only the footer is hidden; the rows loaded so far stay.
		mFooterLoading.setVisibility(View.GONE);
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + err);
	}

	/**
	 * Caches a row's two text views in the row's tag so that recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		TextView txt_name;
		TextView txt_explain;
	}

	private class ListAdapter extends BaseAdapter {
		int mLayout;

		public ListAdapter(int layout) {
			mLayout = layout;
		}

		public int getCount() {
			return mLoadedCount;
		}

		public Object getItem(int position) {
			// Returns the position itself rather than a station; rows read the station list
			// directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(StationList.this);
				convertView = inflater.inflate(mLayout, null);
				holder = new ViewHolder();

				holder.txt_name = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.txt_explain = (TextView) convertView
						.findViewById(R.id.txt_explain);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any exception while binding is printed, and the row is returned holding the text it
			// had before.
			try {
				holder.txt_name.setText(mSubwayStationsSearch.station_list.get(
						position).name);
				// Second line of a row, in the form "area > line".
				holder.txt_explain.setText(mSubwayStationsSearch.station_list
						.get(position).area_name
						+ " > "
						+ mSubwayStationsSearch.station_list.get(position).line_name);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**********************************
	 * Function for Option Menu
	 **********************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.update:
			// Clearing the list and count before notifying empties the list while the new request
			// runs.
			mSubwayStationsSearch.station_list.clear();
			mLoadedCount = 0;
			mListAdapter.notifyDataSetChanged();
			addSubwayStationsSearchItems(mKeyword, false);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// a long press on the menu key is consumed
			if (event.isLongPress()) {
			} else {
				returnValue = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Passes every key release straight to the default handling.
		return super.onKeyUp(keyCode, event);
	}

	/******************************************************************
	 * DEBUG FUNCTION
	 *****************************************************************/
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
		// Cleared before super.onDestroy so that the null check in onReceiveCompleted drops late
		// responses.
		mSubwayStationsSearch.station_list = null;
		mSubwayStationsSearch = null;
		
		super.onDestroy();

		L.e(TAG, "onDestroy");
	}

}
