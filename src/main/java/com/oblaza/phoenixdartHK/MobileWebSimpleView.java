/*
 * Shows one web page in a WebView under a title bar, taking the title and the address from the
 * launching intent and adding device type and client version parameters to the address. A
 * WebViewClient takes over every link: the app's own scheme can open a shop detail screen, tel
 * links go through a confirmation dialog to the dialer, mailto links become a send intent, and
 * anything else loads in the same view. A WebChromeClient turns page alerts into native dialogs
 * and drives the progress bar. The options menu's update item reloads the first address.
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.menu1.DetailShop;
import com.oblaza.phoenixdartHK.utils.L;

import java.net.URLDecoder;
import java.util.HashMap;

public class MobileWebSimpleView extends Activity implements View.OnClickListener {
	protected static final String TAG = "MobileWebSimpleView"; 
	private WebView mWebview;
	private String mUrl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.view_mobile_web_simple);
    	G.getInstance();
		G.mActivity = this;
    	TextView txt_title = (TextView) findViewById(R.id.txt_title);

    	Button backButton = (Button)findViewById(R.id.left_btn);        
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(this);

		Button bt_right = (Button)findViewById(R.id.right_btn);
		// INVISIBLE rather than GONE hides the right button but keeps its space in the title bar
		// layout.
		bt_right.setVisibility(View.INVISIBLE);
		

		// Get the message from the intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras; TITLE fills the title bar and URL below gives
		// the page address.
		txt_title.setText(extras.getString("TITLE"));
		
		// --- load webview ---
		mUrl = extras.getString("URL") + "&device_type=" +"android"+ "&client_version=" + G.getInstance().APP_VERSION;
		L.v(TAG, "mUrl: " + mUrl);
		
		mWebview = (WebView) findViewById(R.id.webview);

		// Scripts must run for the page to work and for its alert() calls to reach onJsAlert
		// below.
		mWebview.getSettings().setJavaScriptEnabled(true);              
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setWebChromeClient(new MyWebChromeClient());
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.loadUrl(mUrl);
	}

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
		// swallow long presses of the menu key
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Only a long press of the menu key is consumed here; a short press falls through to
			// super, so the options menu from onCreateOptionsMenu still opens.
			if (event.isLongPress()) {
				return true;
			}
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
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.update:
	        	// Reloads mUrl, the first address with its added parameters, not whatever page the
	        	// user has navigated to since.
	        	mWebview.loadUrl(mUrl);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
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

	///////////////////////////////////////////////////
	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Always returns true, so the WebView never navigates by itself. Plain links are loaded
		 * explicitly in the last branch. Scheme checks use the lowercased url, but apart from the
		 * shop number split, the splits and substrings below work on the original case.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	

			if (url.toLowerCase().startsWith("phoenixdart:")) {
				if (url.toLowerCase().startsWith("phoenixdart://show.player.profile/?mid=")) {
					try {
						L.d("Click link","player ");



					} catch (Exception e) {}
				}else if(url.toLowerCase().startsWith(
						"phoenixdart://shop.location.map")) {
					L.d("Click link","shop");
					
					
				}else if (url.toLowerCase().startsWith("phoenixdart://show.home.shop/?shop_no=")){
					L.d("Click link","shop");
					
					// The digits right after "shop_no=" are the shop number, e.g. "...?shop_no=57&x=1"
					// gives SHOP_ID 57. With no digits after "=", no shop is opened.
					String[] s = url.split("(?i)shop_no=", 2);
					s[1] = s[1].replaceAll("(?s)\\D.*", "");

					if(s[1] != null && s[1].length() > 0) {

						Intent myIntent = new Intent(MobileWebSimpleView.this, DetailShop.class);
						myIntent.putExtra("SHOP_ID", Integer.parseInt(s[1]));

						startActivity(myIntent);
					}
					
				}
			} else if (url.toLowerCase().startsWith("tel:")){
				try {
					// Several numbers may come comma separated, e.g. 'tel:02-111,tel:03-222' gives
					// two entries, and each entry is listed in the dialog exactly as written.
					final String[] urlt = url.split(",");
										
					AlertDialog.Builder builder = new AlertDialog.Builder(MobileWebSimpleView.this);
					if (urlt.length > 1){
						builder.setTitle(getString(R.string.call_question));
						builder.setItems(urlt, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						       // substring(4) drops the first four characters of the chosen entry,
						       // so every entry needs a four-character prefix such as 'tel:';
						       // 'tel:03-222' dials 'tel:03222' once the dashes are removed.
						       String ur = ("tel:" + urlt[item].substring(4)).replace("-", "");
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri
											.parse(ur));
								startActivity(intent);
						    }
						});
					}else{
						builder.setTitle(getString(R.string.call_question));
						// A single number is shown without its prefix, and setCancelable(false)
						// means the dialog closes only through OK or Cancel.
						builder.setMessage(urlt[0].substring(4)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String ur = ("tel:" + urlt[0].substring(4)).replace("-", "");
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri
										.parse(ur));
								startActivity(intent);
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							}
						});
					}
					// Any exception while building or showing the dialog is swallowed, so the link
					// then does nothing.
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {}

			} else if (url.toLowerCase().startsWith("mailto:")) {				
				// The message/rfc822 type narrows the apps that can take the send intent to mail
				// handlers.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("message/rfc822");		
				try {
					String[] arr;
					HashMap<String, String> params = new HashMap<String, String>();

					// set mail
					arr = URLDecoder.decode(url).split("\\?");

					if(arr.length > 1) {
						if ((arr[0].startsWith("mailto:")) && (arr[0].length() > 7)) {
							i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{arr[0].substring(7)});
						}								
					}else if (arr.length == 1) {
						String d = URLDecoder.decode(url);
						if (d.length() > 7) {
							i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{d.substring(7)});
						}									
						// This return still runs the finally block, so the send intent starts with
						// only the recipient set.
						return true;
					}

					// With two or more pairs each is split at '=' into the params map; a pair with
					// no '=' throws, and the catch below leaves the intent with whatever was set
					// before.
					arr = arr[1].split("&");
					if(arr.length > 1) {
						for(String ps:arr) {
							String[] arrp = ps.split("=");
							params.put(arrp[0], arrp[1]);
						}
					}else {
						// A single pair is matched directly: '?subject=Hi' sets the subject and
						// '?body=Yo' the text, and the finally block still starts the intent after
						// this return.
						arr = URLDecoder.decode(url).split("\\?subject=");
						if(arr.length > 1) {
							i.putExtra(android.content.Intent.EXTRA_SUBJECT, arr[1]);
						}
						arr = URLDecoder.decode(url).split("\\?body=");
						if(arr.length > 1) {
							i.putExtra(android.content.Intent.EXTRA_TEXT, arr[1]);
						}						
						return true;
					}	

					// set subject
					String subject = params.get("subject");
					if(subject != null && subject.length() > 0) {
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					}

					// set body
					arr = URLDecoder.decode(url).split("&body=");
					if(arr.length > 1) {
						i.putExtra(android.content.Intent.EXTRA_TEXT, arr[1]);
					}

				} catch (Exception e) {} finally {
					// Runs after any return or swallowed exception above, so every mailto link
					// starts a send intent with whatever extras were set.
					startActivity(i);
				}
			} else {
				// Because this method returns true, ordinary links load only through this call,
				// and they stay in this WebView.
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			
			try {
				if (url.toLowerCase().startsWith(
						"http://www.google-analytics.com")) {					
				}else if (url.toLowerCase().startsWith(
				"http://static.ak.fbcdn.net")) {
				
				}else if (url.toLowerCase().startsWith(
				"http://")) {
			}else {
			}
				
			} catch (Exception e) {
			} finally {

			}
		}

		
		public void onPageFinished(WebView view, String url) {

		}
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
	}
	
	///////////////////////////////////////////////////
	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * Initialised when the client is constructed in onCreate, after setContentView, so the
		 * progress view exists by then.
		 */
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);

		@Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            L.d("Javascript Alret", "onJsAlert(" + view + ", " + url + ", " + message + ", " + result + ")");


            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(MobileWebSimpleView.this);
            builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    L.d("CLICK", "POPUP");
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // The JavaScript alert is confirmed at once, so the page carries on without waiting
            // for the user to press OK.
            result.confirm();
            // Returning true stops the WebView from showing its own alert dialog.
            return true;
        }
		
		public void onProgressChanged(WebView view, int progress) {
			pb.setProgress(progress);
			
			// At 100 both the first-load message and the bar are hidden; a later load shows the
			// bar again below 100, but the message stays hidden.
			if (progress == 100) {
				LinearLayout first_loading_message = (LinearLayout) findViewById(R.id.first_loading_message);
				first_loading_message.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
			}else {
				pb.setVisibility(View.VISIBLE);
			}
		}
	}
}
