/*
 * Shows the current member's blocked members and lets each one be unblocked (restore) or removed
 * (destroy). onCreate sets up the title bar and the list with a loading footer, then requests
 * "/blocks/list". All three requests go through Webservice with this activity as listener, and
 * onReceiveCompleted and onReceiveFailed branch on the API path. Rows live in
 * mBlocksList.block_list, while mLoadedCount is the count the adapter reports and is reset to the
 * list size after every change. The refresh menu item clears the rows and reloads them unless a
 * list request is still pending.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.BlocksDestroy;
import com.oblaza.phoenixdartHK.apis.BlocksList;
import com.oblaza.phoenixdartHK.apis.BlocksRestore;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlockListFriend extends Activity implements View.OnClickListener, Webservice.OnApiResponseListener {

	protected static String TAG = "BlockListFriend";
	private ListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Holds the accumulated rows shown by the adapter; onDestroy sets it to null so responses
	 * arriving later return early.
	 */
	private BlocksList mBlocksList;
    private ImageLoader mImageLoader;	
    /**
     * True from the moment a list request is sent until its success or failure callback, and
     * checked by the refresh menu item.
     */
    private boolean mLockList = false;
    /**
     * Row count shown by ListAdapter.getCount; it must be updated before each notifyDataSetChanged
     * or the list will index past the data.
     */
    private int mLoadedCount;
    /**
     * Progress dialog for restore and destroy requests, dismissed in both the success and failure
     * callbacks.
     */
    private CustomProgressDialog mCpd = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_friend_block_list);
		G.getInstance();
		G.mActivity = this;
        TextView title = (TextView)findViewById(R.id.txt_title);
        title.setText(getString(R.string.talk_block_list));
        Button button = null;
        button = (Button)findViewById(R.id.left_btn);
        button.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        button.setOnClickListener(this);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader=new ImageLoader(this);
        
        mListAdapter = new ListAdapter(R.layout.talk_friend_block_cell);
        mListView = (ListView) findViewById(R.id.list);
        // The footer is added before setAdapter, as older ListView versions require.
        mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));
        mListView.setAdapter(mListAdapter);
        mBlocksList = new BlocksList();
        // Starts with an empty list so the first response can simply addAll into it.
        mBlocksList.block_list = new ArrayList<>();
        addItemsBlocksList();
	}

	/**
	 * Locks the list and shows the footer spinner before sending, so a refresh cannot start a
	 * second concurrent load.
	 */
	private void addItemsBlocksList() {
		mLockList = true;
    	showFooterProgress();

    	Map<String, String> params = new HashMap<String, String>();
    	params.put("session_key", G.getInstance().session.session_key);
    	params.put("type", "member");
		Webservice.requestObjectRemoteWeb(this, params, this, "/blocks/list", null, null, false);
	}

	private void requestBlocksRestore(int member_id) {
    	mCpd = CustomProgressDialog.show(this);
    	
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("session_key", G.getInstance().session.session_key);
    	params.put("type", "member");
    	// "" + member_id turns the int id into the string value the parameter map needs.
    	params.put("target_id", "" + member_id);
		Webservice.requestObjectRemoteWeb(this, params, this, "/blocks/restore", null, null, false);
	}

	private void requestBlocksDestroy(int member_id) {
    	mCpd = CustomProgressDialog.show(this);
    	
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("session_key", G.getInstance().session.session_key);
    	params.put("type", "member");
    	params.put("target_id", "" + member_id);
		Webservice.requestObjectRemoteWeb(this, params, this, "/blocks/destroy", null, null, false);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}

    @Override
	public void onReceiveCompleted(String api, Object object) {
		if (api.equals("/blocks/list")) {
			mLockList = false;
			// After onDestroy the list is null, so a late response returns without touching the
			// views.
			if (mBlocksList == null || mBlocksList.block_list == null) {
            	return;
			}
        	BlocksList obj = (BlocksList) object;
        	// A missing or empty response shows the no-items message instead of leaving the
        	// spinner running.
        	if (obj == null || obj.block_list == null || obj.block_list.size() <= 0) {
	        	mLoadedCount = 0;
    	        mListAdapter.notifyDataSetChanged();
    	        showFooterNoItemsMessage();
    	        L.v(TAG, "onReceiveCompleted: BlocksList");
            	return;
        	}
	        // New rows are appended; refresh clears the list first, so a reload does not duplicate
	        // rows.
	        mBlocksList.block_list.addAll(obj.block_list);
	        mLoadedCount = mBlocksList.block_list.size();
	        mListAdapter.notifyDataSetChanged();
	        hideFooterProgress();
	        
            L.v(TAG, "onReceiveCompleted: BlocksList");
		} else if (api.equals("/blocks/restore")) {
	        if (mCpd != null && mCpd.isShowing())
	        	mCpd.dismiss();
	        
        	BlocksRestore obj = (BlocksRestore) object;
        	if (obj == null || mBlocksList == null || mBlocksList.block_list == null) {
            	return;
        	}
	        
	        // Removes only the first row whose member_id matches the response target. Example: ids
	        // [5, 9, 12] with target 9 removes index 1, and the count becomes 2.
	        for (int i = 0; i < mLoadedCount; i++) {
				if (mBlocksList.block_list.get(i).member_id == obj.target.member_id) {
					mBlocksList.block_list.remove(i);
					break;
				}
			}
	        
	        mLoadedCount = mBlocksList.block_list.size();
	        mListAdapter.notifyDataSetChanged();
	        // Once the last row is gone, the footer switches to the no-items message.
	        if (mLoadedCount <= 0)
	        	showFooterNoItemsMessage();
		} else if (api.equals("/blocks/destroy")) {
	        if (mCpd != null && mCpd.isShowing())
	        	mCpd.dismiss();
	        
			BlocksDestroy obj = (BlocksDestroy) object;
        	if (obj == null || mBlocksList == null || mBlocksList.block_list == null) {
            	return;
        	}
	        
	        // Destroy updates the list in the same way as restore: the matching row is removed
	        // locally, without reloading the list.
	        for (int i = 0; i < mLoadedCount; i++) {
				if (mBlocksList.block_list.get(i).member_id == obj.target.member_id) {
					mBlocksList.block_list.remove(i);
					break;
				}
			}
	        
	        mLoadedCount = mBlocksList.block_list.size();
	        mListAdapter.notifyDataSetChanged();
	        if (mLoadedCount <= 0)
	        	showFooterNoItemsMessage();

		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String errmsg) {
    	// Each path undoes its own pending state: the list request unlocks and hides the spinner,
    	// while restore and destroy dismiss the dialog; every failure then shows the error in a
    	// toast.
    	if (api.equals("/blocks/list")) {
    		mLockList = false;
	        hideFooterProgress();
	        
    	} else if (api.equals("/blocks/restore")) {
	        if (mCpd != null && mCpd.isShowing())
	        	mCpd.dismiss();
	        
    	} else if (api.equals("/blocks/destroy")) {
	        if (mCpd != null && mCpd.isShowing())
	        	mCpd.dismiss();
    	}
		Toast.makeText(this, "errcode: " + errcode + ", " + errmsg, Toast.LENGTH_SHORT).show();
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errmsg);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.update:
			// Refresh is ignored while a list request is still pending.
			if (mLockList)
				break;
			
	        // Clearing the rows and zeroing the count before the reload empties the visible list
	        // straight away.
	        mBlocksList.block_list.clear();
			mLoadedCount = 0;
			
			mListAdapter.notifyDataSetChanged();
			addItemsBlocksList();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
    private void showFooterProgress() {
        ProgressBar progressbar = (ProgressBar)findViewById(R.id.footer_progress_icon);
        progressbar.setVisibility(View.VISIBLE);
        TextView textview = (TextView)findViewById(R.id.footer_no_data);
        textview.setVisibility(View.GONE);
        FrameLayout framelayout = (FrameLayout)findViewById(R.id.footer_loading);
        framelayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the footer visible but swaps the spinner for the "no blocked friends" text.
     */
    private void showFooterNoItemsMessage() {
        ProgressBar progressbar = (ProgressBar)findViewById(R.id.footer_progress_icon);
        progressbar.setVisibility(View.GONE);
        TextView textview = (TextView)findViewById(R.id.footer_no_data);
        textview.setText(getString(R.string.talk_no_block_friends));
        textview.setVisibility(View.VISIBLE);
        FrameLayout framelayout = (FrameLayout)findViewById(R.id.footer_loading);
        framelayout.setVisibility(View.VISIBLE);        
    }
    
    private void hideFooterProgress() {
        FrameLayout framelayout = (FrameLayout)findViewById(R.id.footer_loading);
        framelayout.setVisibility(View.GONE);        
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed so it does nothing here.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
    }
	
	protected void onResume() {
        super.onResume();
        L.e(TAG, "onResume");
    }
	
    public void onPause() {
        super.onPause();
        L.e(TAG, "onPause");
    }
	
	protected void onDestroy() {
		// Nulling the list makes any callback that arrives after destruction hit the early-return
		// checks.
		mBlocksList.block_list = null;
		mBlocksList = null;
        mImageLoader = null;
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
    
	private final class ViewHolder {
		ImageView img_photo;
		TextView txt_name;
		Button btn_release, btn_delete;
	}
	
	private class ListAdapter extends BaseAdapter {
		int mLayout;

		public ListAdapter(int layout) {
			mLayout = layout;
		}

		@Override
		public int getCount() {
			// Reports mLoadedCount rather than the list size, so the two must be kept equal.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; rows are read directly from mBlocksList by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder vholder;
			// New row views get a ViewHolder stored as their tag, and recycled rows reuse it
			// instead of repeating the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(BlockListFriend.this);
				convertView = inflater.inflate(mLayout, null);
				vholder = new ViewHolder();
				vholder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
				vholder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				vholder.btn_release = (Button) convertView.findViewById(R.id.btn_release);
				vholder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
				convertView.setTag(vholder);
			} else {
				vholder = (ViewHolder) convertView.getTag();
			}
			
			try {
    			mImageLoader.DisplayImage(mBlocksList.block_list.get(position).thumbnail_url, vholder.img_photo, 0);
    			vholder.txt_name.setText(mBlocksList.block_list.get(position).name);
                
                // Listeners are replaced on every bind, so a recycled row acts on its current
                // position rather than the one it was first built for.
                vholder.btn_release.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// The member id is read at click time from the captured position.
        				requestBlocksRestore(mBlocksList.block_list.get(position).member_id);
        			}
        		});

                vholder.btn_delete.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				requestBlocksDestroy(mBlocksList.block_list.get(position).member_id);
        			}
        		});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
