/*
 * Shows a list of recommended accounts and lets the user send a friend request, accept a received
 * one, or remove a recommendation. clearAndReload drives each refresh: it empties the list, shows
 * the footer spinner and requests the recommendation list and the notification count.
 * onReceiveCompleted then copies the response into mRecommendationsList and sets mLoadedCount,
 * which the adapter reports as its row count. Each row action or popup action shows a progress
 * dialog and sends one request, and success ends in another clearAndReload. The parent activity's
 * header buttons, FriendsView.mTitle and a broadcast receiver registered in onCreate also control
 * the screen, and isRecommendationslistLock keeps a reload from starting while a list request is
 * pending.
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
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.RecommendationsList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.Emoticon;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for web responses, for the parent's right edit button and for taps and
 * long presses on list rows.
 */
public class FriendsTab4View extends Activity implements
		Webservice.OnApiResponseListener, OnClickListener, OnItemClickListener,
		OnItemLongClickListener {

	protected static String TAG = "FriendsTab4View";

	/**
	 * Number of recommendations currently shown, and the value getCount returns, so rows exist
	 * only for indices below it and the list footer sits at exactly this position. clearAndReload
	 * resets it to 0, and a non-empty list response sets it to the list size.
	 */
	private int mLoadedCount = 0;
	/**
	 * Set just before a list request is sent and cleared when that request completes or fails;
	 * while it is set, clearAndReload returns without doing anything.
	 */
	private boolean isRecommendationslistLock = false;
	/**
	 * Edit mode flag. When true, rows show only a delete button, and item taps and long presses do
	 * nothing. The parent's right edit button toggles it, and onResume and an empty list reset it
	 * to false.
	 */
	private boolean mDeleteAvaliable = false;
	/**
	 * Progress dialog shown by the create, accept and destroy requests; both response callbacks
	 * dismiss it if it is showing, whichever api answered.
	 */
	private CustomProgressDialog mCpd = null;

	private ListAdapter mListAdapter;
	private LinearLayout mFooter;
	private ListView mListView;
	private ImageLoader mImageLoader;
	private BRListener mBRListener = null;
	/**
	 * Guards the receiver so that onDestroy calls unregisterReceiver only after a successful
	 * registration.
	 */
	private Boolean mBRListenerIsRegistered = false;

	/**
	 * Holds the shown items. Its inner list is created once in onCreate and refilled in place with
	 * clear then addAll, so the adapter and the dialogs always read the same list object until
	 * onDestroy sets it to null.
	 */
	private RecommendationsList mRecommendationsList;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m0_friends_list);

		G.getInstance();
		G.mActivity = this;

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Every row is inflated from the tab4 cell layout.
		mListAdapter = new ListAdapter(R.layout.m0_friends_list_tab4_cell);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// The footer is added before setAdapter, as older Android versions require for footer
		// views. It sits at position mLoadedCount, which the click handlers skip.
		mListView.addFooterView(inflater.inflate(
				R.layout.m0_friends_list_tab4_footer, null));
		mListView.setAdapter(mListAdapter);


		// Looked up from the activity's view tree. It holds the footer progress icon and the
		// no-data text that showProgress and dispalyNoYourRecommendations toggle.
		mFooter = (LinearLayout) findViewById(R.id.layout_footer_friends);
		
		
		mBRListener = new BRListener();
		if (!mBRListenerIsRegistered) {
			// Any broadcast with this action reaches BRListener, which triggers a full reload.
			registerReceiver(mBRListener, new IntentFilter("com.oblaza.phoenixdartHK.friendtab4"));
			mBRListenerIsRegistered = true;
		}

		mImageLoader = new ImageLoader(this);

		mRecommendationsList = new RecommendationsList();
		// Starts with an empty list so that clearAndReload and the adapter can work on it before
		// the first response arrives.
		mRecommendationsList.recommendation_list = new ArrayList<>();
	}

	/**
	 * Sent on every reload; on success the counts are copied into G and the badge is refreshed.
	 * Nothing is sent when G has no session.
	 */
	private void requestNotificationsCount() {
		if (G.getInstance().session != null) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/notifications/count", null, null, false);
		}
	}

	/**
	 * Sets the lock before the session check, then requests the list. isFirst is passed through as
	 * the last Webservice argument, and every call in this class passes false.
	 */
	private void addItemsRecommendationsList(boolean isFirst) {
		isRecommendationslistLock = true;
		if (G.getInstance().session != null) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/recommendations/list", null, null, isFirst);
		}
	}

	/**
	 * Sends a friend request to the account chosen from a row or popup. The progress dialog is
	 * shown first, and success stores a preference and reloads the list.
	 */
	private void requestFriendRequestsCreate(final String account_id) {
		mCpd = CustomProgressDialog.show(this);
		if (G.getInstance().session != null) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("account_id", account_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/friend_requests/create", null, null, false);
		}
	}

	/**
	 * Accepts an incoming request. The id sent is the item's received_id, not its account_id.
	 */
	private void requestFriendRequestsAccept(final String friend_request_id) {
		mCpd = CustomProgressDialog.show(this);
		if (G.getInstance().session != null) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("friend_request_id", friend_request_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/friend_requests/accept", null, null, false);
		}
	}

	/**
	 * Removes a recommendation by account_id. Success and failure both end in clearAndReload, so
	 * the list is refetched either way.
	 */
	private void requestRecommendationsDestroy(final String account_id) {
		mCpd = CustomProgressDialog.show(this);
		if (G.getInstance().session != null) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("account_id", account_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/recommendations/destroy", null, null, false);
		}
	}

	/**
	 * Handles only the parent's right edit button, which onResume wires to this activity. When
	 * items are loaded, it toggles edit mode, swaps the label between edit and cancel, and redraws
	 * the rows so getView swaps their buttons. With no items, it resets the title to "(0)", the
	 * label to edit and the mode to off.
	 */
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_right_edit:
			if (mLoadedCount > 0) {
				mDeleteAvaliable = (mDeleteAvaliable) ? false : true;

				final Button btn_right_edit = (Button) getParent().findViewById(
						R.id.btn_right_edit);
				if (mDeleteAvaliable == false) {
					btn_right_edit.setText(getString(R.string.pd_edit));
				} else {
					btn_right_edit.setText(getString(R.string.cancel));
				}
				mListAdapter.notifyDataSetChanged();
			} else {
				FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(0)");

				final Button btn_right_edit = (Button) getParent().findViewById(
						R.id.btn_right_edit);
				btn_right_edit.setText(getString(R.string.pd_edit));

				mDeleteAvaliable = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The position check skips the footer row. For a real row, the item's flags choose the popup:
	 * neither flag opens the request dialog, sent opens the read-only dialog, and received opens
	 * the accept dialog. Because sent is tested first, an item with both flags true gets the
	 * read-only dialog. Taps do nothing in edit mode.
	 */
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		if (mLoadedCount > position) {
			if (!mDeleteAvaliable) {

				final boolean received = mRecommendationsList.recommendation_list
						.get(position).received;
				final boolean sent = mRecommendationsList.recommendation_list
						.get(position).sent;

				if (!received && !sent) {
					PopupDialogRequestFriend dialog = new PopupDialogRequestFriend(
							FriendsTab4View.this, position);
					dialog.show();
				} else if (sent) {
					PopupDialogShowFriend dialog = new PopupDialogShowFriend(
							FriendsTab4View.this, position);
					dialog.show();
				} else if (received) {
					final PopupDialogFriendAccept dialog = new PopupDialogFriendAccept(
							FriendsTab4View.this, position);
					dialog.show();
				}
			}
		}
	}

	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Skips the footer, which sits at position mLoadedCount. A shown delete confirmation
		// consumes the long click; otherwise it is left unconsumed.
		if (mLoadedCount != position) {
			if (!mDeleteAvaliable) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				// The message wraps the item's name in corner brackets followed by the
				// confirm-delete text. Yes dismisses the dialog and sends a destroy request for
				// that row's account_id, and No only cancels.
				builder.setMessage(
						"「"
								+ mRecommendationsList.recommendation_list
										.get(position).name + "」"
								+ getString(R.string.talk_confirm_delete))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog, final int id) {
										dialog.dismiss();

										requestRecommendationsDestroy(mRecommendationsList.recommendation_list
												.get(position).account_id);
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog, final int id) {
										dialog.cancel();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		}
		return false;
	}

	/* APIListener Methods Implement Start */
	@Override
	public void onReceiveCompleted(String api, Object ResponseObj) {
		// Dismissed before any api check, since any of the three action requests may have shown
		// it.
		if(mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}

		// A callback without an api name or without a response object is ignored, apart from the
		// dialog dismissal above.
		if (TextUtils.isEmpty(api) == false && ResponseObj != null) {
			if (api.equals("/recommendations/list")) {
				// Released first so that a later clearAndReload can run even if processing below
				// returns early.
				isRecommendationslistLock = false;
	
				if (mRecommendationsList != null && mRecommendationsList.recommendation_list != null) {
					
					RecommendationsList responseObj = (RecommendationsList) ResponseObj;
					// An empty response only switches the footer to its no-data text. When the
					// request came from clearAndReload, the list and count were already emptied
					// before sending, so the view stays empty.
					if (responseObj.recommendation_list.size() <= 0) {
						dispalyNoYourRecommendations();
							
						L.v(TAG, "responseObj.recommendation_list.size() = 0");
					} else {
						mFooter.setVisibility(View.GONE);							

						// Replaces the items rather than appending them. For example, a response
						// with 5 items leaves 5 in the list, sets mLoadedCount to 5 and, outside
						// the friends-only view, sets the title to "(5)".
						mRecommendationsList.recommendation_list.clear();
						mRecommendationsList.recommendation_list.addAll(responseObj.recommendation_list);

						mLoadedCount = mRecommendationsList.recommendation_list.size(); 	

						L.v(TAG, "responseObj.recommendation_list.size() = " + responseObj.recommendation_list.size());
						
						mListAdapter.notifyDataSetChanged();

						// The title count changes only while G's isJustFriendView is false.
						if (G.getInstance().isJustFriendView == false) {
							FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(" + mLoadedCount + ")"); 
						}
					}
					L.v(TAG, "onReceiveCompleted - API_RECOMMENDATIONS_LIST");
				}
				
			} else if (api.equals("/friend_requests/create")) {
				// Stores the user's own account id under FRIEND_REQUESTS_CREATE in the default
				// preferences; commit writes synchronously. The reload that follows refetches the
				// row flags, so the row shows its new state.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("FRIEND_REQUESTS_CREATE", G.getInstance().profile.account_id);
				editor.commit();

				clearAndReload();

				L.v(TAG, "onReceiveCompleted: API_FRIEND_REQUESTS_CREATE");
			} else if (api.equals("/friend_requests/accept")) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("FRIEND_REQUESTS_CREATE", G.getInstance().profile.account_id);
				editor.commit();

				// Shows one fewer than the current count right away, so 4 becomes "(3)", until the
				// reload's response sets the title again.
				FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(" + (mLoadedCount - 1) + ")");

				clearAndReload();

				L.v(TAG, "onReceiveCompleted: API_FRIEND_REQUESTS_ACCEPT");
			} else if (api.equals("/recommendations/destroy")) {
				
				// Same immediate decrement as for accept. For example, 2 recommendations show
				// "(1)" before the refetch completes.
				FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(" + (mLoadedCount - 1) + ")");
				clearAndReload();

				L.v(TAG, "onReceiveCompleted: API_RECOMMENDATIONS_DESTROY");
			} else if (api.equals("/notifications/count")) {
				// Copies the counts into G. The badge is redrawn only when G already holds a badge
				// view.
				G.getInstance().notificationsCountCopy((NotificationsCount) ResponseObj);
				
				if (G.getInstance().badge != null) {
					FriendsView.badgeDisplay();
				}

				L.v(TAG, "onReceiveCompleted: API_NOTIFICATIONS_COUNT");
			} else if (api.equals("/profile/mine")) {
				// Copies the profile response into G; no request in this class sends this api.
				G.getInstance().profileMineCopy(this, (ProfileMine) ResponseObj);
				L.v(TAG, "onReceiveCompleted: API_PROFILE_MINE");
			}
		}
	}
	
	/**
	 * Switches the footer from loading to empty: the spinner is hidden, the no-data text is shown,
	 * and the footer is made visible.
	 */
	private void  dispalyNoYourRecommendations () {
		// footer
		final ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		
		pb_footer_progress_icon.setVisibility(View.GONE);
		
		final TextView txt_footer_no_data = (TextView) findViewById(R.id.txt_footer_no_data);
		
		txt_footer_no_data.setVisibility(View.VISIBLE);
		
		mFooter.setVisibility(View.VISIBLE);		

	}
	
	/**
	 * The reverse of dispalyNoYourRecommendations: the spinner is shown, the no-data text is
	 * hidden, and the footer is made visible while a list request is pending.
	 */
	private void showProgress() {
		// footer
		final ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		
		pb_footer_progress_icon.setVisibility(View.VISIBLE);
		
		final TextView txt_footer_no_data = (TextView) findViewById(R.id.txt_footer_no_data);
		
		txt_footer_no_data.setVisibility(View.GONE);
		
		mFooter.setVisibility(View.VISIBLE);		

	}

	/**
	 * Mirrors onReceiveCompleted. It dismisses the progress dialog, and a failed list request
	 * releases the lock and hides the footer. mFooter is null-checked because releaseView sets it
	 * to null in onDestroy.
	 */
	@Override
	public void onReceiveFailed(String api, int errcode, String errmsg) {
		if(mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}

		if (TextUtils.isEmpty(api) == false) {
			if (api.equals("/recommendations/list")) {
				isRecommendationslistLock = false;
				
				if(mFooter != null) mFooter.setVisibility(View.GONE);	
			} else if (api.equals("/friend_requests/create")) {
				L.v(TAG, "onReceiveFailed: API_FRIEND_REQUESTS_CREATE, errcode:" + errcode + ", " + errmsg);
			} else if (api.equals("/friend_requests/accept")) {
				L.v(TAG, "onReceiveFailed: API_FRIEND_REQUESTS_ACCEPT, errcode:" + errcode + ", " + errmsg);
			} else if (api.equals("/recommendations/destroy")) {
				// A failed delete still refetches the list, so rows match the server state.
				clearAndReload();
				L.v(TAG, "onReceiveFailed: API_RECOMMENDATIONS_DESTROY, errcode:" + errcode + ", " + errmsg);
			} else if (api.equals("/notifications/count")) {
			}
			// Every failure that has an api name is logged at error level, including the ones
			// logged verbosely above.
			L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errmsg);
		}
	}

	/**
	 * Does nothing while a list request is pending. The count is zeroed before
	 * notifyDataSetChanged so the adapter reports 0 rows for the cleared list, and then the list
	 * request and the count request are sent.
	 */
	private void clearAndReload() {
		if (isRecommendationslistLock == false) {
			isRecommendationslistLock = false;
			mLoadedCount = 0;
			
			showProgress();
			mRecommendationsList.recommendation_list.clear();
			mListAdapter.notifyDataSetChanged();
			addItemsRecommendationsList(false);
			requestNotificationsCount();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The update menu item forces a full refetch, subject to the same lock as every other
		// reload.
		case R.id.update:
			clearAndReload();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * List Adapter Class
	 */
	private class ListAdapter extends BaseAdapter {

		final private class ViewHolder {
			ImageView img_photo;
			TextView txt_subject;
			TextView txt_info;
			TextView txt_btn_1, txt_btn_2;
			LinearLayout layout_btn_1, layout_btn_2;
			Button btn_delete;
			LinearLayout layout_cell;
		}

		/**
		 * Layout resource inflated for each new row view.
		 */
		int mLayout;

		public ListAdapter(final int layout) {
			mLayout = layout;
		}

		/**
		 * Returns mLoadedCount, not the list size. The two match after each response and each
		 * clear, since both change together.
		 */
		public int getCount() {
			return mLoadedCount;
		}

		/**
		 * Returns the position itself; callers index mRecommendationsList directly instead of
		 * going through the adapter.
		 */
		public Object getItem(final int position) {
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;

			// Holder pattern: a new row view is inflated and its child lookups are cached in the
			// tag once, and recycled views reuse the cached holder.
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater
						.from(FriendsTab4View.this);
				convertView = inflater.inflate(mLayout, null);

				holder = new ViewHolder();

				holder.img_photo = (ImageView) convertView
						.findViewById(R.id.img_photo);
				holder.txt_subject = (TextView) convertView
						.findViewById(R.id.txt_subject);
				holder.txt_info = (TextView) convertView
						.findViewById(R.id.txt_info);
				holder.txt_btn_1 = (TextView) convertView
						.findViewById(R.id.txt_btn_1);
				holder.txt_btn_2 = (TextView) convertView
						.findViewById(R.id.txt_btn_2);
				holder.layout_btn_1 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn_1);
				holder.layout_btn_2 = (LinearLayout) convertView
						.findViewById(R.id.layout_btn_2);
				holder.btn_delete = (Button) convertView
						.findViewById(R.id.btn_delete);
				holder.layout_cell = (LinearLayout) convertView
						.findViewById(R.id.layout_cell);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mLoadedCount <= 0) {
				FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(0)");
				
				final Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
				btn_right_edit.setText(getString(R.string.pd_edit));
				
				mDeleteAvaliable = false;
			}

			// Any exception while binding is only logged, and the row view is returned with
			// whatever was bound so far.
			try {

				mImageLoader.DisplayImage(
						mRecommendationsList.recommendation_list.get(position).thumbnail_url,
						holder.img_photo, 0);

				holder.txt_subject
						.setText(mRecommendationsList.recommendation_list
								.get(position).name);

				// Normal mode first resets the row to its default: delete hidden and both buttons
				// visible. This matters for recycled views, because a row last bound as sent had
				// button 1 hidden, and the reset shows it again before the flags are applied.
				if (mDeleteAvaliable == false) {
					holder.btn_delete.setVisibility(View.GONE);
					holder.layout_btn_1.setVisibility(View.VISIBLE);
					holder.layout_btn_2.setVisibility(View.VISIBLE);

					final boolean received = mRecommendationsList.recommendation_list
							.get(position).received;
					final boolean sent = mRecommendationsList.recommendation_list
							.get(position).sent;

					// In the default case, button 1 is labelled accept but sends a friend request
					// for the item's account_id, and button 2 sends a destroy request.
					holder.txt_btn_1.setText(getString(R.string.talk_accecpt));
					holder.layout_btn_1
							.setOnClickListener(new OnClickListener() {
								public void onClick(final View view) {
									requestFriendRequestsCreate(mRecommendationsList.recommendation_list
											.get(position).account_id);
								}
							});

					holder.txt_btn_2.setText(getString(R.string.talk_refuse));
					holder.layout_btn_2
							.setOnClickListener(new OnClickListener() {
								public void onClick(final View view) {
									requestRecommendationsDestroy(mRecommendationsList.recommendation_list
											.get(position).account_id);
								}
							});

					L.e(TAG, "00: sent=" + sent + ", received=" + received);

					if (!received && !sent) {
						L.e(TAG, "33: sent=" + sent + ", received=" + received);
						holder.txt_info.setText("");

						holder.layout_btn_1.setVisibility(View.VISIBLE);
						holder.layout_btn_2.setVisibility(View.VISIBLE);
					} else if (sent) {
						L.e(TAG, "22: sent=" + sent + ", received=" + received);
						holder.txt_info.setText("");

						holder.layout_btn_1.setVisibility(View.GONE);

						holder.txt_btn_2
								.setText(getString(R.string.talk_wait_accecption));
						// a pending request can't be acted on from here
						holder.layout_btn_2
								.setOnClickListener(new OnClickListener() {
									public void onClick(final View view) {
									}
								});
					} else if (received) {
						L.e(TAG, "11: sent=" + sent + ", received=" + received);
						holder.txt_info
								.setText(getString(R.string.talk_wait_accecption_info));

						holder.txt_btn_1
								.setText(getString(R.string.talk_accecpt));
						holder.layout_btn_1
								.setOnClickListener(new OnClickListener() {
									public void onClick(final View view) {
										requestFriendRequestsAccept(mRecommendationsList.recommendation_list
												.get(position).received_id);
									}
								});
					} else {
						L.e(TAG, "44: sent=" + sent + ", received=" + received);
					}
				} else {
					// Edit mode hides both action buttons and shows the delete button, which opens
					// the same confirmation dialog as a long press.
					holder.layout_btn_1.setVisibility(View.GONE);
					holder.layout_btn_2.setVisibility(View.GONE);

					holder.btn_delete.setVisibility(View.VISIBLE);
					holder.btn_delete
							.setOnClickListener(new OnClickListener() {
								public void onClick(final View view) {
									final AlertDialog.Builder builder = new AlertDialog.Builder(
											FriendsTab4View.this);
									builder.setMessage(
											"「"
													+ mRecommendationsList.recommendation_list
															.get(position).name
													+ "」"
													+ getString(R.string.talk_confirm_delete))
											.setCancelable(true)
											.setPositiveButton(
													getString(R.string.yes),
													new DialogInterface.OnClickListener() {

														public void onClick(
																final DialogInterface dialog,
																final int id) {
															dialog.dismiss();

															requestRecommendationsDestroy(mRecommendationsList.recommendation_list
																	.get(position).account_id);
														}
													})
											.setNegativeButton(
													getString(R.string.no),
													new DialogInterface.OnClickListener() {

														public void onClick(
																final DialogInterface dialog,
																final int id) {
															dialog.cancel();
														}
													});
									final AlertDialog alert = builder.create();
									alert.show();
								}
							});
				}

			} catch (Exception e) {
				L.e(TAG, "Error: FriendsTab4View: getView");
			}

			return convertView;
		}
	}

	// friendAccept
	private class PopupDialogFriendAccept extends Dialog {
		/**
		 * Popup for a received request. It loads the medium thumbnail with DownloadImageTask and
		 * shows the name and the status with emoticons. Accept sends accept with received_id, the
		 * block button sends destroy, and the photo button opens DetailImageDialog with the full
		 * image url and name. Each button dismisses the popup first.
		 */
		public PopupDialogFriendAccept(final Context context,
				final int position) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_friend_accept);

			// If filling in the data fails, the stack trace is printed, and the buttons below are
			// still wired.
			try {

				final ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(mRecommendationsList.recommendation_list.get(position).medium_thumbnail_url);

				final TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(mRecommendationsList.recommendation_list.get(position).name);

				final TextView txt_status = (TextView) findViewById(R.id.txt_status);
				// The status text goes through Emoticon.emoticonImageSpanning and is set as
				// SPANNABLE so the image spans are kept.
				final SpannableString ss = Emoticon.emoticonImageSpanning(FriendsTab4View.this,
						mRecommendationsList.recommendation_list.get(position).status, 1);
				txt_status.setText(ss, TextView.BufferType.SPANNABLE);

			} catch (final Exception e) {
				e.printStackTrace();
			}

			final Button btn_accept = (Button) findViewById(R.id.btn_accept);
			btn_accept.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogFriendAccept.this.dismiss();

					requestFriendRequestsAccept(mRecommendationsList.recommendation_list.get(position).received_id);
				}
			});

			final Button btn_profile = (Button) findViewById(R.id.btn_block);
			btn_profile.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogFriendAccept.this.dismiss();

					requestRecommendationsDestroy(mRecommendationsList.recommendation_list.get(position).account_id);
				}
			});

			final Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogFriendAccept.this.dismiss();
				}
			});

			final Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					final Intent i = new Intent(FriendsTab4View.this,
							DetailImageDialog.class);
					i.putExtra("IMAGE_URL",
							mRecommendationsList.recommendation_list
									.get(position).image_url);
					i.putExtra("NAME",
							mRecommendationsList.recommendation_list
									.get(position).name);
					// SINGLE_TOP reuses DetailImageDialog if it is already on top, and CLEAR_TOP
					// removes activities above an existing instance.
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

					PopupDialogFriendAccept.this.dismiss();
				}
			});
		}
	}

	// onClick - request as friends
	private class PopupDialogRequestFriend extends Dialog {
		/**
		 * Same layout and wiring as the accept popup, except the accept button sends a friend
		 * request with account_id; it is shown for items with neither flag set.
		 */
		public PopupDialogRequestFriend(final Context context, final int position) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_friend_accept);

			try {

				final ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(mRecommendationsList.recommendation_list.get(position).medium_thumbnail_url);

				final TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(mRecommendationsList.recommendation_list.get(position).name);

				final TextView txt_status = (TextView) findViewById(R.id.txt_status);
				final SpannableString ss = Emoticon.emoticonImageSpanning(FriendsTab4View.this, mRecommendationsList.recommendation_list.get(position).status, 1);
				txt_status.setText(ss, TextView.BufferType.SPANNABLE);

			} catch (final Exception e) {
				e.printStackTrace();
			}

			final Button btn_accept = (Button) findViewById(R.id.btn_accept);
			btn_accept.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogRequestFriend.this.dismiss();

					requestFriendRequestsCreate(mRecommendationsList.recommendation_list.get(position).account_id);
				}
			});

			final Button btn_profile = (Button) findViewById(R.id.btn_block);
			btn_profile.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogRequestFriend.this.dismiss();

					requestRecommendationsDestroy(mRecommendationsList.recommendation_list.get(position).account_id);
				}
			});

			final Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogRequestFriend.this.dismiss();
				}
			});

			final Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					final Intent i = new Intent(FriendsTab4View.this,
							DetailImageDialog.class);
					i.putExtra("IMAGE_URL",
							mRecommendationsList.recommendation_list
									.get(position).image_url);
					i.putExtra("NAME",
							mRecommendationsList.recommendation_list
									.get(position).name);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

					PopupDialogRequestFriend.this.dismiss();
				}
			});
		}
	}

	// onClick - request already sent
	private class PopupDialogShowFriend extends Dialog {
		int member;

		/**
		 * Read-only popup for an item whose request was already sent: photo and name only. Ok and
		 * close just dismiss it, and the photo button opens DetailImageDialog.
		 */
		public PopupDialogShowFriend(final Context context, final int position) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_member_ok);

			try {

				final ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(mRecommendationsList.recommendation_list.get(position).medium_thumbnail_url);

				final TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(mRecommendationsList.recommendation_list.get(position).name);

			} catch (final Exception e) {
				e.printStackTrace();
			}

			final Button btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogShowFriend.this.dismiss();
				}
			});

			final Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					PopupDialogShowFriend.this.dismiss();
				}
			});

			final Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					final Intent i = new Intent(FriendsTab4View.this,
							DetailImageDialog.class);
					i.putExtra("IMAGE_URL", mRecommendationsList.recommendation_list.get(position).image_url);
					i.putExtra("NAME", mRecommendationsList.recommendation_list.get(position).name);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					PopupDialogShowFriend.this.dismiss();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// A long press of the menu key is consumed; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");

		// Runs only when allocationMemoryLost reports the state is intact. It then resets the
		// title to the current count, sets up the parent's header buttons, leaves edit mode,
		// reloads, and resets G's now_chaating_channel_id to 0.
		if (allocationMemoryLost() == false) {
			FriendsView.mTitle.setText(getString(R.string.talk_friend_recommand_title) + "(" + mLoadedCount + ")");

			// button
			final Button btn_left_edit = (Button) getParent().findViewById(R.id.btn_left_edit);
			btn_left_edit.setVisibility(View.GONE);

			final Button btn_left_back = (Button) getParent().findViewById(R.id.btn_left_back);
			btn_left_back.setVisibility(View.VISIBLE);

			final Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
			btn_right_edit.setVisibility(View.VISIBLE);
			btn_right_edit.setText(getString(R.string.pd_edit));
			// Routes the shared right edit button to this activity's onClick on every resume.
			btn_right_edit.setOnClickListener(this);

			final Button btn_right_plus = (Button) getParent().findViewById(R.id.btn_right_plus);
			btn_right_plus.setVisibility(View.GONE);
			
			// Cleared before the reload so the new rows are drawn with their normal buttons.
			mDeleteAvaliable = false;
			clearAndReload();
			
			G.getInstance().now_chaating_channel_id = 0;
		}
	}

	/**
	 * Returns false when the session key is non-empty and every field this screen uses is
	 * non-null. Otherwise it starts TabsActivity with CLEAR_TOP, SINGLE_TOP and NEW_TASK, finishes
	 * this activity, and returns true, so onResume skips its setup.
	 */
	private boolean allocationMemoryLost() {
		if (G.getInstance().session.session_key != null && G.getInstance().session.session_key.length() > 0
				&& mListAdapter != null && mListView != null && mFooter != null && mImageLoader != null && mBRListener != null 
				&& mRecommendationsList != null && mRecommendationsList.recommendation_list != null) {
			return false;
		} else {
			final Intent intent = new Intent(this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when registered.
		if (mBRListenerIsRegistered) {
			unregisterReceiver(mBRListener);
			mBRListenerIsRegistered = false;
		}

		// After these lines allocationMemoryLost would report the state as lost, since it checks
		// both references.
		mRecommendationsList.recommendation_list = null;
		mRecommendationsList = null;
		mImageLoader = null;

		releaseView();

		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	/**
	 * Drops the view references; onReceiveFailed null-checks mFooter because of this.
	 */
	private void releaseView() {
		mListAdapter = null;
		mListView = null;
		mFooter = null;
	}

	/**
	 * Receives the friendtab4 broadcast registered in onCreate; a matching action triggers
	 * clearAndReload, which is still skipped while a list request is pending.
	 */
	protected class BRListener extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.oblaza.phoenixdartHK.friendtab4")) {
				
				clearAndReload();
			 
			}
		}
	}
}
