/*
 * Activity in a tab that lists pending group invitations and then the user's groups, filled by two
 * web requests whose answers arrive in onReceiveCompleted or onReceiveFailed. Each list answer
 * replaces its list and calls listChanged, which recounts mLoadedCount, the only count the adapter
 * reports. Two completion flags gate clearAndReload and decide when the empty-state footer may
 * show. onResume fetches both lists each time. A broadcast, the update menu item and an accept,
 * deny or block answer clear the rows and reload them. onDestroy nulls the lists and views, so the
 * answer handlers check for null before using them.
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
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.GroupRequestsList;
import com.oblaza.phoenixdartHK.apis.GroupsList;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Group;
import com.oblaza.phoenixdartHK.apis._GroupRequest;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.GroupEdit;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab 2 of FriendsView: the group invitations first, then my groups (owned, then joined).
 * An invitation opens the request dialog, a group opens its group chat, and the parent's plus
 * button creates a new group in GroupEdit.
 */
public class FriendsTab2View extends Activity implements
			View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Webservice.OnApiResponseListener
{
	protected static String TAG = "FriendsTab2View";

	private ListAdapter mListAdapter;
	private ListView mListView;
	private LinearLayout mFooter;
	private ImageLoader mImageLoader;

	/**
	 * Rows are the invitations (positions 0 to requests - 1) followed by the groups. mLoadedCount
	 * is their sum and the footer sits right after them.
	 */
	private int mLoadedCount = 0;
	/**
	 * Set in onCreate and nulled in onDestroy. Each list answer clears and refills it, and row
	 * positions index straight into it.
	 */
	private List<_GroupRequest> mGroupRequests;
	private List<_Group> mGroups;

	// true while no list request is pending, so clearAndReload can start one
	private boolean isGroupsListCompleted = true;
	/**
	 * Cleared by addItemsGroupRequestsList and set again by an answer or a failure for
	 * API_GROUP_REQUESTS_LIST.
	 */
	private boolean isGroupRequestsListCompleted = true;

	/**
	 * Shown only by requestGroupRequests. Any answer or failure dismisses it, whatever api that
	 * answer is for.
	 */
	private CustomProgressDialog mCpd = null;
	private BRListener mBRListener = null;
	/**
	 * Lets onDestroy unregister the receiver only when it was registered.
	 */
	private Boolean mBRListenerIsRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m0_friends_list);

		G.getInstance();
		G.mActivity = this;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The adapter inflates this one cell layout for every row, invitations and groups alike,
		// and shows or hides its parts per row.
		mListAdapter = new ListAdapter(R.layout.m0_friends_list_tab2_cell);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Header and footer go in before setAdapter. With the header, row N is list position N + 1.
		mListView.addHeaderView(inflater.inflate(R.layout.m0_friends_list_tab2_header, null));
		mListView.addFooterView(inflater.inflate(R.layout.m0_friends_list_tab2_footer, null));
		mListView.setAdapter(mListAdapter);
		// Looked up after addFooterView, inside the footer layout. It shows a spinner while
		// loading and the no-groups notice when both lists came back empty.
		mFooter = (LinearLayout) findViewById(R.id.layout_footer_friends);

		// the header row makes a new group, like the parent's plus button
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_header_session_content);
		layout.setOnClickListener(this);

		mBRListener = new BRListener();
		if (!mBRListenerIsRegistered) {
			// the push code sends this for a group invitation
			registerReceiver(mBRListener, new IntentFilter("com.oblaza.phoenixdartHK.friendtab2"));
			mBRListenerIsRegistered = true;
		}

		// The loader keeps its memory cache in a static field, so a thumbnail loaded by another
		// screen can show here at once.
		mImageLoader = new ImageLoader(this);
		mGroupRequests = new ArrayList<>();
		mGroups = new ArrayList<>();
	}

	/**
	 * Every broadcast refreshes the badge count. Only the invitation action reloads the list, and
	 * clearAndReload skips that while a fetch is pending.
	 */
	protected class BRListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestNotificationsCount();
			if (intent.getAction().equals("com.oblaza.phoenixdartHK.friendtab2")) {
				clearAndReload();
			}
		}
	}

	/**
	 * The answer arrives in onReceiveCompleted under API_NOTIFICATIONS_COUNT. With no session,
	 * nothing is sent.
	 */
	private void requestNotificationsCount()
	{
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, Webservice.API_NOTIFICATIONS_COUNT, null, null, false);
		}
	}

	/**
	 * Marks the groups fetch as pending before sending. onReceiveCompleted or onReceiveFailed for
	 * API_GROUPS_LIST marks it done.
	 */
	private void addItemsGroupsList()
	{
		isGroupsListCompleted = false;
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, Webservice.API_GROUPS_LIST, null, null, false);
		}
	}

	private void addItemsGroupRequestsList()
	{
		isGroupRequestsListCompleted = false;
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, Webservice.API_GROUP_REQUESTS_LIST, null, null, false);
		}
	}

	/**
	 * Sends accept, deny or block for one invitation. The progress dialog is closed by the answer.
	 */
	private void requestGroupRequests(String api, int group_request_id)
	{
		mCpd = CustomProgressDialog.show(this);
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			// The server takes the id as a decimal string.
			params.put("group_request_id", "" + group_request_id);
			Webservice.requestObjectRemoteWeb(this, params, this, api, null, null, false);
		}
	}

	private void openGroupCreate()
	{
		// leftover edit state must not show up in the new group
		GroupEdit.clearGroupEditInfo();

		Intent intent = new Intent(this, GroupEdit.class);
		// If GroupEdit is already in the task, the activities above it are closed and it receives
		// this intent through onNewIntent instead of a new instance starting.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("OPERATION", "CREATE");
		startActivity(intent);
	}

	/**
	 * Both the parent's plus button, bound in onResume, and the list header come here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_right_plus:
			case R.id.layout_header_session_content:
				openGroupCreate();
				break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header and mLoadedCount + 1 the footer
		position = position - 1;
		if (position < 0 || position >= mLoadedCount) return;

		// Example: with 2 invitations and 3 groups, list position 2 becomes 1, an invitation.
		// Position 3 becomes 2, which is mGroups index 2 - 2 = 0.
		if (position < mGroupRequests.size()) {
			PopupDialogGroupRequest dialog = new PopupDialogGroupRequest(this, position);
			dialog.show();
			return;
		}

		final _Group group = mGroups.get(position - mGroupRequests.size());
		// A deleted group only shows a notice, and no chat is opened.
		if (group.deleted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(group.name)
				   .setMessage(getString(R.string.talk_deleted_group_desc))
				   .setCancelable(true)
				   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			// ChatView gets the group's channel, id, name, picture and member names as extras,
			// with TYPE set to group.
			Intent intent = new Intent(this, ChatView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("CHANNEL_ID", group.channel_id);
			intent.putExtra("NAME", group.name);
			intent.putExtra("TYPE", "group");
			intent.putExtra("GROUP_ID", group.group_id);
			intent.putExtra("IMAGE_URL", group.thumbnail_url);
			intent.putExtra("MEMBERS", group.member_names);
			startActivity(intent);
		}
	}

	/**
	 * A long press on an invitation asks whether to deny it. Other rows do nothing.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Uses the same header shift as onItemClick. Group rows return false, so the long press is
		// not consumed.
		final int pos = position - 1;
		if (pos < 0 || pos >= mGroupRequests.size()) return false;
		// The id is read now, so a reload before the user answers cannot change which invitation
		// is denied.
		final int group_request_id = mGroupRequests.get(pos).group_request_id;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("「" + mGroupRequests.get(pos).name + "」" + getString(R.string.talk_confirm_delete))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						requestGroupRequests(Webservice.API_GROUP_REQUESTS_DENY, group_request_id);
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		builder.create().show();
		return true;
	}

	/**
	 * Every answer closes the progress dialog first, so the dialog from requestGroupRequests is
	 * closed even if another api answers before it.
	 */
	public void onReceiveCompleted(String api, Object response)
	{
		if (mCpd != null && mCpd.isShowing()) mCpd.dismiss();

		if (TextUtils.isEmpty(api) || response == null) return;

		if (api.equals(Webservice.API_GROUPS_LIST))
		{
			// The flag is set before the null check, so a late answer after onDestroy still clears
			// the pending state.
			isGroupsListCompleted = true;
			// the lists are nulled in onDestroy
			if (mGroups == null) return;

			GroupsList responseObj = (GroupsList) response;
			// The list is replaced, not merged. An answer without group_list leaves it empty.
			mGroups.clear();
			if (responseObj.group_list != null) {
				// owned groups first, then the joined ones
				if (responseObj.group_list.owner != null) mGroups.addAll(responseObj.group_list.owner);
				if (responseObj.group_list.not_owner != null) mGroups.addAll(responseObj.group_list.not_owner);
			}
			L.v(TAG, "onReceiveCompleted - API_GROUPS_LIST: " + mGroups.size());
			listChanged();
		}
		else if (api.equals(Webservice.API_GROUP_REQUESTS_LIST))
		{
			isGroupRequestsListCompleted = true;
			if (mGroupRequests == null) return;

			GroupRequestsList responseObj = (GroupRequestsList) response;
			// Replaced as a whole. A missing group_request_list leaves no invitations.
			mGroupRequests.clear();
			if (responseObj.group_request_list != null) {
				mGroupRequests.addAll(responseObj.group_request_list);
			}
			L.v(TAG, "onReceiveCompleted - API_GROUP_REQUESTS_LIST: " + mGroupRequests.size());
			listChanged();
		}
		else if (api.equals(Webservice.API_GROUP_REQUESTS_ACCEPT))
		{
			Toast.makeText(this, getString(R.string.talk_registered_group), Toast.LENGTH_SHORT).show();
			// the joined group's room also shows in the rooms tab
			G.getInstance().needRefreshFriendsTab3 = true;
			// Reloads both lists so the accepted invitation leaves the rows and its group can
			// appear. The count request then updates the badge.
			clearAndReload();
			requestNotificationsCount();
			L.v(TAG, "onReceiveCompleted: API_GROUP_REQUESTS_ACCEPT");
		}
		else if (api.equals(Webservice.API_GROUP_REQUESTS_DENY)
				|| api.equals(Webservice.API_GROUP_REQUESTS_BLOCK))
		{
			// Deny and block both remove the invitation on the server, so the rows and the badge
			// are refreshed the same way.
			clearAndReload();
			requestNotificationsCount();
			L.v(TAG, "onReceiveCompleted: " + api);
		}
		else if (api.equals(Webservice.API_NOTIFICATIONS_COUNT))
		{
			G.getInstance().notificationsCountCopy((NotificationsCount) response);
			if (G.getInstance().badge != null) FriendsView.badgeDisplay();
			L.v(TAG, "onReceiveCompleted: API_NOTIFICATIONS_COUNT");
		}
	}

	/**
	 * A failed list fetch still marks its flag done and calls listChanged, so the footer can leave
	 * its loading state and a later clearAndReload is allowed. Failures of other apis are only
	 * logged.
	 */
	public void onReceiveFailed(String api, int errcode, String msg)
	{
		if (mCpd != null && mCpd.isShowing()) mCpd.dismiss();

		if (TextUtils.isEmpty(api)) return;
		if (api.equals(Webservice.API_GROUPS_LIST)) {
			isGroupsListCompleted = true;
			listChanged();
		} else if (api.equals(Webservice.API_GROUP_REQUESTS_LIST)) {
			isGroupRequestsListCompleted = true;
			listChanged();
		}
		L.e(TAG, "onReceiveFailed, " + api + ", errcode:" + errcode + ", " + msg);
	}

	/**
	 * Recounts the rows after a list answer, and sets the footer and the title.
	 */
	private void listChanged()
	{
		// After onDestroy the lists are null, and answers that still arrive change nothing.
		if (mGroups == null || mGroupRequests == null) return;

		// Example: 1 invitation and 4 groups give 5 rows. With the header at list position 0, the
		// rows are positions 1 to 5 and the footer is position 6.
		mLoadedCount = mGroupRequests.size() + mGroups.size();
		mListAdapter.notifyDataSetChanged();

		// With rows present the footer is hidden. With none, the empty notice waits until both
		// fetches have finished, so the spinner stays while either one is pending.
		if (mLoadedCount > 0) {
			mFooter.setVisibility(View.GONE);
		} else if (isGroupsListCompleted && isGroupRequestsListCompleted) {
			dispalyNoYourGroups();
		}

		// the title belongs to whichever tab is shown
		if (FriendsView.mTabHost != null && FriendsView.mTabHost.getCurrentTab() == 2) {
			FriendsView.mTitle.setText(getString(R.string.talk_group) + "(" + mGroups.size() + ")");
		}
	}

	/**
	 * Turns the footer from its loading spinner into the zero-groups bar and the no-groups text.
	 * clearAndReload turns it back.
	 */
	private void dispalyNoYourGroups()
	{
		ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		pb_footer_progress_icon.setVisibility(View.GONE);

		LinearLayout layout_footer_session_bar = (LinearLayout) findViewById(R.id.layout_footer_session_bar);
		layout_footer_session_bar.setVisibility(View.VISIBLE);

		TextView txt_footer_session_bar = (TextView) findViewById(R.id.txt_footer_session_bar);
		txt_footer_session_bar.setText(getString(R.string.talk_groups_0));

		TextView txt_footer_no_data = (TextView) findViewById(R.id.txt_footer_no_data);
		txt_footer_no_data.setText(getString(R.string.talk_no_groups));
		txt_footer_no_data.setVisibility(View.VISIBLE);

		mFooter.setVisibility(View.VISIBLE);
	}

	/**
	 * Empties the rows and fetches both lists again. It is skipped while a list request is
	 * pending.
	 */
	private void clearAndReload()
	{
		if (!isGroupsListCompleted || !isGroupRequestsListCompleted) return;
		// the lists and views are nulled in onDestroy
		if (mGroups == null || mGroupRequests == null || mFooter == null) return;

		// Rows drop to zero and the footer shows only its spinner until the answers arrive.
		mLoadedCount = 0;
		ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		pb_footer_progress_icon.setVisibility(View.VISIBLE);
		LinearLayout layout_footer_session_bar = (LinearLayout) findViewById(R.id.layout_footer_session_bar);
		layout_footer_session_bar.setVisibility(View.GONE);
		TextView txt_footer_no_data = (TextView) findViewById(R.id.txt_footer_no_data);
		txt_footer_no_data.setVisibility(View.GONE);
		mFooter.setVisibility(View.VISIBLE);

		mGroupRequests.clear();
		mGroups.clear();
		// The adapter is told before the fetches start, so no row keeps reading the cleared lists.
		mListAdapter.notifyDataSetChanged();

		// Each answer calls listChanged on its own, so the rows can fill in two steps.
		addItemsGroupRequestsList();
		addItemsGroupsList();
	}

	/**
	 * Adapter over the invitations and then the groups. getItem and getItemId return the position.
	 */
	private class ListAdapter extends BaseAdapter
	{
		int mLayout;

		public ListAdapter(int alayout) {
			mLayout = alayout;
		}

		@Override
		public int getCount()
		{
			// Follows mLoadedCount, which only listChanged and clearAndReload set, rather than the
			// list sizes themselves.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position. getView and the click handlers read the two lists by position
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Child views of one cell, found once when the cell is inflated and kept in its tag for
		 * reuse.
		 */
		private final class ViewHolder
		{
			LinearLayout layout_session_bar;
			TextView txt_session_bar;

			LinearLayout layout_content;
			ImageView img_photo;
			TextView txt_subject;
			TextView txt_sender_name;
			LinearLayout layout_count;
			TextView txt_count;
			LinearLayout layout_deleted_group;
			TextView member_names;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(FriendsTab2View.this);
				convertView = inflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.layout_session_bar = (LinearLayout) convertView.findViewById(R.id.layout_session_bar);
				holder.txt_session_bar = (TextView) convertView.findViewById(R.id.txt_session_bar);
				holder.layout_content = (LinearLayout) convertView.findViewById(R.id.layout_content);
				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.txt_subject = (TextView) convertView.findViewById(R.id.txt_subject);
				holder.txt_sender_name = (TextView) convertView.findViewById(R.id.txt_sender_name);
				holder.layout_count = (LinearLayout) convertView.findViewById(R.id.layout_count);
				holder.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
				holder.layout_deleted_group = (LinearLayout) convertView.findViewById(R.id.layout_deleted_group);
				holder.member_names = (TextView) convertView.findViewById(R.id.member_names);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Rows are recycled, so every branch sets all of its views again.
				if (position < mGroupRequests.size()) {
					_GroupRequest req = mGroupRequests.get(position);

					// Only the first invitation shows the section bar, titled with the invitation
					// count.
					if (position == 0) {
						holder.layout_session_bar.setVisibility(View.VISIBLE);
						holder.txt_session_bar.setText(getString(R.string.talk_invite_groups) + " (" + mGroupRequests.size() + getString(R.string.talk_gcount));
					} else {
						holder.layout_session_bar.setVisibility(View.GONE);
					}
					// an invitation is marked like a new friend
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell_new_yellow);
					// Mode 0 shows the picture without rounded corners. Passing the url for every
					// bind lets the loader blank a recycled cell that showed another picture.
					mImageLoader.DisplayImage(req.thumbnail_url, holder.img_photo, 0);
					holder.txt_subject.setText(req.name);
					holder.txt_sender_name.setText(req.sender_name);
					holder.txt_sender_name.setVisibility(View.VISIBLE);
					holder.txt_count.setText(req.member_count + getString(R.string.talk_limit));
					holder.layout_count.setVisibility(View.VISIBLE);
					holder.member_names.setText(req.member_names);
					holder.layout_deleted_group.setVisibility(View.GONE);
				} else {
					// The index is the position less the invitation count, the same mapping
					// onItemClick uses.
					_Group group = mGroups.get(position - mGroupRequests.size());

					// the first group draws the bar with the number of groups
					if (position == mGroupRequests.size()) {
						holder.layout_session_bar.setVisibility(View.VISIBLE);
						holder.txt_session_bar.setText(getString(R.string.talk_group_open) + mGroups.size() + getString(R.string.talk_gcount));
					} else {
						holder.layout_session_bar.setVisibility(View.GONE);
					}
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
					mImageLoader.DisplayImage(group.thumbnail_url, holder.img_photo, 0);
					holder.txt_subject.setText(group.name);
					holder.txt_sender_name.setVisibility(View.GONE);
					holder.txt_count.setText(group.member_count + getString(R.string.talk_limit));
					holder.layout_count.setVisibility(View.VISIBLE);
					holder.member_names.setText(group.member_names);
					holder.layout_deleted_group.setVisibility(group.deleted ? View.VISIBLE : View.GONE);
				}
			} catch (Exception e) {
				L.e(TAG, "Error: FriendsTab2View: getView");
			}
			return convertView;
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
		switch (item.getItemId()) {
			// Forces both lists to reload, unless a fetch is still pending.
			case R.id.update:
				clearAndReload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// a long press on the menu key does nothing
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On back, TabsActivity is started with NEW_TASK, SINGLE_TOP and CLEAR_TOP, and the key is
	 * then still passed to the superclass.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		L.e(TAG, "onKeyUp call");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");

		// Stops here when onCreate state is gone. The helper has already started TabsActivity and
		// finished this activity.
		if (allocationMemoryLost()) return;

		G.getInstance().now_chaating_channel_id = 0;
		FriendsView.mTitle.setText(getString(R.string.talk_group) + "(" + mGroups.size() + ")");

		// This is the one tab that shows the plus button, which makes a new group.
		Button btn_left_edit = (Button) getParent().findViewById(R.id.btn_left_edit);
		btn_left_edit.setVisibility(View.GONE);

		Button btn_left_back = (Button) getParent().findViewById(R.id.btn_left_back);
		btn_left_back.setVisibility(View.VISIBLE);

		Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
		btn_right_edit.setVisibility(View.GONE);

		Button btn_right_plus = (Button) getParent().findViewById(R.id.btn_right_plus);
		btn_right_plus.setVisibility(View.VISIBLE);
		// The click comes back to onClick, which opens group creation.
		btn_right_plus.setOnClickListener(this);

		// GroupEdit and ChatView set the flag when a group was made, changed or left.
		if (G.getInstance().needRefreshFriendsTab2) {
			G.getInstance().needRefreshFriendsTab2 = false;
			clearAndReload();
		} else {
			// Otherwise both lists are fetched again without clearing, so the current rows stay
			// until the answers replace them.
			addItemsGroupRequestsList();
			addItemsGroupsList();
		}
		requestNotificationsCount();
	}

	/**
	 * Restarts the tabs and finishes when the session or a field set in onCreate is gone.
	 */
	private boolean allocationMemoryLost() {
		// Lost means the session key is null or empty, or any field that onCreate sets and
		// onDestroy or releaseView nulls is null.
		if (G.getInstance().session.session_key == null
				|| G.getInstance().session.session_key.length() <= 0
				|| mListAdapter == null
				|| mListView == null
				|| mFooter == null
				|| mImageLoader == null
				|| mBRListener == null
				|| mGroupRequests == null
				|| mGroups == null
				)
		{
			Intent intent = new Intent(this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		if (mBRListenerIsRegistered) {
			unregisterReceiver(mBRListener);
			mBRListenerIsRegistered = false;
		}

		// With the lists null, late web answers, listChanged and clearAndReload all return early.
		mGroupRequests = null;
		mGroups = null;
		mImageLoader = null;

		releaseView();
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	private void releaseView() {
		mListAdapter = null;
		mListView = null;
		mFooter = null;
	}

	/**
	 * Dialog for one invitation: agree or block, each after a confirmation. member is the row's
	 * position among the invitations.
	 */
	private class PopupDialogGroupRequest extends Dialog {
		int member;

		public PopupDialogGroupRequest(Context context, int position) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_group_request_prompt);
			this.member = position;

			// A missing invitation at member, or a missing view, is logged and leaves the dialog
			// partly filled, while the buttons below are still bound.
			try {
				ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				// The larger medium thumbnail is fetched by DownloadImageTask, not by the list's
				// ImageLoader.
				new DownloadImageTask(img_dialog_photo).execute(mGroupRequests.get(member).medium_thumbnail_url);
				TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(mGroupRequests.get(member).name);
				TextView txt_sender_name = (TextView) findViewById(R.id.txt_sender_name);
				txt_sender_name.setText(mGroupRequests.get(member).sender_name);
				TextView txt_count = (TextView) findViewById(R.id.txt_count);
				txt_count.setText(mGroupRequests.get(member).member_count + getString(R.string.talk_limit));
				TextView txt_member_names = (TextView) findViewById(R.id.txt_member_names);
				txt_member_names.setText(mGroupRequests.get(member).member_names);
			} catch (Exception e) {
				L.v(TAG, e.toString());
			}

			Button btn_group_agree = (Button) findViewById(R.id.btn_group_agree);
			btn_group_agree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This dialog closes first, and the confirmation is then built on the
					// activity.
					dismiss();
					confirm(R.string.talk_confirm_agree_invite_group, Webservice.API_GROUP_REQUESTS_ACCEPT);
				}
			});

			Button btn_group_block = (Button) findViewById(R.id.btn_group_block);
			btn_group_block.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					confirm(R.string.talk_confirm_block_group, Webservice.API_GROUP_REQUESTS_BLOCK);
				}
			});

			Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			// Opens the invitation's full image in DetailImageDialog, then closes this popup.
			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(FriendsTab2View.this, DetailImageDialog.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("IMAGE_URL", mGroupRequests.get(member).image_url);
					intent.putExtra("NAME", mGroupRequests.get(member).name);
					startActivity(intent);
					dismiss();
				}
			});
		}

		// asks "「group」 + message" and sends api for this invitation on yes
		private void confirm(int message, final String api) {
			// The id is read when the confirmation opens, so pressing yes sends it even if the
			// list reloads in between.
			final int group_request_id = mGroupRequests.get(member).group_request_id;
			AlertDialog.Builder builder = new AlertDialog.Builder(FriendsTab2View.this);
			builder.setMessage("「" + mGroupRequests.get(member).name + "」" + getString(message))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							requestGroupRequests(api, group_request_id);
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
}
