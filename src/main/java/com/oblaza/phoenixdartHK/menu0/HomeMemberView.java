/*
 * Runs the member home screen. Each resume, when logged on, it asks the web service for home
 * stats, banners and the primary card, and for settings once after a login. onReceiveCompleted
 * picks a branch by the API path string and updates views and shared fields under G.getInstance().
 * The eight menu buttons act on custom-scheme links taken from the home-stat menu list. Banners go
 * into a Gallery whose adapter maps its positions onto the banner array by modulo, while a Handler
 * chain advances the selection every five seconds. The logout and double-back-press exits also run
 * through here.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.BannerStat;
import com.oblaza.phoenixdartHK.apis.CardsPrimary;
import com.oblaza.phoenixdartHK.apis.HomeStat;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.Settings;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu4.LoginView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;
import com.oblaza.phoenixdartHK.menu4.TalkProfileCreateView;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for its own clicks, API responses and banner taps, so every request made here reports
 * back to onReceiveCompleted or onReceiveFailed with the same path string it was sent with.
 */
public class HomeMemberView extends Activity implements View.OnClickListener, Webservice.OnApiResponseListener, AdapterView.OnItemClickListener {
	protected static String					TAG					= "HomeMemberView";

	private Button							mLogoutButton =null;
	private String							mUrl;
	private WebView							mWebview;
	/**
	 * Shown only by the update menu item; both response callbacks dismiss it when showing, so the
	 * first answer of any request closes it.
	 */
	private CustomProgressDialog			mCpd				= null;
	private boolean							mNewTalkIssues		= false;

	private BannerStat[]					mBannerStat;
	/**
	 * Milliseconds between two auto-scroll ticks of the banner gallery.
	 */
	private static final int				BANNER_AUTO_SCROLL_INTERVAL	= 5000;
	/**
	 * Set from each non-null banner response; the adapter and item-click listener are installed
	 * only when it is above zero, since it is the divisor for position mapping.
	 */
	private int								mBannerCount;
	private Gallery							mGallery;
	private Handler							mHandler;
	/**
	 * Stops later banner responses from starting another scroll chain once one is running.
	 */
	private boolean							mIsBannerRunnable;
	/**
	 * Static so it outlives this instance; set when the user confirms a web alert link, checked by
	 * onResume to offer re-login, and reset by the logout dialog.
	 */
	public static boolean					mIsAccountCreateClicked	= false;
	/**
	 * Reassigned on every onResume; showBadge reads it, so showBadge needs an onResume to have run
	 * first or it dereferences null.
	 */
	public static LinearLayout				mLayoutTalkBadge;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long							backPressedTime = 0;
	private ImageLoader						mImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The layout has to be set before any findViewById below, which would otherwise return
		// null.
		setContentView(R.layout.m0_member);

		G.getInstance();
		G.mActivity = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Every button on this screen sends its clicks to onClick, which switches on the view id.
		Button btn_account_reg = (Button) findViewById(R.id.btn_account_reg);
		btn_account_reg.setOnClickListener(this);

		Button btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);

		ImageButton btn_menu_1 = (ImageButton) findViewById(R.id.btn_menu_1);
		btn_menu_1.setOnClickListener(this);

		ImageButton btn_menu_2 = (ImageButton) findViewById(R.id.btn_menu_2);
		btn_menu_2.setOnClickListener(this);

		ImageButton btn_menu_3 = (ImageButton) findViewById(R.id.btn_menu_3);
		btn_menu_3.setOnClickListener(this);

		ImageButton btn_menu_4 = (ImageButton) findViewById(R.id.btn_menu_4);
		btn_menu_4.setOnClickListener(this);

		ImageButton btn_menu_5 = (ImageButton) findViewById(R.id.btn_menu_5);
		btn_menu_5.setOnClickListener(this);

		ImageButton btn_menu_6 = (ImageButton) findViewById(R.id.btn_menu_6);
		btn_menu_6.setOnClickListener(this);

		ImageButton btn_menu_7 = (ImageButton) findViewById(R.id.btn_menu_7);
		btn_menu_7.setOnClickListener(this);

		ImageButton btn_menu_8 = (ImageButton) findViewById(R.id.btn_menu_8);
		btn_menu_8.setOnClickListener(this);

		// One loader serves the photo, the class and rank tags and the banners; its cache is
		// cleared on logout and on the double-back exit.
		mImageLoader = new ImageLoader(this);

		ImageView img_tag_c = (ImageView) findViewById(R.id.img_tag_c);
		ImageView img_tag_r = (ImageView) findViewById(R.id.img_tag_r);
		TextView  txt_tag_r = (TextView) findViewById(R.id.txt_tag_r);
		TextView  txt_tag_p = (TextView) findViewById(R.id.txt_tag_p);
		TextView  txt_tag_m = (TextView) findViewById(R.id.txt_tag_m);

		// The tag area starts hidden and blank, and is filled only when /cards/primary answers.
		img_tag_c.setVisibility(View.GONE);
		img_tag_r.setVisibility(View.GONE);
		txt_tag_r.setText("");
		txt_tag_p.setText("");
		txt_tag_m.setText("");

		mIsBannerRunnable = false;

		// Created on the main thread in onCreate, so the scroll ticks posted to it run on the UI
		// thread and may touch the gallery.
		mHandler = new Handler();

	}
	
	/**
	 * All five request methods follow one pattern: with no session they return without sending,
	 * otherwise they send session_key to their path and the reply comes back through the listener
	 * callbacks.
	 */
	private void requestCardsPrimary() {
		// API: /cards/primary
		if (G.getInstance().session == null) 
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		// This path literal has to match the one compared in onReceiveCompleted, or the response
		// falls through every branch.
		Webservice.requestObjectRemoteWeb(this, params, this, "/cards/primary", null, null, false);
	}
	
	/**
	 * Reads session_key, so it has to run before the session is cleared in the logout dialog.
	 */
	private void requestAuthLogout() {
		L.v("DEBUG", "home    requestAuthLogout");
		
		// API: /auth/logout
		if (G.getInstance().session == null) 
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/auth/logout", null, null, false);
	}
	
	private void requestSettings() {
		// API: /settings
		if (G.getInstance().session == null) 
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/settings", null, null, false);
	}
	
	private void requestHomeStat() {
		// API: /home/stat
		if (G.getInstance().session == null)
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/home/stat", null, null, false);
	}
	
	private void requestBannersStat() {
		// API: /banner/stat
		if (G.getInstance().session == null)
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/banner/stat", null, null, false);
	}

	/**
	 * Static so it can be called without an instance, through the field that onResume stores.
	 */
	public static void showBadge() {
		mLayoutTalkBadge.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout: {
			// The dialog is built on getParent(), which is non-null only when this activity runs
			// embedded in another.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setMessage(getString(R.string.home_realy_logout)).setCancelable(true)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							// The steps run in this order: flags first, then the logout request
							// while the session still exists, then the session is cleared, then
							// the notification, the image cache and the screen change follow.
							G.isLogout = true;
							G.gcmUnregister(HomeMemberView.this);
							mIsAccountCreateClicked = false;

							requestAuthLogout();
							L.v("DEBUG1", "click_logout");
							G.getInstance().sessionClear(HomeMemberView.this);
							NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// Removes the posted notification whose id is 1004.
							notificationManager.cancel(1004);
							mImageLoader.clearCache();
							new ImageLoader(HomeMemberView.this);
							
							Intent intent = new Intent(HomeMemberView.this, LoginView.class);
							startActivity(intent);
							
							// The logoff sound plays only when the ringer mode is normal, not when
							// it is silent or vibrate.
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							if (audioManager.getRingerMode() ==  AudioManager.RINGER_MODE_NORMAL) {
								final MediaPlayer mp = MediaPlayer.create(HomeMemberView.this, R.raw.logoff);
								// Playback runs off the UI thread. The thread waits 3000 ms in 30
								// sleeps of 100 ms and then releases the player, and an interrupt
								// only shortens the wait before the release.
								Thread soundChecker = new Thread() {
									public void run() {
										try {
											mp.start();

											int waited = 0;
											int mpTime = 3000; // 3 sec
											while (waited < mpTime) {
												sleep(100);
												waited += 100;
											}
										} catch (InterruptedException e) {} 
										if (mp != null) {
											mp.release();
											L.v(TAG, "mp.release()");
										}
									}
								};
								soundChecker.start();
							}
						}

					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
			
			break;
		}
		// Opens the account-creation page in a browser with the session key appended; with no
		// session the tap does nothing.
		case R.id.btn_account_reg:
			if (G.getInstance().session == null) break;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Webservice.WEB_ACCOUNT_CREATE + G.getInstance().session.session_key)));
			break;
			
		case R.id.btn_menu_1:
		case R.id.btn_menu_2:
		case R.id.btn_menu_3:
		case R.id.btn_menu_4:
		case R.id.btn_menu_5:
		case R.id.btn_menu_6:
		case R.id.btn_menu_7:
		case R.id.btn_menu_8:
			// Button n reads the link of menu entry n-1. Before /home/stat has answered the menu
			// is null and taps are ignored, and a list shorter than the button index throws, which
			// the outer catch logs.
			if (G.getInstance().mHome.menu == null) 
				break;
			
			try {
				String url = null;
				switch (v.getId()) {
				case R.id.btn_menu_1: url = G.getInstance().mHome.menu.get(0).link; break;
				case R.id.btn_menu_2: url = G.getInstance().mHome.menu.get(1).link; break;
				case R.id.btn_menu_3: url = G.getInstance().mHome.menu.get(2).link; break;
				case R.id.btn_menu_4: url = G.getInstance().mHome.menu.get(3).link; break;
				case R.id.btn_menu_5: url = G.getInstance().mHome.menu.get(4).link; break;
				case R.id.btn_menu_6: url = G.getInstance().mHome.menu.get(5).link; break;
				case R.id.btn_menu_7: url = G.getInstance().mHome.menu.get(6).link; break;
				case R.id.btn_menu_8: url = G.getInstance().mHome.menu.get(7).link; break;
				}

				// The scheme prefix is compared in lower case. Links without it, or with an
				// unknown host, do nothing.
				if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("phoenixdart:")) {
					L.v(TAG, url);
					if (url.toLowerCase().startsWith("phoenixdart://data")) {
						startActivity(new Intent(this, PlayDataView.class));
					} else if (url.toLowerCase().startsWith("phoenixdart://cardlist")) {
						// The one-argument URLDecoder.decode uses the platform default charset.
						L.v(TAG, URLDecoder.decode(url));
						try {
							if (url.indexOf("alert=") > -1) {
								// The message is the decoded text after the first "alert=" up to
								// the next "&". For example "...cardlist?alert=Hi%20there&x=1"
								// decodes to "...alert=Hi there&x=1", which gives "Hi there". An
								// encoded & inside the message is decoded before the split and
								// cuts it short.
								String[] s = URLDecoder.decode(url).split("alert=")[1].split("&");
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(s[0]).setCancelable(true)
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// The card list opens only on OK, and Cancel keeps the
										// user here.
										startActivity(new Intent(HomeMemberView.this, CardlistView.class));
									}
								}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								startActivity(new Intent(HomeMemberView.this, CardlistView.class));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (url.toLowerCase().startsWith("phoenixdart://talk")) {
						// A member_id of -1 sends the user to the talk terms, then profile
						// creation, before the friends screen.
						if (G.getInstance().profile.member_id == -1) {
							startActivity(new Intent(this, LegalView.class));
						} else {
							startActivity(new Intent(this, FriendsView.class));
						}
						
					} else if (url.toLowerCase().startsWith("phoenixdart://web")) {
						L.v(TAG, URLDecoder.decode(url));
						
						try {
							if (url.indexOf("alert=") > -1) {
								// Example: the decoded link "...web?url=X&alert=Go&alert_title=T"
								// gives s = ["X", "Go&alert_title=T"], so the target is "X" and
								// the message is "Go". Splitting on "&alert_title=" gives t[1] =
								// "T", which becomes the title.
								final String[] s = URLDecoder.decode(url).split("url=")[1].split("&alert=");
								
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								String[] t = URLDecoder.decode(url).split("url=")[1].split("&alert_title=");
								// The title is optional; without "&alert_title=" t has one element
								// and the dialog has no title.
								if (t.length > 1) {
									if (t[1].length() > 0) {
										builder.setTitle(t[1].split("&")[0]);
									}
								}

								builder.setMessage(s[1].split("&")[0]).setCancelable(true)
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();

										// Setting the flag before leaving makes the next onResume
										// offer to log out and log in again.
										mIsAccountCreateClicked = true;
										// The session key joins the query with "&" when the target
										// already has a "?", otherwise it starts the query.
										// "X?a=1" becomes "X?a=1&" + PREFIX_URL +
										// "session_key=...".
										if (s[0].indexOf("?") > -1) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s[0] + "&" + Webservice.PREFIX_URL + "session_key=" + G.getInstance().session.session_key)));
										} else {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s[0] + "?" + Webservice.PREFIX_URL + "session_key=" + G.getInstance().session.session_key)));
										}
									}
								}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								// Without an alert, the decoded text after the first "url=" (up to
								// any further "url=") opens directly in a browser.
								final String[] s = URLDecoder.decode(url).split("url=");
								L.v(TAG, Uri.parse(s[1]).toString());
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s[1])));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (url.toLowerCase().startsWith("phoenixdart://need.iap")) {		
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.home_paid_member_only)).setCancelable(true)
						.setPositiveButton(getString(R.string.paid_reg), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								
								// The flag is set before the registration page opens in the
								// browser.
								G.getInstance().is_need_iap = true;
								
								L.v(TAG, Webservice.MWEB_REGISTER);
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Webservice.MWEB_REGISTER + G.getInstance().session.session_key)));
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} 
				}
			} catch (Exception e) {
				// Failures in any branch, such as a missing split part or a menu index out of
				// range, end here and are only logged.
				L.e(TAG, e.getMessage());
			}
			
			break;
		}

	}
	
	@Override
	public void onReceiveCompleted(String api, Object arg) {
		if (mCpd != null && mCpd.isShowing())
			mCpd.dismiss();

		if (TextUtils.isEmpty(api) || arg == null) return;
		
		if (api.equals("/cards/primary")) {
			CardsPrimary responseObj = (CardsPrimary) arg;
			if (responseObj.image_url != null && responseObj.image_url.length() > 0)  {
				// For a card login the image shows at once. For an account login without an
				// avatar, only the session URL is updated, and onResume's non-avatar branch
				// displays it on a later resume.
				if (!G.getInstance().isAccountType()) {
					ImageView img_photo = (ImageView) findViewById(R.id.img_photo);
					mImageLoader.DisplayImage(responseObj.image_url, img_photo, 5); 	
				} else {
					if (!G.getInstance().session.use_avatar) {
						if (!responseObj.image_url.equalsIgnoreCase(G.getInstance().session.primary_card_image_url) ) {
							L.v("DEBUG", "card : change img");
							G.getInstance().session.primary_card_image_url = responseObj.image_url;
						}
					}
				}
			} 
			
			TextView txt_tag_r = (TextView) findViewById(R.id.txt_tag_r);
			TextView  txt_tag_p = (TextView) findViewById(R.id.txt_tag_p);
			TextView  txt_tag_m = (TextView) findViewById(R.id.txt_tag_m);
			ImageView img_tag_c = (ImageView) findViewById(R.id.img_tag_c);
			ImageView img_tag_r = (ImageView) findViewById(R.id.img_tag_r);
			
			TextView  tmp_tag_c = (TextView) findViewById(R.id.tmp_tag_c);
			TextView  tmp_tag_r = (TextView) findViewById(R.id.tmp_tag_r);
			TextView  tmp_tag_t = (TextView) findViewById(R.id.tmp_tag_t);
			
			// An exception while filling the tags swaps in the placeholder views and shows dashes
			// for all three values.
			try {
				img_tag_c.setVisibility(View.VISIBLE);
				img_tag_r.setVisibility(View.VISIBLE);
				tmp_tag_c.setVisibility(View.GONE);
				tmp_tag_r.setVisibility(View.GONE);
				tmp_tag_t.setVisibility(View.GONE);
				
				txt_tag_r.setText("" + responseObj.rating);
				txt_tag_p.setText("" + responseObj.ppd);
				txt_tag_m.setText("" + responseObj.mpr);

				mImageLoader.DisplayImage(responseObj.class_image_url, img_tag_c, 5);
				mImageLoader.DisplayImage(responseObj.rank_image_url, img_tag_r, 5);
			} catch (Exception e) {
				img_tag_c.setVisibility(View.GONE);
				img_tag_r.setVisibility(View.GONE);
				tmp_tag_c.setVisibility(View.VISIBLE);
				tmp_tag_r.setVisibility(View.VISIBLE);
				tmp_tag_t.setVisibility(View.VISIBLE);
				
				txt_tag_r.setText("-");
				txt_tag_p.setText("-");
				txt_tag_m.setText("-");
			}

			
			L.v(TAG, "onReceiveCompleted - API_CARDS_PRIMARY");
		} else if (api.equals("/settings")) {
			// Each setting is stored under a key suffixed with the member id, so members sharing a
			// device keep separate values. The same value is mirrored into the shared settings
			// fields.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			
			Settings responseObj = (Settings) arg;
			if ( responseObj.allow_push_notification) {
				editor.putBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id, true);
				editor.commit();
				G.getInstance().setting_push_noti = true;
			} else {	
				editor.putBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id, false);
				editor.commit();
				G.getInstance().setting_push_noti = false;
			}
			
			if (responseObj.allow_message_preview ) {
				editor.putBoolean("SETTING_PREVIEW_KEY_" + G.getInstance().profile.member_id, true);
				editor.commit();
				G.getInstance().setting_preview = true;
			} else {
				editor.putBoolean("SETTING_PREVIEW_KEY_" + G.getInstance().profile.member_id, false);
				editor.commit();
				G.getInstance().setting_preview = false;
			}
			
			L.v(TAG, "onReceiveCompleted: API_SETTINGS");
		} else if (api.equals("/home/stat")) {
			try {
				// The home stat is stored before the buttons are restyled, because
				// makeEnableButton and the menu taps read it from there.
				G.getInstance().mHome = (HomeStat) arg;
				makeEnableButton();
				
				// An exception anywhere in this block, for example from a menu with fewer than
				// four entries, skips the badge update without any log.
				G.getInstance().notificationsCountCopy(G.getInstance().mHome.notification);
				LinearLayout layout_talk_badge = (LinearLayout) findViewById(R.id.layout_talk_badge);
				// The talk badge shows only when a badge object exists and its total is above
				// zero.
				if (G.getInstance().badge != null && G.getInstance().badge.all > 0) 
					layout_talk_badge.setVisibility(View.VISIBLE);
				else 
					layout_talk_badge.setVisibility(View.GONE);
			} catch (Exception e) {} 
			
			L.v(TAG, "onReceiveCompleted: API_HOME_STAT");
		} else if (api.equals("/notifications/count")) {
			// Uses the same badge rule as the home-stat branch, applied to a standalone count
			// response.
			G.getInstance().notificationsCountCopy((NotificationsCount) arg);
			LinearLayout layout_talk_badge = (LinearLayout) findViewById(R.id.layout_talk_badge);
			if (G.getInstance().badge != null && G.getInstance().badge.all > 0) 
				layout_talk_badge.setVisibility(View.VISIBLE);
			else 
				layout_talk_badge.setVisibility(View.GONE);
			
			L.v(TAG, "onReceiveCompleted: API_NOTIFICATIONS_COUNT");
		} else if (api.equals("/banner/stat")) {
			// A null array leaves the gallery and mBannerCount as they were, and an empty one
			// hides the gallery.
			mBannerStat = (BannerStat[]) arg;
			if (mBannerStat != null) {
				mBannerCount = mBannerStat.length;

				mGallery = (Gallery) this.findViewById(R.id.gallery_banner);
				if (mBannerCount > 0) {
					mGallery.setVisibility(View.VISIBLE);
					// Each response installs a new adapter, so the gallery always draws from the
					// latest array.
					mGallery.setAdapter(new ImageAdapter(this));
					mGallery.setOnItemClickListener(this);
					// The flag turns true only on the first tick, so a second response arriving
					// within five seconds of the first also passes this check and posts another
					// chain.
					if (!mIsBannerRunnable) {
						postDelayedScrollNext();
					}
				} else {
					mGallery.setVisibility(View.GONE);
				}
			}

			L.d(TAG, "mBannerCount= " + mBannerCount);
			L.v(TAG, "onReceiveCompleted: API_BANNERS_STAT");
		}

	}
	
	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		if (mCpd != null && mCpd.isShowing())
			mCpd.dismiss();

		if (TextUtils.isEmpty(api)) return;

		if (api.equals("/cards/primary")) {
			L.e(TAG, "onReceiveFailed, API_CARDS_PRIMARY errcode:" + errcode + ", " + msg);
		} else if (api.equals("/settings")) {
			L.e(TAG, "onReceiveFailed, API_SETTINGS errcode:" + errcode + ", " + msg);
		} else if (api.equals("/home/stat")) {
			L.v(TAG, "onReceiveFailed: API_HOME_STAT errcode:" + errcode + ", " + msg);
		} else if (api.equals("/notifications/count")) {
			L.v(TAG, "onReceiveFailed: API_NOTIFICATIONS_COUNT errcode:" + errcode + ", " + msg);
		} else if (api.equals("/banner/stat")) {
			L.v(TAG, "onReceiveFailed: API_BANNERS_STAT errcode:" + errcode + ", " + msg);
		}		
	}

	/**
	 * Each tick moves the gallery one item forward and schedules the next tick 5000 ms later, so
	 * one call starts a chain that runs until onDestroy. mIsBannerRunnable turns true only when the first
	 * tick runs, not when the chain is posted.
	 */
	private void postDelayedScrollNext() {
		try {
			mHandler.postDelayed(new Runnable() {
	
				public void run() {
					mIsBannerRunnable = true;
					// Moving one past the current selection never reaches the end, because the
					// adapter reports Integer.MAX_VALUE items.
					mGallery.setSelection(mGallery.getSelectedItemPosition() + 1); // move next
					postDelayedScrollNext();
				}
			}, BANNER_AUTO_SCROLL_INTERVAL);
		} catch (Exception e) {}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Gallery positions wrap onto the banner array. With 3 banners, position 7 gives 7 % 3 =
		// 1, the second banner.
		L.e(TAG, "onItemClick= " + (position % mBannerCount) );
		try {
			if (mBannerStat[position % mBannerCount].link.indexOf("url=") > -1) {
				// Only the decoded text after "url=" opens, and only when it is non-empty. Other
				// link forms are ignored, and any exception is swallowed.
				String[] s = URLDecoder.decode(mBannerStat[position % mBannerCount].link).split("url=");
				if (s[0] != null && s[1].length() > 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s[1])));
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Presents the banners as an endless strip: every position maps back onto the real array in
	 * getView.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context	mContext;

		public ImageAdapter(Context c) {
			mContext = c;

		}

		public int getCount() {
			// A near-endless count lets both the auto-scroll and the user keep moving forward, and
			// the modulo repeats the banners.
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// A recycled view is reused, and only its image is replaced.
			if (convertView == null) {
				iv = new ImageView(mContext);
			} else {
				iv = (ImageView) convertView;
			}
			
			iv.setAdjustViewBounds(true);
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			try {
				// With 4 banners, position 9 shows banner 9 % 4 = 1. A load failure leaves the
				// view blank rather than failing the gallery.
				mImageLoader.DisplayImage(mBannerStat[position % mBannerCount].image, iv, 0); 
			} catch (Exception e) {}
			return iv;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.update:
			// The progress dialog is shown only when none is already showing. onResume is then
			// called directly to reissue the requests, and the first reply dismisses the dialog.
			if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
				CustomProgressDialog cpd = CustomProgressDialog.show(this);
				mCpd = cpd;
			}
			onResume(); 

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			/* Consume long press of the menu key */
			if (event.isLongPress()) {
				// A long press of the menu key is consumed here and does not reach the default
				// handling.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean returnValue;
	    returnValue = false;
	    if( keyCode == KeyEvent.KEYCODE_BACK ) {   
	    	// Two back presses less than 2000 ms apart exit. A press at 10000 ms shows the toast,
	    	// a press at 11500 ms clears the cache and finishes, and a press at 12500 ms would
	    	// show the toast again.
	    	if(System.currentTimeMillis() - backPressedTime < 2000){
	    		mImageLoader.clearCache();
				finish();
	        }
	        else{
	        	Toast.makeText(this, this.getString(R.string.finish_explain), Toast.LENGTH_SHORT).show();
	        	backPressedTime = System.currentTimeMillis();
	        }
			// Back is always consumed, so the default back handling never runs on this screen.
			returnValue = true;
	    }
	    else{
	        returnValue = super.onKeyUp( keyCode, event );
	    }

	    return returnValue;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
		
		// Refreshes the static badge reference on every resume, because showBadge relies on it.
		mLayoutTalkBadge = (LinearLayout) findViewById(R.id.layout_talk_badge);
		if (G.getInstance().isLogon()) {
			requestHomeStat();
			requestBannersStat();
			requestCardsPrimary();
			// The flag is cleared before the request, so settings are fetched only once per login
			// and not on each resume.
			if (G.getInstance().isJustLogin) {
				G.getInstance().isJustLogin = false;
				requestSettings();
			}
			
			TextView txt_id = (TextView) findViewById(R.id.txt_id);
			// The requests above are asynchronous, so these updates use the session as it is now,
			// before any reply arrives.
			txt_id.setText(G.getInstance().session.login_id);
			
			if (G.getInstance().isAccountType()) {
				LinearLayout layout_card = (LinearLayout) findViewById(R.id.layout_card);
				layout_card.setVisibility(View.GONE);
				LinearLayout layout_account = (LinearLayout) findViewById(R.id.layout_account);
				layout_account.setVisibility(View.VISIBLE);
				
				TextView txt_id_info = (TextView) findViewById(R.id.txt_id_info);
				txt_id_info.setText("ACCOUNT ID");
				
				// An account login shows its avatar when use_avatar is set, otherwise the stored
				// primary card image; a card login fills its photo from the /cards/primary reply.
				if (G.getInstance().session.use_avatar) {
					if (G.getInstance().session.avatar_image_url != null && G.getInstance().session.avatar_image_url.length() >  0)  {
						ImageView img_photo = (ImageView) findViewById(R.id.img_photo);
						mImageLoader.DisplayImage(G.getInstance().session.avatar_image_url, img_photo, 5);
						Utils.adjustScaleTranslate(this, img_photo, 1.0, 65, 50);
					}
				} else {
					if (G.getInstance().session.primary_card_image_url != null && G.getInstance().session.primary_card_image_url.length() > 0)  {
						ImageView img_photo = (ImageView) findViewById(R.id.img_photo);
						mImageLoader.DisplayImage(G.getInstance().session.primary_card_image_url, img_photo, 5);
					}
				}
			} else {
				LinearLayout layout_account = (LinearLayout) findViewById(R.id.layout_account);
				layout_account.setVisibility(View.GONE);
				LinearLayout layout_card = (LinearLayout) findViewById(R.id.layout_card);
				layout_card.setVisibility(View.VISIBLE);
				TextView txt_id_info = (TextView) findViewById(R.id.txt_id_info);
				txt_id_info.setText("ID NUMBER");
			}

			// The re-login dialog returns on each resume for as long as the flag stays set.
			if (mIsAccountCreateClicked) {
				clickedAccountCreate();
			}
		}

	} 
	
	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		// Removing every pending callback ends the banner scroll chain, which would otherwise
		// repost itself.
		mHandler.removeCallbacksAndMessages(null);
		mImageLoader = null;
		releaseView();
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
	
	private void releaseView() {
		mLogoutButton =null;
		mWebview = null;
		mBannerStat = null;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		L.e(TAG, "onWindowFocusChanged");

	}

	/**
	 * Cancel leaves mIsAccountCreateClicked set, so this dialog shows again on the next resume.
	 * Only the positive button logs out.
	 */
	private void clickedAccountCreate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.home_re_login)).setCancelable(true)
		.setPositiveButton(getString(R.string.home_logout), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				G.gcmUnregister(HomeMemberView.this);
				SettingMemberView.logout(HomeMemberView.this);
				TabsActivity.forceSelected(4);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Restyles only the first four buttons, using menu entries 0 to 3 of the stored home stat. A
	 * shorter list throws, and the caller's catch absorbs it.
	 */
	private void makeEnableButton() {
		ImageButton btn_menu_1 = (ImageButton) findViewById(R.id.btn_menu_1);
		ImageButton btn_menu_2 = (ImageButton) findViewById(R.id.btn_menu_2);
		ImageButton btn_menu_3 = (ImageButton) findViewById(R.id.btn_menu_3);
		ImageButton btn_menu_4 = (ImageButton) findViewById(R.id.btn_menu_4);
		
		if (!G.getInstance().mHome.menu.get(0).enable) 	btn_menu_1.setBackgroundResource(R.drawable.bt_menu01_off); 
		else 												btn_menu_1.setBackgroundResource(R.drawable.selector_bt_home_menu_1);
		if (!G.getInstance().mHome.menu.get(1).enable) 	btn_menu_2.setBackgroundResource(R.drawable.bt_menu02_off);  
		else												btn_menu_2.setBackgroundResource(R.drawable.selector_bt_home_menu_2);
		if (!G.getInstance().mHome.menu.get(2).enable)		btn_menu_3.setBackgroundResource(R.drawable.bt_menu03_off);  
		else												btn_menu_3.setBackgroundResource(R.drawable.selector_bt_home_menu_3);
		if (!G.getInstance().mHome.menu.get(3).enable) 	btn_menu_4.setBackgroundResource(R.drawable.bt_menu04_off);  
		else												btn_menu_4.setBackgroundResource(R.drawable.selector_bt_home_menu_4);
	}
}
