/*
 * Runs one chat room: it shows a channel's message history, sends text, positions, game data and
 * photos, and keeps the list current while the room is open. Older history comes from
 * "/messages/list" in pages of 20, using the current list size as the offset. New traffic arrives
 * two ways: Socket.IO events in on(), and push callbacks in onNewMessageReceived. Both lead to a
 * "/messages/list" fetch from mLastMessageID. Sends go over the socket while it is live and
 * through "/messages/create" otherwise. Every HTTP reply returns to onReceiveCompleted or
 * onReceiveFailed, which branch on the API path and edit mMessagesList.message_list and
 * mLoadedCount; the adapter draws only mLoadedCount rows. Rows the user sends appear at once with
 * message_id 0, and a later socket event or create reply stamps them with the server's id and
 * time.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.GCMIntentService;
import com.oblaza.phoenixdartHK.MobileWebSimpleView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.ChannelsLeave;
import com.oblaza.phoenixdartHK.apis.ChannelsShow;
import com.oblaza.phoenixdartHK.apis.GameData;
import com.oblaza.phoenixdartHK.apis.GroupsCreateByChannel;
import com.oblaza.phoenixdartHK.apis.GroupsLeave;
import com.oblaza.phoenixdartHK.apis.GroupsShow;
import com.oblaza.phoenixdartHK.apis.MessagesList;
import com.oblaza.phoenixdartHK.apis.ProfileShow;
import com.oblaza.phoenixdartHK.apis.SocketMessage;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Message;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles button clicks, long clicks, list scrolling, Webservice replies, push
 * callbacks and Socket.IO callbacks, so all of them share the fields below.
 */
public class ChatView extends Activity implements OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		Webservice.OnApiResponseListener, GCMIntentService.OnNewMessageListener, IOCallback {
	/**
	 * The field initializer runs while the activity is built on the main thread, so this Handler
	 * posts to the main looper. Socket callbacks, which run on the socket's own thread, use it to
	 * touch views and the message list.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The adapter takes its row count from mLoadedCount rather than from the list, so every change
	 * to the list must also update mLoadedCount before notifyDataSetChanged.
	 */
	private ListAdapter mListAdapter;
	private ListView mListView;

	/**
	 * Holds every message row shown, oldest first. onDestroy sets it to null, so each reply
	 * handler first checks it for null and returns if it is gone.
	 */
	private MessagesList mMessagesList;
	private EditText mEditText;
	private Button btn_send;
	
	private TextView mTitle;
	
	protected static String TAG = "ChatView";
	/**
	 * These two values are request codes for startActivityForResult. takePhotoDialog also uses
	 * them as item positions, so camera must stay 0 and album 1.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	/**
	 * The channel can change while the screen is open: after a chat becomes a group, after a group
	 * edit returns, or when the profile popup's chat button is used. Requests always read the
	 * current value.
	 */
	private int mChannelID;
	private String mName;
	private String mType;
	/**
	 * Set only when TYPE is "group", or later from a group-creation reply or a group-edit result.
	 * Otherwise it stays 0.
	 */
	private int mGroupID;
	private String mMembers;
	/**
	 * The row count the adapter reports. Each path that adds or removes rows sets it back to the
	 * list size, except delete in sendErrorDialog, which lowers it by one to match the single
	 * removal.
	 */
	private int mLoadedCount;

	/**
	 * True while a list request is pending. onScroll will not start another page load while it is
	 * set. The reply or failure handlers clear it.
	 */
	private boolean mLockList = false;
	/**
	 * Tells onScroll whether reaching the top row should fetch an older page. It becomes false
	 * once a paging reply brings fewer than 20 rows or nothing at all.
	 */
	private boolean mIsMoreItems;
	/**
	 * Highest message id seen so far. receiveMessage sends it as "from". onReceiveCompleted
	 * compares it with the last row of a reply to decide whether the rows go at the front or the
	 * back. allClearAndReload resets it to 0.
	 */
	private long mLastMessageID = 0;

	private ImageLoader mImageLoader;
	/**
	 * Marks the pending "/messages/list" request as a history page, as opposed to a fetch of new
	 * messages, so the fewer-than-20 end-of-history test applies only to paging.
	 */
	private boolean mAddItemsMessagesList = false;

	/**
	 * mDF2 formats the day heading over a divider row, and mDf formats the time beside each
	 * bubble.
	 */
	private DateFormat mDF2;
	/**
	 * mDF3 yields an 8-digit year-month-day string that is parsed into a long. Because year, then
	 * month, then day sit in the higher digits, a later calendar day always gives a larger number,
	 * even across a month or year boundary.
	 */
	private DateFormat mDF3;
	private DateFormat mDf;

	/**
	 * Set just before this screen opens one of its own child screens, so that onPause leaves
	 * now_chaating_channel_id in place. onResume sets it back to false.
	 */
	private boolean mIsThisHide = false;

	/**
	 * Marks a fetch for new messages. When it completes, the list scrolls to the bottom and the
	 * alert sound may play.
	 */
	private boolean mRequestReceiveMessage = false;
	
	/**
	 * Set when the socket reports "Invalid subscription". The "/groups/leave" reply reads it to
	 * decide between a dialog and a plain finish.
	 */
	private boolean mIsDeletedGroup = false;
	/**
	 * Chooses socket or HTTP for every send. It is written from the socket callbacks and read on
	 * the main thread.
	 */
	private boolean mIsSockerIOSessionLive = false;

	/* tab */  
	private int mCurrentTab = 3;
	/**
	 * Written by the runnables that on() posts for each argument, then read by the last runnable
	 * it posts. Because the Handler runs posts in the order they were queued, that last one sees
	 * the value the earlier ones left.
	 */
	private boolean isMine = false;
	
	/**
	 * Steps run in this order: read the extras, build the adapter and an empty list, then start
	 * the first request. addItemsMessagesList reads the list size as its offset, so the list must
	 * exist before it runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_chat);
		
		G.getInstance();
		G.mActivity = this;
		// 초점이 다른곳에서 잡히지 않게 하기 위하여, 이름 그대로 dummy 로 초점 잡혀 있게 작업한다.
		LinearLayout layer_dummy_focus = (LinearLayout) findViewById(R.id.layer_dummy_for_focus);
		layer_dummy_focus.requestFocus();
	
		// The background image is only scaled after the input bar has been laid out; see
		// chatBackgroundImage.
		chatBackgroundImage();

		mTitle = (TextView) findViewById(R.id.txt_title);

		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setOnClickListener(this);

		btn_send = (Button) findViewById(R.id.btn_send);
		Button choiceButton = (Button) findViewById(R.id.right_btn);
		choiceButton.setOnClickListener(this);
		Button btn_add = (Button) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);
		Button btn_emoticon = (Button) findViewById(R.id.btn_emoticon);
		btn_emoticon.setOnClickListener(this);
		Button btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		
		mEditText = (EditText) findViewById(R.id.edit);
		findIdEmoticons();
		LinearLayout layout_bg_slide_emoticon = (LinearLayout) findViewById(R.id.layout_bg_slide_emoticon);
		// The emoticon panel starts hidden. btn_emoticon and the back key toggle it.
		layout_bg_slide_emoticon.setVisibility(View.GONE);
		layout_bg_slide_emoticon.setOnClickListener(this);
				
		LayoutInflater systemService = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mImageLoader = new ImageLoader(this);
		// The last format has no Locale, so it uses the default one. Its output is digits only and
		// is only ever parsed back to a number.
		mDf = new SimpleDateFormat("MM.dd hh:mm a", Locale.getDefault());
		mDF2 = new SimpleDateFormat("yyyy. M. d EEEE", Locale.getDefault());
		mDF3 = new SimpleDateFormat("yyyyMMdd");

		// These singleton flags let other screens know a chat is open and, later, whether it sent
		// or received anything. Sends and receives set isUpdatedReturnFromChatView to true.
		G.getInstance().isChatViewLive = true;
		G.getInstance().isUpdatedReturnFromChatView = false;

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with CHANNEL_ID, NAME and TYPE. TYPE cannot be
		// null, because equals is called on it. The group extras are read only when TYPE is
		// "group".
		mChannelID = extras.getInt("CHANNEL_ID");
		mName = extras.getString("NAME");
		mType = extras.getString("TYPE");
		if (mType.equals("group")) {
			mGroupID = extras.getInt("GROUP_ID");
			mMembers = extras.getString("MEMBERS");
			mImageURL = extras.getString("IMAGE_URL");
		} 

		// Records which channel is open. onPause clears it unless a child screen was opened,
		// onResume sets it again, and receiveMessage and the sound check in onReceiveCompleted
		// read it.
		G.getInstance().now_chaating_channel_id = mChannelID;
		L.v("xxxx", "2G.getInstance().now_chaating_channel_id=" + G.getInstance().now_chaating_channel_id);
		
		// When opened from a push notification, the title comes from "/channels/show", and that
		// reply also starts the first page load. Otherwise the NAME extra is shown directly.
		if (G.getInstance().isPushNoti > 0) {
			requestTitle();
		} else {
			mTitle.setText(mName);
		}
		
		// 리턴시에 안읽음의 채널 아디를 보낸다.
		G.getInstance().readNoReturnFromChatView = mChannelID;
		
		// Each row inflates talk_chat_cell, which holds every bubble variant. getView shows only
		// the parts that fit the row.
		mListAdapter = new ListAdapter(R.layout.talk_chat_cell);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setAdapter(mListAdapter);

		// Registers this activity so that push arrivals call onNewMessageReceived.
		GCMIntentService.setOnNewMessageListener(this);

		// An empty list makes the first page request use offset 0.
		mMessagesList = new MessagesList();
		mMessagesList.message_list = new ArrayList<_Message>();

		// Group rooms fetch "/groups/show" first. Its reply sets mOwner, which the options dialog
		// needs, and then loads the first page. Friend rooms load 20 rows at once.
		if (mType.equals("group")) {
			requestGroupsShow();
		} else {
			addItemsMessagesList(20);
		}
		
		/* tab */  
		try { 
			// Remembers which tab of FriendsView was showing, so back and the title-bar button can
			// return to it. A value of 0 or less, or any exception (for example when the tab host
			// is not set), falls back to 3.
			mCurrentTab = FriendsView.mTabHost.getCurrentTab();
			L.e("xxxx", "1tab=" + mCurrentTab);
			if (mCurrentTab <= 0) {
				mCurrentTab = 3;
			}
		} catch (Exception e) {
			mCurrentTab = 3;			
		}
		
		// Opens the socket as the last setup step. The callbacks below start arriving on the
		// socket's thread afterwards.
		SoketIOconnetion();
		NotificationManager notificationmanager;
		notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.cancel(1004);
		
	}

	/**
	 * soket IO connection
	 */
	private void SoketIOconnetion() {
		// Builds a new SocketIO, keeps it in the static G.socket and connects with the account id,
		// device key and device type in the query string. If this throws, the error is only logged
		// and mIsSockerIOSessionLive stays false, so every send uses HTTP.
		try {
			G.getInstance();
			G.socket = new SocketIO();
			G.getInstance();
			G.socket.connect(Webservice.PUSH_HOST + "?userId=" + G.getInstance().profile.account_id + "&deviceKey=" + G.getInstance().reg_id + "&deviceType=c2dm", this);
			L.d(TAG, "try: socket new connect");
		} catch (Exception e) {
			L.e(TAG, e.getMessage());
		}		
	}

	/**
	 * Plain JSON messages are only logged. Chat traffic arrives as named events through on().
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		try {
			L.d(TAG, "Server said:" + json.toString(2));
		} catch (JSONException e) {
			L.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		L.d(TAG, "Server said: " + data);
	}

	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		// Any event counts as proof that the session is live, so sends switch to the socket path.
		mIsSockerIOSessionLive = true;
		L.d(TAG, "Server triggered event '" + event + "'");
		JSONArray stringdata = new JSONArray();
		for (Object o : args) {
			try {
				Gson gson = new Gson();
				// Each argument's toString() is parsed with Gson as a SocketMessage. An argument
				// that parses to null is skipped.
				final SocketMessage responseObj = gson.fromJson(o.toString(), SocketMessage.class);
				if (responseObj == null) {
					continue;
				}
				// "Invalid subscription" means the room can no longer be used. The flag is set,
				// the channel is left on the main thread, and the method returns at once, so later
				// arguments and the final refresh runnable are skipped.
				if (responseObj.message != null && responseObj.message.equals("Invalid subscription")) {		
					mIsDeletedGroup = true;
					// on() runs on the socket's thread; the request is made from the main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							requestChannelsLeave();
						}
					});
					return;	
				}
				// For an image event the method returns, skipping the rest and the final refresh.
				// Image rows reach the list through a "/messages/list" fetch, such as the
				// push-triggered one in receiveMessage.
				if (responseObj.type.equals("image")) {
					return; // 이미지는 여기서 처리하지 않습니다.
				}
				
				// 목록은 main thread 에서만 변경합니다.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// 같은 메세지가 2개 연속으로 들어오지 않도록, 바로전에 들어온 같은 메세지를 삭제 합니다.
							int i = 0;
							// Scans back from the newest loaded row and drops the first row whose
							// id equals the event's id, so the same message is not listed twice.
							for(i = mLoadedCount - 1; i >= 0 ; i--) {
								if (mMessagesList.message_list.get(i).message_id == responseObj.message_id) {
									mMessagesList.message_list.remove(i);
									break;
								}
							}
							
							isMine = false;
							// Finds the oldest row that was sent locally and is not marked failed
							// (message_id 0 and send_failed not 1), and stamps it with the
							// server's id and time. Example: the user sends "hi", which shows with
							// id 0, and an event with id 57 arrives. That row becomes 57, and
							// isMine becomes true, so no extra fetch is made.
							mLoadedCount = mMessagesList.message_list.size();
							for (i=0; i < mLoadedCount; i++) {
								if (mMessagesList.message_list.get(i).message_id == 0 && mMessagesList.message_list.get(i).send_failed != 1) {
									mMessagesList.message_list.get(i).message_id = responseObj.message_id;
									mMessagesList.message_list.get(i).created_at = "" + responseObj.created_at;
									// created_at is in seconds, so it is multiplied by 1000 before
									// Date. The date is formatted with mDF3 and parsed to a long,
									// giving the day key that getView compares between rows.
									mMessagesList.message_list.get(i).date_divider = Long.parseLong(mDF3.format(new Date((Long.parseLong(mMessagesList.message_list.get(i).created_at)*1000))));
									isMine = true;
									break;
								}
							}
						} catch (Exception e) {
							L.e(TAG, e.getMessage());
						}
					}
				});
				
			} catch (Exception e) {
				L.e(TAG, e.getMessage());
			}
		}

		// Queued after all the per-argument runnables, so it sees their edits and their isMine. It
		// raises mLastMessageID to the last row's id, redraws and scrolls to the bottom.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mLoadedCount > 0) {
					long messageID = mMessagesList.message_list.get(mLoadedCount - 1).message_id;				
					if (mLastMessageID < messageID)
						mLastMessageID = messageID;
					mListAdapter.notifyDataSetChanged();					
					mListView.setSelection(mLoadedCount-1);
				}
				Button btn_send = (Button)findViewById(R.id.btn_send);
				// A trailing "!" on the send button shows that the socket has connected or
				// delivered an event. onError sets the plain label back.
				btn_send.setText(getString(R.string.talk_send) + "!");
				// If no pending local row was confirmed, the event came from someone else.
				// receiveMessage then fetches everything after mLastMessageID.
				if(!isMine) {
					receiveMessage(false,null);				
				}
			}
		});
	}

	@Override
	public void onError(SocketIOException socketIOException) {
		// Once the session is marked down, sends fall back to "/messages/create" until another
		// event or a reconnect marks it live again.
		mIsSockerIOSessionLive = false;
		L.d(TAG, "an Error occured");
		socketIOException.printStackTrace();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Button btn_send = (Button)findViewById(R.id.btn_send);
					btn_send.setText(getString(R.string.talk_send));
				} catch (Exception e) {
					// nullpointer catch
				}
			}
		});
	}

	@Override
	public void onDisconnect() {
		// Only the flag changes here; the label keeps its "!" until onError runs.
		mIsSockerIOSessionLive = false;
		L.d(TAG, "Connection terminated.");
	}

	@Override
	public void onConnect() {
		// Marks the session live as soon as the socket connects, even before the room join below
		// is sent.
		mIsSockerIOSessionLive = true;
		L.d(TAG, "Connection established");
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Button btn_send = (Button)findViewById(R.id.btn_send);
				btn_send.setText(getString(R.string.talk_send) + "!");
			}});
		
		// Joins the room keyed by the channel id one second after connecting, reading mChannelID
		// at that moment. A failure is only logged.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					G.getInstance();
					G.socket.emit("/room/join", new JSONObject().put("roomKey",mChannelID));
				} catch (Exception e) {
					L.e(TAG, e.getMessage());
				}		
			}
		}, 1000);
	}

	/**
	 * Loads an older page. The offset is the number of rows already held, so with 40 rows loaded
	 * and limit 20 it asks for offset 40. The reply is placed in front of the current rows (see
	 * onReceiveCompleted). The lock and progress bar stay on until a reply or failure arrives.
	 */
	private void addItemsMessagesList(int limit) {
		mLockList = true;
		mAddItemsMessagesList = true;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", "" + mChannelID);
		params.put("limit", "" + limit);
		params.put("offset", "" + mMessagesList.message_list.size());

		Webservice.requestObjectRemoteWeb(this, params, this, "/messages/list", null, null, false);
	}
	
	/**
	 * The reply handler sets mOwner from this response and then starts the first page load.
	 */
	private void requestGroupsShow()  {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("group_id", "" + mGroupID);

		Webservice.requestObjectRemoteWeb(this, params, this, "/groups/show", null, null, false);
	}
	
	/**
	 * Its reply sets the title if the name is present, and always starts the first page load.
	 */
	private void requestTitle()  {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", "" + mChannelID);
		Webservice.requestObjectRemoteWeb(this, params, this, "/channels/show", null, null, false);
	}
	
	/**
	 * Fetches messages newer than mLastMessageID. No progress bar is shown, because this runs
	 * while the user is reading. mRequestReceiveMessage decides whether the reply scrolls to the
	 * bottom and plays the sound.
	 */
	private void receiveMessage(boolean fromPush, String media_type) {
		mLockList = true;
		mRequestReceiveMessage = true;
		// For a push: while the socket is live, the scroll and sound are turned off. An image push
		// with a chat open turns them back on. Example: a live socket with media_type "message"
		// gives false; with "image" and an open channel it gives true.
		if (fromPush) {
			// Socket IO 세션이 살아있으면 Push 로 인한 수신 표시는 하지 않음
			if (mIsSockerIOSessionLive) {
				mRequestReceiveMessage = false;
			}
			
			// image 타입의 Push 는 수신 표시를 다시 켬
			if (media_type != null && media_type.equals("image") && G.getInstance().now_chaating_channel_id > 0 )  {
				mRequestReceiveMessage = true;
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("session_key", G.getInstance().session.session_key + "");
		params.put("channel_id", mChannelID + "");
		params.put("from", mLastMessageID + "");
		params.put("boundary", "1");

		Webservice.requestObjectRemoteWeb(this, params, this, "/messages/list", null, null, false);
		G.getInstance().isUpdatedReturnFromChatView = true;
	}

	private void sendMessage(String msg) {
		// StringUtils.strip trims whitespace at both ends and returns null for null input, so
		// blank or null text sends nothing. The caller adds the local row separately; this method
		// only talks to the server.
		String message = StringUtils.strip(msg);
		if (message != null && message.length() > 0) {
			
			mLockList = true;
			// Without a live socket the HTTP create call is used, and its reply stamps the pending
			// row. With a live socket the emit is used, and the socket event stamps it in on(). An
			// emit that throws is only logged.
			if (!mIsSockerIOSessionLive) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("session_key", G.getInstance().session.session_key);
				params.put("channel_id", "" + mChannelID);
				params.put("type", "message");
				params.put("text", message);
				Webservice.requestObjectRemoteWeb(this, params, this, "/messages/create", null, null, false);
			} else {
				try {
					G.getInstance();
					G.socket.emit("/message/send", 
							new JSONObject()
								.put("session_key", G.getInstance().session.session_key)
								.put("channel_id", "" + mChannelID)
								.put("type", "message")
								.put("text", message));
				} catch (Exception e) {
					L.e(TAG, e.getMessage());
				}
			}
			
			G.getInstance().isUpdatedReturnFromChatView = true;
		}
	}

	/**
	 * Photos always go through HTTP as a file upload, whatever the socket state. No placeholder
	 * row is added; the "/messages/create" reply for an image appends the server's row.
	 */
	private void sendPhoto(File file, String type) {
		mLockList = true;

		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", "" + mChannelID);
		params.put("type", "image");
		Webservice.requestObjectRemoteWeb(this, params, this, "/messages/create", file, type, false);
		G.getInstance().isUpdatedReturnFromChatView = true;
	}
	
	/**
	 * Same socket-or-HTTP choice as sendMessage. Latitude and longitude are sent as strings, and
	 * the caller adds the local position row.
	 */
	private void sendPosition(double latitude, double longitude, String address) {
		mLockList = true;
		
		if (!mIsSockerIOSessionLive) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("channel_id", "" + mChannelID);
			params.put("type", "position");
			params.put("latitude", "" + latitude);
			params.put("longitude", "" + longitude);
			params.put("address", address);
			Webservice.requestObjectRemoteWeb(this, params, this, "/messages/create", null, null, false);			
		} else {
			try {
				G.getInstance();
				G.socket.emit("/message/send", 
						new JSONObject()
							.put("session_key", G.getInstance().session.session_key)
							.put("channel_id", "" + mChannelID)
							.put("type", "position")
							.put("latitude", "" + latitude)
							.put("longitude", "" + longitude)
							.put("address", address));
			} catch (Exception e) {
				L.e(TAG, e.getMessage());
			}
		}

		G.getInstance().isUpdatedReturnFromChatView = true;
	}
	
	/**
	 * Same pattern as sendMessage with type "data", but without trimming or an emptiness check.
	 */
	private void sendData(String data) {
		mLockList = true;
		
		if (!mIsSockerIOSessionLive) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("channel_id", "" + mChannelID);
			params.put("type", "data");
			params.put("text", data);
			Webservice.requestObjectRemoteWeb(this, params, this, "/messages/create", null, null, false);
		} else {
			try {
				G.getInstance();
				G.socket.emit("/message/send", 
						new JSONObject()
							.put("session_key", G.getInstance().session.session_key)
							.put("channel_id", "" + mChannelID)
							.put("type", "data")
							.put("text", data));
			} catch (Exception e) {
				L.e(TAG, e.getMessage());
			}
		}

		G.getInstance().isUpdatedReturnFromChatView = true;
	}
	
	/**
	 * members is the string returned by the invite screen under "MEMBERS". On success the reply
	 * moves this screen to the new group's channel and reloads it.
	 */
	private void requestInviteOtherFriendsFromFriend(String members) {
		mLockList = true;
		
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", "" + mChannelID);
		params.put("inviting", members);
		Webservice.requestObjectRemoteWeb(this, params, this, "/groups/create/by-channel", null, null, false);
	}
	
	/**
	 * A successful reply finishes this screen. The "delete all messages" confirmation and the
	 * socket's "Invalid subscription" event both lead here.
	 */
	private void requestChannelsLeave() {
		mLockList = true;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("channel_id", "" + mChannelID);
		Webservice.requestObjectRemoteWeb(this, params, this, "/channels/leave", null, null, false);
		G.getInstance().isUpdatedReturnFromChatView = true;
	}

	/**
	 * The reply flags tab 2 of the friends screen for refresh. It then either shows the
	 * deleted-group dialog, when mIsDeletedGroup is set, or finishes.
	 */
	private void requestGuoupsLeaev() {
		mLockList = true;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("group_id", "" + mGroupID);
		Webservice.requestObjectRemoteWeb(this, params, this, "/groups/leave", null, null, false);
		G.getInstance().isUpdatedReturnFromChatView = true;
	}
	
	/**
	 * Called when a sender's photo is tapped. The reply opens the friend popup or the non-friend
	 * popup.
	 */
	private void requestProfileShow(String account_id) {
		mLockList = true;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("account_id", account_id);
		Webservice.requestObjectRemoteWeb(this, params, this, "/profile/show", null, null, false);
	}
	
	/**
	 * Maps "record", "stats" and "award" to their endpoints. Any other type sends no request. The
	 * reply's text is then posted as an ordinary chat message.
	 */
	private void requestGameData(String type) {
		mLockList = true;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.VISIBLE);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		if (type.equals("record")) {
			Webservice.requestObjectRemoteWeb(this, params, this, "/record/today", null, null, false);	
		} else if (type.equals("stats")) {
			Webservice.requestObjectRemoteWeb(this, params, this, "/record/stats", null, null, false);
		} else if (type.equals("award")) {
			Webservice.requestObjectRemoteWeb(this, params, this, "/award/today", null, null, false);
		} 
	}
	
	// 채팅방 옵션 다이알로그
	private void serviceOptionDialogFriend() {

		// Item positions must match the cases below: 0 invite, 1 delete all, 2 background.
		final CharSequence[] items = { getString(R.string.talk_friends_invite), getString(R.string.talk_delete_all_messages), getString(R.string.talk_background_image)};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.talk_choice_searvice));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				// Inviting into a one-to-one chat uses request code 105. onActivityResult then
				// creates a group from this channel.
				case 0: // 친구와의 채팅방에 초대 -> 그룹채팅방으로 승격 
					// 서비스 - 친구 초대
					mIsThisHide = true;
					Intent intent5 = new Intent(ChatView.this, MemberInviteAdd.class);
					intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent5.putExtra("TYPE", "friend"); // 서비스에서 명시적으로 친구만 초대하기 위해, type 을 friend 로 보냄
					intent5.putExtra("NAME", mName);
					intent5.putExtra("EXCEPTION_CHANNEL_ID", mChannelID); // 이미 이 채팅방에 있는 유저는 초대 대상에서 제외한다.
					intent5.putExtra("WHERE_IS_FROM", "chat");
					startActivityForResult(intent5, 105);					
					break;
				case 1:
					// 서비스 - 대화삭제
					doConfirmAllClearMessages();
					break;
				case 2: // 백그라운드 이미지선택
					Intent intent6 = new Intent(ChatView.this, ChoiceBackgroundImage.class);
					intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent6, 109);
					break;
				default:
					break;				
				}

				// After a pick, and also on cancel below, the title-bar button gets its background
				// and click listener set again.
				dialog.dismiss();
				Button choiceButton = (Button) findViewById(R.id.right_btn);
				choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);				
				choiceButton.setOnClickListener(ChatView.this);
			}
			
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Button choiceButton = (Button) findViewById(R.id.right_btn);
				choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);				
				choiceButton.setOnClickListener(ChatView.this);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	// 그룹채팅방 옵션 다이알로그
	private void serviceOptionDialogGroup() {
		
		// Owners see an extra first item, invite, so every later item sits one position higher in
		// this list than in the non-owner list. Each branch's switch must keep its own numbering.
		if (mOwner) {

			final CharSequence[] items = { getString(R.string.talk_friends_invite), getString(R.string.talk_group_info), getString(R.string.talk_delete_all_messages), getString(R.string.talk_background_image)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.talk_choice_searvice));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: // 친구 초대
						// 서비스 - 친구초대
						mIsThisHide = true;
						// The group invite screen is started without a request code, so none of
						// onActivityResult's cases handle its result.
						Intent intent = new Intent(ChatView.this, MemberInviteAdd.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("TYPE", "group");
						intent.putExtra("NAME", mName);
						intent.putExtra("EXCEPTION_GROUP_ID", mGroupID); // 이미 이 채팅방에 있는 유저는 초대 대상에서 제외한다.
						intent.putExtra("WHERE_IS_FROM", "chat");
						startActivity(intent);						
						break;
					case 1: // 그룹정보
						// 서비스 - 그룹정보 보기
						GroupEdit.clearGroupEditInfo();
						mIsThisHide = true;
						Intent intent2 = new Intent(ChatView .this, GroupEdit.class);
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent2.putExtra("GROUP_ID", mGroupID);
						intent2.putExtra("OPERATION", "UPDATE");
						intent2.putExtra("FROM", "CHAT");
						startActivityForResult(intent2, 106);
						break;
					case 2: // 대화삭제
						// 서비스 - 대화삭제
						doConfirmAllClearMessages();
						break;	
					case 3: // 백그라운드 이미지선택
						Intent intent6 = new Intent(ChatView.this, ChoiceBackgroundImage.class);
						intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent6, 109);
						break;
					default:
						break;				
					}

					dialog.dismiss();
					Button choiceButton = (Button) findViewById(R.id.right_btn);
					choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);				
					choiceButton.setOnClickListener(ChatView.this);
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Button choiceButton = (Button) findViewById(R.id.right_btn);
					choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);	
					choiceButton.setOnClickListener(ChatView.this);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		} else {
			final CharSequence[] items = { getString(R.string.talk_group_info), getString(R.string.talk_delete_all_messages), getString(R.string.talk_background_image)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.talk_choice_searvice));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: // 그룹정보
						// 서비스 - 그룹정보 보기
						GroupEdit.clearGroupEditInfo();
						mIsThisHide = true;
						Intent intent2 = new Intent(ChatView .this, GroupEdit.class);
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent2.putExtra("GROUP_ID", mGroupID);
						intent2.putExtra("OPERATION", "UPDATE");
						intent2.putExtra("FROM", "CHAT");
						startActivityForResult(intent2, 106);
						break;
					case 1: // 대화삭제
						// 서비스 - 대화삭제
						doConfirmAllClearMessages();
						break;	
					case 2: // 백그라운드 이미지선택
						Intent intent6 = new Intent(ChatView.this, ChoiceBackgroundImage.class);
						intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent6, 109);
						break;
					default:
						break;				
					}

					dialog.dismiss();
					Button choiceButton = (Button) findViewById(R.id.right_btn);
					choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);				
					choiceButton.setOnClickListener(ChatView.this);
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Button choiceButton = (Button) findViewById(R.id.right_btn);
					choiceButton.setBackgroundResource(R.drawable.selector_bt_title_bar_down);		
					choiceButton.setOnClickListener(ChatView.this);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Confirming the deletion calls "/channels/leave". Its success reply closes this screen.
	 */
	private void doConfirmAllClearMessages() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.talk_confirm_delete_message)).setCancelable(true)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						requestChannelsLeave();
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void messageOptionDialog() {

		// Positions 0 to 2 go unchanged to availableMediaSendService, whose cases use the same
		// numbers. Position 3 opens the game-data picker.
		final CharSequence[] items = { getString(R.string.talk_take_camera), getString(R.string.talk_pick_album), getString(R.string.talk_send_location), getString(R.string.talk_send_gamedata) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.talk_title_media));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // 카메라
					dialog.dismiss();
					availableMediaSendService(item);
					break;
				case 1: // 앨범
					dialog.dismiss();
					availableMediaSendService(item);
					break;
				case 2: // 위치
					dialog.dismiss();
					availableMediaSendService(item);
					break;
				case 3: // 게임데이터
					dialog.dismiss();
					gameDataDialog();
					break;					
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void gameDataDialog() {

		// Positions map in availableGameData: 0 is "record", 1 is "award", 2 is "stats".
		final CharSequence[] items = { getString(R.string.talk_today_data), getString(R.string.talk_today_award), getString(R.string.talk_current_stats) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.talk_choice_gamedata));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				availableGameData(item);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private void availableMediaSendService(int item) {
		switch (item) {
		case 0: // 카메라 실행
			doTakePhotoAction();
			break;
		case 1: // 앨범열기 실행
			doTakeAlbumAction();
			break;
		case 2: // 위치전송
			mIsThisHide = true;
			Intent intent = new Intent(ChatView.this, SendPositionOnMap.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request 107 returns ADDRESS, LATITUDE and LONGITUDE, which onActivityResult sends as
			// a position message.
			startActivityForResult(intent, 107);
			break;
		case 3:
			break;
		default:
			break;
		}
	}
	
	private void availableGameData(int item) {
		switch (item) {
		case 0: // 오늘의데이터
			requestGameData("record");
			break;
		case 1: // 오늘의수상
			requestGameData("award");
			break;
		case 2: // 나의게임현황
			requestGameData("stats");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pushes for other channels are ignored, as are pushes after onDestroy has cleared the list.
	 * Friend (1) and group pushes both take the same fetch path. The singleton update flag is set
	 * even when the push is ignored.
	 */
	@Override
	public void onNewMessageReceived(int type, int channel_id, String media_type) {
		// 프렌드뷰로부터 메세지를 받아 화면을 업데이할지의 여부
		G.getInstance().isUpdatedReturnFromChatView = true;

		// 채팅방에 있는데, 채팅방 외의 알림이면 거른다.
		if (mMessagesList != null && channel_id == mChannelID) {
			if (type == 1) { // 1: friend message
				receiveMessage(true,media_type);
			} else { // 2: group message
				receiveMessage(true,media_type);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves the socket room and disconnects while it is live, then picks an exit. After a
		// push launch it opens FriendsView in a new task. For FROM "playnavi" it returns RESULT_OK
		// with the original intent. Otherwise it selects the remembered tab (1 to 4, else 3) on
		// FriendsView's tab host and finishes.
		case R.id.left_btn:
			if (mIsSockerIOSessionLive) {
				try {
					G.getInstance();
					G.socket.emit("/room/leave", new JSONObject().put("roomKey", mChannelID));
					G.getInstance();
					G.socket.disconnect();
					G.getInstance();
					G.socket.disconnect();
					G.getInstance();
					G.socket.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (G.getInstance().isPushNoti > 0) {
				Intent intent1 = new Intent(this, FriendsView.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent1);
				finish();
			} else {
				// 내비에서 채팅방 까지 이동에서 필요한 코드
				Bundle extras = getIntent().getExtras();
				if (extras != null && getIntent().hasExtra("FROM") && extras.getString("FROM").equals("playnavi"))  {
					setResult(RESULT_OK, getIntent());
				    finish();
				} else {
					// tab 페이지로 이동 
					if (mCurrentTab > 0 && mCurrentTab <= 4) {
						FriendsView.mTabHost.setCurrentTab(mCurrentTab);
					} else {
						FriendsView.mTabHost.setCurrentTab(3);
					}
					finish();
				}
			}
			break;
		case R.id.right_btn:
			if (mType.equals("friend")) {
				serviceOptionDialogFriend();
			} else {
				serviceOptionDialogGroup();
			}
			break;
		case R.id.btn_add:
			messageOptionDialog();
			break;
		case R.id.btn_emoticon:
			LinearLayout layout_bg_slide_emoticon = (LinearLayout) findViewById(R.id.layout_bg_slide_emoticon);
			Button btn_emoticon = (Button) findViewById(R.id.btn_emoticon);
			if (layout_bg_slide_emoticon.isShown()) {
				layout_bg_slide_emoticon.setVisibility(View.GONE);
				btn_emoticon.setBackgroundResource(R.drawable.bt_input_ic);
			} else {
				layout_bg_slide_emoticon.setVisibility(View.VISIBLE);
				btn_emoticon.setBackgroundResource(R.drawable.bt_input_ic_p);
			}
			break;
		case R.id.btn_send:
			String org = mEditText.getText().toString();
			String s= StringUtils.strip(org);
			// Blank input only clears the field.
			if (s == null || s.length() <= 0) {
				mEditText.setText("");
				break;
			}
			if (s != null && s.length() > 0) {
				mEditText.setText("");
				// The text goes out first, then a local row with message_id 0 and send_failed 0 is
				// added, so it shows at once. Whichever confirmation arrives first (socket event
				// or create reply) stamps the oldest such row, and a failed create reply marks it
				// with send_failed 1.
				sendMessage(s);
				
				// 전송 중임을 그대로 화면에 표시한다. 그리고  전송 성공하면 메세지 아디를 얻느다.
				_Message msg = new _Message();
				msg.message_id = 0;
				msg.type = "message";
				msg.mine = true;
				msg.text = s;
				// The time is the device clock in whole seconds, as a string, the same format the
				// adapter parses for server rows.
				msg.created_at = "" + System.currentTimeMillis()/1000;
				L.d("xxxx", "created_at= " + System.currentTimeMillis()/1000);
				msg.send_failed = 0;
				mMessagesList.message_list.add(msg);
				mLoadedCount = mMessagesList.message_list.size();
				mListAdapter.notifyDataSetChanged();
				mListView.setSelection(mLoadedCount - 1);
			}
			break;

		// Buttons 01 to 40 map to Emoticon.mEmoticonTxt indices 0 to 39, always one less than the
		// button number.
		case R.id.btn_emoticon_01:
			insertEmoticon(0);
			break;
		case R.id.btn_emoticon_02:
			insertEmoticon(1);
			break;
		case R.id.btn_emoticon_03:
			insertEmoticon(2);
			break;
		case R.id.btn_emoticon_04:
			insertEmoticon(3);
			break;
		case R.id.btn_emoticon_05:
			insertEmoticon(4);
			break;
		case R.id.btn_emoticon_06:
			insertEmoticon(5);
			break;
		case R.id.btn_emoticon_07:
			insertEmoticon(6);
			break;
		case R.id.btn_emoticon_08:
			insertEmoticon(7);
			break;
		case R.id.btn_emoticon_09:
			insertEmoticon(8);
			break;
		case R.id.btn_emoticon_10:
			insertEmoticon(9);
			break;

		case R.id.btn_emoticon_11:
			insertEmoticon(10);
			break;
		case R.id.btn_emoticon_12:
			insertEmoticon(11);
			break;
		case R.id.btn_emoticon_13:
			insertEmoticon(12);
			break;
		case R.id.btn_emoticon_14:
			insertEmoticon(13);
			break;
		case R.id.btn_emoticon_15:
			insertEmoticon(14);
			break;

		case R.id.btn_emoticon_16:
			insertEmoticon(15);
			break;
		case R.id.btn_emoticon_17:
			insertEmoticon(16);
			break;
		case R.id.btn_emoticon_18:
			insertEmoticon(17);
			break;
		case R.id.btn_emoticon_19:
			insertEmoticon(18);
			break;
		case R.id.btn_emoticon_20:
			insertEmoticon(19);
			break;

		case R.id.btn_emoticon_21:
			insertEmoticon(20);
			break;
		case R.id.btn_emoticon_22:
			insertEmoticon(21);
			break;
		case R.id.btn_emoticon_23:
			insertEmoticon(22);
			break;
		case R.id.btn_emoticon_24:
			insertEmoticon(23);
			break;
		case R.id.btn_emoticon_25:
			insertEmoticon(24);
			break;

		case R.id.btn_emoticon_26:
			insertEmoticon(25);
			break;
		case R.id.btn_emoticon_27:
			insertEmoticon(26);
			break;
		case R.id.btn_emoticon_28:
			insertEmoticon(27);
			break;
		case R.id.btn_emoticon_29:
			insertEmoticon(28);
			break;
		case R.id.btn_emoticon_30:
			insertEmoticon(29);
			break;

		case R.id.btn_emoticon_31:
			insertEmoticon(30);
			break;
		case R.id.btn_emoticon_32:
			insertEmoticon(31);
			break;
		case R.id.btn_emoticon_33:
			insertEmoticon(32);
			break;
		case R.id.btn_emoticon_34:
			insertEmoticon(33);
			break;
		case R.id.btn_emoticon_35:
			insertEmoticon(34);
			break;
			
		case R.id.btn_emoticon_36:
			insertEmoticon(35);
			break;
		case R.id.btn_emoticon_37:
			insertEmoticon(36);
			break;
		case R.id.btn_emoticon_38:
			insertEmoticon(37);
			break;
		case R.id.btn_emoticon_39:
			insertEmoticon(38);
			break;
		case R.id.btn_emoticon_40:
			insertEmoticon(39);
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Registered only on the two message TextViews in getView, so the cast holds. The text
		// captured here is copied with the text-based ClipboardManager.
		TextView tv = (TextView) v;
		final String m =  tv.getText().toString();

		AlertDialog.Builder dial = new AlertDialog.Builder(this);
		dial.setTitle(getString(R.string.talk_choice_work));

		CharSequence[] items = { getString(R.string.talk_copy) };

		dial.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clip.setText(m);
				dialog.dismiss();
			}
		});
		dial.show();

		// Returns false, so the long click is not reported as consumed, even though the dialog is
		// shown.
		return false;
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/*---------------- Server API response  ------------------------------*/
	@Override
	public void onReceiveCompleted(String api, Object o) {
		// Every branch that uses the list clears mLockList first. If the list was torn down by
		// onDestroy it returns, which also skips hiding the progress bar at the end.
		if (api.equals("/messages/list")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			MessagesList responseObj = (MessagesList) o;
			if (responseObj != null && responseObj.message_list != null && responseObj.message_list.size() > 0) {			
				// 채팅 && 푸쉬 메세지를 가져오면서, 그 값이 중복되어 들어왔을 경우 리스트에서 없앤다.
				int rm = responseObj.message_list.size();
				for (int i=0; i < mLoadedCount; i++) {
					for (int j=0; j < rm; j++) {
						if (mMessagesList.message_list.get(i).message_id == responseObj.message_list.get(j).message_id) {
							responseObj.message_list.remove(j);
							rm--;
						}
					}
				}
				
				if (responseObj.message_list.size() <= 0) {
					// 다 횻날아가서 리턴
					L.e(TAG, "onReceiveCompleted: API_MESSAGES_LIST: 2 responseObj.message_list.size() <= 0, return");
					return;
				}
				
				// Compares mLastMessageID with the reply's last id. Example: with rows 41 to 60
				// loaded, mLastMessageID is 60. An older page ending at 40 is smaller, so it goes
				// in front. A fetch ending at 63 is larger, so it is appended. On the first load
				// mLastMessageID is 0, so the page is appended.
				if (mLastMessageID <= responseObj.message_list.get(responseObj.message_list.size() - 1).message_id){
					// offset, limit 으로 메세지 리스트로 로딩할때
					mMessagesList.message_list.addAll(responseObj.message_list);
				} else {
					// 메세지 전송, 푸쉬 메세지로 받을 때
					mMessagesList.message_list.addAll(0, responseObj.message_list);
				}
				
				mLoadedCount = mMessagesList.message_list.size();	
				// The day key is recomputed for every row, not just the new ones, because a block
				// placed in front changes which row each divider is compared with.
				for (int i=0; i < mLoadedCount; i++) {
					mMessagesList.message_list.get(i).date_divider = Long.parseLong(mDF3.format(new Date((Long.parseLong(mMessagesList.message_list.get(i).created_at)*1000))));
				}

				long messageID = mMessagesList.message_list.get(mLoadedCount - 1).message_id;
			
				if (mLastMessageID < messageID) {
					mLastMessageID = messageID;
				}
				mListAdapter.notifyDataSetChanged();
				// Selects the last row of the reply. After 20 older rows are put in front this is
				// row 19, which keeps the view next to where the user was reading. A fetch of new
				// rows scrolls to the bottom again below.
				mListView.setSelection(responseObj.message_list.size() - 1);
				
				// The end of history is reached when a paging reply brings fewer than 20 rows and
				// no receive is pending. Example: a page of 12 sets mIsMoreItems to false; a page
				// of 20 keeps it true.
				if (responseObj.message_list.size() < 20 && !(mRequestReceiveMessage) && mAddItemsMessagesList) {
					mIsMoreItems= false;
				} else {
					mIsMoreItems = true;
				}	
				mAddItemsMessagesList = false;
			} else {
				mAddItemsMessagesList = false;
				if (mMessagesList.message_list.size() == 0) {
					mIsMoreItems = false;
					L.v(TAG, "no data");
				} else {
					mIsMoreItems = false;
					L.v(TAG, "no more data");
				}
			}
			
			L.e("xxxx", "mRequestReceiveMessage= " + mRequestReceiveMessage);
			// After a fetch for new messages: scroll to the newest row, then play the sound only
			// if the sound setting is on, the ringer is in normal mode, the screen is on and a
			// chat channel is open. Each failed check returns, which also skips hiding the
			// progress bar.
			if (mRequestReceiveMessage) {	
				mRequestReceiveMessage = false;
				mListView.setSelection(mLoadedCount - 1);
				
				if(!G.getInstance().setting_sound_noti) {
					L.e(TAG, "no sound");
					return;
				}
				
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					return;
				}
				
				if (isScreenOn(this) && G.getInstance().now_chaating_channel_id != 0) {	
					// soundPool and soundPush are created in onResume. The sound plays at full
					// volume on both channels, once, at normal rate.
					soundPool.play(soundPush, 1, 1, 0, 0, 1);
				} 
			}
			
			L.v(TAG, "END: onReceiveCompleted: API_MESSAGES_LIST: " + mLoadedCount);

		} else if (api.equals("/messages/create")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}

			_Message responseObj = (_Message) o;
			if (responseObj != null) {
				// For text and position replies, the oldest row still pending (id 0, not failed)
				// gets the server id and time; send_failed 2 counts as pending. Image uploads have
				// no placeholder, so the server's row is appended and marked as the user's own.
				if (!responseObj.type.equals("image")) {
					int i = 0;
					int loadedCount = mMessagesList.message_list.size();
					for (i=0; i < loadedCount; i++) {
						if (mMessagesList.message_list.get(i).message_id == 0 && mMessagesList.message_list.get(i).send_failed != 1) {
							mMessagesList.message_list.get(i).message_id = responseObj.message_id;
							mMessagesList.message_list.get(i).created_at = responseObj.created_at;
							mMessagesList.message_list.get(i).date_divider = Long.parseLong(mDF3.format(new Date((Long.parseLong(mMessagesList.message_list.get(i).created_at)*1000))));
							mListAdapter.notifyDataSetChanged();
							
							L.v(TAG, "time= " + responseObj.created_at);

							break;
						}
					}
				} else {
					responseObj.mine = true;
					responseObj.date_divider = Long.parseLong(mDF3.format(new Date((Long.parseLong(responseObj.created_at)*1000))));
					mMessagesList.message_list.add(responseObj);
					mLoadedCount = mMessagesList.message_list.size();	
					mListAdapter.notifyDataSetChanged();
				}
			}
			L.v(TAG, "onReceiveCompleted: API_MESSAGES_CREATE: " + mLoadedCount);
			
		} else if (api.equals("/groups/create/by-channel")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			GroupsCreateByChannel responseObj = (GroupsCreateByChannel) o;
			if (responseObj != null) {
				// The chat has become a group. Type, ids, name, members and image now describe the
				// new group channel, the open channel id is updated and the list is reloaded from
				// the new channel.
				mType = responseObj.channel.type;
				mGroupID = responseObj.group_id;
				mChannelID = responseObj.channel.channel_id;
				mName = responseObj.name;
				mMembers = responseObj.member_names;
				mImageURL = responseObj.thumbnail_url;
				
				G.getInstance().now_chaating_channel_id = mChannelID;
				allClearAndReload();
				
				Toast.makeText(ChatView.this, getString(R.string.talk_new_group_chatroom_made), Toast.LENGTH_LONG).show();
			}
			
		} else if (api.equals("/channels/leave")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			ChannelsLeave responseObj = (ChannelsLeave) o;
			// A non-null reply closes the screen.
			if (responseObj != null) {
				finish();
			}
			
		} else if (api.equals("/groups/leave")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			GroupsLeave responseObj = (GroupsLeave) o;
			if (responseObj != null) {
				
				G.getInstance().needRefreshFriendsTab2 = true;
				
				// When the socket reported the group as gone, a dialog that cannot be cancelled
				// explains this before finishing. A normal leave just finishes.
				if (mIsDeletedGroup) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(mName)
					.setMessage(getString(R.string.talk_deleted_group_desc))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
				    		dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();	
					alert.show();
				} else {
					finish();					
				}
			}

		} else if (api.equals("/profile/show")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			
			ProfileShow responseObj = (ProfileShow) o;
			if (responseObj != null) {
				if (responseObj.is_friend) {
					// Friends get the chat popup. The third argument is true when this room is a
					// one-to-one chat, which picks the layout without the chat button. Non-friends
					// get the simpler popup.
					PopupDialogChat dialog = new PopupDialogChat(this, responseObj, mType.equals("friend") ? true : false);
					dialog.show();
				} else {
					PopupDialogMemberOk dialog = new PopupDialogMemberOk(this, responseObj);
					dialog.show();
				}
			}
			
		} else if (api.equals("/record/today") || api.equals("/record/stats") || api.equals("/award/today")) {
			mLockList = false;
			if (mMessagesList == null || mMessagesList.message_list == null) {
				return;
			}
			
			GameData responseObj = (GameData) o;
			// Empty or missing text sends nothing. Otherwise it is sent and shown like typed text,
			// as a pending row with id 0.
			if (responseObj != null && responseObj.str != null && responseObj.str.length() > 0) {		
				sendMessage(responseObj.str);
				_Message msg = new _Message();
				msg.message_id = 0;
				msg.type = "message";
				msg.mine = true;
				msg.text = responseObj.str;
				msg.created_at = "" + System.currentTimeMillis()/1000;
				msg.send_failed = 0;
				mMessagesList.message_list.add(msg);
				mLoadedCount = mMessagesList.message_list.size();
				mListAdapter.notifyDataSetChanged();
				mListView.setSelection(mLoadedCount-1);
			}
			
		} else if (api.equals("/channels/show")) {
			// No lock is cleared here, since none was set. A null name leaves the current title.
			// The first page then loads.
			ChannelsShow responseObj = (ChannelsShow) o;
			if (responseObj.name != null) {
				TextView title = (TextView) findViewById(R.id.txt_title);
				title.setText(responseObj.name);
			}
			
			addItemsMessagesList(20);
		} else if (api.equals("/groups/show")) {
			GroupsShow responseObj = (GroupsShow) o;
			// mOwner decides which options list serviceOptionDialogGroup shows.
			if (responseObj.owner) {
				mOwner = true;
			} else {
				mOwner = false;
			}
			
			addItemsMessagesList(20);
		}
		
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.GONE);
	}
	
	/**
	 * Set from the group extras and from group replies.
	 */
	private String mImageURL;
	/**
	 * Path of the photo to send. getFilesUri sets it to the camera's output file, and an album
	 * result replaces it with the chosen item's URI.
	 */
	private Uri mOriginalImageUri;
	/**
	 * Output path where the rotated bitmap is written before upload.
	 */
	private Uri mCropedImageUri;
	private boolean mOwner;
	/**
	 * Created again in each onResume with one stream on the music stream type. soundPush is the id
	 * of the loaded push sound.
	 */
	private SoundPool soundPool;
	private int soundPush;

	/**
	 * Clears the lock and paging flag and hides the progress bar for every API before the per-path
	 * handling.
	 */
	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		mLockList = false;
		mAddItemsMessagesList = false;
		LinearLayout pb = (LinearLayout) findViewById(R.id.layout_progress);
		pb.setVisibility(View.GONE);
		
		if (api.equals("/messages/list")) {
			mAddItemsMessagesList = false;
			mRequestReceiveMessage = false;
			// errcodes 2 and 3 from the list call, and 3 from the create call, open the dialog
			// that closes the room.
			if (errcode == 2 || errcode == 3) {
				noTalkUserDialog();
			}
		} else if (api.equals("/messages/create")) {
			if (errcode != 3) {
				// The toast sits near the top, 200 pixels down, with gravity TOP.
				Toast toast = Toast.makeText(ChatView.this, getString(R.string.talk_send_fail), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 200);
				toast.show();
				
				// Only the oldest row with id 0 and send_failed 0 is marked as failed (1), which
				// makes the adapter show its error button. A resent row carries 2, so it is never
				// marked here.
				for (int i=0; i < mLoadedCount; i++) {
					if (mMessagesList.message_list.get(i).message_id == 0 && mMessagesList.message_list.get(i).send_failed == 0) {
						mMessagesList.message_list.get(i).send_failed = 1;						
						break;
					}
				}
				mListAdapter.notifyDataSetChanged();				
				
			} else {
				noTalkUserDialog();
			}
		}
		
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	 * The dialog cannot be cancelled. OK flags tab 1 of the friends screen for refresh and leaves
	 * through the same three exits as the back button.
	 */
	private void noTalkUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatView.this);
		builder.setMessage(getString(R.string.no_talk_user))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			    		dialog.dismiss();
			    		
			    		G.getInstance().needRefreshFriendsTab1 = true;
			    		
			    		if (G.getInstance().isPushNoti > 0) {
							Intent intent = new Intent(ChatView.this, FriendsView.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
			    		} else {
			    			// 내비에서 채팅방 까지 이동에서 필요한 코드
			    			Bundle extras = getIntent().getExtras();
							if (extras != null && getIntent().hasExtra("FROM") && extras.getString("FROM").equals("playnavi"))  {
								setResult(RESULT_OK, getIntent());
							    finish();
							} else {
								G.getInstance().isUpdatedReturnFromChatView = true;
								finish();
							}	
			    		}
					}
				});
		AlertDialog alert = builder.create();	
		alert.show();
	}
	
	/**
	 * Runs on every scroll step. It only loads when the top row is visible, no request is pending
	 * and more history exists. addItemsMessagesList sets the lock at once, so repeated calls do
	 * not start a second request.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!mLockList) {
			if (firstVisibleItem == 0) {
				if (mIsMoreItems) {
					addItemsMessagesList(20);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 전송 실패시 다이알로그
	private void sendErrorDialog(final int position) {

		final CharSequence[] items = { getString(R.string.talk_resend), getString(R.string.cl_delete), getString(R.string.cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatView.this);
		builder.setTitle(getString(R.string.talk_send_fail));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				// For message and position rows, sends again, removes the failed row and appends a
				// copy at the end with send_failed 2. That value still counts as pending for the
				// stamping in on() and in the create reply, but onReceiveFailed never marks it
				// failed. Other row types are not resent.
				case 0: // 재전송
					L.e(TAG,"remove[" + position + "]" + mMessagesList.message_list.get(position).text);
					
					if(mMessagesList.message_list.get(position).type.equals("message")) {
						sendMessage(mMessagesList.message_list.get(position).text);
						_Message msg = new _Message();
						msg.message_id = 0;
						msg.type = "message";
						msg.mine = true;
						msg.text = mMessagesList.message_list.get(position).text;
						msg.created_at = "" + System.currentTimeMillis()/1000;
						msg.send_failed = 2; 
						mMessagesList.message_list.remove(position);	
						mMessagesList.message_list.add(msg);					
					} else if (mMessagesList.message_list.get(position).type.equals("position")) {
						sendPosition(mMessagesList.message_list.get(position).latitude, mMessagesList.message_list.get(position).longitude, mMessagesList.message_list.get(position).address);
						_Message msg = new _Message();
						msg.message_id = 0;
						msg.type = "position";
						msg.mine = true;
						msg.address = mMessagesList.message_list.get(position).address;
						msg.latitude = mMessagesList.message_list.get(position).latitude;
						msg.longitude = mMessagesList.message_list.get(position).longitude;
						msg.created_at = "" + System.currentTimeMillis()/1000;
						msg.send_failed = 2; 
						mMessagesList.message_list.remove(position);
						mMessagesList.message_list.add(msg);						
					}
					mLoadedCount = mMessagesList.message_list.size();
					mListAdapter.notifyDataSetChanged();					
					mListView.setSelection(mLoadedCount - 1);
					
					for (int i=0; i < mLoadedCount; i++) {
						L.d(TAG,"add[" + i + "]" + mMessagesList.message_list.get(i).text);
					}
					break;
				// Removes only the local row; nothing is sent to the server. mLoadedCount drops by
				// one to match.
				case 1: // 삭제
					mMessagesList.message_list.remove(position);
					mLoadedCount--;
					mListAdapter.notifyDataSetChanged();
					mListView.setSelection(mLoadedCount - 1);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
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
		// The refresh menu item reloads from scratch, but only while no request is pending.
		case R.id.update:
			if (!mLockList) {
				allClearAndReload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows zero rows before the first page is requested, so the adapter never reads rows that
	 * were removed. mLastMessageID is reset to 0 so that the next reply is appended.
	 */
	private void allClearAndReload() {
		mIsMoreItems = false;		
		mLastMessageID = 0;
		mMessagesList.message_list.clear();
		mLoadedCount = 0;
		mListAdapter.notifyDataSetChanged();
		addItemsMessagesList(20);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press on the menu key is swallowed. A short press goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isProcessed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The room leave and disconnect run before the emoticon check, so they happen on every
			// back release, including one that only closes the emoticon panel.
			if (mIsSockerIOSessionLive) {
				try {
					G.getInstance();
					G.socket.emit("/room/leave", new JSONObject().put("roomKey", mChannelID));
					G.getInstance();
					G.socket.disconnect();
					G.getInstance();
					G.socket.disconnect();
					G.getInstance();
					G.socket.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			LinearLayout layout_bg_slide_emoticon = (LinearLayout) findViewById(R.id.layout_bg_slide_emoticon);
			Button btn_emoticon = (Button) findViewById(R.id.btn_emoticon);
			// An open emoticon panel takes the back key: it is closed and the screen stays.
			// Otherwise the same three exits as the title-bar button are used.
			if (layout_bg_slide_emoticon.isShown()) {
				layout_bg_slide_emoticon.setVisibility(View.GONE);
				btn_emoticon.setBackgroundResource(R.drawable.bt_input_ic);
				isProcessed = true;
			} else {
				if (G.getInstance().isPushNoti > 0) {
					Intent intent = new Intent(this, FriendsView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				} else {
					// 내비에서 채팅방 까지 이동에서 필요한 코드
					Bundle extras = getIntent().getExtras();
					if (extras != null && getIntent().hasExtra("FROM") && extras.getString("FROM").equals("playnavi"))  {
						setResult(RESULT_OK, getIntent());
					    finish();
					} else {
						// tab 페이지로 이동
						if (mCurrentTab > 0 && mCurrentTab <= 4) {
							FriendsView.mTabHost.setCurrentTab(mCurrentTab);
						} else {
							FriendsView.mTabHost.setCurrentTab(3);				
						}
						finish();
					}							
				}
			}
			break;
		default:
			isProcessed = super.onKeyUp(keyCode, event);
			break;
		}
		return isProcessed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		L.e(TAG, "onResume");
		
		// If the activity's core fields are gone, it restarts at TabsActivity and skips the rest.
		if (allocationMemoryLost())  {
			return;
		}		
		
		// Coming back to the foreground resets the child-screen flag and marks this channel open
		// again.
		mIsThisHide = false;
		G.getInstance().now_chaating_channel_id = mChannelID; 		
		// A new SoundPool is made on each resume, with one stream on the music stream type, and
		// the push sound is loaded.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPush = soundPool.load(this, R.raw.push, 1);
		
		Utils.clearNotiCount(this);  // 푸쉬 확인과 동시에 NotiCount 0 으로 만들어줌
	}
	
	private boolean allocationMemoryLost() {
		// True, after starting TabsActivity in a new task and finishing, when the adapter, list
		// view or message list is null.
		if (mListAdapter == null || mListView == null || mMessagesList == null || mMessagesList.message_list == null) {
			Intent intent = new Intent(ChatView.this, TabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
		
		// When the screen is hidden for anything other than its own child screens, no chat counts
		// as open.
		if (!mIsThisHide) {
			G.getInstance().now_chaating_channel_id = 0; 	
		}
	}

	@Override
	protected void onDestroy() {
		// Leaves the room and disconnects if the session is live. The list is then set to null, so
		// replies that arrive later return early.
		if (mIsSockerIOSessionLive) {
			try {
				G.getInstance();
				G.socket.emit("/room/leave", new JSONObject().put("roomKey", mChannelID));
				
				G.getInstance();
				G.socket.disconnect();
				G.getInstance();
				G.socket.disconnect();
				G.getInstance();
				G.socket.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mMessagesList.message_list = null;
		mMessagesList = null;
		
		G.getInstance().isChatViewLive = false;
		G.getInstance().now_chaating_channel_id = 0; 
		
		super.onDestroy();
		L.e(TAG, "onDestroy");
		Utils.unbindDrawables(findViewById(R.id.layout_talk_chat));		
	}

	/**
	 * Uses PowerManager.isScreenOn to report whether the display is currently on.
	 */
	public static boolean isScreenOn(Context context) {
	    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    return powerManager.isScreenOn();
	}
	
	/**
	 * Rows are read straight from mMessagesList by index. getItem and getItemId both return the
	 * position itself, not a message.
	 */
	private class ListAdapter extends BaseAdapter {
		int mLayout;

		public ListAdapter(int layout) {
			mLayout = layout;
		}

		public int getCount() {
			return mLoadedCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view finds each child view once and keeps them in a ViewHolder stored as
			// the tag. Recycled views reuse it, so every branch below must set visibility
			// explicitly, or a recycled row would keep the last row's state.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ChatView.this);
				convertView = inflater.inflate(mLayout, null);

				holder = new ViewHolder();
				
				holder.layout_me = (LinearLayout) convertView.findViewById(R.id.layout_me);
				
				holder.layout_message_me = (LinearLayout) convertView.findViewById(R.id.layout_message_me);
				holder.layout_image_me = (LinearLayout) convertView.findViewById(R.id.layout_image_me);
				holder.layout_address_me = (LinearLayout) convertView.findViewById(R.id.layout_address_me);

				holder.txt_created_at_me = (TextView) convertView.findViewById(R.id.txt_created_at_me);

				holder.txt_message_me = (TextView) convertView.findViewById(R.id.txt_message_me);
				holder.txt_message_me.setOnLongClickListener(ChatView.this);

				holder.img_image_me = (ImageView) convertView.findViewById(R.id.img_image_me);

				holder.txt_address_me = (TextView) convertView.findViewById(R.id.txt_address_me);

				holder.btn_msg_err = (Button) convertView.findViewById(R.id.btn_msg_err);

				holder.layout_you = (LinearLayout) convertView.findViewById(R.id.layout_you);
				
				holder.layout_badge = (LinearLayout) convertView.findViewById(R.id.layout_badge);

				holder.layout_message_you = (LinearLayout) convertView.findViewById(R.id.layout_message_you);
				holder.layout_image_you = (LinearLayout) convertView.findViewById(R.id.layout_image_you);
				holder.layout_address_you = (LinearLayout) convertView.findViewById(R.id.layout_address_you);

				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);

				holder.img_badge = (ImageView) convertView.findViewById(R.id.img_badge);

				holder.txt_sender_name = (TextView) convertView.findViewById(R.id.txt_sender_name);

				holder.txt_created_at_you = (TextView) convertView.findViewById(R.id.txt_created_at_you);

				holder.txt_message_you = (TextView) convertView.findViewById(R.id.txt_message_you);
				holder.txt_message_you.setOnLongClickListener(ChatView.this);

				holder.img_image_you = (ImageView) convertView.findViewById(R.id.img_image_you);

				holder.txt_address_you = (TextView) convertView.findViewById(R.id.txt_address_you);

				holder.layout_inout = (LinearLayout) convertView.findViewById(R.id.layout_inout);
				holder.txt_inout = (TextView) convertView.findViewById(R.id.txt_inout);
				holder.txt_created_at_inout = (TextView) convertView.findViewById(R.id.txt_created_at_inout);
				holder.layout_img_collection = (LinearLayout) convertView.findViewById(R.id.layout_img_collection);
				holder.txt_collection = (TextView) convertView.findViewById(R.id.txt_collection);
				
				holder.layout_date_divider = (LinearLayout) convertView.findViewById(R.id.layout_date_divider);				
				holder.txt_date_divider = (TextView) convertView.findViewById(R.id.txt_date_divider);
				
				holder.layout_talk_cell = (LinearLayout) convertView.findViewById(R.id.layout_talk_cell);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Tapping anywhere on a row hides the soft keyboard.
			holder.layout_talk_cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
			});

			// 포지션이 0이거나, 날짜가 바뀌었을 때
			holder.layout_date_divider.setVisibility(View.GONE);
			// A day heading shows on the first row, and wherever a row's day key is larger than
			// the row above it. Example: two rows on the same day have equal keys, so no heading;
			// the first row of the next day has a larger key, so its heading shows.
			if (position == 0) {
				holder.layout_date_divider.setVisibility(View.VISIBLE);
				holder.txt_date_divider.setText(mDF2.format(new Date(Long.parseLong(mMessagesList.message_list.get(position).created_at)*1000)));
			} else if (mMessagesList.message_list.get(position).date_divider > mMessagesList.message_list.get(position-1).date_divider){		 
				holder.txt_date_divider.setText(mDF2.format(new Date(Long.parseLong(mMessagesList.message_list.get(position).created_at)*1000)));
				holder.layout_date_divider.setVisibility(View.VISIBLE);
			}
				
			// Join and leave rows hide both bubble sides and show only a centred notice with its
			// time, then return early.
			if (mMessagesList.message_list.get(position).type.equals("join") || mMessagesList.message_list.get(position).type.equals("leave")) {
				holder.layout_me.setVisibility(View.GONE);
				holder.layout_you.setVisibility(View.GONE);
				holder.layout_badge.setVisibility(View.GONE);
				holder.layout_inout.setVisibility(View.VISIBLE);
				
				holder.txt_inout.setText(mMessagesList.message_list.get(position).text);
				holder.txt_created_at_inout.setText(mDf.format(new Date(Long.parseLong(mMessagesList.message_list.get(position).created_at)*1000)));
				
				// 조인메세지는 사용자 화면에서 사용자 타이틀들이 추가 되어야 한다.
				if (mMessagesList.message_list.get(position).type.equals("join")) {
					// Shows up to 10 badge images taken from the comma-separated title_image_url,
					// as many as total_title_count allows. Example: a count of 3 with "a,b,c"
					// shows three images. If the count exceeds the number of URLs, the
					// out-of-range index is caught and the collection is hidden.
					int n = mMessagesList.message_list.get(position).total_title_count;
					try {
						if (n > 0) {
							holder.txt_collection.setText(getString(R.string.talk_my_titles) + " : " + n);
						
							String[] s = mMessagesList.message_list.get(position).title_image_url.split(",");
							holder.layout_img_collection.removeAllViewsInLayout();

							for (int i= 0; i < n && i < 10; i++) {
								ImageView image = new ImageView(ChatView.this);
								LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.tak_collection_width_28dp), (int) getResources().getDimension(R.dimen.tak_collection_width_28dp));
								image.setLayoutParams(vp);
								mImageLoader.DisplayImage(s[i], image, 0);
								holder.layout_img_collection.addView(image);
							}
						} else {
							holder.layout_img_collection.setVisibility(View.GONE);
							holder.txt_collection.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						holder.layout_img_collection.setVisibility(View.GONE);
						holder.txt_collection.setVisibility(View.GONE);
					}
					
				}			
				return convertView;
			} else {
				holder.layout_inout.setVisibility(View.GONE);
			}

			if (mMessagesList.message_list.get(position).type.equals("message")) {
				if (mMessagesList.message_list.get(position).mine) {
					
					holder.layout_message_me.setVisibility(View.VISIBLE);
					holder.layout_image_me.setVisibility(View.GONE);
					holder.layout_address_me.setVisibility(View.GONE);
					
					// Emoticon codes in the text are turned into image spans before display.
					SpannableString ss = Emoticon.emoticonImageSpanning(
							ChatView.this, mMessagesList.message_list.get(position).text, 2); 
					holder.txt_message_me.setText(ss, TextView.BufferType.SPANNABLE);

				} else {

					holder.layout_message_you.setVisibility(View.VISIBLE);
					holder.layout_image_you.setVisibility(View.GONE);
					holder.layout_address_you.setVisibility(View.GONE);

					SpannableString ss = Emoticon.emoticonImageSpanning(
							ChatView.this, mMessagesList.message_list.get(position).text, 2);
					holder.txt_message_you.setText(ss, TextView.BufferType.SPANNABLE);
				}

			} else if (mMessagesList.message_list.get(position).type.equals("image")) {
				if (mMessagesList.message_list.get(position).mine) {
					
					holder.layout_message_me.setVisibility(View.GONE);
					holder.layout_image_me.setVisibility(View.VISIBLE);
					holder.layout_address_me.setVisibility(View.GONE);
					
					mImageLoader.DisplayImage(mMessagesList.message_list.get(position).attach_thumbnail_url, holder.img_image_me, 8);
					// The thumbnail view is sized from the server's thumbnail width and height, so
					// the bubble matches the image.
					holder.img_image_me.setLayoutParams(new LinearLayout.LayoutParams(mMessagesList.message_list.get(position).attach_thumbnail_width,mMessagesList.message_list.get(position).attach_thumbnail_height));
					
					// The tag stores the row index so the click handler can look up this row's
					// full-size image URL.
					holder.layout_image_me.setTag(Integer.valueOf(position));
					holder.layout_image_me.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIsThisHide = true;
							Intent intent5 = new Intent(ChatView.this, DetailImageDialog.class);
							intent5.putExtra("NAME", G.getInstance().profile.name);
							intent5.putExtra("IMAGE_URL", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).attach_image_url);
							intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent5);
						}
					});
				} else {
					
					holder.layout_message_you.setVisibility(View.GONE);
					holder.layout_image_you.setVisibility(View.VISIBLE);
					holder.layout_address_you.setVisibility(View.GONE);
					
					mImageLoader.DisplayImage(mMessagesList.message_list.get(position).attach_thumbnail_url, holder.img_image_you, 8);
					holder.img_image_you.setLayoutParams(new LinearLayout.LayoutParams(mMessagesList.message_list.get(position).attach_thumbnail_width,mMessagesList.message_list.get(position).attach_thumbnail_height));
					
					holder.layout_image_you.setTag(Integer.valueOf(position));
					holder.layout_image_you.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIsThisHide = true;
							Intent intent5 = new Intent(ChatView.this, DetailImageDialog.class);
							intent5.putExtra("NAME", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).sender_name);
							intent5.putExtra("IMAGE_URL", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).attach_image_url);
							intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent5);
						}
					});			
				}
			} else if (mMessagesList.message_list.get(position).type.equals("position")) {
				if (mMessagesList.message_list.get(position).mine) {
			
					holder.layout_message_me.setVisibility(View.GONE);
					holder.layout_image_me.setVisibility(View.GONE);
					holder.layout_address_me.setVisibility(View.VISIBLE);
					
					holder.txt_address_me.setText(mMessagesList.message_list.get(position).address);
					
					// Tapping a position bubble opens the map at that row's address and
					// coordinates, found through the index in the tag.
					holder.layout_address_me.setTag(Integer.valueOf(position));
					holder.layout_address_me.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIsThisHide = true;
							Intent intent5 = new Intent(ChatView.this, ShowPositionOnMap.class);
							intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent5.putExtra("ADDRESS", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).address);
							intent5.putExtra("LATITUDE", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).latitude);
							intent5.putExtra("LONGITUDE", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).longitude);
							startActivity(intent5);
						}
					});
				} else {

					holder.layout_message_you.setVisibility(View.GONE);
					holder.layout_image_you.setVisibility(View.GONE);
					holder.layout_address_you.setVisibility(View.VISIBLE);

					holder.txt_address_you.setText(mMessagesList.message_list.get(position).address);
					
					holder.layout_address_you.setTag(Integer.valueOf(position));
					holder.layout_address_you.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIsThisHide = true;
							Intent intent5 = new Intent(ChatView.this, ShowPositionOnMap.class);
							intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent5.putExtra("ADDRESS", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).address);
							intent5.putExtra("LATITUDE", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).latitude);
							intent5.putExtra("LONGITUDE", mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).longitude);
							startActivity(intent5);
						}
					});
				}
			}			

			if (mMessagesList.message_list.get(position).mine) {
				holder.layout_you.setVisibility(View.GONE);
				holder.layout_badge.setVisibility(View.GONE);
				holder.layout_me.setVisibility(View.VISIBLE);
				
				// An empty created_at string leaves the time label as it is, since parsing it
				// would throw.
				if (mMessagesList.message_list.get(position).created_at.length() > 0) {
					holder.txt_created_at_me.setText(mDf.format(new Date(Long.parseLong(mMessagesList.message_list.get(position).created_at)*1000)));
				}
				
				// Only rows marked send_failed 1 show the error button. Its tap opens the
				// resend-or-delete dialog for this row's index.
				if (mMessagesList.message_list.get(position).send_failed == 1) {
					holder.btn_msg_err.setVisibility(View.VISIBLE);
					holder.btn_msg_err.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							sendErrorDialog(position);
						}
					});
				} else {
					holder.btn_msg_err.setVisibility(View.GONE);
				}	
			} else {
				holder.layout_you.setVisibility(View.VISIBLE);
				holder.layout_badge.setVisibility(View.VISIBLE);
				holder.layout_me.setVisibility(View.GONE);
				
				// Other people's rows load their title badge and profile photo. Tapping the photo
				// requests that sender's profile.
				mImageLoader.DisplayImage(mMessagesList.message_list.get(position).title_image_url, holder.img_badge, 0);
				mImageLoader.DisplayImage(mMessagesList.message_list.get(position).sender_image_url, holder.img_photo, 8);

				holder.txt_sender_name.setText(mMessagesList.message_list.get(position).sender_name);
				holder.txt_created_at_you.setText(mDf.format(new Date(Long.parseLong(mMessagesList.message_list.get(position).created_at)*1000)));

				holder.img_photo.setTag(Integer.valueOf(position));
				holder.img_photo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						requestProfileShow(mMessagesList.message_list.get(((Integer) v.getTag()).intValue()).sender_account_id);
					}
				});
			}

			return convertView;
		}

		/**
		 * Caches the child views of one row so recycling skips findViewById.
		 */
		final class ViewHolder {
			LinearLayout layout_me;
			
			LinearLayout layout_message_me;
			LinearLayout layout_image_me;
			LinearLayout layout_address_me;
			
			TextView txt_created_at_me;
			TextView txt_message_me;
			ImageView img_image_me;
			TextView txt_address_me;
			Button btn_msg_err;

			LinearLayout layout_you;
			
			LinearLayout layout_badge;
			
			LinearLayout layout_message_you;
			LinearLayout layout_image_you;
			LinearLayout layout_address_you;

			ImageView img_photo;
			
			ImageView img_badge;
			
			TextView txt_sender_name;
			TextView txt_created_at_you;
			TextView txt_message_you;
			ImageView img_image_you;
			TextView txt_address_you;

			LinearLayout layout_inout;
			TextView txt_inout;
			TextView txt_created_at_inout;
			
			LinearLayout layout_img_collection;
			TextView txt_collection;
			
			TextView txt_date_divider;
			LinearLayout layout_date_divider;
			
			LinearLayout layout_talk_cell;

		}
	}

	// 친구인 사용자의 프로필 팝업
	private class PopupDialogChat extends Dialog {
		/**
		 * isHere picks the layout without a chat button and skips wiring it. Otherwise the chat
		 * button switches this same screen to the friend's one-to-one channel and reloads it,
		 * without starting a new activity. The lookups that fill the view are wrapped, so a
		 * failure there is only logged.
		 */
		public PopupDialogChat(Context context, final ProfileShow profile, boolean isHere) {
			super(context, R.style.PopupDialog);
			if (isHere) {
				setContentView(R.layout.talk_dialog_chat_here_prompt);
			} else {
				setContentView(R.layout.talk_dialog_chat_prompt);
			}

			try {
				ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(new String[] { profile.medium_thumbnail_url });
				TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(profile.name);
				TextView txt_status = (TextView) findViewById(R.id.txt_status);
				SpannableString ss = Emoticon.emoticonImageSpanning(ChatView.this, profile.status, 1);
				txt_status.setText(ss, TextView.BufferType.SPANNABLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!isHere) {
				Button btn_chat = (Button) findViewById(R.id.btn_chat);
				btn_chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						mChannelID = profile.channel_id;
						G.getInstance().now_chaating_channel_id = mChannelID;
						mName = profile.name;
						mType = "friend";
						if (mName != null && mName.length() > 0) {
							mTitle.setText(mName);
						}
						allClearAndReload();
					}
				});
			}

			Button btn_profile = (Button) findViewById(R.id.btn_profile);
			btn_profile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsThisHide = true;
					Intent intent = new Intent(ChatView.this, MobileWebSimpleView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The profile page URL is WEB_CARD_PROFILE with the profile's rfid appended.
					intent.putExtra("URL", Webservice.WEB_CARD_PROFILE + profile.rfid);
					intent.putExtra("TITLE", profile.name);
					ChatView.this.startActivity(intent);
					dismiss();
					L.v(TAG, Webservice.WEB_CARD_PROFILE + profile.rfid);
				}
			});

			Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsThisHide = true;
					Intent intent = new Intent(ChatView.this, DetailImageDialog.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("IMAGE_URL", profile.image_url);
					intent.putExtra("NAME", profile.name);
					ChatView.this.startActivity(intent);
					dismiss();
				}
			});
		}
	}

	// 친구가 아닌 사용자의 프로필 팝업
	private class PopupDialogMemberOk extends Dialog {
		/**
		 * Popup for someone who is not a friend: it shows the photo, name and status, and offers
		 * OK, close and full photo. Status spans are applied only when status is non-empty.
		 */
		public PopupDialogMemberOk(Context context, final ProfileShow profile) {
			super(context, R.style.PopupDialog);
			setContentView(R.layout.talk_dialog_member_ok);

			try {
				ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
				new DownloadImageTask(img_dialog_photo).execute(new String[] { profile.medium_thumbnail_url });
				TextView txt_name = (TextView) findViewById(R.id.txt_name);
				txt_name.setText(profile.name);
				TextView txt_status = (TextView) findViewById(R.id.txt_status);
				if (profile.status != null && profile.status.length() > 0) {
					SpannableString ss = Emoticon.emoticonImageSpanning(ChatView.this, profile.status, 1);
					txt_status.setText(ss, TextView.BufferType.SPANNABLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Button btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
			btn_dialog_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsThisHide = true;
					Intent intent = new Intent(ChatView.this, DetailImageDialog.class);
					intent.putExtra("IMAGE_URL", profile.image_url);
					intent.putExtra("NAME", profile.name);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ChatView.this.startActivity(intent);
					dismiss();
				}
			});
		}
	}

	/* 이모티콘 관련  */
	
	/**
	 * Find Layout IDs for Emoticons 
	 */
	private void findIdEmoticons() {
		// Registers this activity as the click listener for the 40 emoticon views, which onClick
		// maps to emoticon indices 0 to 39.
		LinearLayout btn_emoticon_01 = (LinearLayout) findViewById(R.id.btn_emoticon_01);
		btn_emoticon_01.setOnClickListener(this);
		LinearLayout btn_emoticon_02 = (LinearLayout) findViewById(R.id.btn_emoticon_02);
		btn_emoticon_02.setOnClickListener(this);
		LinearLayout btn_emoticon_03 = (LinearLayout) findViewById(R.id.btn_emoticon_03);
		btn_emoticon_03.setOnClickListener(this);
		LinearLayout btn_emoticon_04 = (LinearLayout) findViewById(R.id.btn_emoticon_04);
		btn_emoticon_04.setOnClickListener(this);
		LinearLayout btn_emoticon_05 = (LinearLayout) findViewById(R.id.btn_emoticon_05);
		btn_emoticon_05.setOnClickListener(this);

		LinearLayout btn_emoticon_06 = (LinearLayout) findViewById(R.id.btn_emoticon_06);
		btn_emoticon_06.setOnClickListener(this);
		LinearLayout btn_emoticon_07 = (LinearLayout) findViewById(R.id.btn_emoticon_07);
		btn_emoticon_07.setOnClickListener(this);
		LinearLayout btn_emoticon_08 = (LinearLayout) findViewById(R.id.btn_emoticon_08);
		btn_emoticon_08.setOnClickListener(this);
		LinearLayout btn_emoticon_09 = (LinearLayout) findViewById(R.id.btn_emoticon_09);
		btn_emoticon_09.setOnClickListener(this);
		LinearLayout btn_emoticon_10 = (LinearLayout) findViewById(R.id.btn_emoticon_10);
		btn_emoticon_10.setOnClickListener(this);

		LinearLayout btn_emoticon_11 = (LinearLayout) findViewById(R.id.btn_emoticon_11);
		btn_emoticon_11.setOnClickListener(this);
		LinearLayout btn_emoticon_12 = (LinearLayout) findViewById(R.id.btn_emoticon_12);
		btn_emoticon_12.setOnClickListener(this);
		LinearLayout btn_emoticon_13 = (LinearLayout) findViewById(R.id.btn_emoticon_13);
		btn_emoticon_13.setOnClickListener(this);
		LinearLayout btn_emoticon_14 = (LinearLayout) findViewById(R.id.btn_emoticon_14);
		btn_emoticon_14.setOnClickListener(this);
		LinearLayout btn_emoticon_15 = (LinearLayout) findViewById(R.id.btn_emoticon_15);
		btn_emoticon_15.setOnClickListener(this);

		LinearLayout btn_emoticon_16 = (LinearLayout) findViewById(R.id.btn_emoticon_16);
		btn_emoticon_16.setOnClickListener(this);
		LinearLayout btn_emoticon_17 = (LinearLayout) findViewById(R.id.btn_emoticon_17);
		btn_emoticon_17.setOnClickListener(this);
		LinearLayout btn_emoticon_18 = (LinearLayout) findViewById(R.id.btn_emoticon_18);
		btn_emoticon_18.setOnClickListener(this);
		LinearLayout btn_emoticon_19 = (LinearLayout) findViewById(R.id.btn_emoticon_19);
		btn_emoticon_19.setOnClickListener(this);
		LinearLayout btn_emoticon_20 = (LinearLayout) findViewById(R.id.btn_emoticon_20);
		btn_emoticon_20.setOnClickListener(this);

		LinearLayout btn_emoticon_21 = (LinearLayout) findViewById(R.id.btn_emoticon_21);
		btn_emoticon_21.setOnClickListener(this);
		LinearLayout btn_emoticon_22 = (LinearLayout) findViewById(R.id.btn_emoticon_22);
		btn_emoticon_22.setOnClickListener(this);
		LinearLayout btn_emoticon_23 = (LinearLayout) findViewById(R.id.btn_emoticon_23);
		btn_emoticon_23.setOnClickListener(this);
		LinearLayout btn_emoticon_24 = (LinearLayout) findViewById(R.id.btn_emoticon_24);
		btn_emoticon_24.setOnClickListener(this);
		LinearLayout btn_emoticon_25 = (LinearLayout) findViewById(R.id.btn_emoticon_25);
		btn_emoticon_25.setOnClickListener(this);
		
		LinearLayout btn_emoticon_26 = (LinearLayout) findViewById(R.id.btn_emoticon_26);
		btn_emoticon_26.setOnClickListener(this);
		LinearLayout btn_emoticon_27 = (LinearLayout) findViewById(R.id.btn_emoticon_27);
		btn_emoticon_27.setOnClickListener(this);
		LinearLayout btn_emoticon_28 = (LinearLayout) findViewById(R.id.btn_emoticon_28);
		btn_emoticon_28.setOnClickListener(this);
		LinearLayout btn_emoticon_29 = (LinearLayout) findViewById(R.id.btn_emoticon_29);
		btn_emoticon_29.setOnClickListener(this);
		LinearLayout btn_emoticon_30 = (LinearLayout) findViewById(R.id.btn_emoticon_30);
		btn_emoticon_30.setOnClickListener(this);
		
		LinearLayout btn_emoticon_31 = (LinearLayout) findViewById(R.id.btn_emoticon_31);
		btn_emoticon_31.setOnClickListener(this);
		LinearLayout btn_emoticon_32 = (LinearLayout) findViewById(R.id.btn_emoticon_32);
		btn_emoticon_32.setOnClickListener(this);
		LinearLayout btn_emoticon_33 = (LinearLayout) findViewById(R.id.btn_emoticon_33);
		btn_emoticon_33.setOnClickListener(this);
		LinearLayout btn_emoticon_34 = (LinearLayout) findViewById(R.id.btn_emoticon_34);
		btn_emoticon_34.setOnClickListener(this);
		LinearLayout btn_emoticon_35 = (LinearLayout) findViewById(R.id.btn_emoticon_35);
		btn_emoticon_35.setOnClickListener(this);
		
		LinearLayout btn_emoticon_36 = (LinearLayout) findViewById(R.id.btn_emoticon_36);
		btn_emoticon_36.setOnClickListener(this);
		LinearLayout btn_emoticon_37 = (LinearLayout) findViewById(R.id.btn_emoticon_37);
		btn_emoticon_37.setOnClickListener(this);
		LinearLayout btn_emoticon_38 = (LinearLayout) findViewById(R.id.btn_emoticon_38);
		btn_emoticon_38.setOnClickListener(this);
		LinearLayout btn_emoticon_39 = (LinearLayout) findViewById(R.id.btn_emoticon_39);
		btn_emoticon_39.setOnClickListener(this);
		LinearLayout btn_emoticon_40 = (LinearLayout) findViewById(R.id.btn_emoticon_40);
		btn_emoticon_40.setOnClickListener(this);
	}

	/**
	 * @param emoticon_index: Emoticon_List index
	 */
	private void insertEmoticon(int emoticon_index) {
		// The selection may run backwards, so min and max put it in order before it is replaced
		// with the emoticon's text code. Example: a selection from 5 back to 3 replaces 3 to 5.
		// The cursor is then read at the end of the inserted code, the whole text is spanned again
		// so the code shows as an image, and the cursor is put back, because setText would
		// otherwise move it.
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		mEditText.getText().replace(Math.min(start, end), Math.max(start, end), Emoticon.mEmoticonTxt[emoticon_index], 0, Emoticon.mEmoticonTxt[emoticon_index].length());

		start = mEditText.getSelectionStart();
		mEditText.setText(Emoticon.emoticonImageSpanning(this, mEditText.getText().toString(), 2),TextView.BufferType.SPANNABLE);
		mEditText.setSelection(start);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File file = null;
		Uri fileuri = null;
		
		L.e(TAG, "onActivityResult");
		
		// A cancelled or failed child screen changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// The invite screen returns the chosen members. A non-empty value flags tab 2 of the
		// friends screen and creates a group from this channel.
		case 105: {
			String members = data.getStringExtra("MEMBERS");
			if (members != null && members.length() > 0) {
				
				G.getInstance().needRefreshFriendsTab2 = true;
				
				requestInviteOtherFriendsFromFriend(members);
			}
			
			L.d(TAG, "G.CHAT_REQUEST_INVITE_MEMBERS = " + members);
			
			return;
		}	
		// The camera wrote its image to mOriginalImageUri, set before launch, so this case reads
		// no data and falls through to the upload code below.
		case PICK_FROM_CAMERA: {
			break;
		}
		case PICK_FROM_ALBUM: {
			// For the album, the chosen item's URI replaces the pre-made file URI before the
			// upload code below.
			mOriginalImageUri = data.getData();
			break;
		}
		case 106: {
			L.e(TAG, "onActivityResult: SHOW_MEMBERS_FROM_CHAT");
			
			Bundle extras = data.getExtras();
			// The group-edit result either closes this screen when the group was deleted, or
			// brings the new channel and group ids and name, which are shown and then reloaded.
			if (data.hasExtra("IS_THIS_GROUP_DELETE") && extras.getBoolean("IS_THIS_GROUP_DELETE")) {
				finish();
				return;
			}
			mChannelID = extras.getInt("CHANNEL_ID");
			mName = extras.getString("NAME");
			mGroupID = extras.getInt("GROUP_ID");
			mMembers = extras.getString("MEMBERS");
			mImageURL = extras.getString("IMAGE_URL");
			
			mTitle.setText(mName);
			
			G.getInstance().needRefreshFriendsTab2 = true;
			
			allClearAndReload();
			
			return;
		}
		case 107: { // sendPositionOnMap 으로 부터 위치를 전달 받음
			L.e(TAG, "onActivityResult: GET_ADDRESS_POSITION");
			Bundle extras = data.getExtras();
			
			// With no ADDRESS extra, or an empty address, the user gets the "can't know location"
			// toast and nothing is sent.
			if (!data.hasExtra("ADDRESS")) {
				Toast.makeText(this, getString(R.string.talk_cant_kwnon_location), Toast.LENGTH_SHORT).show();
				return;
			}
			String address = extras.getString("ADDRESS");
			double latitude = extras.getDouble("LATITUDE");
			double longitude = extras.getDouble("LONGITUDE");
			
			if (address.length() > 0) {
				// Sent and shown the same way as typed text, as a pending position row with id 0.
				sendPosition(latitude, longitude, address);
				_Message msg = new _Message();
				msg.message_id = 0;
				msg.type = "position";
				msg.mine = true;
				msg.address = address;
				msg.latitude = latitude;
				msg.longitude = longitude;
				msg.created_at = "" + System.currentTimeMillis()/1000;
				msg.send_failed = 0;
				mMessagesList.message_list.add(msg);
				mLoadedCount = mMessagesList.message_list.size();
				mListAdapter.notifyDataSetChanged();
				mListView.setSelection(mLoadedCount - 1);
				return;
			}
			Toast.makeText(this, getString(R.string.talk_cant_kwnon_location), Toast.LENGTH_SHORT).show();
			return;
		}
		case 109: { 
			// Request 109 comes back from the background picker, and the new choice is applied.
			chatBackgroundImage();
			return;
		}	
		// Only the camera and album cases break out of the switch to reach the upload steps below.
		default:
			return;
		}

		try {
			// A content: URI is first turned into a file path through Utils. Any other URI is read
			// as a file path directly.
			if (mOriginalImageUri.toString().startsWith("content:")) {
				fileuri = Utils.schemeContentToSchemeFile(ChatView.this, mOriginalImageUri);
				file = new File(fileuri.getPath());
			} else {
				file = new File(mOriginalImageUri.getPath());
			}
			// The photo is decoded, rotated by the file's recorded orientation when it is
			// non-zero, written to mCropedImageUri and uploaded as jpg. A failure at any step is
			// only logged and nothing is sent.
			if (file != null && file.exists()) {
				Bitmap photo = Utils.fileToBitmap(file);
				int degree = Utils.getOrientation(file);
				if (degree != 0) {
					photo = Utils.rotateBitmap(photo, degree);
				}
				
				File sendFile = Utils.bitmapToFile(photo, mCropedImageUri);
				if (sendFile != null && sendFile.exists()) {
					sendPhoto(sendFile, "jpg");
				}			
			}
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}
	}
	
	private void chatBackgroundImage() {
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this); 
		// Defaults to background 1 when nothing was chosen.
		final int idx = prefs.getInt("CHAT_BACKGROUND", 1);
		final ImageView imageview = (ImageView) findViewById(R.id.img_background);	
		final LinearLayout view = (LinearLayout) findViewById(R.id.layout_input_bar);
		// Posting to the input bar defers scaling until after layout, so getHeight returns the
		// measured height rather than 0.
		view.post(new Runnable() { 
			@Override
			public void run() {
				scaleImage(imageview, idx, view.getHeight());				
			}
		});	
	}
	
	
	private void scaleImage(ImageView view, int idx, int px_input_bar_height) {
		// Values 1 to 18 pick b01 to b18. Any other value keeps the view's current drawable.
		switch (idx)  {
		case 1: try { view.setImageResource(R.drawable.b01); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;	
		case 2: try { view.setImageResource(R.drawable.b02); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 3: try { view.setImageResource(R.drawable.b03); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 4: try { view.setImageResource(R.drawable.b04); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 5: try { view.setImageResource(R.drawable.b05); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 6: try { view.setImageResource(R.drawable.b06); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 7: try { view.setImageResource(R.drawable.b07); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 8: try { view.setImageResource(R.drawable.b08); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 9: try { view.setImageResource(R.drawable.b09); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 10: try { view.setImageResource(R.drawable.b10); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 11: try { view.setImageResource(R.drawable.b11); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 12: try { view.setImageResource(R.drawable.b12); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 13: try { view.setImageResource(R.drawable.b13); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 14: try { view.setImageResource(R.drawable.b14); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 15: try { view.setImageResource(R.drawable.b15); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 16: try { view.setImageResource(R.drawable.b16); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 17: try { view.setImageResource(R.drawable.b17); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		case 18: try { view.setImageResource(R.drawable.b18); } catch (Exception e) { view.setImageResource(R.drawable.b01); } break;
		}
	 
	    // Get current dimensions AND the desired bounding box
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
	    
	    int targerHeight;
	    int statusBarHeight;
	    
	    int px_titlebar_height;
	    LinearLayout layer_title_bar_both_side = (LinearLayout) findViewById(R.id.layer_title_bar_both_side);
	    px_titlebar_height = layer_title_bar_both_side.getHeight();
	
		Rect rectgle= new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		
		statusBarHeight= rectgle.top;
		
		// The usable height is the screen height minus the input bar, title bar and status bar.
		// Example: 1280 - (100 + 90 + 50) = 1040. If the title bar is not measured yet it uses
		// 1280 - (100 + 2) * 2 + 50 = 1126.
		if (px_titlebar_height <= 0) {
			targerHeight = (screenHeight - (px_input_bar_height + 2)*2 + statusBarHeight);
		} else {
			targerHeight = (screenHeight - (px_input_bar_height + px_titlebar_height + statusBarHeight));
		}
	    
	    Drawable drawing = view.getDrawable();
	    Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

	    // The two axes scale independently, so the image is stretched to fill the area. Example: a
	    // 720-wide screen with a 480x800 bitmap and a 1040 target gives 1.5 across and 1.3 down.
	    float xScale = ((float) screenWidth) / bitmap.getWidth();
	    float yScale = ((float) targerHeight) / bitmap.getHeight();
	    Matrix matrix = new Matrix();
	 
	    matrix.postScale(xScale, yScale);
	 
	    // The matrix only applies when the ImageView's scale type is MATRIX.
	    view.setImageMatrix(matrix);
	}
	
	/**
	 * 사진 선택 다이얼로그를 띄운다.
	 */
	private void takePhotoDialog() {

		// Item positions match PICK_FROM_CAMERA (0) and PICK_FROM_ALBUM (1), which is why the
		// switch below can use those constants as cases.
		final CharSequence[] items = { getString(R.string.take_camera), getString(R.string.pick_photo) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choice_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case PICK_FROM_CAMERA:
					// 카메라를 호출
					doTakePhotoAction();
					break;
				case PICK_FROM_ALBUM:
					// 앨범에서 선택
					doTakeAlbumAction();
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void getFilesUri() {
    	// Both paths share one millisecond timestamp, so the source (o_) and output (c_) files
    	// form a pair. mkdirs creates the folder if needed, and its result is ignored.
    	File folder = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
    	folder.mkdirs();
    	String time = String.valueOf(System.currentTimeMillis());
    	mOriginalImageUri = Uri.fromFile(new File(folder, "o_" + time));
    	mCropedImageUri = Uri.fromFile(new File(folder, "c_" + time));
    }
	
	/**
	 * 카메라에서 사진 촬영
	 */
	private void doTakePhotoAction() {
		// EXTRA_OUTPUT tells the camera to write to mOriginalImageUri, which is why the camera
		// result is read from that path. mIsThisHide keeps the channel marked open while the
		// camera is in front.
		mIsThisHide = true;
		getFilesUri();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", true);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mOriginalImageUri);
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	/**
	 * 앨범에서 이미지 가져오기
	 */
	private void doTakeAlbumAction() {
		// The chooser is shown with a fixed English title. The chosen item's URI replaces
		// mOriginalImageUri in onActivityResult, while mCropedImageUri from getFilesUri stays the
		// output path.
		mIsThisHide = true;
		getFilesUri();
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Complete action using"), PICK_FROM_ALBUM);
	}
}
