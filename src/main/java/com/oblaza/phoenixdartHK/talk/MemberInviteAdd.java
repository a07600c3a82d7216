/*
 * Lets the user pick friends to invite into a chat channel or a group, with a name search box and
 * a filter dialog limited to paid users. On start it seeds the selection from GroupEdit's shared
 * request list or from a /groups/show reply, then loads candidates from /friends/search.
 * mFriendsSearch holds the rows on screen and mFriendsSearchBackup holds the full last reply,
 * which typing filters and search-cancel restores. Row taps toggle a check flag and add or remove
 * a _MemberInfo in mInvitationRequest. The OK button either writes that list back into GroupEdit
 * or sends one invite request, then finishes.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.FriendsSearch;
import com.oblaza.phoenixdartHK.apis.GroupsShow;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Friend;
import com.oblaza.phoenixdartHK.apis._MemberInfo;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.KanaUtil;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity listens for its own clicks, list taps, editor actions and web replies, so every
 * listener callback in the class shares the same fields.
 */
public class MemberInviteAdd extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
        Webservice.OnApiResponseListener, TextView.OnEditorActionListener {
	protected static String TAG = "MemberInviteAdd";

	/**
	 * Holds the TYPE extra; "friend" selects the channel path and any other value selects the
	 * group path.
	 */
	private String 			mType;
	private String 			mName;
	/**
	 * Sent as except_channel_id and, for friend invites, as channel_id on the create call.
	 */
	private int				mExceptionChannelID;
	/**
	 * Sent as except_group_id only when nonzero, and used as group_id for /groups/show and
	 * /group_requests/create.
	 */
	private int				mExceptionGroupID;
	/**
	 * Comma-joined account ids built when OK is pressed, for example "a1,b2" for two selections.
	 */
	private String			mMembers;

	
	
	/**
	 * Rows currently shown; its size must match mLoadedCount, since the adapter's count comes from
	 * mLoadedCount.
	 */
	private FriendsSearch	mFriendsSearch;
	/**
	 * Full copy of the last search reply, so typing can filter and clearing can restore without a
	 * new request.
	 */
	private FriendsSearch	mFriendsSearchBackup;

	private ListAdapter 	mListAdapter;
	private ListView 		mListView;

	/**
	 * Row count reported by the adapter; it is set after every change to mFriendsSearch.
	 */
	private int				mLoadedCount;
	/**
	 * Set while a search or invite request is in flight; the refresh menu item runs only when it
	 * is false.
	 */
	private boolean			mLockList = false;

	private String			mWhereIsFrom;

	private ImageLoader		mImageLoader;
	private String			mSearchKeyword = "";
	private TextView txt_header_session_bar;
	
	private EditText mEditText;
	
	/**
	 * Members chosen for invitation, including those seeded from an existing group's request list.
	 */
	private List<_MemberInfo>	mInvitationRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.talk_member_invite_add);

		G.getInstance();
		G.mActivity = this;
		TextView txt_title = (TextView) this.findViewById(R.id.txt_title); 
		txt_title.setText(this.getString(R.string.talk_add_members));

		Button btn_leftBtn = (Button) this.findViewById(R.id.left_btn); 
		
		btn_leftBtn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);

		btn_leftBtn.setOnClickListener(this);

		
		Button btn_rightBtn = (Button) this.findViewById(R.id.right_btn); 
		btn_rightBtn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btn_rightBtn.setText(this.getString(R.string.ok));

		btn_rightBtn.setOnClickListener(this);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        mListAdapter = new ListAdapter(R.layout.talk_member_invite_add_cell);

		mListView = (ListView)findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		
		mListView.addHeaderView(inflater.inflate(R.layout.talk_member_invite_add_header, null)); 
		mListView.addFooterView(inflater.inflate(R.layout.include_list_footer_loading, null));
		mListView.setAdapter(mListAdapter);
        
        Button btn_search_cancel =(Button) this.findViewById(R.id.bt_search_cancel); 
        btn_search_cancel.setOnClickListener(this);
        
        LinearLayout btn_filter = (LinearLayout) this.findViewById(R.id.btn_filter); 
        btn_filter.setOnClickListener(this);
        
		mEditText = (EditText) findViewById(R.id.edit_keyword_field);
		
		mEditText.setOnEditorActionListener(this);

		mEditText.addTextChangedListener(SearchInput);
		
		txt_header_session_bar = (TextView) this.findViewById(R.id.txt_header_session_bar);
		
		mImageLoader = new ImageLoader(this);
		
		// mWhereIsFrom and mType are read below without a null check, so callers are expected to
		// pass TYPE and WHERE_IS_FROM.
		Bundle extras = getIntent().getExtras();
		
		if ( extras != null ) {
			mType = extras.getString("TYPE");
			mWhereIsFrom   = extras.getString("WHERE_IS_FROM");
			if (mWhereIsFrom.equals("chat") == true) {
				mName = extras.getString("NAME");
			}
			if (mType.equals("friend") == true) {
				mExceptionChannelID = extras.getInt("EXCEPTION_CHANNEL_ID");				
			}
			else {
				mExceptionGroupID = extras.getInt("EXCEPTION_GROUP_ID");
			}
		}
		
		
		// Both lists start empty so the adapter and the text watcher can run before the first
		// reply arrives.
		mFriendsSearch = new FriendsSearch();
		mFriendsSearch.friend_list = new ArrayList<_Friend>();

		mFriendsSearchBackup  = new FriendsSearch();
		mFriendsSearchBackup.friend_list = new ArrayList<_Friend>();
		mInvitationRequest = new ArrayList<_MemberInfo>();
		

		// Coming from group editing, the pending requests already live in GroupEdit.mGroupsShow,
		// so they are copied in and the search starts at once.
		if (mWhereIsFrom.equals("group_edit") == true) {
			if (mType.equals("group"))  {
				int requestCount = GroupEdit.mGroupsShow.request.size();
				if ( requestCount > 0 ) {
					mInvitationRequest.addAll(GroupEdit.mGroupsShow.request);
					for (int i = 0; i < requestCount; i++) {
						// Seeded entries get header_check reset to 0; the OK handler later sets it
						// to 3 on the first entry only.
						mInvitationRequest.get(i).header_check = 0;				
					}
				}
			}
			addItemsFriendsSearch();
		}
		else {
			// Outside group editing, a group invite first fetches the group so its pending
			// requests can be preselected, and onReceiveCompleted then starts the search.
			if (mType.equals("group"))  {
				requestGroupsShow();
			}
			else {
				addItemsFriendsSearch();
			}
		}
		
	}
	
	/**
	 * Filters the visible rows by name on every keystroke, matching against the full backup list
	 * after converting both sides with KanaUtil.allZenKata.
	 */
	TextWatcher SearchInput = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable edt) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
			L.v(TAG,"sss: "+s.toString());
			
			// Before the visible list is cleared, each visible row's check flag is copied to the
			// backup row with the same account_id so selections survive the rebuild.
			int originalArraySize = mFriendsSearchBackup.friend_list.size();
			int filterArraySize = mFriendsSearch.friend_list.size();
			
			for (int i = 0; i < filterArraySize; i++) {
				String searchFriendId = mFriendsSearch.friend_list.get(i).account_id;
				for (int j = 0; j < originalArraySize; j++) {
					if (mFriendsSearchBackup.friend_list.get(j).account_id.equals(searchFriendId) == true) {
						mFriendsSearchBackup.friend_list.get(j).check = mFriendsSearch.friend_list.get(i).check;
						break;
					}
				}
			}
			mFriendsSearch.friend_list.clear();
			
            final String keyword = s.toString();
            final int searchLength = keyword.length();
            // A nonempty keyword switches the search bar to the variant with a cancel button; the
            // cancel handler switches it back.
            if(searchLength > 0){
        		((ImageView)findViewById(R.id.bg_search_right_part)).setBackgroundResource(R.drawable.bg_search_bar_3_2);
        		((Button)findViewById(R.id.bt_search_cancel)).setVisibility(View.VISIBLE);
      		}            
			final String jpName2ZenKata = KanaUtil.allZenKata(keyword);
			
            if (jpName2ZenKata != null) {
    			for (int i = 0; i < originalArraySize; i++) {
    				String friendsName = KanaUtil.allZenKata(mFriendsSearchBackup.friend_list.get(i).name);
    				if (friendsName != null) {
    					// A row matches when its converted name contains the converted keyword
    					// anywhere, for example a keyword of two characters matches any name
    					// holding them in that order.
    					if (friendsName.indexOf(jpName2ZenKata) > -1) {
    						L.v(TAG,jpName2ZenKata+", "+friendsName);
    						mFriendsSearch.friend_list.add(mFriendsSearchBackup.friend_list.get(i)); 
    					}
    				}
    			}
            }

			// The adapter reads this count, so it is refreshed before notifyDataSetChanged.
			mLoadedCount = mFriendsSearch.friend_list.size();
			
			txt_header_session_bar.setText(getString(R.string.talk_friend_open)+mLoadedCount+getString(R.string.talk_fcount));
			mListAdapter.notifyDataSetChanged();
			L.v(TAG,"mLoadedCount= "+mLoadedCount);
			
			// No matches shows the "no friends" footer text instead of an empty list.
			if (mLoadedCount == 0){
				showFooterNoItemsMessage();
			}
			else{
				hideFooterProgress();
			}
        }
    };
	
    /**
     * Returning false leaves the editor action to the default handling; filtering happens in the
     * text watcher instead.
     */
    @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
    
	
	
	/**
	 * One flag per filter dialog item: 0 toggles all, 1 to 2 gender, 3 to 6 age bands, 7 to 10
	 * classes, 11 same homeshop, 12 same club, 13 same league.
	 */
	private boolean[] mSelectedFilter = { true, true, true, true, true,
			true, true, true, true, true, true, true, true, true };
	
	/**
	 * Search parameters built by createSeachCondition; an empty value is left out of the request.
	 */
	private String	same_league = "";
	private String	same_homeshop = "";
	private String	same_club = "";
	private String	gender = "";
	private String	age_range = "";
	private String	class_names = "";
	
	/**
	 * Converts mSelectedFilter into the parameter strings and starts a filtered search. It relies
	 * on clearSeachCondition having emptied the strings first, which filternDialog does before
	 * showing the dialog.
	 */
	private void createSeachCondition() {

		// 性別
		if (mSelectedFilter[1]) {
			// Values are appended with a comma after the first, so selecting both gender items
			// gives "m,f" and selecting only item 2 gives "f".
			gender += gender == "" ? "m" : ",m";
		} else {
			removeString(gender, "m");
		}
		if (mSelectedFilter[2]) {
			gender += gender == "" ? "f" : ",f";
		} else {
			removeString(gender, "f");
		}

		// 年齢
		if (mSelectedFilter[3]) {
			age_range += age_range == "" ? "20" : ",20";
		} else {
			removeString(age_range, "20");
		}
		if (mSelectedFilter[4]) {
			age_range += age_range == "" ? "30" : ",30";
		} else {
			removeString(age_range, "30");
		}
		if (mSelectedFilter[5]) {
			age_range += age_range == "" ? "40" : ",40";
		} else {
			removeString(age_range, "40");
		}
		if (mSelectedFilter[6]) {
			age_range += age_range == "" ? "50" : ",50";
		} else {
			removeString(age_range, "50");
		}

		// 級別
		if (mSelectedFilter[7]) {
			class_names += class_names == "" ? "c" : ",c";
		} else {
			removeString(class_names, "c");
		}
		if (mSelectedFilter[8]) {
			class_names += class_names == "" ? "b" : ",b";
		} else {
			removeString(class_names, "b");
		}
		if (mSelectedFilter[9]) {
			class_names += class_names == "" ? "a" : ",a";
		} else {
			removeString(class_names, "a");
		}
		if (mSelectedFilter[10]) {
			class_names += class_names == "" ? "gm" : ",gm";
		} else {
			removeString(class_names, "gm");
		}

		// The three "same" flags are sent as "1" or "0" rather than being omitted.
		if (mSelectedFilter[11]) {
			same_homeshop = "1";
		} else {
			same_homeshop = "0";
		}
		
		if (mSelectedFilter[12]) {
			same_club = "1";
		} else {
			same_club = "0";
		}
		
		
		if (mSelectedFilter[13]) {
			same_league = "1";
		}else {
			same_league = "0";

		}
		
		// Emptying both lists and the count before the request keeps the list from showing stale
		// rows while the footer spinner is up.
		mLoadedCount = 0;
		
		mFriendsSearch.friend_list.clear();
		mFriendsSearchBackup.friend_list.clear();
		mListAdapter.notifyDataSetChanged();
		showFooterProgress();

		addItemsFriendsSearchByCondition();
	}

	private void removeString(String str, String removeStr) {
		try {
			str.replace(str, "," + removeStr);
			str.replace(str, removeStr);
		} catch (Exception e) {
		}
	}
	

	
	
	/**
	 * Resets every search parameter to empty, so a following createSeachCondition starts its comma
	 * lists from nothing.
	 */
	private void clearSeachCondition() {
		same_league = "";
		same_homeshop = "";
		same_club = "";
		gender = "";
		age_range = "";
		class_names = "";
	}
	
	/**
	 * Default search that sends every filter value enabled; used on start, after /groups/show, and
	 * by the refresh menu item.
	 */
	private void addItemsFriendsSearch() {
		mLockList = true;
		
        final Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
		// Channel invites exclude the channel's members; group invites exclude the group's members
		// only when a group id was passed.
		if (mType.equals("friend") == true) {
			params.put("except_channel_id", ""+mExceptionChannelID); 
		}
		else {
			if (mExceptionGroupID != 0) {
				params.put("except_group_id", ""+mExceptionGroupID); 
			}
		}

		params.put("same_league", "1");
		params.put("same_homeshop", "1");
		params.put("same_club", "1");
		params.put("gender", "m,f");
		params.put("age_range", "20,30,40,50");
		params.put("class_names", "c,b,a,gm");
       
        Webservice.requestObjectRemoteWeb(this, params, this, "/friends/search", null, null, false);
	}
	
	/**
	 * Same request as addItemsFriendsSearch but sends only the nonempty condition strings built by
	 * createSeachCondition.
	 */
	private void addItemsFriendsSearchByCondition() {
		mLockList = true;
		final Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);

		if (mType.equals("friend") == true) {
			params.put("except_channel_id", ""+mExceptionChannelID); 
		}
		else {
			if (mExceptionGroupID != 0) {
				params.put("except_group_id", ""+mExceptionGroupID); 
			}
		}

		if (same_league !="") {
			params.put("same_league", same_league);
		}
		if (same_homeshop !="") {
			params.put("same_homeshop", same_homeshop);
		}
		if (same_club !="") {
			params.put("same_club", same_club);
		}
		if (gender !="") {
			params.put("gender", gender);
		}
		if (age_range !="") {
			params.put("age_range", age_range);
		}
		if (class_names !="") {
			params.put("class_names", class_names);
		}
		// API実行
		Webservice.requestObjectRemoteWeb(this, params, this,
				"/friends/search", null, null, false);
	}
	
	
	/**
	 * Copies the visible row at index member into a new _MemberInfo flagged as a request member,
	 * so later filtering of the row lists does not change the selection.
	 */
	private void addInviteRequestMemebr(int member) {
		_MemberInfo invitationRequest = new _MemberInfo();
		invitationRequest.account_id = mFriendsSearch.friend_list.get(member).account_id;
		invitationRequest.name = mFriendsSearch.friend_list.get(member).name;
		invitationRequest.status = mFriendsSearch.friend_list.get(member).status;
		invitationRequest.thumbnail_url = mFriendsSearch.friend_list.get(member).thumbnail_url;
		invitationRequest.medium_thumbnail_url = mFriendsSearch.friend_list.get(member).medium_thumbnail_url;
		invitationRequest.image_url = mFriendsSearch.friend_list.get(member).image_url;
		invitationRequest.is_request_member = true;
		mInvitationRequest.add(invitationRequest);
	}
	
	/**
	 * Fetches the group so its pending request list can be preselected; the reply goes to
	 * onReceiveCompleted.
	 */
	private void requestGroupsShow() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("group_id", ""+mExceptionGroupID); 
		Webservice.requestObjectRemoteWeb(this, params, this,
				"/groups/show", null, null, false);
	}
	
	
	/**
	 * Removes only the first entry with the given account_id; the break also keeps the loop from
	 * reading past the shrunken list.
	 */
	private void removeInviteRequestMemeber(String account_id) {
		if (mInvitationRequest.size() > 0) {
			int invitationCount = mInvitationRequest.size(); 

			for (int i = 0; i < invitationCount; i++) {
				if (mInvitationRequest.get(i).account_id.equals(account_id) == true) {
					mInvitationRequest.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Sends one group request for all ids in mMembers; nothing is sent when mMembers is null or
	 * empty.
	 */
	private void requestGroupRequestsCreate() {
		
		if (mMembers != null ) {
			if (mMembers.length() > 0) {
				mLockList = true;
				
				final Map<String, String> params = new HashMap<String, String>();
				params.put("session_key", G.getInstance().session.session_key);
				params.put("account_id", mMembers); 
				params.put("group_id", ""+mExceptionGroupID); 
				
				Webservice.requestObjectRemoteWeb(this, params, this,
						"/group_requests/create", null, null, false);
			}
		}
	}
	
	/**
	 * Asks the server to create a group from the channel, inviting the given comma-joined account
	 * ids.
	 */
	private void requestInviteOtherFriendsFromFriend(String members) {
		mLockList = true;
		final Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", ""+mExceptionChannelID); 
		params.put("inviting", members); 
		Webservice.requestObjectRemoteWeb(this, params, this,
				"/groups/create/by-channel", null, null, false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		// From group editing, the selection replaces GroupEdit's request list and the caller gets
		// RESULT_OK; otherwise the selection is sent to the server.
		case R.id.right_btn:
			if (mWhereIsFrom.equals("group_edit") == true) {
				GroupEdit.mGroupsShow.request.clear();
				if (mInvitationRequest.size() > 0) {
					GroupEdit.mGroupsShow.request.addAll(mInvitationRequest);
					// header_check 3 on the first entry marks the list for GroupEdit, matching the
					// 0 reset applied on load.
					GroupEdit.mGroupsShow.request.get(0).header_check = 3; 
				}
				setResult(RESULT_OK, null);
			}
			else {
				mMembers = "";
				int requestInvitationCount = mInvitationRequest.size(); 
				
				// With no selection, nothing is sent and the screen just closes.
				if (requestInvitationCount > 0) {
					for (int i = 0; i < requestInvitationCount; i++) {
						mMembers += mInvitationRequest.get(i).account_id;
						if (i+1 != requestInvitationCount) {
							mMembers += ",";
						}
					}
					L.d(TAG,"members = "+mMembers);
					if (mType.equals("friend") == true) {
						requestInviteOtherFriendsFromFriend(mMembers);
					}
					else {
						requestGroupRequestsCreate();
					}
				}
			}
			// The activity finishes right after the request is sent, so replies may arrive after
			// onDestroy has cleared the lists.
			finish();
			break;
		case R.id.bt_search_cancel:
			
			((Button)findViewById(R.id.bt_search_cancel)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.bg_search_right_part)).setBackgroundResource(R.drawable.bg_search_bar_3);
			// Clearing the text also runs the watcher, and the lines that follow then restore
			// every row from the backup.
			mEditText.setText("");
			mFriendsSearch.friend_list.clear();
			mFriendsSearch.friend_list.addAll(mFriendsSearchBackup.friend_list);
			mLoadedCount = mFriendsSearch.friend_list.size();
			mListAdapter.notifyDataSetChanged();
			// キーボード隠す
		    InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0); 
					
			break;
		case R.id.btn_filter:
			// Only paid users get the filter dialog; others are offered the registration page in a
			// browser with the session key appended.
			if (G.getInstance().isPaidUser() == true) {
				filternDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						this.getString(R.string.home_paid_member_only))
						.setCancelable(true)
						.setPositiveButton(
								getString(R.string.paid_reg),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {

										dialog.dismiss();
										// The flag is set before leaving the app, for other
										// screens to read when the user returns.
										G.getInstance().is_need_iap = true;
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(Webservice.MWEB_REGISTER
																+ G.getInstance().session.session_key)));
									}
								})
						.setNegativeButton(
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header and position mLoadedCount + 1 is the footer, so with 5 rows
		// only positions 1 to 5 act and map to indices 0 to 4.
		if (position > 0 && mLoadedCount != position - 1) {
			int member = position - 1;
			ImageView img_checkbox = (ImageView) view.findViewById(R.id.img_checkbox); 

			// The check flag is flipped on the row object and the checkbox image is changed in
			// place, without redrawing the whole list.
			if (mFriendsSearch.friend_list.get(member).check == false) {
				mFriendsSearch.friend_list.get(member).check = true;
				img_checkbox.setBackgroundResource(R.drawable.btn_check_on); 
				addInviteRequestMemebr(member);
			}
			else {
				mFriendsSearch.friend_list.get(member).check = false;
				img_checkbox.setBackgroundResource(R.drawable.btn_check_off);
				removeInviteRequestMemeber(mFriendsSearch.friend_list.get(member).account_id);
			}
			
			if (mInvitationRequest.size() > 0) {
				int requestInvitationCount = mInvitationRequest.size(); 
				for (int i = 0; i < requestInvitationCount; i++) {
					L.e(TAG,"["+i+"] mInvitationRequest.name= "+mInvitationRequest.get(i).name);
				}
			}
			
		}
	}
	
	@Override
	public void onReceiveCompleted(String api, Object response) {
		// A search reply replaces both row lists with the same objects, clears all check flags,
		// then checks every row whose account_id is already in mInvitationRequest.
		if (api.equals("/friends/search") == true) {
			mLockList = false;
			// After onDestroy these are null, so a late reply is ignored.
			if (mFriendsSearch != null && mFriendsSearch.friend_list != null) {
				FriendsSearch responseObj = (FriendsSearch)response;
				// An empty reply leaves the old rows in place and shows the "no friends" footer.
				if (responseObj.friend_list.size() > 0) {
					hideFooterProgress();
					mFriendsSearch.friend_list.clear();
					mFriendsSearch.friend_list.addAll(responseObj.friend_list);
					// Filter時、バックアップ用したい。
					mFriendsSearchBackup.friend_list.clear();
					mFriendsSearchBackup.friend_list.addAll(mFriendsSearch.friend_list);
					
					mLoadedCount = mFriendsSearch.friend_list.size();

					
					for (int i = 0; i < mLoadedCount; i++) {
						mFriendsSearch.friend_list.get(i).check = false;
						mFriendsSearchBackup.friend_list.get(i).check = false;
					}

					
					
					int requestInvitationCount = mInvitationRequest.size(); 
					for (int i = 0; i < requestInvitationCount; i++) {
						String invitationId = mInvitationRequest.get(i).account_id;
						
						
						for (int j = 0; j < mLoadedCount; j++) {
							if (mFriendsSearch.friend_list.get(j).account_id.equals(invitationId) == true) {
								mFriendsSearch.friend_list.get(j).check = true;
								mFriendsSearchBackup.friend_list.get(j).check = true;
								break;
							}
						}
					}
					
					// The adapter count was updated above, before this redraw.
					mListAdapter.notifyDataSetChanged();
					txt_header_session_bar.setText(getString(R.string.talk_friend_open)+mLoadedCount+getString(R.string.talk_fcount));
				}
				else {
					showFooterNoItemsMessage();
					L.v(TAG,"responseObj.friend_list.size() = 0");

				}
				L.v(TAG,"onReceiveCompleted - API_FRIENDS_SEARCH");
			}
		}
		else if (api.equals("/groups/show") == true) {
			GroupsShow responseObj = (GroupsShow)response;
			// After onDestroy this is null, so a late response is dropped.
			if (mInvitationRequest == null) return;
			 
			// The group's pending requests are added as preselected invitations, and then the
			// default search is started.
			if (mType.equals("group") == true && responseObj.request != null) {
				int requestCount = responseObj.request.size();
				if ( requestCount > 0 ) {
					mInvitationRequest.addAll(responseObj.request);
					for (int i = 0; i < requestCount; i++) {
						mInvitationRequest.get(i).header_check = 0;				
					}
				}
			}
			addItemsFriendsSearch();
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// Any failed call clears the busy flag, hides the footer and shows the error code and
		// message in a toast.
		mLockList = false;
		api.equals("/friends/search");
		hideFooterProgress();
		
		Toast.makeText(this, "errcode: " + errcode + ", " + msg, Toast.LENGTH_SHORT).show();
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	 * Shows a multi-choice dialog bound to mSelectedFilter, so the dialog writes each tick
	 * straight into the array.
	 */
	private void filternDialog() {
		
		// 条件を全て初期化する
		clearSeachCondition();

		CharSequence items[] = new CharSequence[] { 
				getString(R.string.talk_search_01), 
				getString(R.string.talk_search_02),
				getString(R.string.talk_search_03), 
				getString(R.string.talk_search_04),
				getString(R.string.talk_search_05), 
				getString(R.string.talk_search_06),
				getString(R.string.talk_search_07), 
				getString(R.string.talk_search_08),
				getString(R.string.talk_search_09), 
				getString(R.string.talk_search_10),
				getString(R.string.talk_search_11), 
				getString(R.string.talk_search_12),
				getString(R.string.talk_search_13),
				getString(R.string.talk_search_14)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.talk_search_condition_setting))
				.setMultiChoiceItems(items, mSelectedFilter,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Ticking item 0 sets every other item to the same state, in the
								// array and in the dialog's list view.
								if (which == 0) {
									int count = items.length;
									for (int i = 1; i < count; i++) {
										mSelectedFilter[i] = isChecked;
										((AlertDialog) dialog).getListView()
												.setItemChecked(i, isChecked);
									}
								}
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// OK builds the conditions from the current ticks and runs the
								// filtered search.
								createSeachCondition();
								dialog.dismiss();

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Cancel sets every filter back to on and still runs a search, so
								// the list returns to the unfiltered result.
								for (int i = 0; i < mSelectedFilter.length; i++) {
									mSelectedFilter[i] = true;
								}

								createSeachCondition();

								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The footer is shared by three states: spinner, "no friends" text, and hidden.
	 */
	private void showFooterProgress() {
		ProgressBar footer_progress_icon = (ProgressBar) this.findViewById(R.id.footer_progress_icon); 
		footer_progress_icon.setVisibility(View.VISIBLE);
		
		TextView footer_no_data = (TextView) this.findViewById(R.id.footer_no_data); 
		footer_no_data.setVisibility(View.GONE);
		
		FrameLayout footer_loading = (FrameLayout) this.findViewById(R.id.footer_loading); 
		footer_loading.setVisibility(View.VISIBLE);
	}

	private void showFooterNoItemsMessage() {
		ProgressBar footer_progress_icon = (ProgressBar) this.findViewById(R.id.footer_progress_icon); 
		footer_progress_icon.setVisibility(View.GONE);
		
		TextView footer_no_data = (TextView) this.findViewById(R.id.footer_no_data); 
		footer_no_data.setText(this.getString(R.string.talk_no_searched_friends));
		footer_no_data.setVisibility(View.VISIBLE);
		
		FrameLayout footer_loading = (FrameLayout) this.findViewById(R.id.footer_loading); 
		footer_loading.setVisibility(View.VISIBLE);
	}

	private void hideFooterProgress() {
		FrameLayout footer_loading = (FrameLayout) this.findViewById(R.id.footer_loading); 
		footer_loading.setVisibility(View.GONE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	
	/**
	 * Refresh resets every filter, clears the rows and reruns the default search, but only when no
	 * request is in flight.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.update:
			if (mLockList == false) {
				mLockList = false;
				mLoadedCount = 0;
				
				
				int selectFilterCount = mSelectedFilter.length;
				for (int i = 0; i < selectFilterCount; i++) {
					mSelectedFilter[i] = true;
				}

				clearSeachCondition();
				// The adapter is attached again before the rows are cleared and reloaded.
				mListView.setAdapter(mListAdapter);
				showFooterProgress();
				
				mFriendsSearch.friend_list.clear();
				mListAdapter.notifyDataSetChanged();
				
				addItemsFriendsSearch();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Draws rows from mFriendsSearch; the count comes from mLoadedCount, and the header and footer
	 * rows are added by the ListView.
	 */
	private class ListAdapter extends BaseAdapter  {

	    int mLayout;
		public ListAdapter(int layout) {
	        mLayout = layout;

		}

		public int getCount() {
			return mLoadedCount;
		}

		/**
		 * Items are returned as their position; callers look up rows in mFriendsSearch instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New row views get a ViewHolder in their tag, so reused views skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater= LayoutInflater.from(MemberInviteAdd.this);
				convertView = inflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.img_checkbox = (ImageView) convertView.findViewById(R.id.img_checkbox);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A failure while binding one row is caught and shown as a toast instead of stopping
			// the list.
			try {
				mImageLoader.DisplayImage(mFriendsSearch.friend_list.get(position).thumbnail_url, holder.img_photo, 0);
				holder.txt_name.setText(mFriendsSearch.friend_list.get(position).name);

 				// The checkbox is drawn from the row's check flag, so checked rows keep their
 				// state while scrolling.
 				if(mFriendsSearch.friend_list.get(position).check == false) {
					holder.img_checkbox.setBackgroundResource(R.drawable.btn_check_off); 
				}
				else {
					holder.img_checkbox.setBackgroundResource(R.drawable.btn_check_on); 
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MemberInviteAdd.this, "Error: MemberInviteAdd: getView", Toast.LENGTH_LONG).show();
			}
			return convertView;
		}
	}

	private final class ViewHolder {
		ImageView img_photo;
		TextView  txt_name;
		ImageView img_checkbox;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallow a long press of the menu key
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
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

		// These are nulled so the reply handlers' null checks drop replies that arrive after the
		// screen is gone.
		mInvitationRequest = null;
		mFriendsSearch.friend_list = null;
		mFriendsSearch = null;
		mFriendsSearchBackup.friend_list = null;
		mFriendsSearchBackup = null;
		mImageLoader = null;
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	
	

}
