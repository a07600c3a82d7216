/*
 * Shows the shops of one area in a list with two tabs, one sorted by name and one by distance from
 * the current location, and pages them in 20 at a time from the "/shops/list/by-area" web API. A
 * single ListView and adapter serve both tabs: mMode picks which of the two ShopsListByArea lists
 * getCount and getView read, so mMode must change before the adapter is notified. Each tab keeps
 * its own list, request lock, more-items flag and saved scroll row. addShopsListByAreaItems sets
 * the tab's lock and sends a request whose offset is the list's current size. onReceiveCompleted
 * or onReceiveFailed clears that lock and appends rows or hides the footer, and onScroll asks for
 * the next page when the footer comes into view.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.ShopsListByArea;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 店舗一覧
 *
 */
public class ShopListLastInArea extends Activity 
						implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Webservice.OnApiResponseListener {
	protected static String TAG = "ShopListLastInArea";
	private ListAdapter mListAdapter;
	private ListView mListView;
	private ImageLoader mImageLoader;
	private FrameLayout mFooterLoading;
	private ProgressBar footer_progress_icon;
	
	private Button mBtnTab1;
	private Button mBtnTab2;
	/**
	 * First visible row of each tab, updated on every scroll while that tab is shown and restored
	 * by tabChanged when switching back.
	 */
	private int mFirstVisibleItemTab1 = 0;
	private int	mFirstVisibleItemTab2 = 0;
	/**
	 * Set when a request for this tab is sent and cleared when its reply or failure arrives, so
	 * scrolling, tab taps and the update menu do not send a second request while one is pending.
	 */
	private boolean mLockListTab1 = false;	// リスト連打( 連続送信 ) 制限
	private boolean mLockListTab2 = false;	// リスト連打( 連続送信 ) 制限
	/**
	 * True only when the last page for this tab was full (20 rows), meaning another page may
	 * exist.
	 */
	private boolean mIsMoreItemsOnTab1 = false;
	private boolean mIsMoreItemsOnTab2 = false;
	private final int MODE_TAB_1 = 1; // 名前順
	private final int MODE_TAB_2 = 2; // 現在地から近い順
	private int mMode;
	
	/**
	 * Each list only grows by appending pages; it is emptied only by the update menu and released
	 * in onDestroy.
	 */
	private ShopsListByArea	mShopsListByArea_name;		// エリア, 名前順
	private ShopsListByArea	mShopsListByArea_distance;	// エリア, 現在地から近い順
	private String mAreaCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1_shop_list_area);
		
		G.getInstance().mActivity = this;

		final Button left_btn = (Button)findViewById(R.id.left_btn);
		final TextView txt_title = (TextView)findViewById(R.id.txt_title);
		left_btn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		left_btn.setOnClickListener(this);
		((Button)findViewById(R.id.right_btn)).setVisibility(View.INVISIBLE);
		
		
		//-- タブ
		mBtnTab1 = (Button) findViewById(R.id.btn_tab1);
		mBtnTab1.setSelected(true);
		mBtnTab1.setOnClickListener(this);
		mBtnTab2 = (Button) findViewById(R.id.btn_tab2);
		mBtnTab2.setOnClickListener(this);

		
		// The extras must carry NAME (title) and AREA_CODE; without extras getExtras returns null
		// and onCreate fails here.
		final Bundle bundle = getIntent().getExtras();
		txt_title.setText(bundle.getString("NAME"));
		mAreaCode = bundle.getString("AREA_CODE");
		
		mImageLoader = new ImageLoader(this);
		
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		mListAdapter = new ListAdapter(R.layout.m1_search_front_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The loading footer is added before setAdapter, which older Android versions require for
		// footer views. It also counts as one extra row in the list, which onScroll and
		// onItemClick rely on.
		mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);
		// These views live inside the footer just inflated, and are reached through the activity
		// because the footer is already attached to the list.
		mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);
		footer_progress_icon = (ProgressBar)findViewById(R.id.footer_progress_icon);
		
		mShopsListByArea_name = new ShopsListByArea();	// タブ1
		mShopsListByArea_name.shop_list = new ArrayList<>();
		mShopsListByArea_distance = new ShopsListByArea();	// タブ2
		mShopsListByArea_distance.shop_list = new ArrayList<>();
		
		// A latitude and longitude both at or below zero are taken as "no location". The user is
		// told that distance sorting is unavailable, and the tab 2 button then does nothing.
		if(G.getInstance().latitude <= 0 && G.getInstance().longitude <= 0) {
			Utils.simpleMessageDisplay(this, getString(R.string.shop_info_shop_sort), true);
		}
		
		mMode = MODE_TAB_1;
		// First page for the name tab, requested with offset 0 because the list was just created
		// empty.
		addShopsListByAreaItems(mAreaCode, 20, "name", false);
	}
	
	/**
	 * 現在のタブのリストに続きの店舗を取得する
	 * 
	 * @param area_code
	 * @param count
	 * @param sort
	 * @param isTop
	 */
	private void addShopsListByAreaItems(final String area_code, final int count, final String sort, boolean isTop) {
		final Map<String, String> params = new HashMap<String, String>();
		switch(mMode) {
		case MODE_TAB_1:	// 名前順
			mLockListTab1 = true;
			params.put("area_code", area_code);
			params.put("filter", ""+G.getInstance().shop_search_conditions);
			if(G.getInstance().latitude > 0 && G.getInstance().longitude > 0) {
				params.put("current_latitude", ""+G.getInstance().latitude);
				params.put("current_longitude", ""+G.getInstance().longitude);
			}
			params.put("limit", ""+count);
			params.put("offset", ""+mShopsListByArea_name.shop_list.size());
			params.put("sort", sort); // 渡すパラメーターによって、使うList(name または distance)を判断するので
			Webservice.requestObjectRemoteWeb(this, params, this, "/shops/list/by-area", null, null, isTop);
			break;
			
		case MODE_TAB_2:	// 現在地から近い順
			mLockListTab2 = true;
			params.put("area_code", area_code);
			params.put("filter", ""+G.getInstance().shop_search_conditions);
			params.put("current_latitude", ""+G.getInstance().latitude);
			params.put("current_longitude", ""+G.getInstance().longitude);
			params.put("limit", ""+count);
			params.put("offset", ""+mShopsListByArea_distance.shop_list.size());
			params.put("sort", sort);
			Webservice.requestObjectRemoteWeb(this, params, this, "/shops/list/by-area", null, null, isTop);
			break;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
			

		case R.id.btn_tab1: // 名前順
			// Tapping the tab already shown does nothing, so the list is not reloaded or scrolled.
			if (mMode == MODE_TAB_1) {
				return;
			}
			mMode = MODE_TAB_1;
			changeTabIcon();
			
			// With no rows yet, the adapter is refreshed to show the empty list with a spinner. A
			// request is sent only if none is pending for this tab, since a request may still be
			// out from before the switch.
			if(mShopsListByArea_name.shop_list != null && mShopsListByArea_name.shop_list.size() <=0) {
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.VISIBLE);
				footer_progress_icon.setVisibility(View.VISIBLE);
				if(!mLockListTab1) {
					addShopsListByAreaItems(mAreaCode, 20, "name", false);
				}
			} else {
				tabChanged();
			}
			break;
			
		case R.id.btn_tab2: // 現在地から近い順
			if (G.getInstance().latitude <= 0 && G.getInstance().longitude <= 0) {
				return;
			}
			if (mMode == MODE_TAB_2) {
				return;
			}
			mMode = MODE_TAB_2;
			changeTabIcon();
			
			if(mShopsListByArea_distance.shop_list != null && mShopsListByArea_distance.shop_list.size() <=0) {
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.VISIBLE);
				footer_progress_icon.setVisibility(View.VISIBLE);
				if(!mLockListTab2) {
					addShopsListByAreaItems(mAreaCode, 20, "distance", false);
				}
			} else {
				tabChanged();
			}
			break;
		}
	}
	
	/**
	 * タブアイコン変更
	 */
	private void changeTabIcon() {
		switch (mMode) {
		case MODE_TAB_1:
			mBtnTab1.setBackgroundResource(R.drawable.bt_tab_area_gray);
			mBtnTab2.setBackgroundResource(R.drawable.bt_tab_area_dark);
			mBtnTab1.setTextColor(0xFF138DDF);
			mBtnTab2.setTextColor(0xFF484848);
			break;

		case MODE_TAB_2:
			mBtnTab1.setBackgroundResource(R.drawable.bt_tab_area_dark);
			mBtnTab2.setBackgroundResource(R.drawable.bt_tab_area_gray);
			mBtnTab1.setTextColor(0xFF484848);
			mBtnTab2.setTextColor(0xFF138DDF);
			break;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the loading footer gives a position equal to getCount (for example 20 with 20
		// shops), so such taps are ignored.
		if (!(mListAdapter.getCount() > position)) {
			return;
		}
		final Intent intent = new Intent(this, DetailShop.class);
		// CLEAR_TOP with SINGLE_TOP reuses a DetailShop already in the task instead of stacking a
		// new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		switch (mMode) {
		case MODE_TAB_1:
			intent.putExtra("SHOP_ID", mShopsListByArea_name.shop_list.get(position).shop_id);
			intent.putExtra("SHOP_NAME", mShopsListByArea_name.shop_list.get(position).name);
			intent.putExtra("SHOP_ADDRESS", mShopsListByArea_name.shop_list.get(position).address);
			intent.putExtra("IMAGE_URL", mShopsListByArea_name.shop_list.get(position).image_url);
			intent.putExtra("LATITUDE", mShopsListByArea_name.shop_list.get(position).latitude);
			intent.putExtra("LONGITUDE", mShopsListByArea_name.shop_list.get(position).longitude);
			intent.putExtra("IS_VS_SHOP", mShopsListByArea_name.shop_list.get(position).is_vs_shop);
			intent.putExtra("IS_VSS_SHOP", mShopsListByArea_name.shop_list.get(position).is_vss_shop);
			intent.putExtra("IS_NEW_SHOP", mShopsListByArea_name.shop_list.get(position).is_new_shop);
			break;
			
		case MODE_TAB_2:
			intent.putExtra("SHOP_ID", mShopsListByArea_distance.shop_list.get(position).shop_id);
			intent.putExtra("SHOP_NAME", mShopsListByArea_distance.shop_list.get(position).name);
			intent.putExtra("SHOP_ADDRESS", mShopsListByArea_distance.shop_list.get(position).address);
			intent.putExtra("IMAGE_URL", mShopsListByArea_distance.shop_list.get(position).image_url);
			intent.putExtra("LATITUDE", mShopsListByArea_distance.shop_list.get(position).latitude);
			intent.putExtra("LONGITUDE", mShopsListByArea_distance.shop_list.get(position).longitude);
			intent.putExtra("IS_VS_SHOP", mShopsListByArea_distance.shop_list.get(position).is_vs_shop);
			intent.putExtra("IS_VSS_SHOP", mShopsListByArea_distance.shop_list.get(position).is_vss_shop);
			intent.putExtra("IS_NEW_SHOP", mShopsListByArea_distance.shop_list.get(position).is_new_shop);
			break;
		}
		startActivity(intent);
	}
	
	/**
	 * リスト取得時
	 */
	@Override
	public void onReceiveCompleted(String api, Object obj) {		
		// The api value is compared with the sort value that was sent: "name" goes to the name
		// list, and any other value to the distance list.
		if (api.equals("name")) {
			mLockListTab1 = false;
			// onDestroy nulls these holders, so a reply that arrives afterwards clears the lock
			// and stops here.
			if (mShopsListByArea_name == null || mShopsListByArea_name.shop_list == null) {
				return;
			}
			
			final ShopsListByArea responseObj = (ShopsListByArea)obj;
			// 表示中のタブのリスト
			if (mMode == MODE_TAB_1) {
				if (responseObj != null && responseObj.shop_list != null && responseObj.shop_list.size() > 0) {
					mShopsListByArea_name.shop_list.addAll(responseObj.shop_list);
					mListAdapter.notifyDataSetChanged();
					// A short page ends paging. For example, a reply of 13 shops clears the
					// more-items flag and hides the footer, while exactly 20 keeps the footer so
					// onScroll can ask for more.
					if (responseObj.shop_list.size() < 20 ) {
						mIsMoreItemsOnTab1 = false;
						mFooterLoading.setVisibility(View.GONE);
					} else {
						mIsMoreItemsOnTab1 = true;
						mFooterLoading.setVisibility(View.VISIBLE);
					}
				} else {
					mListAdapter.notifyDataSetChanged();
					// The "no data" text appears only if the shown list is still empty after an
					// empty reply. A final empty page after earlier full pages just hides the
					// footer.
					if (mListAdapter.getCount() == 0) {
						final TextView footer_no_data = (TextView)findViewById(R.id.footer_no_data);
						footer_no_data.setVisibility(View.VISIBLE);
					}
					mIsMoreItemsOnTab1 = false;
					mFooterLoading.setVisibility(View.GONE);
				}
			} else {	// 非表示のタブのリスト(名前順)
				// The reply belongs to the tab not on screen, so rows are appended without
				// notifying the adapter, which is reading the other list. tabChanged refreshes the
				// adapter when the user switches back.
				if (responseObj.shop_list.size() > 0) {
					mShopsListByArea_name.shop_list.addAll(responseObj.shop_list);
				}
				if (responseObj.shop_list.size() < 20 ) {
					mIsMoreItemsOnTab1 = false;
				} else {
					mIsMoreItemsOnTab1 = true;
				}
			}
		} else {	// 距離順のリスト
			mLockListTab2 = false;
			if (mShopsListByArea_distance == null || mShopsListByArea_distance.shop_list == null) {
				return;
			}
			
			final ShopsListByArea responseObj = (ShopsListByArea)obj;
			// 表示中のタブのリスト
			if (mMode == MODE_TAB_2) {
				if (responseObj != null && responseObj.shop_list != null && responseObj.shop_list.size() > 0) {
					mShopsListByArea_distance.shop_list.addAll(responseObj.shop_list);
					mListAdapter.notifyDataSetChanged();
					if (responseObj.shop_list.size() < 20 ) {
						mIsMoreItemsOnTab2 = false;
						mFooterLoading.setVisibility(View.GONE);
					} else {
						mIsMoreItemsOnTab2 = true;
						mFooterLoading.setVisibility(View.VISIBLE);
					}
				} else {
					mListAdapter.notifyDataSetChanged();
					if (mListAdapter.getCount() == 0) {
						final TextView footer_no_data = (TextView)findViewById(R.id.footer_no_data);
						footer_no_data.setVisibility(View.VISIBLE);
					}
					mIsMoreItemsOnTab2 = false;
					mFooterLoading.setVisibility(View.GONE);
				}
			} else {	// 非表示のタブのリスト(距離順)
				if (responseObj.shop_list.size() > 0) {
					mShopsListByArea_distance.shop_list.addAll(responseObj.shop_list);
				}
				if (responseObj.shop_list.size() < 20 ) {
					mIsMoreItemsOnTab2 = false;
				} else {
					mIsMoreItemsOnTab2 = true;
				}
			}
		}
		
		if (api.equals("name")) {
			L.v(TAG, "onReceiveCompleted: 1");
		} else {
			L.v(TAG, "onReceiveCompleted: 2");
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// A failure comes with the path, not the sort value. It clears the lock of the tab that
		// waits for an answer, the shown tab's when both wait, and hides the footer if that tab
		// is shown.
		if (mLockListTab1 && (!mLockListTab2 || mMode == MODE_TAB_1)) {
			mLockListTab1 = false;
			if (mMode == MODE_TAB_1) {
				mFooterLoading.setVisibility(View.GONE);
			}
		} else {
			mLockListTab2 = false;
			if (mMode == MODE_TAB_2) {
				mFooterLoading.setVisibility(View.GONE);
			}
		}
		
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}

	/**
	 * Called from onClick when the tab being opened already has rows. It refreshes the adapter for
	 * the new mMode, jumps back to that tab's saved first row, and shows the footer only if more
	 * pages may exist.
	 */
	private void tabChanged() {
		switch(mMode) {
		case MODE_TAB_1:
			if(mShopsListByArea_name != null && mShopsListByArea_name.shop_list != null && mShopsListByArea_name.shop_list.size() > 0) {
				mListAdapter.notifyDataSetChanged();
				mListView.setSelection(mFirstVisibleItemTab1);
				if(mIsMoreItemsOnTab1) {
					mFooterLoading.setVisibility(View.VISIBLE);
				}else {
					mFooterLoading.setVisibility(View.GONE);
				}
			} else {
				// Empty-list branch: hides the spinner and shows the "no data" text.
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.GONE);
				final TextView footer_no_data = (TextView)findViewById(R.id.footer_no_data);
				footer_no_data.setVisibility(View.VISIBLE);
			}
			break;
		case MODE_TAB_2:
			if(mShopsListByArea_distance != null && mShopsListByArea_distance.shop_list != null && mShopsListByArea_distance.shop_list.size() > 0) {
				mListAdapter.notifyDataSetChanged();
				mListView.setSelection(mFirstVisibleItemTab2);
				if(mIsMoreItemsOnTab2) {
					mFooterLoading.setVisibility(View.VISIBLE);
				}else {
					mFooterLoading.setVisibility(View.GONE);
				}
			} else {
				mListAdapter.notifyDataSetChanged();
				mFooterLoading.setVisibility(View.GONE);
				final TextView footer_no_data = (TextView)findViewById(R.id.footer_no_data);
				footer_no_data.setVisibility(View.VISIBLE);
			}
			break;
		}

	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		switch(mMode) {
		case MODE_TAB_1:
			// onScroll also fires after notifyDataSetChanged and setSelection, so the saved row
			// always reflects what this tab last showed.
			mFirstVisibleItemTab1 = firstVisibleItem;
			if(mLockListTab1) {return;}
			// The counts include the footer row. For example, with 20 shops the total is 21, and
			// when rows 14 to 20 (7 visible) are on screen, 14 + 7 == 21 and the next page is
			// requested.
			if((firstVisibleItem + visibleItemCount) == totalItemCount && mIsMoreItemsOnTab1) {
				addShopsListByAreaItems(mAreaCode, 20, "name", false);
			}
			break;
		case MODE_TAB_2:
			mFirstVisibleItemTab2 = firstVisibleItem;
			if(mLockListTab2) {return;}
			if((firstVisibleItem + visibleItemCount) == totalItemCount && mIsMoreItemsOnTab2) {
				addShopsListByAreaItems(mAreaCode, 20, "distance", false);
			}
			break;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	/**
	 * Caches the three views of an inflated row in its tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		ImageView img_shop;
		TextView txt_subject;
		TextView txt_distance;
	}
	
	private class ListAdapter extends BaseAdapter {
		int mLayout;
		
		public ListAdapter(int layout) {
			super();
			mLayout = layout;
		}

		@Override
		public int getCount() {
			// The count comes from whichever list mMode selects. Switching mMode and then calling
			// notifyDataSetChanged is what swaps the list on screen.
			int size = 0;
			
			switch(mMode) {
			case MODE_TAB_1:
				size = mShopsListByArea_name.shop_list.size();
				break;
			case MODE_TAB_2:
				size = mShopsListByArea_distance.shop_list.size();
				break;
			}
			return size;
		}

		/**
		 * Rows are read by position straight from the lists in getView and onItemClick, so item
		 * and id are just the position.
		 */
		@Override
		public Object getItem(int position) {	
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ViewHolder holder;
			// A null view means no row is available for recycling. A new one is inflated and its
			// holder stored in the tag, and later calls read the holder back from the tag.
			if (v == null) {
				final LayoutInflater inflater = LayoutInflater.from(ShopListLastInArea.this);
				v = inflater.inflate(mLayout, null);

				holder = new ViewHolder();
				holder.img_shop = (ImageView)v.findViewById(R.id.img_shop);		
				holder.txt_subject = (TextView)v.findViewById(R.id.txt_shop_name);
				holder.txt_distance = (TextView)v.findViewById(R.id.txt_distance);

				v.setTag(holder);

			} else {
				holder = (ViewHolder)v.getTag();
			}
			
			// Any exception while binding a row is printed and the row is returned as it is.
			try {
				switch (mMode) {
				case MODE_TAB_1:
					mImageLoader.DisplayImage(mShopsListByArea_name.shop_list.get(position).image_url, holder.img_shop, 0);
					holder.txt_subject.setText(mShopsListByArea_name.shop_list.get(position).name);
					// Distance text is filled only when a location is known; otherwise the field
					// is hidden.
					if(G.getInstance().latitude > 0 && G.getInstance().longitude > 0) {
						holder.txt_distance.setText(mShopsListByArea_name.shop_list.get(position).distance);
					}else {
						holder.txt_distance.setVisibility(View.GONE);
					}
					break;
					
				case MODE_TAB_2:
					mImageLoader.DisplayImage(mShopsListByArea_distance.shop_list.get(position).image_url, holder.img_shop, 0);
					holder.txt_subject.setText(mShopsListByArea_distance.shop_list.get(position).name);
					if(G.getInstance().latitude > 0 && G.getInstance().longitude > 0) {
						holder.txt_distance.setText(mShopsListByArea_distance.shop_list.get(position).distance);
					}else {
						holder.txt_distance.setVisibility(View.GONE);
					}
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return v;

		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Update clears the shown tab's list and asks again from offset 0. It is skipped while a
		// request for that tab is pending, so a late reply cannot be appended to the cleared list.
		case R.id.update:
			switch(mMode) {
			case MODE_TAB_1:
				if(mLockListTab1) {return result;}
				mIsMoreItemsOnTab1 = false;
				mShopsListByArea_name.shop_list.clear();
				mListAdapter.notifyDataSetChanged();
				addShopsListByAreaItems(mAreaCode, 20, "name", false);
				break;
			case MODE_TAB_2:
				if(mLockListTab2) {return result;}
				mIsMoreItemsOnTab2 = false;
				mShopsListByArea_distance.shop_list.clear();
				mListAdapter.notifyDataSetChanged();
				addShopsListByAreaItems(mAreaCode, 20, "distance", false);
				break;
			}
			// The footer spinner is shown for the reload, and onReceiveCompleted hides it once the
			// reply shows no more pages.
			mFooterLoading.setVisibility(View.VISIBLE);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed here. Every other key goes to the default
		// handling.
		return (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) ? true : super.onKeyDown(keyCode, event);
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
		// Releasing the lists makes a reply that arrives later return early in onReceiveCompleted
		// instead of touching the views.
		mShopsListByArea_name.shop_list = null;
		mShopsListByArea_name = null;
		mShopsListByArea_distance.shop_list = null;
		mShopsListByArea_distance = null;
		mImageLoader = null;
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}
