/*
 * Hosts a five-tab friends screen and keeps its per-tab badge counts in step with the shared G
 * state. onCreate builds the tabs through setupTab, which fills the static mLayoutTab and the
 * mImageTab arrays, and badgeDisplay reads that static array. Notification-count responses arrive
 * through onReceiveCompleted, are copied into G and redrawn by badgeDisplay. onResume picks a tab
 * from G's isPushNoti flag, but first calls allocationMemoryLost, which returns to TabsActivity if
 * the session key or any view reference is gone. onDestroy zeroes the counts and redraws them.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

public class FriendsView extends TabActivity implements View.OnClickListener, Webservice.OnApiResponseListener {
	
	protected static String TAG 	= "FriendsView";
	
	/** title bar **/
	public static TextView mTitle;

	/** tab **/
	public static TabHost mTabHost;
	
	/**
	 * Static so the static badgeDisplay can reach the indicator views; index i holds the frame of
	 * tab i, and releaseView sets it to null.
	 */
	private static FrameLayout[] mLayoutTab;
	private ImageView[] mImageTab;
	
	/**
	 * Set in onCreate and checked by allocationMemoryLost; releaseView does not clear it.
	 */
	public static Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		L.e(TAG, "onCreate");
		
		setContentView(R.layout.m0_friends);
		mContext = this;
		
		G.getInstance();
		G.mActivity = this;
		
		//// title bar
		mTitle = (TextView)findViewById(R.id.txt_title);
		mTitle.setText(getString(R.string.talk_friend));
		
		Button btn_left_back = (Button)findViewById(R.id.btn_left_back);
		btn_left_back.setOnClickListener(this);
		
		/**
		 * create tab
		 */
		mTabHost = getTabHost();
		
		// Both arrays hold one entry per tab, indexed 0 to 4 by the tag passed to setupTab, so
		// they must exist before the setupTab calls.
		mLayoutTab = new FrameLayout[5];
		mImageTab = new ImageView[5];
		
		// Tabs 0 and 1 load the same activity; tab 0's indicator never becomes the selected tab
		// through onClick, which closes this screen instead.
		setupTab(FriendsTab1View.class, 0);
		setupTab(FriendsTab1View.class, 1);
		setupTab(FriendsTab2View.class, 2);
		setupTab(FriendsTab3View.class, 3);
		setupTab(FriendsTab4View.class, 4);
		
		G.getInstance().isFriendsViewLive = true;
		
		// Drawn only after all five indicators exist, since badgeDisplay reads mLayoutTab[0] to
		// mLayoutTab[4].
		badgeDisplay();
		// select each tab once, last to first, so every tab's activity gets created
		mTabHost.setCurrentTab(4);
		mTabHost.setCurrentTab(3);					
		mTabHost.setCurrentTab(2);					
		mTabHost.setCurrentTab(1);					
		
		
		//// tab backgrounds
		mLayoutTab[0].setBackgroundResource(R.drawable.selector_bt_talk_tab_bg_left);
		mLayoutTab[1].setBackgroundResource(R.drawable.selector_bt_talk_tab_bg);
		mLayoutTab[2].setBackgroundResource(R.drawable.selector_bt_talk_tab_bg);
		mLayoutTab[3].setBackgroundResource(R.drawable.selector_bt_talk_tab_bg);
		mLayoutTab[4].setBackgroundResource(R.drawable.selector_bt_talk_tab_bg_right);
		
		mImageTab[0].setBackgroundResource(R.drawable.selector_bt_talk_tab_1);
		mImageTab[1].setBackgroundResource(R.drawable.selector_bt_talk_tab_2);
		mImageTab[2].setBackgroundResource(R.drawable.selector_bt_talk_tab_3);
		mImageTab[3].setBackgroundResource(R.drawable.selector_bt_talk_tab_4);
		mImageTab[4].setBackgroundResource(R.drawable.selector_bt_talk_tab_5);
		
		
		
		// Stays true until any click reaches onClick, which clears it.
		G.getInstance().isJustFriendView = true;							
		Utils.clearNotiCount(this);
		
		
		// When G holds no reg_id, a dialog with only an OK button shows the chat_gcm_none message;
		// the screen itself stays open.
		if(TextUtils.isEmpty(G.getInstance().reg_id))
		{		
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.chat_gcm_none)).setCancelable(true).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog, final int id) 
					{
						dialog.dismiss();
					}
				});
			final AlertDialog alert = builder.create();

			alert.show();
		}		
	}
	
	/**
	 * Inflates one indicator view, stores its frame and image at index tag, and adds a tab whose
	 * content is an intent for activityClass; for tag 3 the spec tag is "FriendsTab3". The frame's
	 * click listener is this activity, so tab switching is done in onClick.
	 */
	private void setupTab(final Class<?> activityClass, final int tag)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.friends_tabs_indicator, null);
		mLayoutTab[tag] = (FrameLayout)view.findViewById(R.id.layout_tab);
		mLayoutTab[tag].setOnClickListener(this);
		mImageTab[tag] = (ImageView)view.findViewById(R.id.img_tab);
		
		Intent intent = new Intent(this, activityClass);
		TabHost.TabSpec setContent = mTabHost.newTabSpec("FriendsTab" + tag).setIndicator(view).setContent(intent);
		mTabHost.addTab(setContent);
	}
	
	public void onClick(View v)
	{
		// Cleared before the branch, so every click, the back button included, clears the flag.
		G.getInstance().isJustFriendView = false;
		
		// Views are compared against the stored frames first; only a view that matches none of
		// them falls through to the id switch.
		if(v.equals(mLayoutTab[0]))
		{						
			finish();
		}
		else if(v.equals(mLayoutTab[1]))
		{
			mTabHost.setCurrentTab(1);
		}
		else if(v.equals(mLayoutTab[2]))
		{
			mTabHost.setCurrentTab(2);			
		}
		else if(v.equals(mLayoutTab[3]))
		{
			mTabHost.setCurrentTab(3);			
		}
		else if(v.equals(mLayoutTab[4]))
		{
			mTabHost.setCurrentTab(4);			
		}
		else
		{
			switch(v.getId())
			{
			case R.id.btn_left_back:
				// CLEAR_TOP with SINGLE_TOP brings an existing TabsActivity forward and removes
				// activities above it instead of stacking a new one; this activity is not finished
				// here.
				final Intent intent = new Intent(this, TabsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Only the "/notifications/count" api is handled, and its response is cast to
	 * NotificationsCount; empty api names and null responses are dropped.
	 */
	public void onReceiveCompleted(String api, final Object response) 
	{	
		if(TextUtils.isEmpty(api) || response == null)
			return;
		
		if(api.equals("/notifications/count"))
		{			
			G.getInstance().notificationsCountCopy((NotificationsCount)response);
			
			if(G.getInstance().badge != null)
				badgeDisplay();
			
			L.v(TAG, "onReceiveCompleted: " + "API_NOTIFICATIONS_COUNT");	
		}
	}
	
	public void onReceiveFailed(String api, final int errcode, final String msg)
	{
		if(TextUtils.isEmpty(api))
			return;
		
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	/**
	 * Static and reads mLayoutTab, so it works only after onCreate has run setupTab and before
	 * releaseView clears the array. Tab 0's badge is always hidden; tabs 1 to 4 show friends,
	 * groups, channels and recommendations in that order.
	 */
	public static void badgeDisplay()
	{
		//// 버지 초기화 
		final LinearLayout badge_ignore = (LinearLayout)mLayoutTab[0].findViewById(R.id.layout_badge);
		badge_ignore.setVisibility(View.GONE);
		
		//// 보정 코드
		if(G.getInstance().badge != null)
		{
			// Negative counts are clamped in G itself, not just for display: friends of -2 is
			// stored as 0 and its badge hidden.
			if(G.getInstance().badge.friends < 0)
				G.getInstance().badge.friends = 0;
			
			if(G.getInstance().badge.groups < 0)
				G.getInstance().badge.groups = 0;
			
			if(G.getInstance().badge.channels < 0)
				G.getInstance().badge.channels = 0;
			
			if(G.getInstance().badge.recommendations < 0)
				G.getInstance().badge.recommendations = 0;
					
			// A count above zero is written as text and its badge shown, e.g. friends of 3 shows
			// "3" on tab 1; zero hides the badge.
			if(G.getInstance().badge.friends > 0)
			{
				final TextView tv = (TextView)mLayoutTab[1].findViewById(R.id.txt_badge_count);
				tv.setText("" + G.getInstance().badge.friends);
				
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[1].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.VISIBLE);
			}
			else
			{
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[1].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.GONE);
			}
			
			if(G.getInstance().badge.groups > 0)
			{
				final TextView tv = (TextView)mLayoutTab[2].findViewById(R.id.txt_badge_count);
				tv.setText("" + G.getInstance().badge.groups);
				
				
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[2].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.VISIBLE);
			}
			else
			{
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[2].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.GONE);
			}
			
			if(G.getInstance().badge.channels > 0)
			{
				final TextView tv = (TextView)mLayoutTab[3].findViewById(R.id.txt_badge_count);
				tv.setText("" + G.getInstance().badge.channels);
				
				
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[3].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.VISIBLE);
			}
			else
			{
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[3].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.GONE);
			}
			
			if(G.getInstance().badge.recommendations > 0)
			{
				final TextView tv = (TextView)mLayoutTab[4].findViewById(R.id.txt_badge_count);
				tv.setText("" + G.getInstance().badge.recommendations);
				
				
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[4].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.VISIBLE);
			}
			else
			{
				final LinearLayout layout_badge = (LinearLayout)mLayoutTab[4].findViewById(R.id.layout_badge);
				layout_badge.setVisibility(View.GONE);
			}		
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		L.e(TAG, "onResume");
		
		// Runs before anything touches mTabHost; when it returns true the activity is already
		// finishing.
		if(allocationMemoryLost())
			return;
		
		// A pending push flag picks the tab: 1 opens tab 4, 2 opens tab 2, 3 opens tab 3; any
		// other value keeps the current tab.
		if(G.getInstance().isPushNoti == 1)
			mTabHost.setCurrentTab(4);
		else if(G.getInstance().isPushNoti == 2)
			mTabHost.setCurrentTab(2);
		else if(G.getInstance().isPushNoti == 3)
			mTabHost.setCurrentTab(3);
		
		// Reset so the same push does not switch tabs again on the next resume.
		G.getInstance().isPushNoti = 0;
	}
	
	/**
	 * if the session or the view references were lost, go back to the first view
	 */
	private boolean allocationMemoryLost()
	{
		boolean b = false;
		
		// An empty key counts the same as a null one; any of these conditions restarts at
		// TabsActivity.
		if(	G.getInstance().session.session_key == null ||
			G.getInstance().session.session_key.length() <= 0 ||
			mContext == null ||
			mTabHost == null ||
			mLayoutTab == null ||
			mImageTab == null
		  )
		{
			final Intent i = new Intent(this, TabsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			// Finished here as well, so this screen leaves the stack while TabsActivity comes
			// forward.
			finish();
			
			b = true;
		}
		return b;		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		L.e(TAG, "onPause");
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
        	L.e(TAG, "onKeyUp call");
        	
        	// Only the back key starts TabsActivity; every key event is still passed to the
        	// default handling afterward.
        	if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				final Intent i = new Intent(this, TabsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		
        return super.onKeyUp(keyCode, event);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		L.e(TAG, "onWindowFocusChanged");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		L.e(TAG, "onDestroy");
		
		// Counts are zeroed before the redraw, so badgeDisplay hides the badges on tabs 1 to 4.
		G.getInstance().isFriendsViewLive = false;
		if(G.getInstance().badge != null)
		{
			G.getInstance().badge.friends = 0;
			G.getInstance().badge.groups = 0;
			G.getInstance().badge.channels = 0;
			G.getInstance().badge.recommendations = 0;
		}
		badgeDisplay();
	}
	
	/**
	 * Clears the static view references; afterwards allocationMemoryLost reports them lost and
	 * badgeDisplay must not be called.
	 */
	public void releaseView()
	{		
		mTabHost = null;
		mTitle = null;
		
		mLayoutTab = null;
		mImageTab = null;
	}
}
