/*
 * Hosts a WebView that loads the URL passed in the "URL" extra, with home, back, forward and
 * refresh buttons. MyWebViewClient intercepts every navigation. Links using the app's own scheme
 * open shop screens, either DetailShop directly or ShopOnMap after a "/shops/show" request whose
 * reply reaches onReceiveCompleted. Links starting "tel:" offer a dial prompt, links starting
 * "mailto:" build an email send intent, and all other links load in the same WebView.
 * onPageFinished keeps mUrl pointing at the last finished page and updates the back and forward
 * buttons, whose selected state marks a direction with no history.
 */
package com.oblaza.phoenixdartHK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Shop;
import com.oblaza.phoenixdartHK.menu1.DetailShop;
import com.oblaza.phoenixdartHK.menu1.ShopOnMap;
import com.oblaza.phoenixdartHK.utils.L;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MobileWebNaviView extends Activity implements View.OnClickListener, Webservice.OnApiResponseListener {

	protected static final String TAG = "MobileWebNaviView";

	private WebView mWebview;
	private String mUrl;
	private boolean mDetailShop;
	
	private ImageButton mBtnWebBack;
	private ImageButton mBtnWebForward;
	
	private int mShopID ;
	private String mShopName;
	private String mShopAddress;
	private double mLatitude;
	private double mLongitude;
	private String mImageUrl;
	private boolean mIsVsShop;
	private boolean mIsVssShop;
	private boolean mIsNewShop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_mobile_web_navi);

		G.getInstance().mActivity = this;



		ImageButton btn_nav_home = (ImageButton) findViewById(R.id.btn_nav_home);
		btn_nav_home.setOnClickListener(this);
		
		mBtnWebBack = (ImageButton) findViewById(R.id.btn_nav_left);
		mBtnWebBack.setOnClickListener(this);
		mBtnWebBack.setSelected(false);
		mBtnWebForward = (ImageButton) findViewById(R.id.btn_nav_right);
		mBtnWebForward.setOnClickListener(this);		
		mBtnWebForward.setSelected(false);

		ImageButton btn_nav_refresh = (ImageButton) findViewById(R.id.btn_nav_refresh);
		btn_nav_refresh.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// This is the first page loaded, and it is also the reload target until onPageFinished
		// replaces it with each finished page.
		mUrl = extras.getString("URL");
		mDetailShop = extras.getBoolean("DETAIL_SHOP", false);

		L.v(TAG, "mUrl: " + mUrl);
		
		
		mWebview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebview.getSettings();
		// Page scripts need JavaScript to run, including the alert() calls that MyWebChromeClient
		// turns into native dialogs.
		webSettings.setJavaScriptEnabled(true);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
		mWebview.setWebChromeClient(new MyWebChromeClient());
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.loadUrl(mUrl);
	}

	public void onClick(View v) {
		switch (v.getId()) {


		case R.id.btn_nav_home:
			finish();
			break;

		case R.id.btn_nav_left:
			L.v(TAG, "left");
			// The button stays selected while the previous page loads; onPageFinished then sets it
			// again from the actual history.
			if (mWebview.canGoBack())
			{
				
				mWebview.goBack();
				mBtnWebBack.setSelected(true);
			}
			break;

		case R.id.btn_nav_right:
			L.v(TAG, "right");
			if (mWebview.canGoForward()) {
				mWebview.goForward();
			}
			break;

		case R.id.btn_nav_refresh:
			// mUrl follows the last finished page, so refresh reloads the current page rather than
			// the starting URL.
			mWebview.loadUrl(mUrl);
			break;

		default:
			break;
		}
	}
	
	private void requestShopsShow(int shop_id)
	{
		// parseShopNo returns -1 for a missing or unparsable number, and 0 is excluded as well, so
		// neither value produces a request.
		if (shop_id>0)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("shop_id", ""+shop_id);
			Webservice.requestObjectRemoteWeb(this, params, this, "/shops/show", null, null, false);
		}
	}
	
	/**
	 * Takes the digits that directly follow "shop_no=", matched case-insensitively. Example:
	 * "...?shop_no=123&x=1" gives the tail "123&x=1"; the scan stops at '&' with end=3, and the
	 * method returns 123. If no digits follow, or the number is too large for an int, parseInt
	 * throws and the method returns -1. Callers only pass URLs whose prefix already contains
	 * "shop_no=".
	 */
	private int parseShopNo(String url)
	{
		String tail = url.substring(url.toLowerCase().indexOf("shop_no=") + 8);
		int end = 0;
		while (end < tail.length() && Character.isDigit(tail.charAt(end))) end++;
		try { return Integer.parseInt(tail.substring(0, end)); }
		catch (NumberFormatException e) { return -1; }
	}
	
	public void onReceiveCompleted(String api, Object obj_str) {
		// Only the shop lookup started by requestShopsShow is handled, and the reply object is
		// expected to be a _Shop.
		if (api.equals("/shops/show"))
		{
			_Shop gson = (_Shop)obj_str;
			mShopID = gson.shop_id;
			mShopName = gson.name;
			mShopAddress = gson.address;
			mImageUrl = gson.image_url;
			mLatitude = gson.latitude;
			mLongitude = gson.longitude;
			mIsVsShop = gson.is_vs_shop;
			mIsVssShop = gson.is_vss_shop;
			mIsNewShop = gson.is_new_shop;
			
			Intent intent = new Intent(this, ShopOnMap.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing ShopOnMap already in the task instead
			// of stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("SHOP_ID", mShopID);
			intent.putExtra("SHOP_NAME",mShopName);
			intent.putExtra("SHOP_ADDRESS", mShopAddress);
			intent.putExtra("IMAGE_URL", mImageUrl);
			intent.putExtra("LATITUDE", mLatitude);
			intent.putExtra("LONGITUDE", mLongitude);
			intent.putExtra("IS_VS_SHOP", mIsVsShop);
			intent.putExtra("IS_VSS_SHOP", mIsVssShop);
			intent.putExtra("IS_NEW_SHOP", mIsNewShop);
			startActivity(intent);
			
			L.v(TAG, "onReceiveCompleted: ShopsShow");
		}
	}

	public void onReceiveFailed(String api, int statusCode, String errMessage) {
		// A failed lookup is only logged; the user stays on the web page and no map opens.
		L.e(TAG, "onReceiveFailed, errcode:"+statusCode+", "+errMessage);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the long-pressed menu key keeps the system from acting on it; a short press
		// still reaches the options menu.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.update:
			// Behaves the same as the refresh button and reloads the last finished page.
			mWebview.loadUrl(mUrl);
			result = true;
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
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
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    L.e(TAG, "onWindowFocusChanged");
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * The lookup works here because the client is built in onCreate after setContentView.
		 */
		private ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
		{
			L.d("Javascript Alret", "onJsAlert(" + view + ", " + url + ", " + message + ", " + result + ")");
			AlertDialog.Builder builder = new AlertDialog.Builder(MobileWebNaviView.this);
			builder.setMessage(message).setCancelable(false).setPositiveButton(MobileWebNaviView.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					L.d("CLICK", "POPUP");
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// The JS result is confirmed right after the dialog is shown, so the page script
			// continues without waiting for the OK tap.
			result.confirm();
			return true;
		}

		public void onProgressChanged(WebView view, int progress) {
			pb.setProgress(progress);
			// At 100 the first-load message and the bar are hidden; later loads show only the bar,
			// because nothing makes the message visible again.
			if (progress == 100) {
				LinearLayout first_loading_message = (LinearLayout)findViewById(R.id.first_loading_message);
				first_loading_message.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
			} else {
				pb.setVisibility(View.VISIBLE);
			}
		}
	};

	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Returns true for every URL, so the WebView never navigates by itself; ordinary links are
		 * loaded explicitly at the end of this method.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        
	        // Links using the app's own scheme
	        if(url.toLowerCase().startsWith("phoenixdart:"))
	        {
	        	
	        	if(url.toLowerCase().startsWith("phoenixdart://show.player.profile/?mid="))
	        	{
	        	}
	        	else if(url.toLowerCase().startsWith("phoenixdart://shop.location.map?shop_no="))
	        	{
	        		// The parsed ID is stored before the request; a result of -1 or 0 is stored
	        		// too, but no request is sent.
	        		mShopID = parseShopNo(url);
	        		requestShopsShow(mShopID);
	        		
	        	}	        
	        	else if(url.toLowerCase().startsWith("phoenixdart://show.home.shop/?shop_no="))
	        	{
	        		int shopNo = parseShopNo(url);
	        		// Unlike the map link, a shop number of 0 still opens DetailShop; only -1 from
	        		// a failed parse is skipped.
	        		if(shopNo >= 0)
	        		{
	        			L.v("DEBUG", "detailshopshow - url:"+url);
	        			Intent intent = new Intent(MobileWebNaviView.this, DetailShop.class);
	        			intent.putExtra("SHOP_ID", shopNo);
	        			MobileWebNaviView.this.startActivity(intent);
	        		}
	        	}
	        	
	        }
	        else if(url.toLowerCase().startsWith("tel:"))
	        {
	        	try
	        	{
		        	// Several numbers come comma-separated. Example: "tel:123-456,tel:789" gives
		        	// two entries, and choosing the first dials "tel:123456". Each entry is
		        	// expected to start with the four-character "tel:" prefix, which substring(4)
		        	// drops before the dashes are removed. ACTION_DIAL only opens the dialer; it
		        	// does not place the call.
		        	final String[] urlt = url.split(",");
		        	
		        	AlertDialog.Builder builder = new AlertDialog.Builder(MobileWebNaviView.this);
		        	
		        	if(urlt.length > 1)
		        	{
		        		builder.setTitle(MobileWebNaviView.this.getString(R.string.call_question));
		        		
		        		DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener()
		        	    {	
		        	        public void onClick(DialogInterface dialog, int item)
		        	        {
		        	        	String ur = ("tel:" +urlt[item].substring(4)).replace("-", "");
		        	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(ur));
		                    	startActivity(intent);
		        	        }
		        	    };
		        	    builder.setItems(urlt, _listener);
		        	}
		        	else
		        	{
		        		builder.setTitle(MobileWebNaviView.this.getString(R.string.call_question));
		        		// With one number, the message shows it without its prefix; OK opens the
		        		// dialer and Cancel closes the prompt.
		        		builder.setMessage(urlt[0].substring(4)).setCancelable(false)
		        		.setPositiveButton(MobileWebNaviView.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
		        			
		        			public void onClick(DialogInterface dialog, int id) {
		        				String ur = ("tel:" +urlt[0].substring(4)).replace("-", "");
		        				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(ur));
		        				startActivity(intent);
		        			}
		        		}).setNegativeButton(MobileWebNaviView.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        			
		        			public void onClick(DialogInterface dialog, int id) {
		        				dialog.cancel();
		        			}
		        		});
		        	}
		        	AlertDialog alert = builder.create();
		            alert.show();
		        	
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        }
	        else if(url.toLowerCase().startsWith("mailto:"))
	        {
	        	Intent i = new Intent(Intent.ACTION_SEND);
		        i.setType("message/rfc822");

		        try{
		        HashMap<String, String> params = new HashMap<String, String>();
		        
		        String[] arr = URLDecoder.decode(url).split("\\?");
		        
		        if(arr.length > 1)
		        {
		        	if(arr[0].startsWith("mailto:") && arr[0].length() > 7)
		        		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{arr[0].substring(7)});
		        }
		        else
		        {
		        	String d = URLDecoder.decode(url);
		        	
		        	if(d.length() > 7)
		        	{
		        		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{d.substring(7)});
		        	}
		        	// Even this early return passes through the finally block, so a plain address
		        	// still opens the mail chooser.
		        	return true;
		        }
		        
		        arr = arr[1].split("&");
		        
		        if(arr.length > 1)
		        {
		        	for (String p : arr) 
			        {
			        	String[] arrp = p.split("=");
			        	// A pair without '=' throws here; the catch swallows it, and the intent is
			        	// sent with only the extras set so far.
			        	params.put(arrp[0], arrp[1]);
			        }
		        }
		        else
		        {
		        	arr = URLDecoder.decode(url).split("\\?subject=");
		        	if(arr.length > 1)
		        		i.putExtra(Intent.EXTRA_SUBJECT, arr[1]);
		        	
		        	arr = URLDecoder.decode(url).split("\\?body=");
		        	if(arr.length > 1)
		        		i.putExtra(Intent.EXTRA_TEXT   , arr[1]);
		        	
		        	return true;
		        	
		        }
				
				String subject = params.get("subject");
				if(subject != null && subject.length() > 0)
					i.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				// The body is taken from everything after "&body=", so in the earlier example the
				// text is "Yo" and any later '&' parts stay in the body.
				arr = URLDecoder.decode(url).split("&body=");
				if(arr.length > 1)
					i.putExtra(Intent.EXTRA_TEXT   , arr[1]);
        	
        	}
        	catch(Exception e)
        	{
        	}
        	finally
        	{
        		// The mail intent is sent even when parsing the link fails
        		startActivity(i);
        	}
	        	
	        }
	        else
	        {
	        	L.v("DEBUG2", url);
				// The link is loaded here by hand, because returning true stops the WebView from
				// loading it on its own.
				view.loadUrl(url);
	        }
			
			return true;
	    }
		
		public void onLoadResource(WebView view, String url)
		{
			try
			{
				
				if(!url.toLowerCase().startsWith("http://www.google-analytics.com") &&
					!url.toLowerCase().startsWith("http://static.ak.fbcdn.net") &&
					!url.toLowerCase().startsWith("http://"))
				{
					
					
				}
				
			}
			catch(Exception e)
			{
				
			}
		 }
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		public void onPageFinished(WebView view, String url)
		{
			// Storing the finished URL makes refresh and the "update" menu item reload this page,
			// including after redirects.
			MobileWebNaviView.this.mUrl = url;
			
			if (mWebview.canGoBack())
			{
				// The selected state marks a direction with no history, so a button is selected
				// exactly when there is nowhere to go that way.
				mBtnWebBack.setSelected(false);
			}
			else
			{
				mBtnWebBack.setSelected(true);
			}
			
			if (mWebview.canGoForward())
			{
				mBtnWebForward.setSelected(false);
			}
			else
			{
				mBtnWebForward.setSelected(true);
			}
		}
	};
}
