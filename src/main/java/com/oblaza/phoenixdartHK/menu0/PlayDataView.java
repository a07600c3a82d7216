/*
 * Shows the signed-in player's dart play data in a header (avatar, name, style, class, rank,
 * title, rating, PPD and MPR with change arrows), with a three-tab player list below it for the
 * home shop, the home club and friends. At startup requestCardsPrimary runs, and its
 * /cards/primary reply sets mRFID, mShopID and mClubID before it requests the current tab's list
 * and the shop and club details. Every list request therefore waits on that first reply. All
 * replies come back through onReceiveCompleted or onReceiveFailed, which fill the three Playnavi
 * holders and set mLoadedCount, the single row count ListAdapter reports for whichever list mMode
 * selects. Switching tabs, returning from a chat and the update menu item each clear the list and
 * request it again.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MobileWebNaviView;
import com.oblaza.phoenixdartHK.MobileWebSimpleView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.CardsPrimary;
import com.oblaza.phoenixdartHK.apis.ClubsShow;
import com.oblaza.phoenixdartHK.apis.PlaynaviClub;
import com.oblaza.phoenixdartHK.apis.PlaynaviFriend;
import com.oblaza.phoenixdartHK.apis.PlaynaviShop;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Shop;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.Emoticon;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click listener for the header buttons and tabs, its own list item
 * listener, and the callback for every Webservice request it sends. onClick therefore dispatches
 * on view id and onReceiveCompleted on the API path string.
 */
public class PlayDataView
	extends Activity
	implements Webservice.OnApiResponseListener, View.OnClickListener, AdapterView.OnItemClickListener {
	protected static String TAG = "PlayDataView";
	/**
	 * These request codes let onActivityResult tell a return from the profile screen (100) from a
	 * return from a chat (101).
	 */
	private static final int CARD_PROFILE = 100;
	private static final int FROM_PLAYNAVI_TO_CHAT = 101;
	
	private Button mBtnTabHomeshop;
	private Button mBtnTabClub;
	private Button mBtnTabFriend;
	private ImageLoader mImageLoader;

	/**
	 * Shown by requestCardsPrimary; the first reply of any API, success or failure, dismisses it.
	 */
	private CustomProgressDialog mCpd = null;
	/**
	 * Card id from /cards/primary. It stays null until that reply arrives, and while it is null
	 * every list request and most header buttons do nothing.
	 */
	private String mRFID = null;
	private String mPhotoUrl;
	private String mNickname;
	private String mProfile;
	private String mShopName;
	private String mShopAddress;
	private double mLatitude;
	private double mLongitude;
	private String mImageUrl;
	private ListView mListView;
	private ListAdapter mListAdapter;
	private boolean mIsOpenProfile;
	/**
	 * Tab selectors: 1 is the home shop, 2 the club, 3 friends. mMode picks which Playnavi holder
	 * ListAdapter and onItemClick read.
	 */
	private final int MODE_TAB_1 = 1;
	private final int MODE_TAB_2 = 2;
	private final int MODE_TAB_3 = 3;
	private int mMode = MODE_TAB_1;
	private boolean mIsVsShop;
	private boolean mIsNewShop;
	private boolean mIsVssShop;
	private int mFirstVisibleItemTab1 = 0;
	private int mFirstVisibleItemTab2 = 0;
	private int mFirstVisibleItemTab3 = 0;
	/**
	 * While a tab's flag is set, switching to that tab keeps its current rows instead of clearing
	 * them and requesting them again. Each playnavi reply sets its own flag back to false.
	 */
	private boolean mLockListTab1 = false;
	private boolean mLockListTab2 = false;
	private boolean mLockListTab3 = false;
	/**
	 * Home shop and club ids from /cards/primary. They are 0 until that reply, and the request
	 * helpers send nothing for an id that is not above 0.
	 */
	private int mShopID = 0;
	private int mClubID = 0;
	/**
	 * Row count returned by ListAdapter.getCount, shared by all three tabs. It must match the size
	 * of the list mMode selects. Otherwise getView indexes a list of a different size, and its
	 * catch leaves those rows with stale content.
	 */
	private int mLoadedCount;
	/**
	 * Row holders, one per tab. Their players lists are created in onCreate and afterwards are
	 * only cleared or refilled, never replaced.
	 */
	private PlaynaviShop mPlaynaviShop;
	private PlaynaviClub mPlaynaviClub;
	private PlaynaviFriend mPlaynaviFriend;
	/**
	 * Names and news from /shops/show and /clubs/show. Each keeps its last non-empty value, so an
	 * empty reply does not blank it, and the tab setups read these fields for the title row and
	 * the slide text.
	 */
	private String mNewsShop = null;
	private String mNewsClub = null;
	private String mHomeShop = null;
	private String mHomeClub = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m0_playdata);

		G.getInstance();
		G.mActivity = this;
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.pd_playdata));
		Button backButton =  (Button) findViewById(R.id.left_btn);
		backButton.setOnClickListener(this);

		mImageLoader = new ImageLoader(this);
		LayoutInflater inflater =	(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The adapter is given only the row layout id; it inflates that layout itself whenever the
		// list needs a new row view.
		mListAdapter = new ListAdapter(R.layout.m0_playnavi_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		// The header takes list position 0, so player i appears at position i+1, which onItemClick
		// offsets by one. The footer follows the last player row.
		mListView.addHeaderView(inflater.inflate(R.layout.m0_playdata_header, null));
		mListView.addFooterView(inflater.inflate(R.layout.m0_playdata_footer, null));
		mListView.setAdapter(mListAdapter);

		Button btn_avatar = (Button) findViewById(R.id.btn_avatar);
		btn_avatar.setOnClickListener(this);

		//ソーシャルなし
		FrameLayout layout_social = (FrameLayout) findViewById(R.id.layout_social);
		// The social frame gets a listener but is hidden at once, so it never shows on this
		// screen.
		layout_social.setOnClickListener(this);
		layout_social.setVisibility(View.GONE);

		//スタイル
		Button btn_style = (Button) findViewById(R.id.btn_style);
		btn_style.setOnClickListener(this);
		//クラス
		Button btn_class = (Button) findViewById(R.id.btn_class);
		btn_class.setOnClickListener(this);
		//ランク
		Button btn_rank = (Button) findViewById(R.id.btn_rank);
		btn_rank.setOnClickListener(this);
		//称号
		Button btn_title = (Button) findViewById(R.id.btn_title);
		btn_title.setOnClickListener(this);
		//レイティング
		Button btn_rating = (Button) findViewById(R.id.btn_rating);
		btn_rating.setOnClickListener(this);
		//PPD
		Button btn_ppd = (Button) findViewById(R.id.btn_ppd);
		btn_ppd.setOnClickListener(this);
		//MPR
		Button btn_mpr = (Button) findViewById(R.id.btn_mpr);
		btn_mpr.setOnClickListener(this);

		//タイトルバーのスライド
		TextView txt_slide = (TextView) findViewById(R.id.txt_slide);
		// A limit of -1 repeats the marquee without end, and a TextView marquee scrolls only while
		// the view is selected.
		txt_slide.setMarqueeRepeatLimit(-1);
		txt_slide.setSelected(true);

		//プレイナビ
		mBtnTabHomeshop = (Button) findViewById(R.id.btn_tab_homeshop);
		mBtnTabHomeshop.setOnClickListener(this);
		// The home shop tab starts bold to match the initial mMode of MODE_TAB_1; the setupTab
		// methods set the full tab styling later.
		mBtnTabHomeshop.setTypeface(null, Typeface.BOLD);
		mBtnTabClub = (Button) findViewById(R.id.btn_tab_club);
		mBtnTabClub.setOnClickListener(this);
		mBtnTabFriend = (Button) findViewById(R.id.btn_tab_friend);
		mBtnTabFriend.setOnClickListener(this);
		//HomeShop or Club
		Button btn_homeshop = (Button) findViewById(R.id.btn_homeshop);
		// The same button reads "CLUB" on the club tab; setupTabHomeShop sets this label back when
		// tab 1 is shown again.
		btn_homeshop.setText("Home\nShop");
		btn_homeshop.setOnClickListener(this);

		// The holders and their lists exist before any request goes out, so onReceiveCompleted,
		// getView and the tab setups can call clear(), addAll() and get() on players without null
		// checks.
		mPlaynaviShop = new PlaynaviShop();
		mPlaynaviShop.players = new ArrayList<>();
		mPlaynaviClub = new PlaynaviClub();
		mPlaynaviClub.players = new ArrayList<>();
		mPlaynaviFriend = new PlaynaviFriend();
		mPlaynaviFriend.players = new ArrayList<>();

		// Starts the chain: the /cards/primary reply sets mRFID and the home ids, then requests
		// the list for the current tab.
		requestCardsPrimary();
	}

	/************************************************************************************************/
	/*** API																							   */
	/************************************************************************************************/
	private void requestCardsPrimary(){
		// Shows the blocking progress dialog; the top of onReceiveCompleted or onReceiveFailed
		// dismisses it.
		mCpd = CustomProgressDialog.show(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		// The reply is delivered to onReceiveCompleted under the path string passed here, and that
		// string is the key the handler dispatches on.
		Webservice.requestObjectRemoteWeb(this, params, this, "/cards/primary", null, null, false);
	}

	private void addItemsPlaynaviShop(int shop_id){
		// Nothing is sent until mRFID is known and the shop id is positive. The footer then stays
		// in whatever state the caller left it.
		if(mRFID!=null && shop_id>0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("rfid", mRFID);
			params.put("shop_id", ""+shop_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/playnavi/shop", null, null, false);
		}
	}

	private void addItemsPlaynaviClub(int club_id){
		// Same guard as the shop list: a card id and a club id above 0 are both required.
		if(mRFID!=null && club_id>0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("rfid", mRFID);
			params.put("club_id", ""+club_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/playnavi/club", null, null, false);
		}
	}

	private void addItemsPlaynaviFriend(){
		// The friend list needs only the card id and no shop or club id, so it can load even
		// without a home shop or club.
		if(mRFID!=null){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("rfid", mRFID);
			Webservice.requestObjectRemoteWeb(this, params, this, "/playnavi/friend", null, null, false);
		}
	}

	private void requestShopsShow(int shop_id){
		// Sends only shop_id and no session key. The reply fills the home shop name and news and
		// updates the title row directly.
		if(shop_id>0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("shop_id", ""+shop_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/shops/show", null, null, false);
		}
	}

	private void requestClubsShow(int club_id){
		//ホームクラブがあれば
		if(club_id>0 && G.getInstance().session!=null){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("club_id", ""+club_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/clubs/show", null, null, false);
		}
	}

	/************************************************************************************************/
	/*** API																					   */
	/************************************************************************************************/
	private void requestSession(){
		// This and requestProfileMine pass null as the first Webservice argument where the other
		// requests pass this. onReceiveCompleted hands their replies to sessionCopy and
		// profileMineCopy on G.getInstance().
		if(G.getInstance().session!=null){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(null, params, this, "/session", null, null, false);
		}
	}

	private void requestProfileMine(){
		if(G.getInstance().session!=null){
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(null, params, this, "/profile/mine", null, null, false);
		}
	}

	/************************************************************************************************/
	/*** onChikced																					   */
	/************************************************************************************************/
	public void onClick(View v) {
		// Each action that opens another screen checks mRFID, so taps made before /cards/primary
		// has returned a card are ignored.
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.btn_homeshop:
			// One button opens the shop detail page on tab 1 and the club detail page on tab 2.
			// Each URL ends with the session key.
			if(G.getInstance().session!=null && mRFID!=null){
				Intent intent = new Intent(this, MobileWebNaviView.class);
				if(mMode==MODE_TAB_1){
					intent.putExtra("URL", Webservice.WEB_MY_SHOP_DETAIL + G.getInstance().session.session_key);
				}
				else if(mMode==MODE_TAB_2){
					intent.putExtra("URL", Webservice.WEB_MY_CLUB_DETAIL + G.getInstance().session.session_key);
				}
				startActivity(intent);
			}
			break;
		case R.id.btn_avatar:
			if(mRFID!=null){
				Intent intent = new Intent(this, MyProfileView.class);
				intent.putExtra("PHOTO_URL", mPhotoUrl);
				intent.putExtra("NICKNAME", mNickname);
				intent.putExtra("INTRODUCE", mProfile);
				intent.putExtra("IS_OPEN", mIsOpenProfile);
				// IS_AVATAR is true only when isAccountType holds and the session's use_avatar is
				// set. onReceiveCompleted uses the same test to choose the header photo.
				if(G.getInstance().isAccountType() && G.getInstance().session.use_avatar){
					intent.putExtra("IS_AVATAR", true);
				}
				else{
					intent.putExtra("IS_AVATAR", false);
				}
				// Started for a result so that onActivityResult can show the changed nickname and
				// fetch the card again.
				startActivityForResult(intent, CARD_PROFILE);
			}
			break;
		case R.id.btn_style:
			if(mRFID!=null && G.getInstance().session!=null){
				Intent intent = new Intent(this, MobileWebNaviView.class);
				intent.putExtra("URL", Webservice.WEB_STYLE + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_rating:
			if(mRFID!=null){
				// STYLE values 1, 2 and 3 go with the rating, PPD and MPR graph URLs. These URLs
				// end with the card id rather than the session key.
				Intent intent = new Intent(this, StatPopupDialog.class);
				intent.putExtra("STYLE", 1);
				intent.putExtra("URL", Webservice.WEB_GRAPH_RATING + mRFID);
				startActivity(intent);
			}
			break;
		case R.id.btn_ppd:
			if(mRFID!=null){
				Intent intent = new Intent(this, StatPopupDialog.class);
				intent.putExtra("STYLE", 2);
				intent.putExtra("URL", Webservice.WEB_GRAPH_PPD + mRFID);
				startActivity(intent);
			}
			break;
		case R.id.btn_mpr:
			if(mRFID!=null){
				Intent intent = new Intent(this, StatPopupDialog.class);
				intent.putExtra("STYLE", 3);
				intent.putExtra("URL", Webservice.WEB_GRAPH_MPR + mRFID);
				startActivity(intent);
			}
			break;
		case R.id.btn_class:
			if(mRFID!=null && G.getInstance().session!=null){
				Intent intent = new Intent(this, MobileWebSimpleView.class);
				intent.putExtra("TITLE", "CLASS");
				// The class page gets the session key plus the profile's account_id. The title
				// page below fills the same account_id parameter from session.login_id instead.
				intent.putExtra("URL", Webservice.WEB_CLASS + G.getInstance().session.session_key + "&account_id=" + G.getInstance().profile.account_id);
				startActivity(intent);
			}
			break;
		case R.id.btn_rank:
			if(mRFID!=null  && G.getInstance().session!=null){
				Intent intent = new Intent(this, MobileWebSimpleView.class);
				intent.putExtra("TITLE", getString(R.string.pd_versus_data));
				intent.putExtra("URL", Webservice.WEB_RANK + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_title:
			if(mRFID!=null  && G.getInstance().session!=null){
				Intent intent = new Intent(this, MobileWebSimpleView.class);
				intent.putExtra("TITLE", "TITLE");
				intent.putExtra("URL", Webservice.WEB_TITLE + G.getInstance().session.session_key + "&account_id=" + G.getInstance().session.login_id);
				startActivity(intent);
			}
			break;

		case R.id.btn_tab_homeshop:
			// Tapping the tab already shown does nothing, so the list is not fetched again.
			if(mMode!=MODE_TAB_1){
				mMode = MODE_TAB_1;
				setupTabHomeShop();
			}
			break;
		case R.id.btn_tab_club:
			if(mMode!=MODE_TAB_2){
				mMode = MODE_TAB_2;
				setupTabClub();
			}
			break;
		case R.id.btn_tab_friend:
			if(mMode!=MODE_TAB_3){
				mMode = MODE_TAB_3;
				setupTabFriend();
			}
			break;
		}
	}

	/**
	 * Restyles the tabs with the home shop tab selected (0xff0276E6 text, bold) and the others
	 * white and normal. It reloads the list unless mLockListTab1 is set, then fills the title row
	 * and slide text from the cached mHomeShop and mNewsShop.
	 */
	private void setupTabHomeShop(){
		mBtnTabHomeshop.setBackgroundResource(R.drawable.selector_bt_tab_selected);
		mBtnTabClub.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabFriend.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabHomeshop.setTextColor(0xff0276E6);
		mBtnTabClub.setTextColor(0xffFFFFFF);
		mBtnTabFriend.setTextColor(0xffFFFFFF);
		mBtnTabHomeshop.setTypeface(null, Typeface.BOLD);
		mBtnTabClub.setTypeface(null, Typeface.NORMAL);
		mBtnTabFriend.setTypeface(null, Typeface.NORMAL);
		mBtnTabHomeshop.setText("Home Shop");
		mBtnTabClub.setText("Club");
		mBtnTabFriend.setText("Friend");

		// The rows are cleared and mLoadedCount zeroed before notifyDataSetChanged. This keeps
		// getCount from pointing past the emptied list while the new request is in flight.
		if(!mLockListTab1){
			mPlaynaviShop.name = "";
			mPlaynaviShop.players.clear();
			mLoadedCount = 0;
			mListAdapter.notifyDataSetChanged();
			if(mRFID==null){
				showFooterNoData();
			}
			else{
				showFooterProgress();
				addItemsPlaynaviShop(mShopID);
			}
		}

		TextView txt_home_name = (TextView) findViewById(R.id.txt_home_name);
		TextView txt_slide = (TextView) findViewById(R.id.txt_slide);
		// For a shop id of 5, the name row is hidden and the fixed no-homeshop and make-homeshop
		// strings are shown, whatever name or news is cached.
		if(mShopID!=5){
			//タイトル(店名)
			LinearLayout layout_home_name = (LinearLayout) findViewById(R.id.layout_home_name);
			layout_home_name.setVisibility(View.VISIBLE);
			if(mHomeShop!=null && mHomeShop.length()>0){
				txt_home_name.setText(mHomeShop);
			}
			else{
				txt_home_name.setText(getString(R.string.pd_no_homeshop));
			}
			// Slide text priority: the news if there is any, else blank when a shop name exists,
			// else the make-homeshop prompt. For example, a cached name with null news gives an
			// empty slide.
			if(mNewsShop!=null && mNewsShop.length()>0){
				txt_slide.setText(mNewsShop);
			}
			else{
				if(mHomeShop!=null && mHomeShop.length()>0){
					txt_slide.setText("");
				}
				else{
					txt_slide.setText(getString(R.string.pd_make_homeshop));
				}
			}
		}
		else{
			LinearLayout layout_home_name = (LinearLayout) findViewById(R.id.layout_home_name);
			layout_home_name.setVisibility(View.GONE);
			txt_home_name.setText(getString(R.string.pd_no_homeshop));
			txt_slide.setText(getString(R.string.pd_make_homeshop));
		}

		// The friend tab hides linearLayout2, so both the shop and club tabs must show it again
		// and relabel the shared button.
		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		linearLayout2.setVisibility(View.VISIBLE);
		Button btn_homeshop = (Button) findViewById(R.id.btn_homeshop);
		btn_homeshop.setText("Home\nShop");
	}

	/**
	 * Club counterpart of setupTabHomeShop: it restyles the tabs, reloads the club list unless
	 * mLockListTab2 is set, and fills the title row and slide from mHomeClub and mNewsClub.
	 */
	private void setupTabClub(){
		mBtnTabHomeshop.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabClub.setBackgroundResource(R.drawable.selector_bt_tab_selected);
		mBtnTabFriend.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabHomeshop.setTextColor(0xffFFFFFF);
		mBtnTabClub.setTextColor(0xff0276E6);
		mBtnTabFriend.setTextColor(0xffFFFFFF);
		mBtnTabHomeshop.setTypeface(null, Typeface.NORMAL);
		mBtnTabClub.setTypeface(null, Typeface.BOLD);
		mBtnTabFriend.setTypeface(null, Typeface.NORMAL);
		mBtnTabHomeshop.setText("Home Shop");
		mBtnTabClub.setText("Club");
		mBtnTabFriend.setText("Friend");

		if(!mLockListTab2){
			mPlaynaviClub.name = "";
			mPlaynaviClub.players.clear();
			mLoadedCount = 0;
			mListAdapter.notifyDataSetChanged();
			// The club list needs a positive club id and a card. If either is missing, the footer
			// shows the no-data message, worded by showFooterNoData.
			if(mClubID>0 && mRFID!=null){
				showFooterProgress();
				addItemsPlaynaviClub(mClubID);
			}
			else{
				showFooterNoData();
			}
		}

		LinearLayout layout_home_name = (LinearLayout) findViewById(R.id.layout_home_name);
		layout_home_name.setVisibility(View.VISIBLE);
		TextView txt_home_name = (TextView) findViewById(R.id.txt_home_name);
		// With no cached club name, the whole name row is hidden instead of showing a placeholder,
		// unlike the shop tab.
		if(mHomeClub!=null && mHomeClub.length()>0){
			txt_home_name.setText(mHomeClub);
		}
		else{
			layout_home_name.setVisibility(View.GONE);
		}

		TextView txt_slide = (TextView) findViewById(R.id.txt_slide);
		if(mNewsClub!=null && mNewsClub.length()>0){
			txt_slide.setText(mNewsClub);
		}
		else{
			if(mHomeClub!=null && mHomeClub.length()>0){
				txt_slide.setText("");
			}
			else{
				// The make-homeclub prompt appears only when there is neither club news nor a club
				// name.
				txt_slide.setText(getString(R.string.pd_make_homeclub));
			}
		}

		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		linearLayout2.setVisibility(View.VISIBLE);
		Button btn_homeshop = (Button) findViewById(R.id.btn_homeshop);
		btn_homeshop.setText("CLUB");
	}

	/**
	 * Friend tab: the name row is hidden, the slide text is blanked and linearLayout2 is hidden,
	 * so only the tabs and the list remain.
	 */
	private void setupTabFriend(){
		mBtnTabHomeshop.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabClub.setBackgroundResource(R.drawable.selector_bt_tab);
		mBtnTabFriend.setBackgroundResource(R.drawable.selector_bt_tab_selected);
		mBtnTabHomeshop.setTextColor(0xffFFFFFF);
		mBtnTabClub.setTextColor(0xffFFFFFF);
		mBtnTabFriend.setTextColor(0xff0276E6);
		mBtnTabHomeshop.setTypeface(null, Typeface.NORMAL);
		mBtnTabClub.setTypeface(null, Typeface.NORMAL);
		mBtnTabFriend.setTypeface(null, Typeface.BOLD);
		mBtnTabHomeshop.setText("Home Shop");
		mBtnTabClub.setText("Club");
		mBtnTabFriend.setText("Friend");

		if(!mLockListTab3){
			// The friend holder's name is not reset here, unlike the shop and club holders.
			mPlaynaviFriend.players.clear();
			mLoadedCount = 0;
			mListAdapter.notifyDataSetChanged();
			if(mRFID==null){
				showFooterNoData();
			}
			else{
				showFooterProgress();
				addItemsPlaynaviFriend();
			}
		}

		LinearLayout layout_home_name = (LinearLayout) findViewById(R.id.layout_home_name);
		layout_home_name.setVisibility(View.GONE);
		TextView txt_home_name = (TextView) findViewById(R.id.txt_home_name);
		txt_home_name.setText("");
		TextView txt_slide = (TextView) findViewById(R.id.txt_slide);
		txt_slide.setText("");

		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		linearLayout2.setVisibility(View.GONE);

	}

	/*
	 * ListViewが押された時
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, and positions above mLoadedCount are the footer, so only
		// positions 1 to mLoadedCount reach the switch. For example, with 3 rows, positions 1 to 3
		// map to players 0 to 2 and position 4 is ignored.
		if(mLoadedCount>=position && position!=0){
			switch (mMode) {
			case MODE_TAB_1:
				Intent intent = new Intent(this, MobileWebSimpleView.class);
				intent.putExtra("TITLE", mPlaynaviShop.players.get(position-1).name);
				intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + mPlaynaviShop.players.get(position-1).rfid);
				startActivity(intent);
				break;
			case MODE_TAB_2:
				intent = new Intent(this, MobileWebSimpleView.class);
				intent.putExtra("TITLE", mPlaynaviClub.players.get(position-1).name);
				intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + mPlaynaviClub.players.get(position-1).rfid);
				startActivity(intent);
				break;
			case MODE_TAB_3:
				// A friend row opens the chat prompt dialog with the zero-based list index,
				// instead of going straight to a profile page as the shop and club rows do.
				PopupDialogChat dialog = new PopupDialogChat(this, position-1);
				dialog.show();
				break;
			}
		}
	}

	/************************************************************************************************/
	/*** Inner Class																			   */
	/************************************************************************************************/
	private class ListAdapter
	extends BaseAdapter{
		int mLayout; // レイアウト保存用
		/*
		 * コンストラクタ
		 */
		public ListAdapter(int alayout){
			mLayout = alayout;
		}

		/*
		 * 表示件数を返す
		 */
		public int getCount() {
			// Returns the shared count set by the reply handlers and tab setups, not a list size,
			// so the list shows only rows those callers have announced.
			return mLoadedCount;
		}

		/*
		 * 個別データを返す
		 */
		public Object getItem(int position) {
			// Returns the position itself; onItemClick indexes the lists by position directly.
			return position;
		}

		/*
		 * 個別IDを返す
		 */
		public long getItemId(int position) {
			return position;
		}

		/*
		 * リストアイテムを一行編集
		 * @param position プレイヤーデータのポジション
		 * @param convertView 表示中のビューインスタンス/初回はnull
		 * @return convertView 編集済みのビューを返す
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once when a row is inflated and kept in the view's tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				// 新しいビューを生成する
				LayoutInflater inflater = LayoutInflater.from(PlayDataView.this);
				convertView = inflater.inflate(mLayout, null);

				holder = new ViewHolder();
				holder.layout_content = (LinearLayout) convertView.findViewById(R.id.layout_content);
				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.img_talk = (ImageView) convertView.findViewById(R.id.img_talk);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
				holder.txt_explain = (TextView) convertView.findViewById(R.id.txt_explain);
				holder.layout_status = (LinearLayout) convertView.findViewById(R.id.layout_status);

				convertView.setTag(holder);
			}
			else{
				// 既存のビューを再利用する
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may still carry a talk listener bound to another player, so the
			// listener is removed first and set again only for talk friends.
			holder.layout_status.setOnClickListener(null);
			holder.layout_status.setClickable(false);

			// Any exception while binding, such as an index beyond the list mMode selects, is
			// printed. The row is still returned, showing whatever it held before.
			try{
				switch (mMode) {
				case MODE_TAB_1:
					// Talk friends get the highlighted background, the talk icon and a status-area
					// tap that asks before opening the chat.
					if(mPlaynaviShop.players.get(position).is_talk_friend){
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new);
						holder.img_talk.setVisibility(View.VISIBLE);
						// The listener keeps only this row's index and reads the shop list when
						// tapped, so it acts on whichever player sits at that index at that
						// moment.
						final int pos = position;
						holder.layout_status.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(PlayDataView.this);
								builder.setMessage("「"+mPlaynaviShop.players.get(pos).name+"」"+getString(R.string.pd_do_you_talk))
								.setCancelable(true)
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										Intent intent = new Intent(PlayDataView.this, ChatView.class);
										intent.putExtra("NAME", mPlaynaviShop.players.get(pos).friend_name);
										intent.putExtra("CHANNEL_ID", mPlaynaviShop.players.get(pos).channel_id);
										intent.putExtra("TYPE", "friend");
										intent.putExtra("FROM", "playnavi");
										// Started with FROM_PLAYNAVI_TO_CHAT, so that returning
										// with RESULT_OK reloads the current tab's list.
										startActivityForResult(intent, FROM_PLAYNAVI_TO_CHAT);
									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}
					else{
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
						holder.img_talk.setVisibility(View.GONE);
					}
					mImageLoader.DisplayImage(mPlaynaviShop.players.get(position).thumbnail_url, holder.img_photo, 0);
					holder.txt_name.setText(mPlaynaviShop.players.get(position).name);
					if(mPlaynaviShop.players.get(position).profile!=null && mPlaynaviShop.players.get(position).profile.length()>0){
						holder.txt_explain.setText(mPlaynaviShop.players.get(position).profile);
					}
					else{
						holder.txt_explain.setText("");
					}
					if(mPlaynaviShop.players.get(position).is_playing){
						holder.txt_status.setText(getString(R.string.pd_playing));
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_blue);
					}
					else{
						// A null ago shows as 0 minutes. Otherwise, for example, an ago of 12
						// gives "12" followed by the pd_before_min string.
						if(mPlaynaviShop.players.get(position).ago==null){
							holder.txt_status.setText("0" + getString(R.string.pd_before_min));
						}
						else{
							holder.txt_status.setText("" + mPlaynaviShop.players.get(position).ago + getString(R.string.pd_before_min));
						}
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_gray);
					}
					break;
				// Same binding as tab 1, read from the club list.
				case MODE_TAB_2:
					if(mPlaynaviClub.players.get(position).is_talk_friend){
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new);
						holder.img_talk.setVisibility(View.VISIBLE);
						final int pos = position;
						holder.layout_status.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(PlayDataView.this);
								builder.setMessage("「"+mPlaynaviClub.players.get(pos).name+"」"+getString(R.string.pd_do_you_talk))
								.setCancelable(true)
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										Intent intent = new Intent(PlayDataView.this, ChatView.class);
										intent.putExtra("NAME", mPlaynaviClub.players.get(pos).friend_name);
										intent.putExtra("CHANNEL_ID", mPlaynaviClub.players.get(pos).channel_id);
										intent.putExtra("TYPE", "friend");
										intent.putExtra("FROM", "playnavi");
										startActivityForResult(intent, FROM_PLAYNAVI_TO_CHAT);
									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}
					else{
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
						holder.img_talk.setVisibility(View.GONE);
					}
					mImageLoader.DisplayImage(mPlaynaviClub.players.get(position).thumbnail_url, holder.img_photo, 0);
					holder.txt_name.setText(mPlaynaviClub.players.get(position).name);
					if(mPlaynaviClub.players.get(position).profile!=null && mPlaynaviClub.players.get(position).profile.length()>0){
						holder.txt_explain.setText(mPlaynaviClub.players.get(position).profile);
					}
					else{
						holder.txt_explain.setText("");
					}
					if(mPlaynaviClub.players.get(position).is_playing){
						holder.txt_status.setText(getString(R.string.pd_playing));
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_blue);
					}
					else{
						if(mPlaynaviClub.players.get(position).ago==null){
							holder.txt_status.setText("0" + getString(R.string.pd_before_min));
						}
						else{
							holder.txt_status.setText("" + mPlaynaviClub.players.get(position).ago+ getString(R.string.pd_before_min));
						}
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_gray);
					}
					break;
				case MODE_TAB_3:
					// Friends get the highlight and the icon but no status-area listener; their
					// chat starts from PopupDialogChat, which onItemClick opens.
					if(mPlaynaviFriend.players.get(position).is_talk_friend){
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new);
						holder.img_talk.setVisibility(View.VISIBLE);
					}
					else{
						holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
						holder.img_talk.setVisibility(View.GONE);
					}
					mImageLoader.DisplayImage(mPlaynaviFriend.players.get(position).thumbnail_url, holder.img_photo, 0);

					holder.txt_name.setText(mPlaynaviFriend.players.get(position).name);

					if(mPlaynaviFriend.players.get(position).profile!=null && mPlaynaviFriend.players.get(position).profile.length()>0){
						holder.txt_explain.setText(mPlaynaviFriend.players.get(position).profile);
					}
					else{
						holder.txt_explain.setText("");
					}
					if(mPlaynaviFriend.players.get(position).is_playing){
						holder.txt_status.setText(getString(R.string.pd_playing));
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_blue);
					}
					else{
						if(mPlaynaviFriend.players.get(position).ago==null){
							holder.txt_status.setText("0" + getString(R.string.pd_before_min));
						}
						else{
							holder.txt_status.setText("" + mPlaynaviFriend.players.get(position).ago + getString(R.string.pd_before_min));
						}
						holder.txt_status.setBackgroundResource(R.drawable.bg_rounded_rectangle_playnavi_gray);
					}
					break;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Holds a row's child views; getView fills it once when the row is inflated.
		 */
		private final class ViewHolder {
			LinearLayout layout_content;
			ImageView img_photo;
			ImageView img_talk;
			TextView txt_name;
			TextView txt_status;
			TextView txt_explain;
			LinearLayout layout_status;
		}
	}

	/************************************************************************************************/
	/*** Inner Class																			   */
	/************************************************************************************************/
	private class PopupDialogChat
		extends Dialog {
		/**
		 * Prompt for one friend row with chat, profile, close and full-image buttons. member is
		 * the index into mPlaynaviFriend.players.
		 */
		int member;

		public PopupDialogChat(Context context, int position) {
			super(context, R.style.PopupDialog);	
			setContentView(R.layout.talk_dialog_chat_prompt);	
			member = position;

			// Filling the dialog is wrapped in a try, so a missing player or a failing emoticon
			// parse still leaves the buttons below wired.
			try{
				//アイコン
				ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(mPlaynaviFriend.players.get(member).thumbnail_url);

				//名前
				TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(mPlaynaviFriend.players.get(member).name);

				//ステータス
				TextView txt_status = (TextView) findViewById(R.id.txt_status);
				// The profile text goes through Emoticon.emoticonImageSpanning and is set as
				// spannable, so its image spans render in the status line.
				SpannableString ss = Emoticon.emoticonImageSpanning(PlayDataView.this, mPlaynaviFriend.players.get(member).profile, 1);
				txt_status.setText(ss, TextView.BufferType.SPANNABLE);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			//チャット
			Button btn_chat = (Button) findViewById(R.id.btn_chat);
			// Each button reads the player again by member when tapped, then dismisses the dialog
			// after starting its screen.
			btn_chat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(PlayDataView.this, ChatView.class);
					intent.putExtra("NAME", mPlaynaviFriend.players.get(member).friend_name);
					intent.putExtra("CHANNEL_ID", mPlaynaviFriend.players.get(member).channel_id);
					intent.putExtra("TYPE", "friend");
					intent.putExtra("FROM", "playnavi");
					startActivityForResult(intent, FROM_PLAYNAVI_TO_CHAT);
					PopupDialogChat.this.dismiss();
				}
			});

			//プロフィール
			Button btn_profile = (Button) findViewById(R.id.btn_profile);
			btn_profile.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(PlayDataView.this, MobileWebSimpleView.class);
					intent.putExtra("TITLE", mPlaynaviFriend.players.get(member).name);
					intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + mPlaynaviFriend.players.get(member).rfid);
					startActivity(intent);
					PopupDialogChat.this.dismiss();
				}
			});

			//閉じる
			Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					PopupDialogChat.this.dismiss();
				}
			});

			//●の画像
			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(PlayDataView.this, DetailImageDialog.class);
					intent.putExtra("IMAGE_URL", mPlaynaviFriend.players.get(member).thumbnail_url);
					intent.putExtra("NAME", mPlaynaviFriend.players.get(member).name);
					startActivity(intent);
					PopupDialogChat.this.dismiss();
				}
			});			
		}
	}

	/**
	 * 読み込み中を表示
	 */
	private void showFooterProgress() {
		// Shows the footer with only the spinner. Callers use it before a list request, and
		// onReceiveCompleted later replaces it through hideFooter or showFooterNoData.
		LinearLayout footer_loading = (LinearLayout) findViewById(R.id.footer_loading);
		footer_loading.setVisibility(View.VISIBLE);
		ProgressBar footer_progress_icon = (ProgressBar) findViewById(R.id.footer_progress_icon);
		footer_progress_icon.setVisibility(View.VISIBLE);
		TextView footer_no_data = (TextView) findViewById(R.id.footer_no_data);
		footer_no_data.setVisibility(View.GONE);
	}
	/**
	 * データ無しを表示
	 */
	private void showFooterNoData() {
		LinearLayout footer_loading = (LinearLayout) findViewById(R.id.footer_loading);
		footer_loading.setVisibility(View.VISIBLE);
		ProgressBar footer_progress_icon = (ProgressBar) findViewById(R.id.footer_progress_icon);
		footer_progress_icon.setVisibility(View.GONE);
		TextView footer_no_data = (TextView) findViewById(R.id.footer_no_data);
		footer_no_data.setVisibility(View.VISIBLE);
		// Message by tab: tab 1 shows no-homeshop for shop id 5 and no-players1 otherwise; tab 2
		// shows no-players1 when a club name is cached and no-homeclub otherwise; tab 3 always
		// shows no-players2.
		switch (mMode) {
		case MODE_TAB_1:
			if(mShopID==5){
				footer_no_data.setText(getString(R.string.pd_no_homeshop));
			}
			else{
				footer_no_data.setText(getString(R.string.pd_no_players1));
			}
			break;
		case MODE_TAB_2:
			if(mHomeClub!=null && mHomeClub.length()>0){
				footer_no_data.setText(getString(R.string.pd_no_players1));
			}
			else{
				footer_no_data.setText(getString(R.string.pd_no_homeclub));
			}
			break;
		case MODE_TAB_3:
			footer_no_data.setText(getString(R.string.pd_no_players2));
			break;
		}
	}

	/**
	 * フッターを隠す
	 */
	private void hideFooter() {
		// Hiding footer_loading hides the spinner and the message together, so both footer helpers
		// set it visible again first.
		LinearLayout footer_loading = (LinearLayout) findViewById(R.id.footer_loading);
		footer_loading.setVisibility(View.GONE);
	}

	@Override
	public void onReceiveCompleted(String api, Object o) {
		// Dismisses the progress dialog on any reply, including replies to requests that never
		// showed it.
		if(mCpd!=null && mCpd.isShowing()){
			mCpd.dismiss();
		}

		// An empty path or a null object skips all handling, so the footer keeps its spinner for
		// that request.
		if (!TextUtils.isEmpty(api) && o != null){
			if (api.equals("/cards/primary")){
				CardsPrimary responseObj = (CardsPrimary) o;
				if(responseObj!=null){
					//データ
					mRFID = responseObj.rfid;
					// The header photo and the profile screen's PHOTO_URL use the session avatar
					// when the account type allows it and use_avatar is on; otherwise they use the
					// card image.
					if(G.getInstance().isAccountType() && G.getInstance().session.use_avatar){
						mPhotoUrl = G.getInstance().session.avatar_image_url;
					}
					else{
						mPhotoUrl = responseObj.image_url;
					}
					mNickname = responseObj.name;
					mProfile = responseObj.profile;
					mIsOpenProfile = responseObj.is_profile_open;
					mShopID = responseObj.home_shop_id;
					mClubID = responseObj.home_club_id;

					//プレイナビ
					if(mMode==MODE_TAB_1){
						addItemsPlaynaviShop(mShopID);
						requestShopsShow(mShopID);
						requestClubsShow(mClubID);
					}
					else if(mMode==MODE_TAB_2){
						addItemsPlaynaviClub(mClubID);
						requestClubsShow(mClubID);
					}
					else if(mMode==MODE_TAB_3){
						addItemsPlaynaviFriend();
					}						

					ImageView img_avatar = (ImageView) findViewById(R.id.img_avatar);
					//アバター
					if(G.getInstance().isAccountType() && G.getInstance().session.use_avatar){
						//表示
						mImageLoader.DisplayImage(G.getInstance().session.avatar_image_url, img_avatar, 3);
						//倍率を変える
						Utils.adjustScaleTranslate(this, img_avatar, 1.2, 85, 65);
					}
					else{
						//表示
						mImageLoader.DisplayImage(responseObj.image_url, img_avatar, 3);
					}
					//名前
					TextView txt_name = (TextView) findViewById(R.id.txt_name);
					txt_name.setText(responseObj.name);

					//スタイル
					TextView txt_style = (TextView) findViewById(R.id.txt_style);
					// A positive remaining-day count shows the style image, when a URL is given,
					// and the number of days; zero or less shows NO STYLE.
					if(responseObj.style_remain_day>0){
						if(responseObj.style_image_url!=null && responseObj.style_image_url.length()>0){
							ImageView img_style = (ImageView) findViewById(R.id.img_style);
							mImageLoader.DisplayImage(responseObj.style_image_url, img_style, 5);
						}
						txt_style.setText("STYLE" + "\n" + getString(R.string.pd_remain) + responseObj.style_remain_day + getString(R.string.pd_day));
					}
					else{
						txt_style.setText("NO STYLE");
					}

					//クラス
					ImageView img_class = (ImageView) findViewById(R.id.img_class);
					mImageLoader.DisplayImage(responseObj.class_image_url, img_class, 5);
					//ランク
					ImageView img_rank = (ImageView) findViewById(R.id.img_rank);
					mImageLoader.DisplayImage(responseObj.rank_image_url, img_rank, 5);
					//称号
					ImageView img_title = (ImageView) findViewById(R.id.img_title);
					mImageLoader.DisplayImage(responseObj.title_image_url, img_title, 5);
					//レイティング
					TextView txt_rating = (TextView) findViewById(R.id.txt_rating);
					txt_rating.setText("" + responseObj.rating);
					//PPD
					TextView txt_ppd = (TextView) findViewById(R.id.txt_ppd);
					txt_ppd.setText("" + responseObj.ppd);
					//MPR
					TextView txt_mpr = (TextView) findViewById(R.id.txt_mpr);
					txt_mpr.setText("" + responseObj.mpr);

					//上下グラフ
					TextView txt_rating_difference = (TextView) findViewById(R.id.txt_rating_difference);
					txt_rating_difference.setText("" + responseObj.rating_difference);
					TextView txt_ppd_difference = (TextView) findViewById(R.id.txt_ppd_difference);
					txt_ppd_difference.setText("" + responseObj.ppd_difference);
					TextView txt_mpr_difference = (TextView) findViewById(R.id.txt_mpr_difference);
					txt_mpr_difference.setText("" + responseObj.mpr_difference);

					// A positive change shows the up arrow and red text, a negative one the down
					// arrow and 0xff1952D9 text, and zero the level arrow with the text color
					// unchanged. For example, a rating_difference of -3 gives the down arrow in
					// blue.
					ImageView img_rating_up_down = (ImageView) findViewById(R.id.img_rating_up_down);
					if(responseObj.rating_difference > 0){
						img_rating_up_down.setImageResource(R.drawable.ic_mydata_up);
						txt_rating_difference.setTextColor(0xffFF0000);
					}
					else if(responseObj.rating_difference < 0){
						img_rating_up_down.setImageResource(R.drawable.ic_mydata_down);
						txt_rating_difference.setTextColor(0xff1952D9);
					}
					else{
						img_rating_up_down.setImageResource(R.drawable.ic_mydata_same);
					}
					ImageView img_ppd_up_down = (ImageView) findViewById(R.id.img_ppd_up_down);
					if(responseObj.ppd_difference > 0){
						img_ppd_up_down.setImageResource(R.drawable.ic_mydata_up);
						txt_ppd_difference.setTextColor(0xffFF0000);
					}
					else if(responseObj.ppd_difference < 0){
						img_ppd_up_down.setImageResource(R.drawable.ic_mydata_down);
						txt_ppd_difference.setTextColor(0xff1952D9);
					}
					else{
						img_ppd_up_down.setImageResource(R.drawable.ic_mydata_same);
					}
					ImageView img_mpr_up_down = (ImageView) findViewById(R.id.img_mpr_up_down);
					if(responseObj.mpr_difference > 0){
						img_mpr_up_down.setImageResource(R.drawable.ic_mydata_up);
						txt_mpr_difference.setTextColor(0xffFF0000);
					}
					else if(responseObj.mpr_difference < 0){
						img_mpr_up_down.setImageResource(R.drawable.ic_mydata_down);
						txt_mpr_difference.setTextColor(0xff1952D9);
					}
					else{
						img_mpr_up_down.setImageResource(R.drawable.ic_mydata_same);
					}
				}
				else{
					// Without card data, every stat shows "none", the arrows are hidden, and the
					// footer shows the no-data message for the current tab.
					mRFID = null;
					TextView txt_rating = (TextView) findViewById(R.id.txt_rating);
					txt_rating.setText("none");
					TextView txt_ppd = (TextView) findViewById(R.id.txt_ppd);
					txt_ppd.setText("none");
					TextView txt_mpr = (TextView) findViewById(R.id.txt_mpr);
					txt_mpr.setText("none");

					TextView txt_rating_difference = (TextView) findViewById(R.id.txt_rating_difference);
					txt_rating_difference.setText("none");
					TextView txt_ppd_difference = (TextView) findViewById(R.id.txt_ppd_difference);
					txt_ppd_difference.setText("none");
					TextView txt_mpr_difference = (TextView) findViewById(R.id.txt_mpr_difference);
					txt_mpr_difference.setText("none");

					//上下グラフ
					ImageView img_rating_up_down = (ImageView) findViewById(R.id.img_rating_up_down);
					img_rating_up_down.setVisibility(View.GONE);
					ImageView img_ppd_up_down = (ImageView) findViewById(R.id.img_ppd_up_down);
					img_ppd_up_down.setVisibility(View.GONE);
					ImageView img_mpr_up_down = (ImageView) findViewById(R.id.img_mpr_up_down);
					img_mpr_up_down.setVisibility(View.GONE);

					showFooterNoData();
				}
				L.v(TAG, "onReceiveCompleted - API_CARDS_SHOW");
			}
			// プレイナビ
			else if (api.equals("/playnavi/shop")){
				// The lock is cleared before anything else, so the tab reloads on its next visit
				// even if this reply is dropped below.
				mLockListTab1 = false;
				if(mPlaynaviShop!=null && mPlaynaviShop.players!=null){
					PlaynaviShop responseObj = (PlaynaviShop) o;
					// A reply for the tab on screen replaces the rows and sets mLoadedCount. A
					// reply arriving after the user switched away is appended to the holder
					// without touching the count, and the next setupTabHomeShop clears it unless
					// the lock is set.
					if(mMode==MODE_TAB_1){
						if(responseObj!=null && responseObj.players!=null && responseObj.players.size()>0){
							hideFooter();
							if(mPlaynaviShop.players.size()>0){
								mPlaynaviShop.players.clear();
							}
							mPlaynaviShop.players.addAll(responseObj.players);
							// For example, 8 returned players give mLoadedCount 8, shown at list
							// positions 1 to 8.
							mLoadedCount = mPlaynaviShop.players.size();
							mListAdapter.notifyDataSetChanged();
						}
						else{
							// A missing or empty player list zeroes the count and shows the
							// no-data footer instead of the spinner.
							mLoadedCount = 0;
							mListAdapter.notifyDataSetChanged();
							showFooterNoData();
						}
					}
					else{
						if(responseObj.players!=null && responseObj.players.size()>0){
							mPlaynaviShop.players.addAll(responseObj.players);
						}
					}
				}
			}
			else if (api.equals("/playnavi/club")){
				// Same handling as the shop reply, for the club list and MODE_TAB_2.
				mLockListTab2 = false;
				if(mPlaynaviClub!=null && mPlaynaviClub.players!=null){
					PlaynaviClub responseObj = (PlaynaviClub) o;
					if(mMode==MODE_TAB_2){
						if(responseObj!=null && responseObj.players!=null && responseObj.players.size()>0){
							hideFooter();
							if(mPlaynaviClub.players.size()>0){
								mPlaynaviClub.players.clear();
							}
							mPlaynaviClub.players.addAll(responseObj.players);
							mLoadedCount = mPlaynaviClub.players.size();
							mListAdapter.notifyDataSetChanged();
						}
						else{
							mLoadedCount = 0;
							mListAdapter.notifyDataSetChanged();
							showFooterNoData();
						}
					}
					else{
						if(responseObj.players!=null && responseObj.players.size()>0){
							mPlaynaviClub.players.addAll(responseObj.players);
						}
					}
				}
			}
			else if (api.equals("/playnavi/friend")){
				// Same handling as the shop reply, for the friend list and MODE_TAB_3.
				mLockListTab3 = false;
				if(mPlaynaviFriend!=null && mPlaynaviFriend.players!=null){
					PlaynaviFriend responseObj = (PlaynaviFriend) o;
					if(mMode==MODE_TAB_3){
						if(responseObj!=null && responseObj.players!=null && responseObj.players.size()>0){
							hideFooter();
							if(mPlaynaviFriend.players.size()>0){
								mPlaynaviFriend.players.clear();
							}
							mPlaynaviFriend.players.addAll(responseObj.players);
							mLoadedCount = mPlaynaviFriend.players.size();
							mListAdapter.notifyDataSetChanged();
						}
						else{
							mLoadedCount = 0;
							mListAdapter.notifyDataSetChanged();
							showFooterNoData();
						}
					}
					else{
						if(responseObj.players!=null && responseObj.players.size()>0){
							mPlaynaviFriend.players.addAll(responseObj.players);
						}
					}
				}
			}
			else if (api.equals("/shops/show")){
				_Shop responseObj = (_Shop) o;
				TextView txt_home_name = (TextView) findViewById(R.id.txt_home_name);
				TextView txt_slide = (TextView) findViewById(R.id.txt_slide);
				// A reply with shop id 5 hides the name row and shows the make-homeshop prompt.
				// Other ids store the name and news only when non-empty, then render from the
				// cached fields with the same fallbacks as setupTabHomeShop.
				if(responseObj.shop_id!=5){
					//店名
					if(responseObj.name!=null && responseObj.name.length()>0){
						mHomeShop = responseObj.name;
					}
					if(mHomeShop!=null && mHomeShop.length()>0){
						txt_home_name.setText(mHomeShop);
					}
					else{
						txt_home_name.setText(getString(R.string.pd_no_homeshop));
					}
					//NEWS
					if(responseObj.news!=null && responseObj.news.length()>0){
						mNewsShop = responseObj.news;
					}
					if(mNewsShop!=null && mNewsShop.length()>0){
						txt_slide.setText(mNewsShop);
					}
					else{
						if(mHomeShop!=null && mHomeShop.length()>0){
							txt_slide.setText("");
						}
						else{
							txt_slide.setText(getString(R.string.pd_make_homeshop));
						}
					}
				}
				else{
					LinearLayout layout_home_name = (LinearLayout) findViewById(R.id.layout_home_name);
					layout_home_name.setVisibility(View.GONE);
					txt_slide.setText(getString(R.string.pd_make_homeshop));

				}
			}
			else if (api.equals("/clubs/show")){
				// Only caches the club name and news; the club tab's views are filled when
				// setupTabClub runs.
				ClubsShow responseObj = (ClubsShow) o;
				if(responseObj.name!=null && responseObj.name.length()>0){
					mHomeClub = responseObj.name;
				}
				if(responseObj.news!=null && responseObj.news.length()>0){
					mNewsClub = responseObj.news;
				}
			}
			else if (api.equals("/session")){
				// The reply object and this activity are passed to sessionCopy, and for
				// /profile/mine to profileMineCopy, on G.getInstance().
				G.getInstance().sessionCopy(this, (Session) o);
			}
			else if (api.equals("/profile/mine")){
				G.getInstance().profileMineCopy(this, (ProfileMine) o);
			}
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		// The dialog is dismissed on failure too, so a failed /cards/primary does not leave it on
		// screen.
		if(mCpd!=null && mCpd.isShowing()){
			mCpd.dismiss();
		}
		// Only a failed friend request changes the screen, by showing the no-data footer. Other
		// failures leave the footer as it was and only reach L.e with the code and message.
		if (api.equals("/cards/primary")){
		}
		else if (api.equals("/playnavi/shop")){
		}
		else if (api.equals("/shops/show")){
		}
		else if (api.equals("/playnavi/club")){
		}
		else if (api.equals("/playnavi/friend")){
			showFooterNoData();
		}
		else if (api.equals("/session")){
		}
		else if (api.equals("/profile/mine")){
		}
		L.e(TAG, "onReceiveFailed, errcode:"+errcode+", "+msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as backing out, change nothing on this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CARD_PROFILE:
				//ユーザのプロフィール
				TextView txt_name = (TextView) findViewById(R.id.txt_name);
				// The returned nickname is shown at once, and the card is fetched again to refresh
				// the rest of the header.
				txt_name.setText(data.getStringExtra("NICKNAME"));
				//再取得
				requestCardsPrimary();
				break;
			case FROM_PLAYNAVI_TO_CHAT:
				// Returning from a chat reloads the current tab the way the setupTab methods do,
				// but without checking the lock flags.
				if(mMode==MODE_TAB_1){
					mPlaynaviShop.name = "";
					mPlaynaviShop.players.clear();
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					if(mRFID==null){
						showFooterNoData();
					}
					else{
						showFooterProgress();
						addItemsPlaynaviShop(mShopID);
					}
				}
				else if(mMode==MODE_TAB_2){
					mPlaynaviClub.name = "";
					mPlaynaviClub.players.clear();
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					if(mClubID>0 && mRFID!=null){
						showFooterProgress();
						addItemsPlaynaviClub(mClubID);
					}
					else{
						showFooterNoData();
					}
				}
				else if(mMode==MODE_TAB_3){
					mPlaynaviFriend.players.clear();
					mLoadedCount = 0;
					mListAdapter.notifyDataSetChanged();
					if(mRFID==null){
						showFooterNoData();
					}
					else{
						showFooterProgress();
						addItemsPlaynaviFriend();
					}
				}
			}
		}
	}


	/************************************************************************/
	/* メニュー
	/************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.update:
			// All three lists are cleared, not only the visible one, so no tab keeps rows from
			// before the update. The /cards/primary reply then requests the current tab's list
			// again.
			mPlaynaviShop.players.clear();
			mPlaynaviClub.players.clear();
			mPlaynaviFriend.players.clear();
			mLoadedCount = 0;
			mListAdapter.notifyDataSetChanged();
			showFooterProgress();
			requestCardsPrimary();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed so that it does nothing; every other key goes
		// to the default handling.
		if ( keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() ){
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
		// releaseView drops the tab buttons, list and adapter before super.onDestroy runs.
		releaseView();
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	private void releaseView(){
		mBtnTabHomeshop = null;
		mBtnTabClub = null;
		mBtnTabFriend = null;
		mListView = null;
		mListAdapter = null;
	}

}
