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
import com.oblaza.phoenixdartHK.apis.ChannelsLeave;
import com.oblaza.phoenixdartHK.apis.ChannelsList;
import com.oblaza.phoenixdartHK.apis.ChannelsShow;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.Emoticon;
import com.oblaza.phoenixdartHK.talk.GroupEdit;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FriendsTab3View extends Activity implements
			View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Webservice.OnApiResponseListener
{		
	protected static String TAG = "FriendsTab3View";

	private ListAdapter mListAdapter;
	private ListView mListView;
	private LinearLayout mFooter;
	private int mLoadedCount = 0;
	private ImageLoader mImageLoader;

	private ChannelsList mChannelsList;
	private DateFormat mDf;
	private boolean isChannelslistCompleted = false;
	private boolean mDeleteAvaliable = false;
	
	private CustomProgressDialog mCpd = null;
    private FriendsTab3View.BRListener mBRListener = null;
	private Boolean mBRListenerIsRegistered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m0_friends_list);
		
		G.getInstance();
		G.mActivity = this;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mListAdapter = new ListAdapter(R.layout.m0_friends_list_tab3_cell);	//BaseAdapter

		mListView  = (ListView)findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// The footer is added before setAdapter, which older Android versions require.
		mListView.addFooterView(inflater.inflate(R.layout.m0_friends_list_tab3_footer, null));
		mListView.setAdapter(mListAdapter);
		mFooter = (LinearLayout)findViewById(R.id.layout_footer_friends);

		// Start with no read channel pending, so the first resume does not reduce the badge.
		G.getInstance().readNoReturnFromChatView = 0;
		
        mBRListener = new BRListener();
		
		if (!mBRListenerIsRegistered) {
	        // The flag keeps onDestroy from unregistering a receiver that was never registered,
	        // because unregisterReceiver throws in that case.
	        registerReceiver(mBRListener, new IntentFilter("com.oblaza.phoenixdartHK.friendtab3"));
			mBRListenerIsRegistered = true;
		}
		
		mImageLoader = new ImageLoader(this);
		mChannelsList = new ChannelsList();
		mChannelsList.all = new ArrayList<>();
		G.getInstance().isUpdatedReturnFromChatView = false;
		// Two-digit month.day and 24-hour time, for example "03.05 14:07".
		mDf = new SimpleDateFormat("MM.dd HH:mm", Locale.getDefault());
	}
	
	protected class BRListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is acted on only while no chat is open. onResume resets
			// now_chaating_channel_id to 0, so updates that arrive while a chat is shown are
			// dropped until the list is reloaded.
			if (G.getInstance().now_chaating_channel_id == 0) {
				requestNotificationsCount();
				if (intent.getAction().equals("com.oblaza.phoenixdartHK.friendtab3")) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// CHANNEL_ID defaults to 0 when the extra is absent. Only the row with the
						// matching channel_id is refreshed.
						requestChannelsShow(extras.getInt("CHANNEL_ID"));
					} else {
						L.e(TAG, "parameter is not for requestChannelsShow()");
					}
				}
			}
		}
	}

	/**
	 * Adapter over mChannelsList.all. Positions index straight into that list, and getItem and
	 * getItemId return the position itself.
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
			// The count comes from mLoadedCount, not from mChannelsList.all, so both must be
			// changed together. The footer added in onCreate sits at position mLoadedCount, which
			// is what onItemClick and onItemLongClick test for.
			return mLoadedCount;
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	    private final class ViewHolder
	    {
	    	LinearLayout layout_session_bar;
	    	TextView txt_session_bar;

	    	LinearLayout layout_content;
	    	LinearLayout layout_count;
	    	LinearLayout layout_badge;
	        ImageView img_photo;
	        TextView txt_subject;
	        TextView txt_count;
	        TextView txt_time;
	        TextView txt_last_message;
	        TextView txt_badge_count;
	        Button btn_delete;
	    }
	    
		/**
		 * Binds one channel row. The photo opens a friend or group popup, and in edit mode a
		 * delete button appears in place of the time and badge.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(FriendsTab3View.this);
				convertView = inflater.inflate(mLayout, null);
				holder = new ViewHolder();
				holder.layout_session_bar = (LinearLayout)convertView.findViewById(R.id.layout_session_bar);
				holder.txt_session_bar = (TextView)convertView.findViewById(R.id.txt_session_bar);
				
				holder.layout_content = (LinearLayout)convertView.findViewById(R.id.layout_content);
				holder.layout_count = (LinearLayout)convertView.findViewById(R.id.layout_count);
				holder.layout_badge = (LinearLayout)convertView.findViewById(R.id.layout_badge);
				holder.img_photo = (ImageView)convertView.findViewById(R.id.img_photo);
				holder.txt_subject = (TextView)convertView.findViewById(R.id.txt_subject);
				holder.txt_count = (TextView)convertView.findViewById(R.id.txt_count);
				holder.txt_time = (TextView)convertView.findViewById(R.id.txt_time);
				holder.txt_last_message = (TextView)convertView.findViewById(R.id.txt_last_message);
				holder.txt_badge_count = (TextView)convertView.findViewById(R.id.txt_badge_count);
				holder.btn_delete = (Button)convertView.findViewById(R.id.btn_delete);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// getParent() is used because the title edit button lives in the hosting tab layout,
			// not in this activity's own layout.
			if (mLoadedCount <= 0)
			{
				FriendsView.mTitle.setText(getString(R.string.talk_chatroom)
												+"(0)");
				Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
				btn_right_edit.setText(getString(R.string.pd_edit));
				mDeleteAvaliable = false;
			}			
			holder.img_photo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A group that has been deleted on the server is left at once, and the user
					// only gets an information dialog; no popup is opened.
					if (mChannelsList.all.get(position).deleted) //if group has been deleted.
					{
						requestChannelsLeave(mChannelsList.all.get(position).channel_id);
						AlertDialog.Builder builder = new AlertDialog.Builder(FriendsTab3View.this);
						builder.setTitle(mChannelsList.all.get(position).name)
							   .setMessage(getString(R.string.talk_deleted_group_desc))
							   .setCancelable(true)
							   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		                        {
		                            public void onClick(DialogInterface dialog, int id)
		                            {
		                                dialog.dismiss();
		                            }
		                        });
					    AlertDialog alert = builder.create();
					    alert.show();
					}
					else
					{
						if (mChannelsList.all.get(position).type.equals("group"))
						{
							PopupDialogGroups dialog = new PopupDialogGroups(FriendsTab3View.this, position);
							dialog.show();
						}
						else
						{
							PopupDialogChat dialog = new PopupDialogChat(FriendsTab3View.this, position);
							dialog.show();
						}
					}
				}
			});
			try {
				// The badge shows the unread count only when it is above zero.
				if (mChannelsList.all.get(position).unread_messages_count > 0) {
					holder.txt_badge_count.setText("" + mChannelsList.all.get(position).unread_messages_count);
					holder.layout_badge.setVisibility(View.VISIBLE);				
				} else {
					holder.layout_content.setBackgroundResource(R.drawable.selector_list_cell);
					holder.layout_badge.setVisibility(View.GONE);
				}
				
				mImageLoader.DisplayImage(mChannelsList.all.get(position).thumbnail_url, holder.img_photo, 0);
				holder.txt_subject.setText(mChannelsList.all.get(position).name);
				if (mChannelsList.all.get(position).type.equals("group")) {
					holder.txt_count.setText(mChannelsList.all.get(position).member_count + getString(R.string.talk_limit));
					holder.layout_count.setVisibility(View.VISIBLE);
				} else {
					holder.layout_count.setVisibility(View.GONE);
				}
				// updated_at is in seconds. It is widened to long before multiplying so the
				// millisecond value cannot overflow int. For example, 1,000,000,000 s becomes
				// 1,000,000,000,000 ms, which is shown as "MM.dd HH:mm" in the default locale.
				holder.txt_time.setText(mDf.format(new Date((long)mChannelsList.all.get(position).updated_at * 1000L)));
				SpannableString ss = Emoticon.emoticonImageSpanning(parent.getContext(), mChannelsList.all.get(position).last_message, 1);
				holder.txt_last_message.setText(ss, TextView.BufferType.SPANNABLE);
				
				if (mChannelsList.all.get(position).is_first_group) {
					holder.layout_session_bar.setVisibility(View.VISIBLE);
					holder.txt_session_bar.setText(getString(R.string.talk_group_chat) + " (" + mChannelsList.count_group + ")");
				} else if (mChannelsList.all.get(position).is_first_friend) {
					holder.layout_session_bar.setVisibility(View.VISIBLE);
					holder.txt_session_bar.setText(getString(R.string.talk_one_to_one_chat) + " (" + mChannelsList.count_friend + ")");
				} else {
					holder.layout_session_bar.setVisibility(View.GONE);
				}
				
                // Rows are recycled, so both branches must set the time, badge and delete button
                // visibility. Otherwise a reused row keeps the state of edit mode.
                if (!mDeleteAvaliable)
                {
                	holder.txt_time.setVisibility(View.VISIBLE);
    				holder.btn_delete.setVisibility(View.GONE);
                }
                else
                {
                	// pos is captured for the delete confirmation. The row is read from the list
                	// again when the user confirms.
                	final int pos = position;
                	holder.txt_time.setVisibility(View.GONE);
    				holder.layout_badge.setVisibility(View.GONE);
    				
                	holder.btn_delete.setVisibility(View.VISIBLE);
                	holder.btn_delete.setOnClickListener(new View.OnClickListener()
    				{
    					public void onClick(View v)
    					{
    						AlertDialog.Builder builder = new AlertDialog.Builder(FriendsTab3View.this);
    						builder.setMessage("「" + mChannelsList.all.get(pos).name + "」" 
    											+ getString(R.string.talk_confirm_delete_chatroom))
    								.setCancelable(true)
    								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
    		                        {
    		                            public void onClick(DialogInterface dialog, int id)
    		                            {
    		                                dialog.dismiss();
    		                                requestChannelsLeave(mChannelsList.all.get(pos).channel_id);
    		                            }
    		                        })
    		                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
    		                        {
    		                            public void onClick(DialogInterface dialog, int id)
    		                            {
    		                                dialog.cancel();
    		                            }
    		                        });
    						    AlertDialog alert = builder.create();
    						    alert.show();
    					}
    				});
                }
	         }
	         catch (Exception e)
	         {
	        	 L.e(TAG, "Error: FriendsTab3View: getView");
	         }
	         return convertView;
		}
	}
	
	private void requestNotificationsCount()
	{
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this,
											"/notifications/count", null, null, false);
		}
	}
	
	/**
	 * Requests the full channel list. isChannelslistCompleted stays false until the list arrives
	 * or fails. No request is sent without a session.
	 */
	private void addItemsChannelsList()
	{
		isChannelslistCompleted = false;
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this,
											"/channels/list", null, null, false);
		}
	}
	
	private void requestChannelsShow(int channel_id)
	{
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("channel_id", "" + channel_id);
			Webservice.requestObjectRemoteWeb(this, params, this,
											"/channels/show", null, null, false);
		}
	}
	
	/**
	 * The progress dialog is shown first and is closed by onReceiveCompleted or onReceiveFailed.
	 */
	private void requestChannelsLeave(int channel_id)
	{
		mCpd = CustomProgressDialog.show(this);
		if (G.getInstance().session != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("channel_id", "" + channel_id);
			Webservice.requestObjectRemoteWeb(this, params, this,
											"/channels/leave", null, null, false);
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_right_edit:
				// With no rows there is nothing to delete, so edit mode is forced off.
				if (mLoadedCount <= 0) {
					FriendsView.mTitle.setText(getString(R.string.talk_chatroom)+"(0)");
					Button btn_right_edit = (Button)getParent().findViewById(R.id.btn_right_edit);
					btn_right_edit.setText(getString(R.string.pd_edit));
					mDeleteAvaliable = false;
				} else {
					// The flag toggles edit mode, and the button label follows it: edit when off,
					// cancel when on.
					mDeleteAvaliable = !mDeleteAvaliable ? true : false;
					Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
					if (!mDeleteAvaliable)
						btn_right_edit.setText(getString(R.string.pd_edit));
					else
						btn_right_edit.setText(getString(R.string.cancel));
					
					mListAdapter.notifyDataSetChanged();
				}
				break;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past mLoadedCount are the footer and are ignored.
		if (mLoadedCount > position) {
			//on click channel cell
			if (mChannelsList.all.get(position).deleted) { //if group has been deleted.
				requestChannelsLeave(mChannelsList.all.get(position).channel_id);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(mChannelsList.all.get(position).name)
					   .setMessage(getString(R.string.talk_deleted_group_desc))
					   .setCancelable(true)
					   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
			    AlertDialog alert = builder.create();
			    alert.show();
			} else {
				Intent intent = new Intent(this, ChatView.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing ChatView instead of stacking
				// another one. Group chats also get the group id, image and member names.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("CHANNEL_ID", mChannelsList.all.get(position).channel_id);
				intent.putExtra("NAME", mChannelsList.all.get(position).name);
				intent.putExtra("TYPE", mChannelsList.all.get(position).type);
				if (mChannelsList.all.get(position).type.equals("group"))
				{
					intent.putExtra("GROUP_ID", mChannelsList.all.get(position).parent_id);
					intent.putExtra("IMAGE_URL", mChannelsList.all.get(position).thumbnail_url);
					intent.putExtra("MEMBERS", mChannelsList.all.get(position).member_names);
				}
				
				startActivity(intent);
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// The footer sits at position mLoadedCount and has no channel behind it.
		if (mLoadedCount == position) { // the footer was long-clicked
			return false;
		} else if (mChannelsList.all.get(position).deleted) { //if group has been deleted.
			requestChannelsLeave(mChannelsList.all.get(position).channel_id);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mChannelsList.all.get(position).name)
				   .setMessage(getString(R.string.talk_deleted_group_desc))
				   .setCancelable(true)
				   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.dismiss();
                       }
                   });
		    AlertDialog alert = builder.create();
		    alert.show();
			return true;
		}

		// A long press on a normal row asks for confirmation. The leave request is sent only after
		// the user taps yes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("「" + mChannelsList.all.get(position).name + "」" 
									+ getString(R.string.talk_confirm_delete_chatroom))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            requestChannelsLeave(mChannelsList.all.get(position).channel_id);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
			    AlertDialog alert = builder.create();
			    alert.show();
			    
		return true;
	}
	
	public void onReceiveCompleted(String api, Object response)
	{
		// mCpd is only created by requestChannelsLeave, but it is dismissed on any response, so a
		// reply from another api also closes it.
		if (mCpd != null) {
			if (mCpd.isShowing()) mCpd.dismiss();
		}
		
		if (TextUtils.isEmpty(api) || response == null) return;		
		
		if (api.equals("/channels/list"))
		{
			isChannelslistCompleted = true;
			if (mChannelsList != null && mChannelsList.all != null)
			{
				ChannelsList responseObj = (ChannelsList) response;
				
				// An empty reply shows the no-data footer and leaves the current rows in place.
				if (responseObj.channel_list.friend.size()
						+ responseObj.channel_list.group.size() <= 0)
				{
					dispalyNoYourChannels();
					L.v(TAG, "responseObj.channel_list.friend.size()+responseObj.channel_list.group.size() = 0");
				}
				else
				{
					try {
						// The list is rebuilt from scratch: the old rows and section counts are
						// cleared before the new parts are added.
						mFooter.setVisibility(View.GONE);

						mChannelsList.all.clear();
						mChannelsList.count_group = 0;
						mChannelsList.count_friend = 0;
						
						if (responseObj.channel_list.group != null) {
							mChannelsList.count_group = responseObj.channel_list.group.size();
							if (mChannelsList.count_group > 0) {
								responseObj.channel_list.group.get(0).is_first_group = true;
							}
						}
						
						if (responseObj.channel_list.friend != null) {
							mChannelsList.count_friend = responseObj.channel_list.friend.size();
							if (mChannelsList.count_friend > 0) {
								responseObj.channel_list.friend.get(0).is_first_friend = true;
							}
						}
						
						// Groups go first and friends after. The first entry of each part carries
						// is_first_group or is_first_friend, which getView uses to draw the
						// section header with its count. For example, 2 groups and 3 friends give
						// header rows at positions 0 and 2.
						mChannelsList.all.addAll(responseObj.channel_list.group);
						mChannelsList.all.addAll(responseObj.channel_list.friend);
					
						mLoadedCount = mChannelsList.all.size();
						mChannelsList.count_group = responseObj.channel_list.group.size();
						mChannelsList.count_friend = responseObj.channel_list.friend.size();
						if (!G.getInstance().isJustFriendView) {
							FriendsView.mTitle.setText(getString(R.string.talk_chatroom)
												+"("+mLoadedCount+")");
						}
					} catch (Exception e) {}
					L.v(TAG, "responseObj.channel_list.friend.size()+responseObj.channel_list.group.size() = " 
								+ responseObj.channel_list.friend.size() + responseObj.channel_list.group.size());
					mListAdapter.notifyDataSetChanged();
				}
				L.v(TAG, "onReceiveCompleted - API_CHANNELS_LIST");
				FriendsView.mTitle.setText(getString(R.string.talk_chatroom)
						+"("+mLoadedCount+")");
			}
		}
		else if (api.equals("/channels/show"))
		{
			try {
				ChannelsShow responseObj = (ChannelsShow) response;
				
				// Only the first row with the same channel_id is updated in place. The list order
				// and section headers stay the same.
				for (int i = 0; i < mLoadedCount; i++) {
					if (mChannelsList.all.get(i).channel_id == responseObj.channel_id) {
						mChannelsList.all.get(i).member_count = responseObj.member_count;
						mChannelsList.all.get(i).last_message = responseObj.last_message;
						mChannelsList.all.get(i).name = responseObj.name;
						mChannelsList.all.get(i).unread_messages_count = responseObj.unread_messages_count;
						mChannelsList.all.get(i).updated_at = responseObj.updated_at;
						mChannelsList.all.get(i).thumbnail_url = responseObj.thumbnail_url;
						mChannelsList.all.get(i).thumbnail_url = responseObj.thumbnail_url;
						mChannelsList.all.get(i).image_url = responseObj.image_url;
						mListAdapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {}
			L.v(TAG, "onReceiveCompleted - API_CHANNELS_SHOW");
		}
		else if (api.equals("/channels/leave"))
		{
			ChannelsLeave responseObj = (ChannelsLeave) response;
			
			try {
				for (int i = 0; i < mLoadedCount; i++) {
					// Take this channel's unread messages off the badge before the row is removed,
					// because its count is lost once the row is removed.
					if (responseObj.channel_id == mChannelsList.all.get(i).channel_id) {
						//subtract for badges
						if (mChannelsList.all.get(i).unread_messages_count > 0) {
							if (G.getInstance().badge != null) {
								G.getInstance().badge.channels = G.getInstance().badge.channels - mChannelsList.all.get(i).unread_messages_count;
								FriendsView.badgeDisplay();
							}
						}					
	
						mChannelsList.all.remove(i);
						mLoadedCount--;
						break;
					}
				}
			} catch (Exception e) {}
			
			// A reload follows a leave whether or not the row was found here. onReceiveFailed also
			// reloads for this api, so the list always ends up matching the server.
			mListAdapter.notifyDataSetChanged();
			clearAndReload();
			L.v(TAG, "onReceiveCompleted: API_CHANNELS_LEAVE");
		}
		else if (api.equals("/notifications/count"))
		{
			G.getInstance().notificationsCountCopy((NotificationsCount) response);
			if (G.getInstance().badge != null) FriendsView.badgeDisplay();
			L.v(TAG, "onReceiveCompleted: API_NOTIFICATIONS_COUNT");
		}
		else if (api.equals("/profile/mine"))
		{
			G.getInstance().profileMineCopy(this, (ProfileMine) response);
			L.v(TAG, "onReceiveCompleted: API_PROFILE_MINE");
		}
	}
	
	private void dispalyNoYourChannels()
	{
		ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		pb_footer_progress_icon.setVisibility(View.GONE);
		
		TextView txt_footer_no_data = (TextView)findViewById(R.id.txt_footer_no_data);
		txt_footer_no_data.setVisibility(View.VISIBLE);
		mFooter.setVisibility(View.VISIBLE);
	}
	
	public void onReceiveFailed(String api, int errcode, String msg)
	{
		if (mCpd != null) {
			if (mCpd.isShowing()) mCpd.dismiss();
		}
		
		if (TextUtils.isEmpty(api)) return;
		if (api.equals("/channels/list")) {
			isChannelslistCompleted = true;
			if(mFooter != null) mFooter.setVisibility(View.GONE);
		}
		else if (api.equals("/channels/show")) {
		}
		else if (api.equals("/channels/leave")) {
			clearAndReload();
		}
		else if (api.equals("/notifications/count")) {
		}		
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	 * Full reload. mLoadedCount is zeroed and the list cleared before notifying, so the adapter
	 * never sees a count larger than the list. The footer shows the spinner until the new list
	 * arrives.
	 */
	private void clearAndReload()
	{
		G.getInstance().readNoReturnFromChatView = 0;
		isChannelslistCompleted = false;
		mLoadedCount = 0;
		ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
		pb_footer_progress_icon.setVisibility(View.VISIBLE);
		TextView txt_footer_no_data = (TextView)findViewById(R.id.txt_footer_no_data);
		txt_footer_no_data.setVisibility(View.GONE);
		mFooter.setVisibility(View.VISIBLE);
		mChannelsList.all.clear();
		mChannelsList.count_group = 0;
		mChannelsList.count_friend = 0;
		mListAdapter.notifyDataSetChanged();
		addItemsChannelsList();
	}
	
	@Override
	// create option menu
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	// handle click
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.update:
	        	clearAndReload();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press on the menu key is consumed so it does nothing. Short presses still open
		// the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		L.e(TAG, "onKeyUp call");
		// Back always opens TabsActivity with CLEAR_TOP, and the event is still passed on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //go back to tab list
			Intent intent = new Intent(this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onKeyUp(keyCode, event);
	}
	protected void onResume() {
		super.onResume();
		
		L.e(TAG, "onResume");
		
		// When state has been lost, allocationMemoryLost has already restarted the tabs and
		// finished this activity, so nothing else may touch the views.
		if (allocationMemoryLost() != true) {
			FriendsView.mTitle.setText(getString(R.string.talk_chatroom)
					+"("+mLoadedCount+")");
			
			G.getInstance().now_chaating_channel_id = 0;
			// Edit mode never survives a resume, and the shared title buttons are set up again for
			// this tab.
			mDeleteAvaliable = false;
			
			Button btn_left_edit = (Button) getParent().findViewById(R.id.btn_left_edit);
			btn_left_edit.setVisibility(View.GONE);
			
			Button btn_left_back = (Button) getParent().findViewById(R.id.btn_left_back);
			btn_left_back.setVisibility(View.VISIBLE);

			Button btn_right_edit = (Button) getParent().findViewById(R.id.btn_right_edit);
			btn_right_edit.setVisibility(View.VISIBLE);
			btn_right_edit.setOnClickListener(this);
			btn_right_edit.setText(getString(R.string.pd_edit));
			
			Button btn_right_plus = (Button) getParent().findViewById(R.id.btn_right_plus);
			btn_right_plus.setVisibility(View.GONE);
			
			// readNoReturnFromChatView holds the id of a channel that was read in the chat. Its
			// unread count is taken off badge.channels once and zeroed here, so the badge is not
			// reduced again on the next resume. Every branch below then clears the id.
			if (G.getInstance().readNoReturnFromChatView > 0) {
				int count = mChannelsList.all.size();
				for(int i=0; i< count; i++) {
					if (mChannelsList.all.get(i).channel_id 
							== G.getInstance().readNoReturnFromChatView) {
						if (mChannelsList.all.get(i).unread_messages_count > 0) {
							if (G.getInstance().badge != null) {
								G.getInstance().badge.channels -= mChannelsList.all.get(i).unread_messages_count;
								FriendsView.badgeDisplay();
							}
							mChannelsList.all.get(i).unread_messages_count = 0;
						}
						break;
					}
				}			
			}
			
			// The order matters. A returned-from-chat update wins over needRefreshFriendsTab3.
			// Only one flag is consumed per resume, and both of them lead to a full reload.
			if (G.getInstance().isUpdatedReturnFromChatView) {
				G.getInstance().isUpdatedReturnFromChatView = false;
				clearAndReload();
			} else if (G.getInstance().needRefreshFriendsTab3) {
				G.getInstance().needRefreshFriendsTab3 = false;
				clearAndReload();				
			} else {
				G.getInstance().readNoReturnFromChatView = 0;
				mLoadedCount = mChannelsList.all.size();
				mListAdapter.notifyDataSetChanged();
				addItemsChannelsList();
				
				requestNotificationsCount();
			}
		}
	}
	
	/**
	 * Returns true when the session key is empty or any field set in onCreate is null, for example
	 * after onDestroy has released them. In that case the tabs are restarted with CLEAR_TOP and
	 * this activity is finished.
	 */
	private boolean allocationMemoryLost() {
		if (G.getInstance().session.session_key == null
				|| G.getInstance().session.session_key.length() <= 0
				|| mListAdapter == null
				|| mListView == null
				|| mFooter == null
				|| mImageLoader == null
				|| mBRListener == null
				|| mChannelsList == null
				|| mChannelsList.all == null
				|| mDf == null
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
	
    public void onPause () {
    	super.onPause();
    	
    	L.e(TAG, "onPause");
    }
    
    @Override
    protected void onDestroy () {
    	// The receiver must be unregistered before the activity dies, or the framework reports a
    	// leaked receiver.
    	if (mBRListenerIsRegistered) {
	    	unregisterReceiver(mBRListener);
    		mBRListenerIsRegistered = false;
    	}
    	
    	// Fields are nulled here, and allocationMemoryLost treats any of these being null as lost
    	// state.
    	mChannelsList.all = null;
    	mChannelsList = null;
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
     * Popup for a one-to-one channel. member is a list position, and each button reads the row
     * again when pressed.
     */
    private class PopupDialogChat extends Dialog {
		int member;
		
		public PopupDialogChat(Context context, int position) {
			super (context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_chat_prompt);
			this.member = position;
			
			// A failure while filling in the photo or name is only logged, so the buttons below
			// are still wired.
			try {
		        ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
		        DownloadImageTask image = new DownloadImageTask(img_dialog_photo);
		        image.execute(mChannelsList.all.get(member).medium_thumbnail_url);
		        TextView txt_name = (TextView) findViewById(R.id.txt_name);
		        txt_name.setText(mChannelsList.all.get(member).name);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Button btn_chat = (Button) findViewById(R.id.btn_chat);
			btn_chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		        	Intent intent = new Intent(FriendsTab3View.this, ChatView.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	intent.putExtra("CHANNEL_ID", mChannelsList.all.get(member).channel_id);
		        	intent.putExtra("NAME", mChannelsList.all.get(member).name);
		        	intent.putExtra("TYPE", "friend");
		        	startActivity(intent);
		        	
		        	dismiss();
				}
			});

			Button btn_profile = (Button) findViewById(R.id.btn_profile);
			btn_profile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		        	Intent intent = new Intent(FriendsTab3View.this, MobileWebSimpleView.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	// The profile page URL is WEB_CARD_PROFILE followed by the friend's rfid.
		        	intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + mChannelsList.all.get(member).rfid);
		        	intent.putExtra("TITLE", mChannelsList.all.get(member).name);
		        	startActivity(intent);
		        	
		        	dismiss();
		        	L.v(TAG, Webservice.WEB_CARD_PROFILE + mChannelsList.all.get(member).rfid);
				}
			});
			
			Button btn_close = (Button)findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();
				}
			});
			
			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(FriendsTab3View.this, DetailImageDialog.class);
	        		intent.putExtra("IMAGE_URL", mChannelsList.all.get(member).image_url);
		        	intent.putExtra("NAME", mChannelsList.all.get(member).name);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        		startActivity(intent);
		        	
		        	dismiss();
				}
		    });
		}
    }
    
    /**
     * Popup for a group channel. It has the same position rule as PopupDialogChat, and each action
     * catches its own errors so the dialog still closes.
     */
    private class PopupDialogGroups extends Dialog {
		int member;
		
		public PopupDialogGroups(Context context, int position) {
			super (context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_group_prompt);
			this.member = position;
			
			try {
		        ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
		        DownloadImageTask image = new DownloadImageTask(img_dialog_photo);
		        image.execute(mChannelsList.all.get(member).medium_thumbnail_url);
		        TextView txt_name = (TextView) findViewById(R.id.txt_name);
		        txt_name.setText(mChannelsList.all.get(member).name);
		        TextView txt_count = (TextView) findViewById(R.id.txt_count);
		        txt_count.setText(mChannelsList.all.get(member).member_count + getString(R.string.talk_limit));
		        TextView txt_member_names = (TextView) findViewById(R.id.txt_member_names);
		        txt_member_names.setText(mChannelsList.all.get(member).member_names);
			}
			catch (Exception e) {
				L.v(TAG, e.toString());
			}

			Button btn_chat = (Button) findViewById(R.id.btn_group);
			btn_chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					try {
			        	Intent intent = new Intent(FriendsTab3View.this, ChatView.class);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        	
			        	intent.putExtra("CHANNEL_ID", mChannelsList.all.get(member).channel_id);
		
			        	intent.putExtra("GROUP_ID", mChannelsList.all.get(member).parent_id);
			        	intent.putExtra("IMAGE_URL", mChannelsList.all.get(member).thumbnail_url);
		
			        	intent.putExtra("MEMBERS", mChannelsList.all.get(member).member_names);
			        	
						intent.putExtra("NAME", mChannelsList.all.get(member).name);
			        	intent.putExtra("TYPE", "group");
			            startActivity(intent);
					} catch (Exception e) {
						L.v(TAG, e.toString());
					}
		        	
		        	dismiss();
				}
			});

			Button btn_group_members = (Button) findViewById(R.id.btn_group_members);
			btn_group_members.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					try {
						// Any leftover edit state is cleared before GroupEdit opens in UPDATE mode
						// for this group.
						GroupEdit.clearGroupEditInfo();
			        	
			        	Intent intent = new Intent(FriendsTab3View.this, GroupEdit.class);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        	
			        	intent.putExtra("GROUP_ID", mChannelsList.all.get(member).parent_id);
			        	intent.putExtra("OPERATION", "UPDATE");
			        	
			            startActivityForResult(intent, 103);
					} catch (Exception e) {
						L.v(TAG, e.toString());
					}
		        	
		        	dismiss();
				}
			});
			
			Button btn_close = (Button)findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();
				}
			});
			
			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					try {
						Intent intent = new Intent(FriendsTab3View.this, DetailImageDialog.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        		intent.putExtra("IMAGE_URL", mChannelsList.all.get(member).image_url);
			        	
			        	intent.putExtra("NAME", mChannelsList.all.get(member).name);
		        		startActivity(intent);
					} catch (Exception e) {
						L.v(TAG, e.toString());
					}
		        	
		        	dismiss();
				}
		    });
		}
    }
}
