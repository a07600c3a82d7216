/*
 * Shows the signed-in player's friend list as an activity hosted inside a parent (the parent's
 * title and buttons are set from here) and keeps it in step with the server. Each resume requests
 * /friends/list, and a non-empty reply triggers /friends/players to flag friends who are playing.
 * All responses return through onReceiveCompleted or onReceiveFailed and are dispatched by API
 * path. Two lists are kept: the backup holds every friend from the server, and the displayed list
 * holds the current search matches. mLoadedCount tells the adapter how many displayed rows exist.
 * isFriendslistCompleted lets only one list reload run at a time.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MobileWebSimpleView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.BlocksCreate;
import com.oblaza.phoenixdartHK.apis.FriendsList;
import com.oblaza.phoenixdartHK.apis.FriendsPlayers;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu4.TalkProfileView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.Emoticon;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.KanaUtil;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendsTab1View extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Webservice.OnApiResponseListener, TextView.OnEditorActionListener {
	protected static String TAG = "FriendsTab1View";
	
	/**
	 * Measured in seconds, since both mCurrentTime and created_at are compared in seconds in
	 * getView.
	 */
	private final static long ONE_MINUTE = 60; // 1分
	
	/**
	 * Row count reported by ListAdapter.getCount. It must be reset to
	 * mFriendsList.friend_list.size() after every change to that list, or getView reads past the
	 * end.
	 */
	private int mLoadedCount = 0;
	/**
	 * False while a /friends/list request is outstanding. It is set true by both its success and
	 * its failure callback, and it gates list taps and clearAndReload.
	 */
	private boolean isFriendslistCompleted = false;
	/**
	 * SharedPreferences key whose stored value is compared with the user's account_id before the
	 * recommend popup is shown.
	 */
	private final static String FRIEND_REQUESTS_CREATE = "FRIEND_REQUESTS_CREATE";
	private ListAdapter mListAdapter;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private ListView mListView;
	private LinearLayout mHeader;
	private LinearLayout mFooter;
	/**
	 * Rows currently displayed; after a search it holds only the matching friends, as references
	 * shared with the backup list.
	 */
	private FriendsList mFriendsList;
	/**
	 * Full list from the last /friends/list reply; search filters from it and cancel or pause
	 * restores from it.
	 */
	private FriendsList mFriendsListBackup;
	private String mSearchKeyword = "";
	private boolean mDeleteAvaliable = false;
	
	private EditText mEditText;
	private CustomProgressDialog mCpd = null;
	
	// friends recommend
	private PopupDialogFriendsRecommend mPopupDialogFriendsRecommend;
	/**
	 * Value read from FRIEND_REQUESTS_CREATE in onCreate. When it equals the current account_id,
	 * the recommend popup is not shown.
	 */
	private String mIsRecommandHistory = "";

	/**
	 * Length of the search text after the last handled change. The watcher uses it to tell a real
	 * edit from a reset of an already empty field.
	 */
	private int mOldCountExitText = 0;
	/**
	 * Live search: each text change rebuilds mFriendsList from the backup by substring match on
	 * friend names.
	 */
	TextWatcher SearchInput = new TextWatcher() {

	    @Override
	    public void afterTextChanged(Editable edt) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3) {
	    }

	    // arg3 is the number of characters just inserted, so deleting text gives 0 here while
	    // mOldCountExitText is still non-zero.
	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3) {

	    	L.v(TAG, "sss: " + arg0.toString() + ", " + arg3 + ", mOldCountExitText= " + mOldCountExitText);
	    	// Ignore changes while the field stays empty
	    	if((mOldCountExitText == 0) && (arg3 == 0)) {
	    		return;
	    	}
	    	
	    	// Recorded before filtering so the next callback can tell whether the field was empty.
	    	// pause resets it to 0 before clearing the text, so that clear is skipped above.
	    	mOldCountExitText = arg0.toString().length();
	    	
	    	mFriendsList.friend_list.clear();
	        String s = arg0.toString();
	        int len = s.length();
	        
	        String org = null;
	        String kana = null;
	        
	        // Typing hides the own-profile header and shows the cancel button; only cancel or
	        // pause brings them back.
	        if(len > 0) {
	        	View v = findViewById(R.id.layout_header_session_bar);
				LinearLayout ly = (LinearLayout) v;
				ly.setVisibility(View.GONE);
	        	
				View vv = findViewById(R.id.layout_header_session_content);
				ly = (LinearLayout) vv;
				ly.setVisibility(View.GONE);
				
				View searchbg = findViewById(R.id.bg_search_right_part);
				ImageView iv = (ImageView) searchbg;
				iv.setBackgroundResource(R.drawable.bg_search_bar_3_2);

				View btncancelbg = findViewById(R.id.bt_search_cancel);
				btncancelbg.setVisibility(View.VISIBLE);
	        }

			org = arg0.toString();
			// Query and each name both pass through KanaUtil.allZenKata, so they are compared in
			// the same converted form.
			org = KanaUtil.allZenKata(org);
			
			int n = mFriendsListBackup.friend_list.size();
			
			if(org != null) {
				// Linear scan of the backup. For example, with 3 friends and a query found inside
				// one name, one entry is copied and mLoadedCount becomes 1.
				for(int i = 0; i <n; i++) {
					kana = KanaUtil.allZenKata(mFriendsListBackup.friend_list.get(i).name);
					
					// Skips names whose conversion yields null, so they never match.
					if(kana == null) continue;
					
					// 按着字符代码比较。
					if((kana.indexOf(org) > -1)) {
						L.v(TAG, "2: " + org + ", " + kana);
						mFriendsList.friend_list.add(mFriendsListBackup.friend_list.get(i));
					}
				}
			}
			
			// Keeps the adapter's count equal to the filtered list before it is notified.
			mLoadedCount = mFriendsList.friend_list.size();
			mListAdapter.notifyDataSetChanged();

			L.v(TAG, "mLoadedCount= " + mLoadedCount);
			
			// The no-friends footer is shown only for a non-empty query with zero matches; an
			// empty field leaves the footer as it was.
			if(len > 0) {
				if(mLoadedCount == 0) {
					dispalyNoYourFriends();
				} else {
					mFooter.setVisibility(View.GONE);
				}
			}
	    }
	};
	
	// Called when the activity is first created.
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		// Everything created below is checked again by allocationMemoryLost on each resume.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m0_friends_list);

		G.getInstance();
		// Publishes this activity through the G singleton for code outside this class.
		G.mActivity = this;

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListAdapter = new ListAdapter(R.layout.m0_friends_list_tab1_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// The header view takes list position 0, so data row i sits at position i + 1 and the
		// footer at mLoadedCount + 1, as onItemClick relies on.
		mListView.addHeaderView(mInflater.inflate(R.layout.m0_friends_list_tab1_header, null));
		mListView.addFooterView(mInflater.inflate(R.layout.m0_friends_list_tab1_footer, null));
		mListView.setAdapter(mListAdapter);

		mHeader = (LinearLayout) findViewById(R.id.layout_header_friends);
		mFooter = (LinearLayout) findViewById(R.id.layout_footer_friends);
	      
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_header_session_content);
		layout.setOnClickListener(this);

        Button cancel = (Button) findViewById(R.id.bt_search_cancel);
        cancel.setOnClickListener(this);
        
        mEditText = (EditText) findViewById(R.id.edit_keyword_field);
        mEditText.setOnEditorActionListener(this);
        mEditText.addTextChangedListener(SearchInput);
        
	    mImageLoader = new ImageLoader(this);

		mBRListener = new BRListener();

		// The flag stops a second registration; onDestroy unregisters and clears it.
		if (!mBRListenerIsRegistered) {
			registerReceiver(mBRListener, new IntentFilter("com.oblaza.phoenixdartHK.friendtab1"));
			mBRListenerIsRegistered = true;
		}
		
		// Built once here and shown later from the /friends/list handler when the reply is empty.
		mPopupDialogFriendsRecommend = new PopupDialogFriendsRecommend(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mIsRecommandHistory = prefs.getString(FRIEND_REQUESTS_CREATE, "");
		
		// Both lists start empty, so the adapter has nothing to show until the first /friends/list
		// reply fills them.
		mFriendsList = new FriendsList();
		mFriendsList.friend_list = new ArrayList<>();
		
		mFriendsListBackup = new FriendsList();
		mFriendsListBackup.friend_list = new ArrayList<>();

		// Header shows the signed-in user's cached profile from G; onActivityResult and the
		// /profile/mine reply refresh it.
		View v = findViewById(R.id.img_header_photo);
		ImageView img = (ImageView) v;
		mImageLoader.DisplayImage(G.getInstance().profile.thumbnail_url, img, 0);
		
		v = findViewById(R.id.txt_header_subject);
		TextView txt = (TextView) v;
		txt.setText(G.getInstance().profile.name);

		v = findViewById(R.id.txt_header_message);
		txt = (TextView) v;
		txt.setText(G.getInstance().profile.status);
	}
	
	/**
	 * Returning false leaves editor actions to default handling; filtering is done entirely by the
	 * TextWatcher.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
    	return false;
	}
	
	/**
	 * Like the other request helpers below, it sends nothing when there is no session, so no
	 * callback follows.
	 */
	private void requestNotificationsCount() {
		if(G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/notifications/count", null, null, false);
		}
	}
	
	private void addItemsFriendsList() {
		// Cleared before the session check, which blocks row taps and clearAndReload until a reply
		// arrives.
		isFriendslistCompleted = false;
		if(G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/friends/list", null, null, false);
		}
	}

	/**
	 * Sent only after a non-empty /friends/list reply; its handler matches players to friends by
	 * rfid.
	 */
	private void addItemsFriendsPlayers() {
		if(G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/friends/players", null, null, false);
		}
	}
	
	private void requestProfileMine() {
		if(G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/profile/mine", null, null, false);
		}
	}
	
	/**
	 * Sent from PopupDialogChat when a friend's entry is first opened. onReceiveCompleted has no
	 * branch for this path.
	 */
	private void requestFriendsCheck(String account_id) {
		if(G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("account_id", account_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/friends/check", null, null, false);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()) {
		// Cancel: restores the header and search bar, then refills the displayed list from the
		// backup.
		case R.id.bt_search_cancel:
			if(mFriendsListBackup.friend_list.size() > 0) {
				mFooter.setVisibility(View.GONE);
			}
			
			View vv = findViewById(R.id.layout_header_session_bar);
			LinearLayout ly = (LinearLayout) vv;
			ly.setVisibility(View.VISIBLE);
	        	
			vv = findViewById(R.id.layout_header_session_content);
			ly = (LinearLayout) vv;
			ly.setVisibility(View.VISIBLE);
			
			vv = findViewById(R.id.bt_search_cancel);
			Button btncancel = (Button) vv;
			btncancel.setVisibility(View.GONE);
			
			View searchbg = findViewById(R.id.bg_search_right_part);
			ImageView iv = (ImageView) searchbg;
			iv.setBackgroundResource(R.drawable.bg_search_bar_3);
			
		    // setText fires the TextWatcher, which may rebuild the list. The explicit clear and
		    // addAll below then replace whatever it produced with the full backup.
		    mEditText.setText("");
			mFriendsList.friend_list.clear();
		    mFriendsList.friend_list.addAll(mFriendsListBackup.friend_list);
		    // Must follow the refill so getCount matches the restored list.
		    mLoadedCount = mFriendsList.friend_list.size();
			mListAdapter.notifyDataSetChanged();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(
				    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			
			break;
		case R.id.layout_header_session_content:
			// Request code 104 is matched in onActivityResult to refresh the header after the
			// profile screen closes.
			intent = new Intent(FriendsTab1View.this, TalkProfileView.class);
			startActivityForResult(intent, 104);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the profile screen refreshes; the values come from G.
		if(requestCode == 104 && resultCode == RESULT_OK) {
			View v = findViewById(R.id.img_header_photo);
			ImageView img = (ImageView) v;
			mImageLoader.DisplayImage(G.getInstance().profile.thumbnail_url, img, 0);
			
			v = findViewById(R.id.txt_header_subject);
			TextView txt = (TextView) v;
			txt.setText(G.getInstance().profile.name);

			v = findViewById(R.id.txt_header_message);
			txt = (TextView) v;
			txt.setText(G.getInstance().profile.status);
		}
	}
	
	/**
	 * Position 0 is the header, so position - 1 indexes mFriendsList. A value equal to
	 * mLoadedCount is the footer and is ignored, and nothing opens while a list load is
	 * outstanding.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
		if(isFriendslistCompleted == true && position > 0 && mLoadedCount != (position - 1) && mFriendsList != null) {
			position = position - 1;
			Intent intent = new Intent(FriendsTab1View.this, ChatView.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("CHANNEL_ID", 	mFriendsList.friend_list.get(position).channel_id);
	        intent.putExtra("NAME", 		mFriendsList.friend_list.get(position).name);
        	intent.putExtra("TYPE", 		"friend");
	        startActivity(intent);
		}
	}
	
	@Override
	public void onReceiveCompleted(String api, Object o) {
		// Any reply dismisses the progress dialog if it is showing, whichever API it answers.
		if(mCpd != null && mCpd.isShowing()) mCpd.dismiss();
		
		if (!TextUtils.isEmpty(api) && o != null) {
			if(api.equals("/friends/list")) {
				// Set before the null check, so even if the lists were cleared in onDestroy, taps
				// and reloads are no longer blocked.
				isFriendslistCompleted = true;
				
				if(mFriendsList == null || mFriendsList.friend_list == null) return;

				FriendsList responseObj = (FriendsList) o;
				if (responseObj.friend_list.size() <= 0) {
					dispalyNoYourFriends();
					
					L.v(TAG, "responseObj.friend_list.size() = 0");
					
					// 友達リクエスト履歴
					if (G.getInstance().isPopupDialogFriendsRecommend == false && !mIsRecommandHistory.equals(G.getInstance().profile.account_id)) {
						G.getInstance().isPopupDialogFriendsRecommend = true;
						mPopupDialogFriendsRecommend.show();
					}
				} else {
					mHeader.setVisibility(View.VISIBLE);
					mFooter.setVisibility(View.GONE);

					// The reply fills both lists, so the backup always holds the unfiltered server
					// order.
					try {
						mFriendsList.friend_list.clear();
						mFriendsList.friend_list.addAll(responseObj.friend_list);

						mFriendsListBackup.friend_list.clear();
						mFriendsListBackup.friend_list.addAll(responseObj.friend_list);
					} catch (Exception e) {

					}

					mLoadedCount = mFriendsList.friend_list.size();
					L.v(TAG, "responseObj.friend_list.size() = " + responseObj.friend_list.size());
					
					mListAdapter.notifyDataSetChanged();
					
					// 友達数を表示する
					FriendsView.mTitle.setText(getString(R.string.talk_friend) + "(" + mLoadedCount + ")");

					// Chained after the list so is_playing can be set on the entries just loaded.
					addItemsFriendsPlayers();
				}

				L.v(TAG, "onReceiveCompleted - API_FRIENDS_LIST");
			} else if(api.equals("/friends/players")) {
				FriendsPlayers responseObj = (FriendsPlayers) o;
				
				// For each playing player, scans every friend for an equal rfid. This costs
				// players times friends comparisons and may flag several friends.
				int n = responseObj.players.size();
				
				if (n > 0) {
					try {
						int nf = mFriendsList.friend_list.size();
						
						for(int i = 0; i < n; i++) {
							// Players not playing are skipped, and nothing here sets is_playing
							// back to false.
							if(responseObj.players.get(i).is_playing == false) continue; 
							
							for(int k = 0; k < nf; k++) {
								if(responseObj.players.get(i).rfid.equals(mFriendsList.friend_list.get(k).rfid)) {
									mFriendsList.friend_list.get(k).is_playing = true;
								}
							}
						}
						
						mListAdapter.notifyDataSetChanged();
					} catch (Exception e) { }
				}
				L.v(TAG, "onReceiveCompleted: API_FRIENDS_PLAYERS");
			} else if(api.equals("/blocks/create")) {
				BlocksCreate responseObj = (BlocksCreate) o;
				
				try {
					// Removes the first row whose account_id matches the blocked target and
					// decrements mLoadedCount to keep getCount in step.
					for(int i = 0; i <mLoadedCount; i++) {
						if(responseObj.target.account_id.equals(mFriendsList.friend_list.get(i).account_id)) {
							mFriendsList.friend_list.remove(i);
							mFriendsListBackup.friend_list.remove(i);
							
							mLoadedCount--;
							L.e(TAG, "Destroy=" + responseObj.target.account_id);
							break;
						}
					}
				} catch (Exception e) {
					L.e(TAG, e.toString());
				}

				mListAdapter.notifyDataSetChanged();

				// A full reload follows, so the lists end up as the server reports them after the
				// block.
				clearAndReload();

				L.v(TAG, "onReceiveCompleted: API_BLOCKS_CREATE");
			} else if(api.equals("/notifications/count")) {
				try {
					// Copies the counts into G; the parent view then redraws its badge only when G
					// holds a badge.
					G.getInstance().notificationsCountCopy((NotificationsCount) o);
					// バッジを表示する
					if(G.getInstance().badge != null) FriendsView.badgeDisplay();
				} catch(Exception e) {
					L.e(TAG, e.toString());
				}
				
				L.v(TAG, "onReceiveCompleted: API_NOTIFICATIONS_COUNT");				
			} else if(api.equals("/profile/mine")) {
				try {
					// Stores the reply in G, then refreshes only the header photo; name and status
					// stay as set earlier.
					G.getInstance().profileMineCopy(this, (ProfileMine) o);

					View v = findViewById(R.id.img_header_photo);
					ImageView img = (ImageView) v;
					mImageLoader.DisplayImage(G.getInstance().profile.thumbnail_url, img, 0);
				} catch (Exception e) {
					L.e(TAG, e.toString());
				}
				
				L.v(TAG, "onReceiveCompleted: API_PROFILE_MINE");				
			}
		}
	}
	
	/**
	 * Footer empty state: stops the spinner and shows the zero-friends bar and message. It is used
	 * both for an empty server list and for a search with no matches.
	 */
	private void dispalyNoYourFriends() {
		View v = findViewById(R.id.pb_footer_progress_icon);
    	ProgressBar pb = (ProgressBar) v;
    	pb.setVisibility(View.GONE);
    	
		v = findViewById(R.id.layout_footer_session_bar);
		LinearLayout ly = (LinearLayout) v;
		ly.setVisibility(View.VISIBLE);

		v = findViewById(R.id.txt_footer_session_bar);
		TextView tx = (TextView) v;
		tx.setText(getString(R.string.talk_friends_0));
		
		v = findViewById(R.id.txt_footer_no_data);
		tx = (TextView) v;
		tx.setText(getString(R.string.talk_no_friends));
		tx.setVisibility(View.VISIBLE);
		
		mFooter.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// Failures also dismiss the progress dialog and are logged by API path.
		if(mCpd != null && mCpd.isShowing()) mCpd.dismiss();
		if (!TextUtils.isEmpty(api)) {
			if(api.equals("/friends/list")) {
				// Marks the load finished even on failure, so the list stays tappable and a later
				// clearAndReload can run.
				isFriendslistCompleted = true;
				if(mFooter != null) mFooter.setVisibility(View.GONE);
				L.e(TAG, "onReceiveFailed, API_FRIENDS_LIST,errcode:" + errcode + ", " + msg);
			} else if(api.equals("/friends/players")) {
				L.v(TAG, "onReceiveFailed: API_FRIENDS_PLAYERS, errcode:" + errcode + ", " + msg);
			} else if(api.equals("/blocks/create")) {
				L.e(TAG, "onReceiveFailed, API_BLOCKS_CREATE, errcode:" + errcode + ", " + msg);
				// After a failed block the list is reloaded from the server.
				clearAndReload();
			} else if(api.equals("/notifications/count")) {
				L.e(TAG, "onReceiveFailed, API_NOTIFICATIONS_COUNT, errcode:" + errcode + ", " + msg);
			}
			L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
		}
	}

	/**
	 * Does nothing while a /friends/list request is outstanding, so at most one reload runs at a
	 * time. addItemsFriendsList clears the flag again.
	 */
	private void clearAndReload() {
		if(isFriendslistCompleted == true) {
			isFriendslistCompleted = false;
			
			// Zeroed before the lists are cleared and notified, so the adapter never counts rows
			// that are gone.
			mLoadedCount = 0;
			
			// Shows the footer with its spinner and hides the header while the reload is pending.
			View v = findViewById(R.id.pb_footer_progress_icon);
			ProgressBar pb = (ProgressBar) v;
			pb.setVisibility(View.VISIBLE);
			
			v = findViewById(R.id.layout_footer_session_bar);
			LinearLayout ly = (LinearLayout) v;
			ly.setVisibility(View.GONE);

			v = findViewById(R.id.txt_footer_no_data);
			TextView tv = (TextView) v;
			tv.setVisibility(View.GONE);

			mHeader.setVisibility(View.GONE);
			mFooter.setVisibility(View.VISIBLE);

			mFriendsList.friend_list.clear();
			mFriendsListBackup.friend_list.clear();
			mListAdapter.notifyDataSetChanged();
			
			addItemsFriendsList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
     
	/**
	 * The menu's update item forces a full reload; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue = true;
	    
	    switch(item.getItemId()) {
	    case R.id.update:
	    	clearAndReload();
	    	break;
	    default:
	    	retValue = super.onOptionsItemSelected(item);
		}
		
	    return retValue;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long-press on the menu key is consumed here and goes no further.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		L.e(TAG, "onKeyUp call");
		// Back on key release starts TabsActivity with clear-top flags; the event is still passed
		// to the superclass afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(FriendsTab1View.this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Snapshot in seconds taken on each resume. getView compares it with each friend's created_at
	 * to decide the new mark.
	 */
	private long mCurrentTime = 0;
	
	@Override	
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
		
		// When state was lost, this has already started TabsActivity and finished, so the rest of
		// the resume is skipped.
		if(allocationMemoryLost()) return;
		
		mCurrentTime = System.currentTimeMillis() / 1000;
		// Resets the chat channel id kept in G to 0 while this list is in front.
		G.getInstance().now_chaating_channel_id = 0;
		
		mDeleteAvaliable = false;
		
		FriendsView.mTitle.setText(getString(R.string.talk_friend) + "(" + mLoadedCount + ")");

		// left
		View v = getParent().findViewById(R.id.btn_left_edit);
		Button btn_left_edit = (Button) v;
		btn_left_edit.setVisibility(View.GONE);
		
		v = getParent().findViewById(R.id.btn_left_back);
		Button btn_left_back = (Button) v;
		btn_left_back.setVisibility(View.VISIBLE);

		v = getParent().findViewById(R.id.btn_right_edit);
		Button btn_right_edit = (Button) v;
		btn_right_edit.setVisibility(View.GONE);

		v = getParent().findViewById(R.id.btn_right_plus);
		Button btn_right_plus = (Button) v;
		btn_right_plus.setVisibility(View.GONE);

		// A refresh flag set in G forces a full clear and reload. Otherwise the list, profile and
		// notification count are requested again.
		if(G.getInstance().needRefreshFriendsTab1) {
			G.getInstance().needRefreshFriendsTab1 = false;
			clearAndReload();
		} else {
			addItemsFriendsList();
			requestProfileMine();
			requestNotificationsCount();
		}
	}
	
	/**
	 * Returns true only after redirecting: it starts TabsActivity and finishes when the session
	 * key is empty or any field set up in onCreate is null. With no session at all it returns
	 * false.
	 */
	private boolean allocationMemoryLost() {
		boolean can = false;

		if (G.getInstance().session == null) return false;

		if(G.getInstance().session.session_key == null || G.getInstance().session.session_key.length() <= 0 || 
			mInflater == null || mListAdapter == null || mListView == null || mHeader == null || mFooter == null ||
			mEditText == null || mImageLoader == null || mBRListener == null || mPopupDialogFriendsRecommend == null ||
			mIsRecommandHistory == null || mFriendsList == null || mFriendsList.friend_list == null || mFriendsListBackup == null ||
			mFriendsListBackup.friend_list == null 
        ) {
			
			Intent intent = new Intent(FriendsTab1View.this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			
			can = true;
		}

		return can;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
		
		// Leaving the screen hides the keyboard and undoes any search, so the next resume starts
		// from the full list.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

		// Reset before setText("") so the TextWatcher sees old length 0 and insert count 0 and
		// returns early.
		mOldCountExitText = 0;
		
	    mEditText.setText("");
		
		View v = findViewById(R.id.layout_header_session_bar);
		LinearLayout ly = (LinearLayout) v;
		ly.setVisibility(View.VISIBLE);
        	
		v = findViewById(R.id.layout_header_session_content);
		ly = (LinearLayout) v;
		ly.setVisibility(View.VISIBLE);
			
		View searchbg = findViewById(R.id.bg_search_right_part);
		ImageView iv = (ImageView) searchbg;
		iv.setBackgroundResource(R.drawable.bg_search_bar_3);

		v = findViewById(R.id.bt_search_cancel);
		Button btncancel = (Button) v;
		btncancel.setVisibility(View.GONE);
		
		if(mFriendsList.friend_list != null && mFriendsList.friend_list.size() > 0) {
			mFriendsList.friend_list.clear();
		}
		
	    // Refills from the backup, then syncs mLoadedCount before notifying.
	    mFriendsList.friend_list.addAll(mFriendsListBackup.friend_list);

	    mLoadedCount = mFriendsList.friend_list.size();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when onCreate registered the receiver.
		if(mBRListenerIsRegistered) {
			unregisterReceiver(mBRListener);
			mBRListenerIsRegistered = false;
		}
		
		// Nulling the lists makes later callbacks hit the null guard in the /friends/list branch;
		// other branches are wrapped in try blocks.
		mFriendsList.friend_list = null;
		mFriendsList = null;
		
		mFriendsListBackup.friend_list = null;
		mFriendsListBackup = null;
		
		mImageLoader = null;
		
		releaseView();
		
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	private void releaseView() {
		mInflater = null;
		mListAdapter = null;
		mListView = null;
		mHeader = null;
		mFooter = null;
		mEditText = null;
	}
	
	private Boolean mBRListenerIsRegistered = false;
	private BRListener mBRListener = null;
	/**
	 * Every broadcast it receives requests a fresh notification count. Only the friendtab1 action,
	 * the one registered in onCreate, also reloads the list.
	 */
	protected class BRListener extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			requestNotificationsCount();
			if (intent.getAction().equals("com.oblaza.phoenixdartHK.friendtab1")) {
				clearAndReload();
			}
		}
	}
	
	/**
	 * Per-friend popup for a row index into mFriendsList, offering chat, profile web card, full
	 * photo and close actions.
	 */
	private class PopupDialogChat extends Dialog {
		int member;
		
		public PopupDialogChat(Context context, int _member) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_chat_prompt);
			
			member = _member;
			
			// Opening an unchecked entry marks it checked locally, redraws the list and tells the
			// server through /friends/check.
			if(mFriendsList.friend_list.get(member).is_checked == false) {
				mFriendsList.friend_list.get(member).is_checked = true;
				mListAdapter.notifyDataSetChanged();
				requestFriendsCheck(mFriendsList.friend_list.get(member).account_id);
			}
			
			// The photo, name and status setup is wrapped in a try block so a failure there only
			// prints a trace and the buttons are still wired.
			try {
				View v = findViewById(R.id.img_dialog_photo);
				ImageView thumbnail_medium = (ImageView) v;
				new DownloadImageTask(thumbnail_medium).execute(mFriendsList.friend_list.get(member).medium_thumbnail_url);
			
				v = findViewById(R.id.txt_name);
				TextView txt_name = (TextView) v;
				txt_name.setText(mFriendsList.friend_list.get(member).name);
				
				v = findViewById(R.id.txt_status);
				TextView txt_status = (TextView) v;
	
				SpannableString ss = Emoticon.emoticonImageSpanning(FriendsTab1View.this, mFriendsList.friend_list.get(member).status, 1);
				txt_status.setText(ss, TextView.BufferType.SPANNABLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	        Button btn_chat = (Button) findViewById(R.id.btn_chat);
	        btn_chat.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent intent = new Intent(FriendsTab1View.this, ChatView.class);
	    		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		        intent.putExtra("CHANNEL_ID", 	mFriendsList.friend_list.get(member).channel_id);
	    		        intent.putExtra("NAME", 		mFriendsList.friend_list.get(member).name);
	    	        	intent.putExtra("TYPE", 		"friend");
	    		        startActivity(intent);
	                    PopupDialogChat.this.dismiss();
	                }
	           });
	        
	        Button btn_profile = (Button) findViewById(R.id.btn_profile);
	        btn_profile.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent intent = new Intent(FriendsTab1View.this, MobileWebSimpleView.class);
	    		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		        // The profile URL is the Webservice card prefix followed by the friend's
	    		        // rfid; the photo click only opens this popup when rfid is non-empty.
	    		        intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + mFriendsList.friend_list.get(member).rfid);
	    		        intent.putExtra("TITLE", mFriendsList.friend_list.get(member).name);
	    		        startActivity(intent);
	                    PopupDialogChat.this.dismiss();
	                    
	                    L.v(TAG, Webservice.WEB_CARD_PROFILE + mFriendsList.friend_list.get(member).rfid);
	                }
	           });
	        
	        Button btn_close = (Button) findViewById(R.id.btn_close);
	        btn_close.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	PopupDialogChat.this.dismiss();
	                }
	           });
	        
	        Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
	        btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent intent = new Intent(FriendsTab1View.this, DetailImageDialog.class);
	    		        intent.putExtra("IMAGE_URL", mFriendsList.friend_list.get(member).image_url);
	    				intent.putExtra("NAME", mFriendsList.friend_list.get(member).name);
	    				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(intent);
	                    PopupDialogChat.this.dismiss();
	                }
	           });
		}
	}
	
	/**
	 * Row view cache stored in each recycled cell's tag, so findViewById runs only when a cell is
	 * first inflated.
	 */
	private final class ViewHolder {
		LinearLayout layout_content;
		LinearLayout layout_session_bar;
		TextView txt_session_bar;
		ImageView img_photo;
		TextView txt_subject;
		LinearLayout img_new_mark;
		LinearLayout img_playing;
		LinearLayout layout_status;
		TextView txt_status;
	}
	
	private class ListAdapter extends BaseAdapter {
		int	mLayout;	
		
		public ListAdapter(int alayout) {
			this.mLayout = alayout;
		}
		    
		@Override
		public int getCount() {
			// Reads mLoadedCount instead of the list size, so callers must update it before
			// notifyDataSetChanged.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(FriendsTab1View.this);
				convertView = inflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.layout_content 		= (LinearLayout) convertView.findViewById(R.id.layout_content);
				holder.layout_session_bar 	= (LinearLayout) convertView.findViewById(R.id.layout_session_bar);
				holder.txt_session_bar 		= (TextView) convertView.findViewById(R.id.txt_session_bar);
				holder.img_photo 			= (ImageView) convertView.findViewById(R.id.img_photo);
				holder.txt_subject 			= (TextView) convertView.findViewById(R.id.txt_subject);
				holder.img_new_mark 		= (LinearLayout) convertView.findViewById(R.id.img_new_mark);
				holder.img_playing 			= (LinearLayout) convertView.findViewById(R.id.img_playing);
				holder.layout_status 		= (LinearLayout) convertView.findViewById(R.id.layout_status);
				holder.txt_status 			= (TextView) convertView.findViewById(R.id.txt_status);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			try {	
				// Only the first data row shows the session bar, with the displayed list's size
				// between two string resources.
				if(position == 0) {
					holder.layout_session_bar.setVisibility(View.VISIBLE);
					holder.txt_session_bar.setText(getString(R.string.talk_friend_open) + mFriendsList.friend_list.size() + getString(R.string.talk_fcount));
				} else {
					holder.layout_session_bar.setVisibility(View.GONE);
				}

				if(mFriendsList.friend_list.get(position).is_playing) {
					holder.img_playing.setVisibility(View.VISIBLE);
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new_yellow);
				} else {
					holder.img_playing.setVisibility(View.GONE);
					
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
				}
				
				// The new mark shows when the friend was created at most 60 seconds before the
				// last resume. For example, mCurrentTime 1000 and created_at 950 gives 50, which
				// is not above 60, so the mark is visible.
				if((mCurrentTime - mFriendsList.friend_list.get(position).created_at) > ONE_MINUTE) {
					holder.img_new_mark.setVisibility(View.GONE);
				} else {
					holder.img_new_mark.setVisibility(View.VISIBLE);
				}

				// Applied after the playing check: check forces the yellow cell, and only entries
				// neither checked nor playing get the plain cell.
				if(mFriendsList.friend_list.get(position).check == true) {
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new_yellow);
				} else if(mFriendsList.friend_list.get(position).is_playing == false) {
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
				}

				// The listener captures this position and is replaced on each bind, so a recycled
				// cell opens the friend it now shows.
				holder.img_photo.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Friends without an rfid get an alert with one OK button instead of the
	                	// chat popup.
	                	if(mFriendsList.friend_list.get(position).rfid == null || mFriendsList.friend_list.get(position).rfid.length() <= 0) {
	        				AlertDialog.Builder builder = new AlertDialog.Builder(FriendsTab1View.this);
	        				builder.setMessage(getString(R.string.talk_no_card))
	        				       .setCancelable(true)
	        				       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        				           public void onClick(DialogInterface dialog, int id) {
	        				                dialog.cancel();
	        				           }
	        				       });
	        				AlertDialog alert = builder.create();
	        				alert.show();	
	                	} else {
	                		// チャットダイアログ表示
	                		PopupDialogChat dialog = new PopupDialogChat(FriendsTab1View.this, position);
	                		dialog.show();
	                	}
	                }
	           });
				
				mImageLoader.DisplayImage(mFriendsList.friend_list.get(position).thumbnail_url, holder.img_photo, 0);
				
				holder.txt_subject.setText(mFriendsList.friend_list.get(position).name);
				
				if(mFriendsList.friend_list.get(position).status == null || mFriendsList.friend_list.get(position).status.length() <= 0) {
					holder.layout_status.setVisibility(View.GONE);
				} else { 
					holder.layout_status.setVisibility(View.VISIBLE);
					SpannableString ss = Emoticon.emoticonImageSpanning(parent.getContext(), mFriendsList.friend_list.get(position).status, 1);
		            holder.txt_status.setText(ss, TextView.BufferType.SPANNABLE);
				}
	            
			} catch(Exception e) {
				L.e(TAG, "Error: FriendsTab1View: getView");
			}
			
			return convertView;
		}
	}
	
	/**
	 * Shown after an empty friend list. Both buttons clear G's popup flag so a later empty reply
	 * can show it again.
	 */
	private class PopupDialogFriendsRecommend extends Dialog {
		class MyClickListener implements View.OnClickListener { 
		    public void onClick(View v) {
		    	Button button = (Button) v;
		    	
		    	switch(button.getId()) {
		    	case R.id.btn_ok:
		    		G.getInstance().isPopupDialogFriendsRecommend = false;
		    		dismiss();
		    		// OK also switches the parent's tab host to tab index 4.
		    		FriendsView.mTabHost.setCurrentTab(4);
		    		break;
		    		
		    	case R.id.btn_close:    		
		    		G.getInstance().isPopupDialogFriendsRecommend = false;
		    		dismiss();
		    		break;
		    	}
		    }
		}
		
		public PopupDialogFriendsRecommend(final Context context) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_friend_recommend);

			Button btnOk = (Button) findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new MyClickListener());

			Button btnClose = (Button) findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new MyClickListener());
		}
	}
	
}
