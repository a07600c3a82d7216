/*
 * Shows the terms returned by the "/legal/talk/tos" api in a WebView and lets the user accept
 * them. onCreate sets up the views and calls requestLegalTalkTos, which shows the progress bar and
 * sends the session key; onReceiveCompleted loads the returned HTML, and MyWebViewClient hides the
 * progress bar when the page finishes. The agree button opens TalkProfileCreateView, and the
 * update menu item clears the page and requests it again. onDestroy calls releaseView before the
 * base class runs.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.LegalTalkTos;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu4.TalkProfileCreateView;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.HashMap;
import java.util.Map;

public class LegalView extends Activity implements View.OnClickListener, Webservice.OnApiResponseListener
{
	protected static String TAG 	= "LegalView";

	/**
	 * Static reference to the live instance, set in onCreate and cleared in releaseView.
	 */
	public static Activity mActivity;
	
	/** progress **/
	private ProgressBar mProgress;
	
	/** webview **/
	private WebView mWebview;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m0_legal);
		
		G.getInstance();
		G.mActivity = this;
		mActivity = this;
		
		/**
		 * view init
		 */
		final TextView title = (TextView)findViewById(R.id.txt_title); 
		title.setText(getString(R.string.talk_creat_account));
		
		final Button leftButton = (Button)findViewById(R.id.left_btn);
		leftButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		leftButton.setOnClickListener(this);
		
		final Button btn_agree = (Button)findViewById(R.id.btn_agree);
		btn_agree.setOnClickListener(this);
		
		mProgress = (ProgressBar) findViewById(R.id.progress); 
		
		mWebview = (WebView) findViewById(R.id.webview);
		mWebview.getSettings().setJavaScriptEnabled(true);			// 자바스크립트 사용여부
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Without a client, link taps would open outside this screen; with it they are ignored and
		// page-finished events hide the progress bar.
		mWebview.setWebViewClient(new MyWebViewClient());

		// Sent once at creation; the menu's update item repeats it.
		requestLegalTalkTos();
	}

	
	private class MyWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// links inside the terms page are not followed
			return true;
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url)
		{
		}
		
		@Override 
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) 
		{
		}
		
		@Override
	    public void onPageFinished(WebView view, String url)
	    {
			// Hides the progress bar that requestLegalTalkTos showed, once the loaded HTML
			// finishes.
			mProgress.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Shows the progress bar first; with no session in G no request goes out and the bar stays
	 * visible until a page finishes loading.
	 */
	private void requestLegalTalkTos()
	{
		mProgress.setVisibility(View.VISIBLE);
		
		if(G.getInstance().session != null)
		{
			final Map<String, String>params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			// This activity is both the context and the listener, so the reply arrives in
			// onReceiveCompleted or onReceiveFailed.
			Webservice.requestObjectRemoteWeb(this, params, this, "/legal/talk/tos", null, null, false);
		}
	}
	
	@Override
	public void onClick(final View v)
	{
		switch(v.getId())
		{
		case R.id.left_btn:
			finish();
			break;

		case R.id.btn_agree:
			// This screen stays open beneath the profile screen.
			startActivity(new Intent(this, TalkProfileCreateView.class));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Replies for other api names are ignored.
	 */
	@Override
	public void onReceiveCompleted(final String api, final Object response) 
	{
		if(TextUtils.isEmpty(api) || response == null)
			return;
		
		if(api.equals("/legal/talk/tos"))
		{
			final LegalTalkTos responseObj = (LegalTalkTos)response;
			// Empty or missing HTML leaves the WebView as it was, which after clearView is blank.
			if(responseObj != null && responseObj.html != null && 
				responseObj.html.length() > 0)
			{
				// mWebview is null after releaseView, so a reply arriving after onDestroy loads
				// nothing; otherwise the HTML string is loaded directly as a UTF-8 page with no
				// base URL.
				if(mWebview != null)
					mWebview.loadData(responseObj.html, "text/html; charset=UTF-8", "UTF-8");
			}
			L.v(TAG, "onReceiveCompleted - " + "API_LEGAL_TALK_TOS");	
		}		
	}
	
	@Override
	public void onReceiveFailed(final String api, final int errcode, final String msg)
	{
		// Failures are only logged; the progress bar stays visible.
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	  * option menu
	 */

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{ 
		final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu, menu);    
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean b = true;
                
        switch(item.getItemId())
        {
        case R.id.update:
        	// Blanks the current page before the new request so the old terms are not shown while
        	// loading.
        	mWebview.clearView();
        	requestLegalTalkTos();
            break;
            
        default:
            // Items other than update go to the default handling, whose result is returned.
            b = super.onOptionsItemSelected(item);
            break;
        }
        
        return b;
    }
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) 
	{
	    // swallow a long press on the menu key
	    if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
	        return true;
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		L.e(TAG, "onResume");
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		L.e(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the references before the base class tears down the activity.
		releaseView();
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
	
	
	private void releaseView()
	{
		mWebview = null;
		
		mActivity = null;
	}
}
