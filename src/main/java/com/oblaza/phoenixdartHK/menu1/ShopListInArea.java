/*
 * Lists the sub-areas of one area, fetched from the /area/list web service with the current shop
 * search filter, and opens the next level on tap. onCreate reads NAME and AREA_CODE from the
 * intent, sets up the list with a loading footer and calls addAreaListItems. onReceiveCompleted
 * appends the reply to mAreaList and updates mLoadedCount, which is the count the adapter reports.
 * Tapping an area with children starts another instance of this screen for it, while any other
 * area opens ShopListLastInArea, and the Update menu item clears the list and requests it again
 * unless a request is pending.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.oblaza.phoenixdartHK.apis.AreaList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShopListInArea extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Webservice.OnApiResponseListener {

	protected static String TAG = "ShopListInArea";
	private AreaList mAreaList;
    /**
     * Area whose children are listed; it is sent with every request, refreshes included.
     */
    private String mAreaCode;

	/**
	 * Number of rows shown; the adapter returns it as its count, so rows appear only after it is
	 * updated.
	 */
	private int mLoadedCount;

	/**
	 * True while a request is pending; the Update menu does nothing while it is set.
	 */
	private boolean mLockList	= false;

	private ListView mListView;
	private ListAdapter mListAdapter;
	private FrameLayout mFooterLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m2_view);
		G.getInstance();
		G.mActivity	= this;

		// header title setting
		TextView title = (TextView)findViewById(R.id.txt_title);
		Button bt = (Button)findViewById(R.id.left_btn);
		bt.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		bt.setOnClickListener(this);
		bt = (Button)findViewById(R.id.right_btn);
		bt.setVisibility(View.INVISIBLE);

		// When this screen opens a child area, onItemClick puts both of these extras.
		Bundle bundle = getIntent().getExtras();
		title.setText(bundle.getString("NAME"));
		mAreaCode = bundle.getString("AREA_CODE");

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mListAdapter = new ListAdapter(R.layout.m1_area_cell);
		
		mListView = (ListView)findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// The footer is added before setAdapter; it holds the spinner and the no-data text and
		// sits at position mLoadedCount.
		mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);

		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);

		// Starts as an empty list so replies can be appended with addAll.
		mAreaList = new AreaList();
		mAreaList.area_list = new ArrayList<>();
		
		addAreaListItems(mAreaCode); 
	
	}
	
	/**
	 * Sends the area code and the search bits as a decimal string, e.g. value 13 goes out as
	 * filter 13; the reply arrives in onReceiveCompleted or onReceiveFailed.
	 */
	private void addAreaListItems(String area_code){
		mLockList = true;

		Map<String,String> data = new HashMap<String, String>();
		data.put("filter",G.getInstance().shop_search_conditions+"");
		data.put("area_code", area_code);
		
		Webservice.requestObjectRemoteWeb(ShopListInArea.this, data, ShopListInArea.this, "/area/list", null, null,false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.left_btn:	finish();	break;
		}
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row's position equals mLoadedCount, so this check ignores taps on it.
		if (mLoadedCount > position) {
			
			if(mAreaList.area_list.get(position).has_children){
				Intent newIntent = new Intent(ShopListInArea.this, ShopListInArea.class);
				newIntent.putExtra("NAME", mAreaList.area_list.get(position).name);
				newIntent.putExtra("AREA_CODE", mAreaList.area_list.get(position).area_code);
				startActivity(newIntent);
			}else{
				Intent newIntent = new Intent(ShopListInArea.this, ShopListLastInArea.class);
				newIntent.putExtra("NAME", mAreaList.area_list.get(position).name);
				newIntent.putExtra("AREA_CODE", mAreaList.area_list.get(position).area_code);
				// SINGLE_TOP with CLEAR_TOP reuses a ShopListLastInArea already in the task and
				// closes the activities above it instead of stacking another copy.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
			}
			
		}
	}	

	@Override
	public void onReceiveCompleted(String requestAPI, Object responseObj) {
		if(requestAPI.equals("/area/list")) {

			mLockList = false;
			// Once onDestroy has cleared the list, a late reply is dropped here.
			if(mAreaList == null || mAreaList.area_list==null) return;
			AreaList arealist = (AreaList)responseObj;
			// A missing or empty reply sets the count to zero and turns the footer into a no-data
			// message with the spinner hidden.
			if(arealist==null || arealist.area_list==null || arealist.area_list.size()<=0){
				mLoadedCount = 0; 
				mListAdapter.notifyDataSetChanged();
				
				ProgressBar footer_progress_icon = (ProgressBar)findViewById(R.id.footer_progress_icon);
				footer_progress_icon.setVisibility( View.GONE );
				TextView footer_no_data = (TextView)findViewById(R.id.footer_no_data);

				footer_no_data.setVisibility(View.VISIBLE);
				mFooterLoading.setVisibility(View.VISIBLE);
			}else{
				mFooterLoading.setVisibility(View.GONE);
				
				// Rows are appended, not replaced; the Update path clears the list before it
				// requests again.
				mAreaList.area_list.addAll(arealist.area_list);

				mLoadedCount = mAreaList.area_list.size();
				mListAdapter.notifyDataSetChanged();
			}

			L.v(TAG, "onReceiveCompleted: API_AREA_LIST");
			
		}
	}	
	
	@Override
	public void onReceiveFailed(String requestAPI, int errorCode, String errorMessage) {
		
		// Unlocks the list and hides the footer so a refresh can be started; rows already shown
		// stay.
		mLockList = false;
		mFooterLoading.setVisibility(View.GONE);

		L.e(TAG, "onReceiveFailed, errcode:" + errorCode + ", " + errorMessage);
	}	
	
	////////////////////////////////////////////////////////////////////////
	// optionmenu
	////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean		result	= true;
		
		switch (item.getItemId()) {
			case R.id.update :
				// While a request is pending this does nothing; otherwise the count and list are
				// cleared first, so the adapter shows no rows while the footer is visible again.
				if (mLockList== false) {
					
					mLoadedCount = 0;
					mAreaList.area_list.clear();

					mListAdapter.notifyDataSetChanged();

					mFooterLoading.setVisibility(View.VISIBLE);

					addAreaListItems(mAreaCode);					
				}

				break;
				
			default :	result	= super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	////////////////////////////////////////////////////////////////////////
	// AreaList Adapter
	////////////////////////////////////////////////////////////////////////
	private final class ViewHolder {
		TextView	txt_name;
	}
	
	// list adapter
	private class ListAdapter extends BaseAdapter {
		
		int mLayout;
		
		public ListAdapter(int alayout) {
			mLayout	= alayout;
		}
		
		@Override
		public int getCount() {
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the area; rows read mAreaList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled with a ViewHolder, so findViewById runs once for each inflated
			// row.
			if (convertView == null) {
				LayoutInflater inflater	= LayoutInflater.from(ShopListInArea.this);
				convertView				= inflater.inflate(mLayout, null);
				holder					= new ViewHolder();
				holder.txt_name			= (TextView)convertView.findViewById(R.id.txt_name);

				convertView.setTag(holder);
			}
			else {
				holder	= (ViewHolder)convertView.getTag();
			}

			// If the lookup throws, the trace is printed and the recycled row keeps its old text.
			try {
				holder.txt_name.setText(mAreaList.area_list.get(position).name);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			return convertView;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// general action
	////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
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
		// Clearing these lets onReceiveCompleted drop a reply that arrives after destruction.
		mAreaList.area_list = null;
		mAreaList = null;
		super.onDestroy();
	}
}
