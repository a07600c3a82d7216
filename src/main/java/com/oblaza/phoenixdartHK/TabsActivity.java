/*
 * Hosts a six-tab bar where each tab runs its own activity, and offers static hooks that let other
 * screens hide the bar, switch tabs or refresh the login-dependent tabs. onCreate builds the tabs
 * through setupTab and createTabView, which fill the static mLayoutTab and mImageTab arrays. It
 * then picks the start tab from the login state and forwards push-notification launches. Each
 * onResume sends two web requests whose replies come back to onReceiveCompleted: a version check
 * that can force an update, and a news check that can badge tab 2. The static methods read
 * mTabHost, window and mLayoutTab, so onCreate must have run before any of them is called.
 */
package com.oblaza.phoenixdartHK;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.oblaza.phoenixdartHK.apis.NewsList;
import com.oblaza.phoenixdartHK.apis.VersionLatest;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu1.MeOnMap;
import com.oblaza.phoenixdartHK.menu2.Amenu2View;
import com.oblaza.phoenixdartHK.menu3.Amenu3View;
import com.oblaza.phoenixdartHK.menu4.LoginView;
import com.oblaza.phoenixdartHK.menu4.SettingFreeView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TabsActivity extends TabActivity implements View.OnClickListener, Webservice.OnApiResponseListener {
	protected static String TAG = "TabsActivity";

	/**
	 * Static so that other activities can reach the tab host and the window; they stay null until
	 * onCreate assigns them.
	 */
	public static TabHost mTabHost;
	private static FrameLayout mLayoutTab[];
	public static ImageView mImageTab[];
	public static Window window;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.e(TAG, "onCreate");
        setContentView(R.layout.menu_tabs);
        G.getInstance().startInitializeForApp(this);
        
        mTabHost = getTabHost();
        window = getWindow();
        // One slot per tab index 0–5. createTabView writes into these arrays, so they must exist
        // before the first setupTab call.
        mLayoutTab = new FrameLayout[6];
        mImageTab = new ImageView[6];
		
        // Tabs are added in call order, so each tag must equal its call position for
        // setCurrentTab(tag) to show the matching activity.
        setupTab(HomeMemberView.class, 0);
        setupTab(MeOnMap.class, 1);
        setupTab(Amenu2View.class, 2);
        setupTab(Amenu3View.class, 3);
        setupTab(SettingFreeView.class, 4);
        setupTab(SettingMemberView.class, 5);
        
        // Tabs 4 and 5 both take the right-edge background because changeLogonStatus keeps only
        // one of them visible at a time.
        mLayoutTab[0].setBackgroundResource(R.drawable.bg_gnb_left);
        mLayoutTab[1].setBackgroundResource(R.drawable.bg_gnb);
        mLayoutTab[2].setBackgroundResource(R.drawable.bg_gnb);
        mLayoutTab[3].setBackgroundResource(R.drawable.bg_gnb);
        mLayoutTab[4].setBackgroundResource(R.drawable.bg_gnb_right);
        mLayoutTab[5].setBackgroundResource(R.drawable.bg_gnb_right);
        
        mImageTab[0].setBackgroundResource(R.drawable.selector_bt_main_tab_0);
        mImageTab[1].setBackgroundResource(R.drawable.selector_bt_main_tab_1);
        mImageTab[2].setBackgroundResource(R.drawable.selector_bt_main_tab_2);
        mImageTab[3].setBackgroundResource(R.drawable.selector_bt_main_tab_3);
        mImageTab[4].setBackgroundResource(R.drawable.selector_bt_main_tab_4);
        mImageTab[5].setBackgroundResource(R.drawable.selector_bt_main_tab_5);
        
        // A logged-out user starts on tab 4 instead of tab 0.
        if(G.getInstance().isLogon()){
        	G.getInstance().selectedMenu = 0;
        	mTabHost.setCurrentTab(G.getInstance().selectedMenu);
        }else{
        	G.getInstance().selectedMenu = 4;
	        mTabHost.setCurrentTab(G.getInstance().selectedMenu);
        }
        
        changeLogonStatus();
        
        checkPushLaunch();
    }
	
	private void setupTab(final Class<?> activityClass, int tag) {
		View tabview = createTabView(mTabHost.getContext(), tag);
        // The spec tag is built from the index, for example "Tab2Activity" for tag 2.
        TabHost.TabSpec setContent = mTabHost.newTabSpec("Tab" + tag + "Activity").setIndicator(tabview).setContent(new Intent(this, activityClass));
        mTabHost.addTab(setContent);
    }

    private View createTabView(Context context, int tag) {
        // Inflated with no parent, so each call yields a new indicator view for one tab.
        View view = LayoutInflater.from(context).inflate(R.layout.menu_tab_indicator, null);
        mLayoutTab[tag] = (FrameLayout) view.findViewById(R.id.layout_tab);
        // Taps on this frame reach onClick, which records selectedMenu in G before switching tabs.
        mLayoutTab[tag].setOnClickListener(this);
        mImageTab[tag] = (ImageView) view.findViewById(R.id.img_bg);
        return view;
    }

	@Override
	public void onClick(View v) {
		// The tapped view is matched by identity against the stored frames. Tab 0 needs a login;
		// without one, LoginView opens and tab 4 is shown.
		if(v.equals(mLayoutTab[0])){
			if(!G.getInstance().isLogon()){
				startActivity(new Intent(this, LoginView.class));
				G.getInstance().selectedMenu = 4;
				mTabHost.setCurrentTab(4);
			}else{
				G.getInstance().selectedMenu = 0;
				mTabHost.setCurrentTab(0);
			}
		}else if(v.equals(mLayoutTab[1])){
			G.getInstance().selectedMenu = 1;
			mTabHost.setCurrentTab(1);
		}else if(v.equals(mLayoutTab[2])){
			G.getInstance().selectedMenu = 2;
			mTabHost.setCurrentTab(2);
		}else if(v.equals(mLayoutTab[3])){
			G.getInstance().selectedMenu = 3;
			mTabHost.setCurrentTab(3);
		}else if(v.equals(mLayoutTab[4])){
			G.getInstance().selectedMenu = 4;
			mTabHost.setCurrentTab(4);
		}else if(v.equals(mLayoutTab[5])){
			G.getInstance().selectedMenu = 5;
			mTabHost.setCurrentTab(5);
		}
	}
	
	/**
	 * When hidden, the bar uses ADJUST_RESIZE; when shown, it uses ADJUST_PAN. The visibility
	 * checks make repeated calls with the same argument do nothing.
	 */
	public static void setGone(boolean isGone) {
		final TabWidget mTabWidget = mTabHost.getTabWidget();
		if (isGone) {
			if (mTabWidget.getVisibility() != View.GONE) {
				mTabWidget.setVisibility(View.GONE);
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		} else if (mTabWidget.getVisibility() == View.GONE) {
			mTabWidget.setVisibility(View.VISIBLE);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}
	
	/**
	 * Call this after the login state changes: tab 4 shows while logged out and tab 5 while logged
	 * in.
	 */
	public static void changeLogonStatus() {
		if(!G.getInstance().isLogon()){
			mTabHost.getTabWidget().getChildAt(4).setVisibility(View.VISIBLE);
			mTabHost.getTabWidget().getChildAt(5).setVisibility(View.GONE);
		}else{
			mTabHost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
			mTabHost.getTabWidget().getChildAt(5).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * sel is not range-checked here, and selectedMenu takes its value before the tab switch.
	 */
	public static void forceSelected(int sel) {
		G.getInstance().selectedMenu = sel;
		mTabHost.setCurrentTab(sel);
	}
	
	/**
	 * Shows a progress dialog on the tab window's context and dismisses it at once; window must
	 * already be set by onCreate.
	 */
	public static void aliveCheckFromPuchAgentService() {
		
		ProgressDialog pd = ProgressDialog.show(window.getContext(), null, null, false, true);
		pd.dismiss();
	}
	
	/**
	 * Sends no parameters; the reply reaches onReceiveCompleted under this same path string.
	 */
	private void requestVersionLatest() {
		final String paths = "/version/latest";

		final Map<String, String> params = new HashMap<String, String>();

		Webservice.requestObjectRemoteWeb(this, params, this, paths, null, null, false);
	}

	private void requestLastNews() {
		String paths = "/news/list";
		Map<String, String> params = new HashMap<String, String>();
		// Requests only the newest entry, which onReceiveCompleted compares with the stored id.
		params.put("limit", "1");
		params.put("offset", "0");
		Webservice.requestObjectRemoteWeb(this, params, this, paths, null, null, false);
	}

	private void requestRegIDChange(String old_reg_id, String new_reg_id) {
		final String paths = "/tokens/update";
		final Map<String, String> params = new HashMap<String, String>();
		// The session key comes from G's current session.
		params.put("session_key", G.getInstance().session.session_key);
		params.put("new_token", new_reg_id);
		params.put("push_type", "gcm");
		Webservice.requestObjectRemoteWeb(this, params, this, paths, null, null, false);
	}

	@Override
	public void onReceiveCompleted(String api, Object o) {
		// Replies are dispatched on the same path strings the request methods use, so a path must
		// change in both places together.
		if (api.equals("/version/latest")) {
			final VersionLatest responseObj = (VersionLatest) o;
            try {
            	// A positive obsoleted value shows a dialog that cannot be cancelled; its only
            	// button opens the given link and finishes this activity. Any exception in this
            	// block, such as a null reply, is caught and logged.
            	if(responseObj.latest.obsoleted > 0){
            		AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        			builder.setMessage(getString(R.string.info_app_need_update_1)
        			        + "「" + Utils.getAppVersion(TabsActivity.this) + "」"
        			        + getString(R.string.info_app_need_update_2))
        			        .setCancelable(false)
        			        .setPositiveButton(getString(R.string.info_update), new DialogInterface.OnClickListener() {
        			               public void onClick(DialogInterface dialog, int id) {
        			            	   dialog.dismiss();
    	           					   
    	           					   startActivity(new Intent(Intent.ACTION_VIEW, Uri
                						.parse(responseObj.latest.link)));
                					   TabsActivity.this.finish();
        			               }
        			        });
        			AlertDialog alert = builder.create();
        			alert.show();
        		}
				L.v(TAG, "onReceiveCompleted: API_VERSION_LATEST");
			} catch (Exception e) {
				L.v(TAG, "version info error : " + e.getMessage());
			}
		}else if (api.equals("/news/list")) {
			final NewsList responseObj = (NewsList) o;
            // A null reply or an empty list leaves both the stored id and the badge untouched.
            if(responseObj != null && responseObj.news_list != null && responseObj.news_list.size() > 0){
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TabsActivity.this);
            	int lastNewsID = prefs.getInt("LAST_NEWS_ID", 0);
            	
            	try {
            		L.e(TAG, responseObj.news_list.get(0).news_id + "=" + responseObj.news_list.get(0).title);
					// Example: the stored id is 0 (the default) and the newest id is 12, so 12 is
					// saved and the badge appears. On the next resume 12 < 12 is false, so nothing
					// changes.
					if(lastNewsID < responseObj.news_list.get(0).news_id){
						SharedPreferences.Editor pe = prefs.edit();
						pe.putInt("LAST_NEWS_ID", responseObj.news_list.get(0).news_id);
						// commit writes the new id synchronously before the badge is shown.
						pe.commit();
						
						// The badge sits inside tab 2's indicator view.
						LinearLayout layoutNewsBadge = (LinearLayout) mLayoutTab[2].findViewById(R.id.layout_news_badge);
						layoutNewsBadge.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					L.e(TAG, e.toString());
				}
            }
			L.v(TAG, "onReceiveCompleted: NewsList");
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String message) {
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + message);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
        L.e("TabsActivity","onResume");
		
        // Runs on every resume, so both checks repeat each time the activity returns to the
        // foreground.
        requestVersionLatest();
        requestLastNews();
    }

    @Override
    public void onPause() {
    	super.onPause();
        L.e("TabsActivity","onPause");
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	L.e("TabsActivity","onWindowFocusChanged");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	L.e("TabsActivity","onDestroy");
    }

    private void checkPushLaunch() {
		// Only a launch intent with extras is routed. A missing NAME, CHANNEL_ID or GROUP_ID keeps
		// its default of "" or 0.
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	String type = extras.getString("TYPE");
	    	String name = "";
	    	int channel_id = 0;
	    	int group_id = 0;
	    	
	    	if(getIntent().hasExtra("NAME"))
	    		name = extras.getString("NAME");
	    	if(getIntent().hasExtra("CHANNEL_ID"))
	    		channel_id = extras.getInt("CHANNEL_ID");
	    	if(getIntent().hasExtra("GROUP_ID"))
	    		group_id = extras.getInt("GROUP_ID");
	    	
	    	if("message".equals(type)){
	        	Intent intent = new Intent(TabsActivity.this, ChatView.class);
	        	intent.putExtra("NAME", name);
	        	intent.putExtra("CHANNEL_ID", channel_id);
	        	// A positive group id opens a group chat. With the default 0, a message push that
	        	// has no GROUP_ID opens a friend chat.
	        	if(group_id > 0){
	        		intent.putExtra("TYPE", "group");
	        		intent.putExtra("GROUP_ID", group_id);
	        	}
	        	else
	        		intent.putExtra("TYPE", "friend");
	        	
	        	// These flags start the chat in a new task if needed and reuse an existing
	        	// ChatView instance at the top of the stack.
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
	        }else if("friend".equals(type)){
	        	// Records in G which push type led here, 1 for friend and 2 for group, before
	        	// FriendsView opens.
	        	G.getInstance().isPushNoti = 1;
	        	Intent intent = new Intent(TabsActivity.this, FriendsView.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
	        }else if("group".equals(type)){
	        	G.getInstance().isPushNoti = 2;
	        	Intent intent = new Intent(TabsActivity.this, FriendsView.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
	        }
	    }
	}
    
    /**
     * Hides the news badge. The stored id is kept, so the badge returns only when a newer id
     * arrives.
     */
    public static void hindNewsBadge() {
    	LinearLayout layoutNewsBadge = (LinearLayout) mLayoutTab[2].findViewById(R.id.layout_news_badge);
		layoutNewsBadge.setVisibility(View.GONE);
	}
}
