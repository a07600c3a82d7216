/*
 * Starts remote API calls and holds the endpoint addresses they use. requestObjectRemoteWeb saves
 * the context in a static field and creates a Handler on the calling thread. It then checks
 * connectivity through checkNetwork. When offline, it shows a toast and reportFault posts
 * onReceiveFailed with code -1 back through that Handler. When online, it matches the api string
 * against a fixed list to set the static mIsPOST flag, then starts a new thread running
 * WebAccessTask. The static fields mcontext, mIsPOST, mWebAccessThread and mPd are shared by every
 * request, and each new call overwrites them.
 */
package com.oblaza.phoenixdartHK.apis;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

import java.io.File;
import java.util.Map;

public class Webservice {
	
	protected static String TAG = "Webservice";
	
	//==============================================================================================
	//PUBLIC TYPE CONSTANT
	//==============================================================================================
	
	public static final String API_HOST = System.getProperty("apphost.API_HOST", "https://appapiv2.api-server.example:9170/v2");
	
	/**
	 * Like API_HOST, each host is read from a system property once, at class initialization, and
	 * falls back to the built-in default when the property is unset. API_CARD_PROFILE_IMG is a
	 * full address rather than a path, and requestObjectRemoteWeb also compares it against the api
	 * argument.
	 */
	public static final String API_CARD_PROFILE_IMG = System.getProperty("apphost.API_CARD_PROFILE_IMG", "https://www.photo-upload.example/appapi/changephoto.php");
	public static final String ONLY_HOST = System.getProperty("apphost.ONLY_HOST", "https://appapiv2.api-server.example:9170"); 
	public static final String WEB_HOST = System.getProperty("apphost.WEB_HOST", "https://appapiv2.api-server.example:9170/v2/embed"); 
	public static final String MWEB_HOST = System.getProperty("apphost.MWEB_HOST", "https://appapiv2.api-server.example:9170/v2/embed"); 
	public static final String PUSH_HOST = System.getProperty("apphost.PUSH_HOST", "https://push.api-server.example:9070"); 
	
	/**
	 * Standard HTTP status codes: 200 OK, 404 Not Found, 500 Internal Server Error, 406 Not
	 * Acceptable and 401 Unauthorized.
	 */
	static final int HTTP_STATUS_OK = 200;
	static final int HTTP_STATUS_NOT_FOUND = 404;
	static final int HTTP_STATUS_INERTNAL_SERVER_ERROR = 500;
	static final int HTTP_STATUS_NOT_ACCEPTABLE = 406;
	static final int HTTP_STATUS_UNAUTHORIZED = 401;
	public static final int NET_WAIT_INTERVAL = 100;
	public static final int NET_TIMEOUT = 30000;
	
	/**
	 * Context of the latest request. checkNetwork reads it, so it must be set before the check;
	 * requestObjectRemoteWeb assigns it first for that reason, and each request replaces it.
	 */
	static Context mcontext;
	/**
	 * Chosen per request from the api string and written before the worker thread is started; the
	 * next request overwrites it.
	 */
	static boolean mIsPOST; // GET or POST
	
	
	
	/**
	 * Reports whether any network is connected, using the system ConnectivityManager obtained from
	 * mcontext. It returns false both when nothing is connected and when the manager or its
	 * network list is unavailable.
	 */
	private static boolean checkNetwork() {
		
	    boolean isOnline = false;
	    boolean mobileData = false;
	    
	    ConnectivityManager cm =
	        (ConnectivityManager)mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // A missing ConnectivityManager or a null network list leaves isOnline false, so the
	    // request is handled as offline.
	    if( cm != null ) {
	    	
		    NetworkInfo[] ni = cm.getAllNetworkInfo();
		    if (ni != null) {
		    	      		    	
		    	// Stops at the first CONNECTED entry. mobileData only records whether that entry
		    	// is a mobile network and goes only to the log. Example: [wifi DISCONNECTED,
		    	// mobile CONNECTED] gives isOnline true and mobileData true; [wifi CONNECTED,
		    	// mobile CONNECTED] gives true and false.
		    	for( int i=0; i<ni.length; i++ ) {
		    		if( ni[i].getState() == NetworkInfo.State.CONNECTED ) {
		    			isOnline = true;
		    			if( ni[i].getType() == ConnectivityManager.TYPE_MOBILE ) {
		    				mobileData = true;
		    			}
		    			break;
		    		}
		    	}
		    }
	    }
	    
	    L.v(TAG, "isOnline= " + isOnline + ", mobileData= " + mobileData);
	      
	    return isOnline;
	}
	
	//==============================================================================================
	//WEB SERVER CONSTANT
	//==============================================================================================
	
	public static final String API_DEVICE = "android";
	public static final String API_PUSH_TYPE = "gcm";
	/**
	 * Endpoint paths passed as the api argument of requestObjectRemoteWeb. The same strings are
	 * compared there to decide between POST and GET, so renaming one changes that choice.
	 */
	public static final String API_AUTH_LOGIN = "/auth/login";
	public static final String API_AUTH_LOGOUT = "/auth/logout";
	public static final String API_FRIENDS_CHECK = "/friends/check";
	public static final String API_COIN_STAT = "/coin/stat";
	public static final String API_AWARD_TODAY = "/award/today";
	public static final String API_SETTINGS = "/settings";
	public static final String API_LEGAL_TALK_TOS = "/legal/talk/tos";
	public static final String API_LEGAL_TOS = "/legal/tos";
	public static final String API_LEGAL_PRIVACY = "/legal/privacy";
	public static final String API_BANNERS_STAT = "/banner/stat";
	public static final String API_HOME_STAT = "/home/stat";
	public static final String API_PLANET_STAT = "/planet/stat";
	public static final String API_SHOPS_SHOW = "/shops/show";
	public static final String API_SHOPS_LIST_BY_LOCATION = "/shops/list/by-location";
	public static final String API_SHOPS_LIST_BY_AREA = "/shops/list/by-area";
	public static final String API_SHOPS_LIST_BY_KEYWORD = "/shops/list/by-keyword";
	public static final String API_RECOMMENDATIONS_LIST = "/recommendations/list";
	public static final String API_RECOMMENDATIONS_DESTROY = "/recommendations/destroy";
	public static final String API_CHANNELS_LIST = "/channels/list";
	public static final String API_CHANNELS_LEAVE = "/channels/leave";
	public static final String API_CHANNELS_SHOW = "/channels/show";
	public static final String API_NEWS_LIST = "/news/list";
	public static final String API_PLAYNAVI_SHOP = "/playnavi/shop";
	public static final String API_PLAYNAVI_FRIEND = "/playnavi/friend";
	public static final String API_PLAYNAVI_CLUB = "/playnavi/club";
	public static final String API_SUBWAY_AREAS_LIST = "/subway/areas/list";
	public static final String API_SUBWAY_LINES_LIST = "/subway/lines/list";
	public static final String API_SUBWAY_STATIONS_LIST = "/subway/stations/list";
	public static final String API_SUBWAY_STATIONS_SEARCH = "/subway/stations/search";
	public static final String API_AREA_LIST = "/area/list";
	public static final String API_VERSION_LATEST = "/version/latest";
	public static final String API_SETTINGS_UPDATE = "/settings/update";
	public static final String API_TOKENS_UPDATE = "/tokens/update";
	public static final String API_GROUPS_LIST = "/groups/list";
	public static final String API_GROUPS_SHOW = "/groups/show";
	public static final String API_GROUPS_CREATE = "/groups/create";
	public static final String API_GROUPS_CREATE_BY_CHANNEL = "/groups/create/by-channel";
	public static final String API_GROUPS_UPDATE = "/groups/update";
	public static final String API_GROUPS_LEAVE = "/groups/leave";
	public static final String API_GROUPS_DELETE = "/groups/delete";
	public static final String API_FRIENDS_LIST = "/friends/list";
	public static final String API_FRIENDS_PLAYERS = "/friends/players";	
	public static final String API_FRIENDS_SEARCH = "/friends/search";	
	public static final String API_FRIENDS_DESTROY = "/friends/destroy";	
	
	public static final String API_BLOCKS_DESTROY = "/blocks/destroy";	
	public static final String API_BLOCKS_RESTORE = "/blocks/restore";	
	public static final String API_BLOCKS_CREATE = "/blocks/create";	
	public static final String API_BLOCKS_LIST = "/blocks/list";	
	public static final String API_MESSAGES_CREATE = "/messages/create";	
	public static final String API_MESSAGES_LIST = "/messages/list";	
	public static final String API_FRIEND_REQUESTS_BLOCK = "/friend_requests/block";
	public static final String API_FRIEND_REQUESTS_CREATE = "/friend_requests/create";
	public static final String API_FRIEND_REQUESTS_ACCEPT = "/friend_requests/accept";
	public static final String API_FRIEND_REQUESTS_DENY = "/friend_requests/deny";
	public static final String API_FRIEND_REQUESTS_DESTROY = "/friend_requests/destroy";
	public static final String API_FRIEND_REQUESTS_LIST = "/friend_requests/list";
	public static final String API_GROUP_REQUESTS_CREATE = "/group_requests/create";	
	public static final String API_GROUP_REQUESTS_LIST = "/group_requests/list";
	public static final String API_GROUP_REQUESTS_BLOCK = "/group_requests/block";
	public static final String API_GROUP_REQUESTS_ACCEPT = "/group_requests/accept";
	public static final String API_GROUP_REQUESTS_DENY = "/group_requests/deny";
	public static final String API_GROUP_REQUESTS_DESTROY = "/group_requests/destroy";

	
	public static final String API_SESSION = "/session";
	public static final String API_CARDS_LIST = "/cards/list";
	public static final String API_CARDS_SHOW = "/cards/show";
	public static final String API_CARDS_UPDATE = "/cards/update";
	public static final String API_CARDS_PRIMARY = "/cards/primary";
	public static final String API_CARDS_DESTROY = "/cards/destroy";
	
	public static final String API_CLUBS_SHOW = "/clubs/show";
	

	public static final String API_PROFILE_UPDATE = "/profile/update";
	public static final String API_PROFILE_DEFAULT = "/profile/phoenix_member";
	public static final String API_PROFILE_CREATE = "/profile/create";	
	public static final String API_PROFILE_PHOTO_DESTROY = "/profile/photo/destroy";	
	
	public static final String API_ETC_ADDRESS = "/etc/address";
	public static final String API_PROFILE_MINE = "/profile/mine";
	public static final String API_PROFILE_SHOW = "/profile/show";
	public static final String API_RECORD_TODAY = "/record/today";
	public static final String API_RECORD_STATS = "/record/stats";
	public static final String API_NOTIFICATIONS_COUNT = "/notifications/count";
	
	/**
	 * Built once when Webservice is initialized, so the version text stays fixed afterwards.
	 * PREFIX_URL ends with "&" so another parameter can follow; POSTFIX_URL does not. With version
	 * V, PREFIX_URL is "device_type=android&client_version=V&".
	 */
	public static final String PREFIX_URL = "device_type=" + API_DEVICE + "&client_version=" + G.getInstance().APP_VERSION + "&";
	public static final String POSTFIX_URL = "device_type=" + API_DEVICE + "&client_version=" + G.getInstance().APP_VERSION;

	/**
	 * URLs ending in POSTFIX_URL are complete as written. Those ending in "session_key=", "rfid="
	 * or "shop_id=" need the value appended: WEB_HOME_MENU + key gives WEB_HOST +
	 * "/home?device_type=android&client_version=V&session_key=" + key.
	 */
	public static final String WEB_SETTING_HELP = WEB_HOST + "/help?" + POSTFIX_URL;
	public static final String WEB_SETTING_PAYMENT = WEB_HOST + "/payment?" + POSTFIX_URL;
	public static final String WEB_TALK_HELP = WEB_HOST + "/talk/help?" + PREFIX_URL + "session_key=";
	
	public static final String WEB_HOME_MENU 			= WEB_HOST + "/home?" + PREFIX_URL + "session_key=";
	public static final String WEB_HOME_BANNER 			= WEB_HOST + "/banner?" + POSTFIX_URL;
	public static final String WEB_AVATAR_SETTING 	= WEB_HOST + "/avatar?" + PREFIX_URL + "session_key=";
	public static final String WEB_ACCOUNT_SETTING	= WEB_HOST + "/account/setting?" + PREFIX_URL + "session_key=";
	public static final String WEB_ACCOUNT_CREATE 	= WEB_HOST + "/account/create?" + PREFIX_URL + "session_key=";
	public static final String WEB_GO_ADVENTURE 	= WEB_HOST + "/planet?" + PREFIX_URL + "session_key=";
	public static final String WEB_FREE_PASS 			= WEB_HOST + "/free-pass?" + POSTFIX_URL;
	
	
	public static final String WEB_FROGET_PASSWORD 	= WEB_HOST + "/forgot-password?" + POSTFIX_URL;
	public static final String WEB_CARD_PROFILE 		= WEB_HOST + "/card?" + PREFIX_URL + "rfid=";
	public static final String WEB_CLASS 				= WEB_HOST + "/class?" + PREFIX_URL + "session_key=";
	public static final String WEB_RANK 				= WEB_HOST + "/rank?" + PREFIX_URL + "session_key=";
	public static final String WEB_TITLE 				= WEB_HOST + "/title?" + PREFIX_URL + "session_key=";
	/**
	 * The graph URLs put their type parameter before PREFIX_URL. For example, WEB_GRAPH_PPD + id
	 * yields "/graph?type=ppd&device_type=android&client_version=V&rfid=" + id after WEB_HOST.
	 */
	public static final String WEB_GRAPH_RATING 			= WEB_HOST + "/graph?type=rating&" + PREFIX_URL + "rfid=";
	public static final String WEB_GRAPH_PPD 			= WEB_HOST + "/graph?type=ppd&" + PREFIX_URL + "rfid=";
	public static final String WEB_GRAPH_MPR 			= WEB_HOST + "/graph?type=mpr&" + PREFIX_URL + "rfid=";
	public static final String WEB_STYLE 				= WEB_HOST + "/style?" + PREFIX_URL + "session_key=";
	public static final String WEB_MY_SHOP_DETAIL 		= WEB_HOST + "/homeshop?" + PREFIX_URL + "session_key=";

	public static final String WEB_MY_CLUB_DETAIL 		= WEB_HOST + "/homeclub?" + PREFIX_URL + "session_key=";
	public static final String WEB_CARD_DETAIL 			= WEB_HOST + "/card/top?" + PREFIX_URL + "rfid=";
	public static final String WEB_CARD_CHANGE			= WEB_HOST + "/card/change?" + PREFIX_URL + "session_key=";
	public static final String WEB_CARD_ADD				= WEB_HOST + "/card/add?" + PREFIX_URL + "session_key=";
	public static final String WEB_CARD_LEAGUE			= WEB_HOST + "/league?" + PREFIX_URL + "session_key=";
	/**
	 * Same string as WEB_TITLE.
	 */
	public static final String WEB_TITLE_COLLECTION		= WEB_HOST + "/title?" + PREFIX_URL + "session_key=";
	
	
	public static final String WEB_SHOP_DETAIL			= WEB_HOST + "/shop?" + PREFIX_URL + "shop_id=";
		
		
	
	/**
	 * Only MWEB_REGISTER and MWEB_HOME are built on MWEB_HOST. The three aliases below reuse
	 * WEB_HOST-based URLs, so changing MWEB_HOST does not affect them.
	 */
	public static final String MWEB_REGISTER 		= MWEB_HOST + "/non-member?" + PREFIX_URL + "session_key=";
	public static final String MWEB_HOME			= MWEB_HOST + "/index?" + POSTFIX_URL;
	public static final String MWEB_FORGET_PWD 		= WEB_FROGET_PASSWORD;
	public static final String MWEB_HELP 			= WEB_SETTING_HELP;
	public static final String MWEB_GUIDE 			= WEB_SETTING_PAYMENT;
	
	
	
	/**
	 * Thread started by the latest requestObjectRemoteWeb call. Each call replaces the reference
	 * without waiting for the previous thread to finish.
	 */
	private static Thread mWebAccessThread = null;
	
	
	/**
	 * Wait dialog shared across requests; ShowWaitDialogRunnable assigns it.
	 */
	static ProgressDialog mPd = null;
	
	/**
	 * Starts one API request and reports the outcome to listener. params, file, key and processDlg
	 * are passed through unchanged to WebAccessTask. The method returns right after starting the
	 * thread or posting the failure, so results always arrive later through callbacks.
	 */
	public static void requestObjectRemoteWeb(final Context context, Map<String, String> params, final OnApiResponseListener listener, final String api, final File file, final String key, boolean processDlg) {
		
		mcontext = context;
		
		// The no-argument Handler binds to the calling thread's Looper and throws if that thread
		// has none, so this method must be called from a Looper thread. Callbacks posted through
		// it run on that same thread.
		Handler handler = new Handler();
		
		// Offline path: the toast shows at once and the failure is posted with code -1 and the
		// same message. No worker thread is started.
		if(checkNetwork() == false) {
			
			Toast.makeText(mcontext, mcontext.getString(R.string.init_cant_connection), Toast.LENGTH_SHORT).show();
			reportFault(context, handler, listener, api, -1, mcontext.getString(R.string.init_cant_connection));
		}
		else
		{
			// Requests whose api is in this list get mIsPOST true; any other api gets false. For
			// example, API_CARDS_UPDATE gives POST and API_PROFILE_MINE gives GET. A null api
			// throws here, but only on the online path.
			if( api.equals(API_AUTH_LOGIN) || api.equals(API_AUTH_LOGOUT)
					|| api.equals(API_CARDS_UPDATE)
					|| api.equals(API_CARDS_DESTROY)
					|| api.equals(API_PROFILE_CREATE)
					|| api.equals(API_PROFILE_UPDATE)
					|| api.equals(API_FRIENDS_DESTROY)
					|| api.equals(API_FRIEND_REQUESTS_CREATE)
					|| api.equals(API_FRIEND_REQUESTS_DESTROY)
					|| api.equals(API_FRIEND_REQUESTS_ACCEPT)
					|| api.equals(API_FRIEND_REQUESTS_DENY)
					|| api.equals(API_FRIEND_REQUESTS_BLOCK)
					|| api.equals(API_GROUPS_CREATE)
					|| api.equals(API_GROUPS_CREATE_BY_CHANNEL)
					|| api.equals(API_GROUPS_UPDATE)
					|| api.equals(API_GROUPS_LEAVE)
					|| api.equals(API_GROUPS_DELETE)
					|| api.equals(API_GROUP_REQUESTS_CREATE)
					|| api.equals(API_GROUP_REQUESTS_DESTROY)
					|| api.equals(API_GROUP_REQUESTS_ACCEPT)
					|| api.equals(API_GROUP_REQUESTS_DENY)
					|| api.equals(API_GROUP_REQUESTS_BLOCK)
					|| api.equals(API_MESSAGES_CREATE)
					|| api.equals(API_CHANNELS_LEAVE)
					|| api.equals(API_BLOCKS_CREATE)
					|| api.equals(API_BLOCKS_DESTROY)
					|| api.equals(API_BLOCKS_RESTORE)
					|| api.equals(API_SETTINGS_UPDATE)
					|| api.equals(API_TOKENS_UPDATE)
					|| api.equals(API_RECOMMENDATIONS_DESTROY)
					|| api.equals(API_CARD_PROFILE_IMG)
					) {
				mIsPOST = true;
			}
			else {
				mIsPOST = false;
			}
			
			// Each request gets a fresh thread. The Handler from the calling thread goes with it,
			// so results can be posted back there.
			mWebAccessThread = new Thread(new WebAccessTask(api, params, context, handler,listener, file, key, processDlg));
			mWebAccessThread.start();
		}
	
	}

	
	/**
	 * Callback pair for a request. onReceiveCompleted receives the result as an Object, which the
	 * typed completion runnables pass unchanged. onReceiveFailed gets an error code and message;
	 * -1 is used when there is no network.
	 */
	public interface OnApiResponseListener {

		public void onReceiveCompleted(String api, Object res);
		public void onReceiveFailed(String api, int errCode, String errMsg);
		
	}
	
	
	/**
	 * Delivers a failure to listener on the handler's thread instead of calling it inline. The
	 * listener must not be null, or the posted runnable throws when it runs.
	 */
	static void reportFault( final Context ct, Handler handler, final OnApiResponseListener listener, final String api, final int errcode, final String msg ) {
		
		// With a null context nothing is posted, and the listener never learns of the failure.
		if( ct != null ) {
		
			// Because the call is posted, onReceiveFailed runs after the current method returns
			// when the handler belongs to the calling thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					listener.onReceiveFailed(api, errcode, msg);		
				}
			});
		}

	}
	

	
	
}
