/*
 * Shows one news article in a WebView. onCreate appends the device type and the client version
 * from G to the URL passed in the intent extra "URL", keeps the result in mUrl and loads it, and
 * the refresh menu item reloads that same mUrl. The chrome client turns JavaScript alerts into
 * native dialogs and drives the progress bar. The view client takes over every navigation: tel:
 * links become a dial prompt, mailto: links become a send-mail intent, phoenixdart: links are not
 * loaded, and any other URL is loaded in the same WebView.
 */
package com.oblaza.phoenixdartHK.menu2;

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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

import java.net.URLDecoder;
import java.util.HashMap;

public class DetailNews extends Activity implements View.OnClickListener {
	protected static final String TAG = "DetailNews";
	
	private WebView mWebview;
	private String  mUrl;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2_detail_news);
        
        G.getInstance();
		// G.mActivity is a shared static field, so after this line it points at this screen until
		// another screen, such as Amenu3View, sets it in its own onCreate.
		G.mActivity = this;
		
		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText("NEWS");
		
        Button left_btn = (Button)findViewById(R.id.left_btn);
        left_btn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        left_btn.setOnClickListener(this);
        
        Button right_btn = (Button)findViewById(R.id.right_btn);
        right_btn.setVisibility(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();
        
		// The parameters are joined with '&', so this relies on the passed URL already carrying a
		// query string: a URL ending in ?id=5 becomes ...?id=5&device_type=android&client_version=
		// followed by APP_VERSION. A missing "URL" extra puts the literal text null at the start.
		mUrl = extras.getString("URL")+"&device_type="+"android"+"&client_version="+ G.getInstance().APP_VERSION ; 
        L.v(TAG, "mUrl: " + mUrl);
        
        mWebview = (WebView) findViewById(R.id.webview);

        mWebview.getSettings().setJavaScriptEnabled(true);
        
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setWebChromeClient(new MyWebChromeClient());
        // Both clients are attached before loadUrl, so the very first load already reports
        // progress and has its links intercepted.
        mWebview.setWebViewClient(new MyWebViewClient());
        
        mWebview.loadUrl(mUrl);
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;

		default:
			break;
		}
		
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// swallow a long press on the menu key
		if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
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
	        mWebview.loadUrl(mUrl);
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
    	 * Looked up when the client is constructed in onCreate, which runs after setContentView,
    	 * so the view already exists.
    	 */
    	ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	L.d("Javascript Alret", "onJsAlert("+ view +", " + url + ", " + message + ", " + result + ")");
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(DetailNews.this);
        	builder.setMessage(message).setCancelable(
        		false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				L.d("CLICK","POPUP");
        			}
        	});
        
        	AlertDialog alert = builder.create();
        	alert.show();
            // The alert is confirmed at once rather than from the OK button, so the page's script
            // resumes while the dialog is still on screen; the button only closes it.
            result.confirm();

        	// Returning true tells the WebView the alert was handled, so it shows no dialog of its
        	// own.
        	return true;
        }

        public void onProgressChanged(WebView view, int progress) {
        	pb.setProgress(progress);
 		    // At 100 both the bar and the loading banner are hidden. Any lower value shows the bar
 		    // again, so a later reload brings the bar back but never the banner.
 		    if (progress == 100) {
		    	LinearLayout first_loading_message = (LinearLayout) findViewById(R.id.first_loading_message);
		    	first_loading_message.setVisibility(View.GONE);
		        pb.setVisibility(View.GONE);
		    }
		    else
		    	pb.setVisibility(View.VISIBLE);
        }

    }
    
    
    private class MyWebViewClient extends WebViewClient {
		/**
		 * Every branch ends at the final return true, so the WebView never navigates by itself;
		 * ordinary URLs are loaded explicitly in the last branch.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			if(url.toLowerCase().startsWith("phoenixdart:")) {
				if(url.toLowerCase().startsWith("phoenixdart://show.player.profile/?mid=")) {
				}
				else if(url.toLowerCase().startsWith("phoenixdart://shop.location.map")) {

				}
				else if(url.toLowerCase().startsWith("phoenixdart://show.home.shop/?shop_no=")) {
					
				}
			}
			else if(url.toLowerCase().startsWith("tel:")){
		    	try {
		    		// Several numbers may come comma-separated, each with its own tel: prefix,
		    		// which substring(4) strips later; for example, tel:02-1234,tel:03-5678 gives
		    		// a two-item list.
		    		final String[] urlt = url.split(",");
		        	
		            AlertDialog.Builder builder = new AlertDialog.Builder(DetailNews.this);
		            if(urlt.length >1){
			            builder.setTitle(getString(R.string.call_question));
			            
			            builder.setItems(urlt, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	
					        	// The chosen entry loses its first four characters and every
					        	// hyphen, so tel:02-1234 becomes tel:021234. ACTION_DIAL opens the
					        	// dialer with that number rather than placing the call.
					        	String ur = "tel:" + urlt[item].substring(4);
					        	ur = ur.replace("-", "");
					
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(ur)); 
								startActivity(intent);
			                }
			            });
					}else{
			        	builder.setTitle(getString(R.string.call_question));
			        	builder.setMessage(urlt[0].substring(4)).setCancelable(
			        		false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int id) {
			        				
						        	String ur = "tel:" + urlt[0].substring(4);
						        	ur = ur.replace("-", "");

									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(ur)); 
									startActivity(intent);
			        			}
			        	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int id) {
			        				dialog.cancel();
			        			}
			        	});
					}
		        
		        	AlertDialog alert = builder.create();
		        	alert.show();
				}
				catch (Exception e) {
				}
			}
	        else if(url.toLowerCase().startsWith("mailto:")){
	    		Intent mailIntent = new Intent(Intent.ACTION_SEND);
	    	    mailIntent.setType("message/rfc822");
	    		// The return statements inside this try do not skip the finally block, so
	    		// startActivity runs after each of them, not only after an exception.
	    		try{
	    			HashMap<String, String> params = new HashMap<String, String>();
	    			String decodedUrl = URLDecoder.decode(url);
	    			String[] parts = decodedUrl.split("\\?");
	    			if(parts.length>1){
	    				if(parts[0].startsWith("mailto:")&&parts[0].length()>7){
		    				String address = parts[0].substring(7);
		    				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
	    				}
	    			}else{
	    				decodedUrl = URLDecoder.decode(url);
	    				// A bare mailto: is exactly seven characters long, so it returns with no
	    				// address set, and the finally block still starts the intent.
	    				if(decodedUrl.length()<=7)
	    					return true;
	    				String address = decodedUrl.substring(7);
	    				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
	    				return true;
	    			}
	    			String[] search_data = parts[1].split("&");
	    			if(search_data.length>1){
	    				for(String itm:search_data){
		    				// Each query item is split at '='. An item with no '=' makes pair[1]
		    				// throw, which ends parsing through the catch.
		    				String[] pair = itm.split("=");
		    				params.put(pair[0], pair[1]);
		    			}
	    				String subject = params.get("subject");
	    				if(subject!=null&&subject.length()>0){
	    					mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    				}

	    	    		decodedUrl = URLDecoder.decode(url);
	    				String tempstr = "&body=";
	    				String[] strPars = decodedUrl.split(tempstr);
	    				if(strPars.length>1){
	    					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strPars[1]);
	    				}
	    				return true;
	    			}
	    			
	    		decodedUrl = URLDecoder.decode(url);
				String tempstr = "\\?subject=";
    			String[] strPars = decodedUrl.split(tempstr);
				if(strPars.length>1){
					mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strPars[1]);
				}
				
				tempstr = "\\?body=";
				strPars = decodedUrl.split(tempstr);
				if(strPars.length>1){
					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strPars[1]);
				}
				return true;
	    		} catch (Exception e){
	    			// the mail intent is still started with whatever was parsed
	    		} finally {
	    			startActivity(mailIntent);
	    		}
			}
			else {
				view.loadUrl(url);
			}

			return true;
		}
    	
		@Override
		public void onLoadResource(WebView view, String url) {
		    try {
		        if (url.toLowerCase().startsWith("http://www.google-analytics.com")) {
		        }
		        else if (url.toLowerCase().startsWith("http://static.ak.fbcdn.net")) {
		        }
		        else if (url.toLowerCase().startsWith("http://")) {
		        }
		    } catch (Exception e) {
		    }
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {		
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}
    }
}
