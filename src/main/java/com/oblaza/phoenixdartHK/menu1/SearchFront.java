/*
 * Shows a three-tab list screen: shops found by keyword, a list of areas, and a list of subway
 * areas, all fetched from a web service. Tapping a row opens a detail or sub-list screen. One
 * ListView and one adapter serve every tab. mMode picks which of three in-memory lists the adapter
 * reads, and mLoadedCount follows the row count of the shown list. Each tab has a lock flag, set
 * when its request starts and cleared in onReceiveCompleted or onReceiveFailed, and a more-items
 * flag that lets onScroll fetch the next page of 20. Tab switches, search, the update menu item
 * and a settings result clear a list and request it again from offset zero.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.AreaList;
import com.oblaza.phoenixdartHK.apis.ShopsListByKeyword;
import com.oblaza.phoenixdartHK.apis.SubwayAreasList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis.Webservice.OnApiResponseListener;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own listener for button clicks, row clicks, scrolling, web service answers
 * and keyboard actions, so each of those callbacks has to branch on mMode or on the view id or API
 * path it receives.
 */
public class SearchFront extends Activity implements OnClickListener, OnItemClickListener, OnScrollListener, OnApiResponseListener, OnEditorActionListener {
	protected static String TAG = "SearchFront";
	
	// UI
	private EditText mEditText;
	private Button mBtnTab1;
	private Button mBtnTab2;
	private Button mBtnTab3;
	/**
	 * A single adapter serves all tabs; switching tabs only changes mMode and calls
	 * notifyDataSetChanged, so the same row views are reused across tabs.
	 */
	private ListAdapter mListAdapter;
	private ListView mListView;
	/**
	 * The search input row at the top of the list; hidden on tab 2, which has no keyword search.
	 */
	private LinearLayout mHeaderSearch;
	private FrameLayout mFooterLoading;
	/**
	 * Read again from Utils.locationServiceCheck on refresh; getView shows a distance in tab 1
	 * rows only while this is true.
	 */
	private boolean mIsLocationServiceAvaliable;

	private ImageLoader mImageLoader;
	
	/**
	 * Row count of the list now shown, set after each response and reset to 0 before a reload;
	 * onItemClick compares against it to recognise the footer row.
	 */
	private int mLoadedCount;
	private int mMode;
	private int mFirstVisibleItemTab1 = 0;
	private int mFirstVisibleItemTab2 = 0;
	private int mFirstVisibleItemTab3 = 0;
	/**
	 * True while a tab 1 request is pending; onScroll, the tab button, the update menu item and
	 * the settings result skip starting another one while it is set.
	 */
	private boolean mLockListTab1 = false;
	/**
	 * Incremented by every tab 1 request; compared in the wrapping listener so only the newest
	 * request's answer is handled.
	 */
	private int mShopsRequestCount = 0;
	private boolean mLockListTab2 = false;
	private boolean mLockListTab3 = false;
	/**
	 * Set true when the last tab 1 page held a full 20 rows, meaning another page may exist;
	 * onScroll only pages while this is true.
	 */
	private boolean mIsMoreItemsOnTab1 = false;
	private boolean mIsMoreItemsOnTab2 = false;
	private boolean mIsMoreItemsOnTab3 = false;
	private final int MODE_TAB_1 = 1;
	private final int MODE_TAB_2 = 2;
	private final int MODE_TAB_3 = 3;
	/**
	 * Kept so onScroll asks for the next pages with the same keyword as the first page.
	 */
	private String mSearchKeyword = "";

	/**
	 * Each holder accumulates its tab's rows across pages. All three are created with empty lists
	 * in onCreate and nulled in onDestroy.
	 */
	private ShopsListByKeyword mShopsListByKeyword;
	private AreaList mAreaList;
	private SubwayAreasList mSubwayAreasList;
	/**
	 * Builds the title bar, the three tabs and the list with its header and footer, then starts
	 * loading tab 1 with no keyword.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		/*
		 * set layout
		 */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_search_front);
        G.getInstance();
		G.mActivity = this;
		
		/*
		 * initial UI
		 */
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.shop_pheonixshop_search));
		
		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(this);
		
		Button settingButton = (Button) findViewById(R.id.right_btn);
		settingButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		settingButton.setText(getString(R.string.shop_setting));
		settingButton.setOnClickListener(this);

		mBtnTab1 = (Button) findViewById(R.id.btn_tab1);
		mBtnTab1.setSelected(true);
		mBtnTab1.setOnClickListener(this);

		mBtnTab2 = (Button) findViewById(R.id.btn_tab2);
		mBtnTab2.setOnClickListener(this);

		mBtnTab3 = (Button) findViewById(R.id.btn_tab3);
		mBtnTab3.setOnClickListener(this);

		// Empty lists are created up front so getCount, clear, addAll and the size used as offset
		// work before any response arrives.
		mShopsListByKeyword = new ShopsListByKeyword();
		mShopsListByKeyword.shop_list = new ArrayList<>();
		mAreaList = new AreaList();
		mAreaList.area_list = new ArrayList<>();
		mSubwayAreasList = new SubwayAreasList();
		mSubwayAreasList.area_list = new ArrayList<>();
		
		/*
		 * set for lazyloader
		 */
		mImageLoader=new ImageLoader(this);

		/*
		 * set adapter
		 */
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListAdapter = new ListAdapter(R.layout.m1_search_front_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The header becomes list position 0 and the footer follows the last row, which is why
		// onItemClick shifts positions by one.
		mListView.addHeaderView(inflater.inflate(R.layout.include_list_header_search_input2, null));
		mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);
		
		mHeaderSearch = (LinearLayout) findViewById(R.id.header_search);
		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);
		mEditText = (EditText)findViewById(R.id.edit_keyword_field);
		mEditText.setOnEditorActionListener(this);
		mEditText.setHint(getString(R.string.shop_input_shopname));
		
		Button btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		
		/*
		 * initial data
		 */
		mIsLocationServiceAvaliable = Utils.locationServiceCheck(this);
		mMode = MODE_TAB_1;
		mHeaderSearch.setVisibility(View.VISIBLE);
		// First page: offset is 0 because the list is still empty, and the empty keyword means no
		// keyword parameter is sent.
		addShopsListByKeywordItems(mSearchKeyword, 20, false);
		
		 // Shown only when both coordinates are zero or below. The positive button closes this
		 // screen; cancel keeps it open, with shops sorted by name because no location is sent.
		 // With one coordinate positive and the other not, there is no dialog and the request
		 // still sorts by name.
		 if(G.getInstance().latitude <=0 && G.getInstance().longitude <= 0){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.shop_info_shop_sort))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.location_info),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
	        }
    }
    
	/**
	 * Handles only the search and done keyboard actions; any other action clears mSearchKeyword.
	 * An empty keyword shows a toast. Tab 1 restarts its list with the keyword, tab 2 does
	 * nothing, and tab 3 opens StationList with the keyword. Returning false in every path leaves
	 * the event unconsumed, so the editor's own handling still runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)){
			mSearchKeyword = mEditText.getText().toString();
			if (mSearchKeyword.length() <= 0) {
				Toast.makeText(SearchFront.this, getString(R.string.shop_no_keyword), Toast.LENGTH_SHORT).show();
				return false;
			}
			
			switch (mMode) {
			case MODE_TAB_1:
				mLockListTab1 = false;
				mLoadedCount = 0;
				// Clearing first makes the offset sent by addShopsListByKeywordItems 0, so the
				// keyword search starts at its first row.
				mShopsListByKeyword.shop_list.clear();
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.VISIBLE);
				L.v(TAG,mSearchKeyword);
				L.v(TAG,"2222");
				addShopsListByKeywordItems(mSearchKeyword, 20, false); 
				break;
			case MODE_TAB_2:
				break;
			case MODE_TAB_3:
				Intent intent3 = new Intent(SearchFront.this, StationList.class);
				intent3.putExtra("SEARCH_KEYWORD", mSearchKeyword);
				intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent3);
				break;
			}
		} else {
			mSearchKeyword = "";
		}
		return false;
	}
	
	/**
	 * Locks tab 1 and requests one page of shops. The offset is the number of rows already held,
	 * so pages follow on: with 40 rows loaded, the call sends offset 40 and limit 20. When both
	 * coordinates are positive, the position is sent and results are sorted by distance; otherwise
	 * they are sorted by name. The filter from G is sent in both cases. isFirst is passed to
	 * Webservice unchanged.
	 */
	private void addShopsListByKeywordItems(String keyword, int limit, boolean isFirst) {
		mLockListTab1 = true;
		mSearchKeyword = keyword;
		Map<String, String> params = new HashMap<String, String>();
		if (keyword != null && keyword.length() > 0) {
			L.v("DEBUG","keyword: " + keyword);
			params.put("keyword", keyword);
		}
		if (G.getInstance().latitude > 0 && G.getInstance().longitude > 0) {
			params.put("filter", "" + G.getInstance().shop_search_conditions);
			params.put("current_latitude", "" + G.getInstance().latitude);
			params.put("current_longitude", "" + G.getInstance().longitude);
			params.put("limit", "" + limit);
			params.put("offset", "" + mShopsListByKeyword.shop_list.size());
			params.put("sort", "distance");
		} else {
			params.put("filter", "" + G.getInstance().shop_search_conditions);
			params.put("limit", "" + limit);
			params.put("offset", "" + mShopsListByKeyword.shop_list.size());
			params.put("sort", "name");
		}
		L.v("DEBUG","params : " + params.toString());
		// Each request is numbered, and only the answer to the latest one is handled. A search
		// that replaces a pending request thus gets no rows of the old answer in its list.
		final int request = ++mShopsRequestCount;
		Webservice.requestObjectRemoteWeb(this, params, new Webservice.OnApiResponseListener() {
			public void onReceiveCompleted(String api, Object res) {
				if (request == mShopsRequestCount) SearchFront.this.onReceiveCompleted(api, res);
			}
			public void onReceiveFailed(String api, int errCode, String errMsg) {
				if (request == mShopsRequestCount) SearchFront.this.onReceiveFailed(api, errCode, errMsg);
			}
		}, "/shops/list/by-keyword", null, null, isFirst);
	}
	
	/**
	 * Requests the area list with no offset or limit, so it comes in one response; this activity
	 * always passes an empty area code.
	 */
	private void addAreaListItems(String area_code) {
		mLockListTab2 = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("filter", "" + G.getInstance().shop_search_conditions);
		params.put("area_code", area_code);
		Webservice.requestObjectRemoteWeb(this, params, this, "/area/list", null, null, false);
	}
	
	/**
	 * Pages subway areas by offset equal to the rows already held; no keyword or filter is sent.
	 */
	private void addSubwayAreasItems(int limit) {
		mLockListTab3 = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", "" + mSubwayAreasList.area_list.size());
		params.put("limit", "" + limit);
		Webservice.requestObjectRemoteWeb(this, params, this, "/subway/areas/list", null, null, false);
	}

	/**
	 * right_btn opens SettingDialog for result with request code 108, which onActivityResult uses
	 * to reload the current tab.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			startActivityForResult(new Intent(this, SettingDialog.class), 108);
			break;
		case R.id.btn_tab1:
			// Acts only when switching from another tab. An empty list gets a spinner and a
			// request, unless one is already pending. A list that already has rows goes through
			// tabChanged, which drops and reloads them.
			if (mMode != MODE_TAB_1) {
				mMode = MODE_TAB_1;
				changeTabIcon();
				if(mShopsListByKeyword.shop_list != null && mShopsListByKeyword.shop_list.size() <=0){
					
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					mHeaderSearch.setVisibility(View.VISIBLE);
					ProgressBar footer_progress_icon = (ProgressBar) findViewById(R.id.footer_progress_icon);
					// isShown is true only when the progress bar and all its ancestors are
					// visible; only then is the no-data text hidden.
					if(footer_progress_icon.isShown()){
						TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
						footer_no_data.setVisibility(View.GONE);
					}
					
					mFooterLoading.setVisibility(View.VISIBLE);
					if (mLockListTab1 == false){
						// Tab switching always loads with an empty keyword, so an earlier search
						// is not carried back to tab 1.
						addShopsListByKeywordItems("", 20, false);
					}
				}else{
					tabChanged();
				}
			}
			break;
		case R.id.btn_tab2:
			if (mMode != MODE_TAB_2) {
				mMode = MODE_TAB_2;
				changeTabIcon();
				if(mAreaList.area_list != null && mAreaList.area_list.size() <= 0){
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					// The area tab has no search, so its header row is hidden.
					mHeaderSearch.setVisibility(View.GONE);
					ProgressBar footer_progress_icon = (ProgressBar) findViewById(R.id.footer_progress_icon);
					if(footer_progress_icon.isShown()){
						TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
						footer_no_data.setVisibility(View.GONE);
					}

					mFooterLoading.setVisibility(View.VISIBLE);
					if (mLockListTab2 == false){
						addAreaListItems("");
					}
				}else{
					tabChanged();
				}
				
			}
			break;
		case R.id.btn_tab3:
			if (mMode != MODE_TAB_3) {
				mMode = MODE_TAB_3;
				changeTabIcon();
				
				if(mSubwayAreasList.area_list != null && mSubwayAreasList.area_list.size() <=0){
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					mHeaderSearch.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.VISIBLE);
					if (mLockListTab3 == false){
						addSubwayAreasItems(20);
					}
				}else{
					tabChanged();
				}
				
			}
			break;
		case R.id.btn_search:
			// The keyboard is hidden before validating, so it closes even when the empty-keyword
			// toast follows.
			InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);   
			
			mSearchKeyword = mEditText.getText().toString();
			if (mSearchKeyword.length() <= 0) {
				Toast.makeText(SearchFront.this, getString(R.string.shop_no_keyword), Toast.LENGTH_SHORT).show();
				return;
			}
			
			switch (mMode) {
			case MODE_TAB_1:
				mLockListTab1 = false;
				mLoadedCount = 0;
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.VISIBLE);
				L.v(TAG,mSearchKeyword);
				L.v(TAG,"2222");
				mLoadedCount = 0;
				if(mShopsListByKeyword.shop_list.size() > 0){
					mShopsListByKeyword.shop_list.clear();
				}
				// After the clear above, the list is empty, so this request starts at offset 0
				// with the typed keyword.
				addShopsListByKeywordItems(mSearchKeyword, 20, false);
				break;
			case MODE_TAB_2:
				break;
			case MODE_TAB_3:
				Intent intent3 = new Intent(SearchFront.this, StationList.class);
				intent3.putExtra("SEARCH_KEYWORD", mSearchKeyword);
				intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent3);
				break;
			}
			break;
		}
	}

	/**
	 * Deselects all three tab buttons, then selects the current one and sets the field hint for
	 * tabs 1 and 3; tab 2 keeps whatever hint was last set. The typed text is cleared so a keyword
	 * from one tab is not reused on another.
	 */
	private void changeTabIcon() {
		mBtnTab1.setSelected(false);
		mBtnTab2.setSelected(false);
		mBtnTab3.setSelected(false);
		switch (mMode) {
		case MODE_TAB_1:
			mBtnTab1.setSelected(true);
			mEditText.setHint(getString(R.string.shop_input_shopname));
			break;
		case MODE_TAB_2:
			mBtnTab2.setSelected(true);
			break;
		case MODE_TAB_3:
			mBtnTab3.setSelected(true);
			mEditText.setHint(getString(R.string.shop_input_sybwatname));
			break;
		}
		InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);   
		mEditText.setText("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the search header and the loading footer sits right after the last row, at
		// position mLoadedCount + 1. A click on either is ignored here. Every other position
		// is shifted down by one to index the list, e.g. with 20 rows loaded, position 21 is the
		// footer and position 5 is item 4.
		if (position == 0 || mLoadedCount == (position - 1)) {
			return;
		}
		switch (mMode) {
		// Opens the shop detail for the row's shop_id.
		case MODE_TAB_1:
			Intent intent1 = new Intent(this, DetailShop.class);
			intent1.putExtra("SHOP_ID", mShopsListByKeyword.shop_list.get(position - 1).shop_id);
			// With CLEAR_TOP and SINGLE_TOP, an existing instance of the target already in the
			// task is brought forward with the activities above it closed, instead of stacking a
			// new one.
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent1);
			
			break;
		case MODE_TAB_2:
			// Areas with has_children open ShopListInArea; leaf areas open ShopListLastInArea.
			// Both get the same name and area code extras.
			if (mAreaList.area_list.get(position - 1).has_children) {
				Intent intent2 = new Intent(this, ShopListInArea.class);
				intent2.putExtra("NAME", mAreaList.area_list.get(position - 1).name);
				intent2.putExtra("AREA_CODE", mAreaList.area_list.get(position - 1).area_code);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent2);
			} else {
				Intent intent2 = new Intent(this, ShopListLastInArea.class);
				intent2.putExtra("NAME", mAreaList.area_list.get(position - 1).name);
				intent2.putExtra("AREA_CODE", mAreaList.area_list.get(position - 1).area_code);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent2);
			}
			break;
		case MODE_TAB_3:
			Intent intent3 = new Intent(this, AreasListInSubway.class);
			intent3.putExtra("CODE", mSubwayAreasList.area_list.get(position - 1).code);
			intent3.putExtra("NAME", mSubwayAreasList.area_list.get(position - 1).name);
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent3);
			break;
		}
	}

	/**
	 * Dispatches on the API path. The tab's lock is cleared first, so even an early return allows
	 * new requests. For the tab on screen, rows are appended, mLoadedCount is updated and the list
	 * redrawn; a page under 20 rows ends paging, e.g. pages of 20 then 7 give 27 rows and hide the
	 * footer. For a tab not on screen, rows are only merged into its list and no views change.
	 */
	@Override
	public void onReceiveCompleted(String api, Object response) {
		L.v("DEBUG","onReceiveCompleted dfdfdf");
		if (api.equals("/shops/list/by-keyword")) {
			mLockListTab1 = false;
			// The lists are nulled in onDestroy, so a response arriving after that stops here.
			if (mShopsListByKeyword == null || mShopsListByKeyword.shop_list == null) {
				return;
			}
			ShopsListByKeyword responseObj = (ShopsListByKeyword) response;
			
			if (mMode == MODE_TAB_1) {
				if (responseObj != null && responseObj.shop_list != null && responseObj.shop_list.size() > 0) {
					mShopsListByKeyword.shop_list.addAll(responseObj.shop_list);
					mLoadedCount = mShopsListByKeyword.shop_list.size();
					mListAdapter.notifyDataSetChanged();
					if (responseObj.shop_list.size() < 20) {
						mIsMoreItemsOnTab1 = false;
						mFooterLoading.setVisibility(View.GONE);
					} else {
						mIsMoreItemsOnTab1 = true;
						mFooterLoading.setVisibility(View.VISIBLE);
					}
				}else{
					mLoadedCount = mShopsListByKeyword.shop_list.size();
					mIsMoreItemsOnTab1 = false;
					mListAdapter.notifyDataSetChanged();
					mFooterLoading.setVisibility(View.GONE);
					TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
					// No-data text appears only when the whole list is empty, not just when the
					// last page was empty.
					footer_no_data.setVisibility(mLoadedCount > 0 ? View.GONE : View.VISIBLE);
				}
			} else {
				if(responseObj.shop_list.size() > 0){
					mShopsListByKeyword.shop_list.addAll(responseObj.shop_list);
				}
				if (responseObj.shop_list.size() < 20) {
					mIsMoreItemsOnTab1 = false;
				} else {
					mIsMoreItemsOnTab1 = true;
				}
			}
		} else if (api.equals("/area/list")) {
			mLockListTab2 = false;
			if (mAreaList == null || mAreaList.area_list == null) {
				return;
			}
			AreaList responseObj = (AreaList) response;
			if (mMode == MODE_TAB_2) {
				if (responseObj != null && responseObj.area_list != null && responseObj.area_list.size() > 0) {
					mAreaList.area_list.addAll(responseObj.area_list);
					mLoadedCount = mAreaList.area_list.size();
					mListAdapter.notifyDataSetChanged();
					// The area list is not paged, so any non-empty answer ends loading.
					mIsMoreItemsOnTab2 = false;
					mFooterLoading.setVisibility(View.GONE);
				}else{
					// An empty area answer shows the no-data text with a row count of 0.
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					mFooterLoading.setVisibility(View.GONE);
					TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
					footer_no_data.setVisibility(View.VISIBLE);
				}
			} else {
				if(responseObj.area_list.size() > 0){
					mAreaList.area_list.addAll(responseObj.area_list);
				}

				if (responseObj.area_list.size() < 20) {
					mIsMoreItemsOnTab2 = false;
				} else {
					mIsMoreItemsOnTab2 = true;
				}
			}
		} else if (api.equals("/subway/areas/list")) {
			mLockListTab3 = false;
			if (mSubwayAreasList == null || mSubwayAreasList.area_list == null) {
				return;
			}
			SubwayAreasList responseObj = (SubwayAreasList) response;
			
			if (mMode == MODE_TAB_3) {
				if (responseObj != null && responseObj.area_list != null && responseObj.area_list.size() > 0) {
					mSubwayAreasList.area_list.addAll(responseObj.area_list);
					mLoadedCount = mSubwayAreasList.area_list.size();
					mListAdapter.notifyDataSetChanged();
					if (responseObj.area_list.size() < 20) {
						mIsMoreItemsOnTab3 = false;
						mFooterLoading.setVisibility(View.GONE);
					} else {
						mIsMoreItemsOnTab3 = true;
						mFooterLoading.setVisibility(View.VISIBLE);
					}
				}else{
					mLoadedCount = mSubwayAreasList.area_list.size();
					mIsMoreItemsOnTab3 = false;
					mListAdapter.notifyDataSetChanged();
					mFooterLoading.setVisibility(View.GONE);
					TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
					footer_no_data.setVisibility(mLoadedCount > 0 ? View.GONE : View.VISIBLE);
				}
			} else {
				if(responseObj.area_list.size() > 0){
					mSubwayAreasList.area_list.addAll(responseObj.area_list);
				}
				
				if (responseObj.area_list.size() < 20) {
					mIsMoreItemsOnTab3 = false;
				} else {
					mIsMoreItemsOnTab3 = true;
				}
			}
		}
		
		// These branches only log which API finished.
		if (api.equals("/shops/list/by-keyword")) {

			L.v(TAG, "onReceiveCompleted: 1");
		} else if (api.equals("/area/list")) {
			
			L.v(TAG, "onReceiveCompleted: 2");
		} else if (api.equals("/subway/areas/list")) {
			
			L.v(TAG, "onReceiveCompleted: 3");
		}
	}
	
	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// Failure clears the lock of the tab that made the request, so a later scroll, refresh or
		// search can ask again. The footer spinner of the tab shown now is hidden.
		if (api.equals("/shops/list/by-keyword")) {
			mLockListTab1 = false;
		} else if (api.equals("/area/list")) {
			mLockListTab2 = false;
		} else if (api.equals("/subway/areas/list")) {
			mLockListTab3 = false;
		}
		// All three modes hide the same footer, so the spinner stops whichever tab is shown.
		switch (mMode) {
		case MODE_TAB_1:
			mFooterLoading.setVisibility(View.GONE);
			break;
		case MODE_TAB_2:
			mFooterLoading.setVisibility(View.GONE);
			break;
		case MODE_TAB_3:
			mFooterLoading.setVisibility(View.GONE);
			break;
		}
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}

	/**
	 * Used when switching to a tab whose list already has rows: hides the no-data text, drops
	 * those rows and requests the first page again, so the tab shows fresh data. Unlike the
	 * refresh paths, it does not check the lock. For tab 1 the newer request number makes any
	 * older pending answer be ignored.
	 */
	private void tabChanged() {
		TextView  footer_no_data = (TextView) findViewById(R.id.footer_no_data);
		footer_no_data.setVisibility(View.GONE);
		switch (mMode) {
		case MODE_TAB_1:
			mHeaderSearch.setVisibility(View.VISIBLE);
			// Location availability is read again so distance display in tab 1 rows follows the
			// current setting.
			mIsLocationServiceAvaliable = Utils.locationServiceCheck(this);
			mIsMoreItemsOnTab1 = false;
			mLoadedCount = 0;
			mHeaderSearch.setVisibility(View.VISIBLE);
			mFooterLoading.setVisibility(View.VISIBLE);
			mShopsListByKeyword.shop_list.clear();
			mListAdapter.notifyDataSetChanged();
			addShopsListByKeywordItems("", 20, false);
			break;
		case MODE_TAB_2:
			mHeaderSearch.setVisibility(View.GONE);
			mIsMoreItemsOnTab2 = false;
			mLoadedCount = 0;
			mAreaList.area_list.clear();
			mHeaderSearch.setVisibility(View.GONE);
			mFooterLoading.setVisibility(View.VISIBLE);
			mListAdapter.notifyDataSetChanged();
			addAreaListItems("");
			break;
		case MODE_TAB_3:
			mHeaderSearch.setVisibility(View.VISIBLE);
			mIsMoreItemsOnTab3 = false;
			mLoadedCount = 0;
			mSubwayAreasList.area_list.clear();
			mHeaderSearch.setVisibility(View.VISIBLE);
			mFooterLoading.setVisibility(View.VISIBLE);
			mListAdapter.notifyDataSetChanged();
			addSubwayAreasItems(20);
			break;
		}
	}

	/**
	 * Reads whichever list mMode selects; the header and footer are added by the ListView and are
	 * not counted here.
	 */
	private class ListAdapter extends BaseAdapter {
		int mLayout;

		public ListAdapter(int layout) {
			mLayout = layout;
		}

		@Override
		public int getCount() {
			
			int size = 0;
			// Any exception while reading, such as a list nulled in onDestroy, gives a count of 0.
			try {
				switch (mMode) {
				case MODE_TAB_1:
					size = mShopsListByKeyword.shop_list.size();
					break;
				case MODE_TAB_2:
					size =mAreaList.area_list.size();
					break;
				case MODE_TAB_3:
					size = mSubwayAreasList.area_list.size();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}

		/**
		 * Returns the position, not a row object; callers index the tab lists themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through a ViewHolder stored as the tag. Because a recycled row may
		 * come from another tab, every case sets the image and distance visibility explicitly. Tab
		 * 1 shows a distance only when location service is available and both coordinates are
		 * positive. An exception while binding is printed and the row is returned as it stands.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(SearchFront.this);
		        convertView = inflater.inflate(mLayout, null);
		        holder = new ViewHolder();
				holder.img_shop = (ImageView)convertView.findViewById(R.id.img_shop);
				holder.txt_subject = (TextView)convertView.findViewById(R.id.txt_shop_name);
				holder.txt_distance = (TextView)convertView.findViewById(R.id.txt_distance);
				convertView.setTag(holder);
			} else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
			try{
			switch (mMode) {
			case MODE_TAB_1:
				mImageLoader.DisplayImage(mShopsListByKeyword.shop_list.get(position).image_url, holder.img_shop, 0);
				holder.img_shop.setVisibility(View.VISIBLE);
				holder.txt_subject.setText(mShopsListByKeyword.shop_list.get(position).name);
				if(mIsLocationServiceAvaliable && G.getInstance().latitude > 0 && G.getInstance().longitude > 0){
					holder.txt_distance.setVisibility(View.VISIBLE);
					holder.txt_distance.setText(mShopsListByKeyword.shop_list.get(position).distance);
				}else{
					holder.txt_distance.setVisibility(View.GONE);
				}

				break;
			case MODE_TAB_2:
				holder.txt_subject.setText(mAreaList.area_list.get(position).name);
				holder.img_shop.setVisibility(View.GONE);
				holder.txt_distance.setVisibility(View.GONE);
				break;
			case MODE_TAB_3:
				holder.txt_subject.setText(mSubwayAreasList.area_list.get(position).name);
				holder.img_shop.setVisibility(View.GONE);
				holder.txt_distance.setVisibility(View.GONE);
				break;
			}}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Caches the three child views of a row so getView avoids repeated findViewById calls.
	 */
	private final class ViewHolder {
		ImageView img_shop;
		TextView txt_subject;
		TextView txt_distance;
	}
	
	/**
	 * The sum firstVisibleItem + visibleItemCount equals totalItemCount when the last list
	 * position, the footer, is on screen. With 20 rows, the total is 22 (header, rows, footer), so
	 * seeing positions 10 to 21 gives 10 + 12 = 22 and requests the next page. A page is asked for
	 * only while the tab is unlocked and its more-items flag is set.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		switch (mMode) {
		case MODE_TAB_1:
			mFirstVisibleItemTab1 = firstVisibleItem;
			L.v("DEBUG","mLoadedCount : " + mLoadedCount + ", firstVisibleItem: " + firstVisibleItem + ", visibleItemCount: " + visibleItemCount + ", totalItemCount: " + totalItemCount);
			
			if (mLockListTab1 == false && firstVisibleItem + visibleItemCount == totalItemCount && mIsMoreItemsOnTab1) {
				L.v("DEBUG","onScroll MODE_TAB_1 mIsMoreItemsOnTab1 true  ,,,, mSearchKeyword: " + mSearchKeyword);
				// The stored keyword is reused, so pages after a search keep matching it.
				addShopsListByKeywordItems(mSearchKeyword, 20, false);
			}
			break;
		case MODE_TAB_2:
			mFirstVisibleItemTab2 = firstVisibleItem;
		case MODE_TAB_3:
			mFirstVisibleItemTab3 = firstVisibleItem;
			
			if (mLockListTab3 == false && firstVisibleItem + visibleItemCount == totalItemCount && mIsMoreItemsOnTab3) {
				
				addSubwayAreasItems(20);
			}
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Only a RESULT_OK answer to request 108 from SettingDialog reloads, and then only the tab on
	 * screen and only when it has no pending request. The reload sends the filter from G again and
	 * starts from offset 0; tab 1 uses an empty keyword, so a previous search is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case 108:
			switch (mMode) {
			case MODE_TAB_1:
				if (mLockListTab1 == false) {
					mIsLocationServiceAvaliable = Utils.locationServiceCheck(this);
					mIsMoreItemsOnTab1 = false;
					mLoadedCount = 0;
					mHeaderSearch.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mShopsListByKeyword.shop_list.clear();
					mListAdapter.notifyDataSetChanged();
					addShopsListByKeywordItems("", 20, false);
				}
				break;
			case MODE_TAB_2:
				if (mLockListTab2 == false) {
					mIsMoreItemsOnTab2 = false;
					mLoadedCount = 0;
					mAreaList.area_list.clear();
					mHeaderSearch.setVisibility(View.GONE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mListAdapter.notifyDataSetChanged();
					addAreaListItems("");
				}
				break;
			case MODE_TAB_3:
				if (mLockListTab3 == false) {
					mIsMoreItemsOnTab3 = false;
					mLoadedCount = 0;
					mSubwayAreasList.area_list.clear();
					mHeaderSearch.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mListAdapter.notifyDataSetChanged();
					addSubwayAreasItems(20);
				}
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * The update item does the same reset and reload as a settings result; other items go to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.update:
			switch (mMode) {
			case MODE_TAB_1:
				if (mLockListTab1 == false) {
					mIsLocationServiceAvaliable = Utils.locationServiceCheck(this);
					mIsMoreItemsOnTab1 = false;
					mLoadedCount = 0;
					mHeaderSearch.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mShopsListByKeyword.shop_list.clear();
					mListAdapter.notifyDataSetChanged();
					addShopsListByKeywordItems("", 20, false);
				}
				break;
			case MODE_TAB_2:
				if (mLockListTab2 == false) {
					mIsMoreItemsOnTab2 = false;
					mLoadedCount = 0;
					mAreaList.area_list.clear();
					mHeaderSearch.setVisibility(View.GONE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mListAdapter.notifyDataSetChanged();
					addAreaListItems("");
				}
				break;
			case MODE_TAB_3:
				if (mLockListTab3 == false) {
					mIsMoreItemsOnTab3 = false;
					mLoadedCount = 0;
					mSubwayAreasList.area_list.clear();
					mHeaderSearch.setVisibility(View.VISIBLE);
					mFooterLoading.setVisibility(View.VISIBLE);
					mListAdapter.notifyDataSetChanged();
					addSubwayAreasItems(20);
				}
				break;
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming a long press of the menu key stops the default action for it; other keys go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;    // Do not perform default action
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
	
	/**
	 * Nulls the lists and their holders; a response arriving later returns early in
	 * onReceiveCompleted, and getCount falls back to 0.
	 */
	@Override
	protected void onDestroy() {
		L.e(TAG, "onDestroy");
		
		/*
		 * nullify in-memory variables
		 */
		mShopsListByKeyword.shop_list = null;
		mAreaList.area_list = null;
		mSubwayAreasList.area_list = null;
		mShopsListByKeyword = null;
		mAreaList = null;
		mSubwayAreasList = null;
		mImageLoader = null;
		super.onDestroy();

	}
}
