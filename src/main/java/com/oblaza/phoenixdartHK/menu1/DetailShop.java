/*
 * Shows the details of one shop in a WebView and handles the links inside that page. onCreate
 * reads SHOP_ID and sends "/shops/show". onReceiveCompleted stores the returned shop fields, sets
 * the title and loads WEB_SHOP_DETAIL plus the id into a WebView with JavaScript turned on.
 * MyWebViewClient intercepts every navigation: app-scheme links open the shop map or another shop
 * detail, tel: links show a dial dialog, mailto: links build an email intent, and anything else
 * loads in the same view. MyWebChromeClient turns page alerts into native dialogs and drives the
 * progress bar. The refresh menu item reloads mUrl, which is only set once the shop response has
 * arrived.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._Shop;
import com.oblaza.phoenixdartHK.utils.L;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DetailShop extends Activity implements View.OnClickListener,
		Webservice.OnApiResponseListener {

	protected static final String TAG = "DetailShop";

	private WebView mWebview;
	private String mUrl;

	/**
	 * Starts as the id passed in the intent and is replaced by the server's shop_id once the
	 * response arrives.
	 */
	private int mShopID;

	private String mShopName;
	private String mShopAddress;
	private String mImageUrl;
	/**
	 * The location and shop flags are kept so that the map link can pass them to ShopOnMap without
	 * another request.
	 */
	private double mLatitude;
	private double mLongitude;
	private boolean mIsVsShop;
	private boolean mIsVssShop;
	private boolean mIsNewShop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1_detail_shop);

		G.getInstance();
		G.mActivity = this;

		Button btnLeft = (Button) findViewById(R.id.left_btn);
		btnLeft.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		btnLeft.setOnClickListener(this);

		Button btnRight = (Button) findViewById(R.id.right_btn);
		btnRight.setVisibility(View.INVISIBLE);

		Bundle e = this.getIntent().getExtras();
		mShopID = e.getInt("SHOP_ID");

		mWebview = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = mWebview.getSettings();
		// JavaScript is on for the detail page, and its alert() calls are routed through
		// MyWebChromeClient.
		webSettings.setJavaScriptEnabled(true);

		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setWebChromeClient(new MyWebChromeClient());
		mWebview.setWebViewClient(new MyWebViewClient());

		requestShopsShow(mShopID);
	}

	/************************************************************
	 * REQUEST SHOP DETAIL by shop_id
	 ************************************************************/
	private void requestShopsShow(int shop_id) {
		// Bundle.getInt returns 0 when SHOP_ID is missing, so a missing or non-positive id sends
		// no request and the page stays on its loading message.
		if (shop_id > 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("shop_id", "" + shop_id);
			Webservice.requestObjectRemoteWeb(this, params, this,
					"/shops/show", null, null, false);
		}
	}

	/************************************************************
	 * EVENTS
	 ************************************************************/
	@Override
	public void onReceiveCompleted(String api, Object response) {

		if (api.equals("/shops/show")) {
			_Shop shop = (_Shop) response;

			mShopID = shop.shop_id;
			mShopName = shop.name;
			mShopAddress = shop.address;
			mImageUrl = shop.image_url;
			mLatitude = shop.latitude;
			mLongitude = shop.longitude;
			mIsVsShop = shop.is_vs_shop;
			mIsVssShop = shop.is_vss_shop;
			mIsNewShop = shop.is_new_shop;

			TextView txt_title = (TextView) findViewById(R.id.txt_title);
			txt_title.setText(mShopName);

			// The id is appended as text, so shop 42 loads WEB_SHOP_DETAIL followed by "42".
			mUrl = Webservice.WEB_SHOP_DETAIL + mShopID;
			mWebview.loadUrl(mUrl);

			L.v(TAG, "onReceiveCompleted: ShopsShow");
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String errmsg) {
		// A failure is only logged; the title and the page stay empty.
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errmsg);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.left_btn:
			finish();
			break;
		}

	}

	/***************************************************************************
	 * KEYS
	 * **************************************************************************/
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// long press on the menu key is consumed
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/***************************************************************************
	 * MENU OPTIONS
	 * **************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.update: {

			// Reloads the detail URL that onReceiveCompleted built.
			mWebview.loadUrl(mUrl);

			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/***************************************************************************
	 * Life Cycle
	 * **************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
	}

	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	/***************************************************************************
	 * WINDOW
	 * **************************************************************************/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		L.e(TAG, "onWindowFocusChanged");
	}

	/***************************************************************************
	 * INNER: WebViewClient PART 1 ; WebChromeClient PART II
	 * **************************************************************************/

	// INNER CLASS PART 1 WEBVIEWCLIENT
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Each prefix test runs on a lowercased copy, so links match whatever the case of the
			// scheme.
			if (url.toLowerCase().startsWith("phoenixdart:")) {

				// PROFILE
				if (url.toLowerCase().startsWith(
						"phoenixdart://show.player.profile/?mid=")) {

					// A profile link is only logged. Because the method still returns true, the
					// WebView does not navigate to it.
					L.d("Click link", "player ");

				} else

				// GOOGLE MAP MARKER
				if (url.toLowerCase().startsWith(
						"phoenixdart://shop.location.map")) {

					L.d("Click link", "shop");

					Intent i = new Intent(DetailShop.this, ShopOnMap.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Every stored shop field is forwarded so that ShopOnMap can place the marker
					// directly.
					i.putExtra("SHOP_ID", mShopID);
					i.putExtra("SHOP_NAME", mShopName);
					i.putExtra("SHOP_ADDRESS", mShopAddress);
					i.putExtra("IMAGE_URL", mImageUrl);
					i.putExtra("LATITUDE", mLatitude);
					i.putExtra("LONGITUDE", mLongitude);
					i.putExtra("IS_VS_SHOP", mIsVsShop);
					i.putExtra("IS_VSS_SHOP", mIsVssShop);
					i.putExtra("IS_NEW_SHOP", mIsNewShop);
					startActivity(i);

				} else

				// GET SHOP INFORMATION
				if (url.toLowerCase().startsWith(
						"phoenixdart://show.home.shop/?shop_no=")) {

					L.d("Click link", "shop=" + url);

					// The split is case-insensitive to match the lowercased prefix test. For a
					// link ending "?SHOP_NO=17", s[1] is "17" and a new DetailShop opens for shop
					// 17; a tail that is not a number is silently ignored.
					String[] s = url.split("(?i)shop_no=");

					if (s.length > 1 && s[1].length() > 0) {
						try {
							Intent i = new Intent(DetailShop.this, DetailShop.class);
							i.putExtra("SHOP_ID", Integer.parseInt(s[1]));
							startActivity(i);
						} catch (NumberFormatException e) {
						}
					}

				}

			} else if (url.toLowerCase().startsWith("tel:")) {

				try {
					// A comma-separated tel link means several numbers: more than one part gives a
					// pick-list dialog, a single part gives an OK/Cancel dialog.
					final String[] urlt = url.split(",");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DetailShop.this);

					if (urlt.length > 1) {

						for (int i = 0; i < urlt.length; i++) {
							// Entries are URL-decoded so the list shows readable numbers.
							urlt[i] = URLDecoder.decode(urlt[i]);
						}

						builder.setTitle(getString(R.string.call_question));
						builder.setItems(urlt,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										// substring(4) drops the first four characters, which on
										// the first entry is the "tel:" scheme, and the dashes are
										// then removed. "tel:03-1234-5678" becomes
										// "tel:0312345678". ACTION_DIAL only opens the dialer with
										// the number filled in.
										String ur = "tel:"
												+ urlt[item].substring(4);
										ur = ur.replace("-", "");
										Intent intent = new Intent(
												Intent.ACTION_DIAL, Uri
														.parse(ur));
										startActivity(intent);
									}
								});

					} else {

						builder.setTitle(getString(R.string.call_question));
						// The message shows the decoded number without its scheme, and
						// setCancelable(false) means only the two buttons close the dialog.
						builder.setMessage(
								URLDecoder.decode(urlt[0].substring(4)))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												String ur = "tel:"
														+ urlt[0].substring(4);
												ur = ur.replace("-", "");
												Intent intent = new Intent(
														Intent.ACTION_DIAL,
														Uri.parse(ur));
												startActivity(intent);

											}
										})
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
					}

					// Create the alert dialog
					AlertDialog alert = builder.create();
					alert.show();

				} catch (Exception e) {
				}

			} else if (url.toLowerCase().startsWith("mailto:")) {

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				try {

					HashMap<String, String> params = new HashMap<String, String>();
					// The decoded mailto URL is split at "?" into the address part and the query
					// part.
					String[] arr = URLDecoder.decode(url).split("\\?");

					if (arr.length > 1) {

						if (arr[0].startsWith("mailto:")
								&& arr[0].length() > 7) {
							String addr = arr[0].substring(7);
							i.putExtra(Intent.EXTRA_EMAIL,
									new String[] { addr });
						}

						// With two or more parameters, the subject comes from the parsed map and
						// the body is the text after "&body=" in the decoded URL, so a body
						// containing '=' is kept whole.
						arr = arr[1].split("&");

						if (arr.length > 1) {

							for (String s : arr) {

								String[] ss = s.split("=");

								params.put(ss[0], ss[1]);
							}

							String subject = params.get("subject");
							if (subject != null && subject.length() > 0)
								i.putExtra(Intent.EXTRA_SUBJECT, subject);
							arr = URLDecoder.decode(url).split("&body=");
							if (arr.length > 1) {
								i.putExtra(Intent.EXTRA_TEXT, arr[1]);
							}
						} else {
							// With only one parameter, either a subject or a body is present, and
							// each split tests for its own prefix.
							arr = URLDecoder.decode(url).split("\\?subject=");
							if (arr.length > 1) {
								i.putExtra(Intent.EXTRA_SUBJECT, arr[1]);
							}
							arr = URLDecoder.decode(url).split("\\?body=");
							if (arr.length > 1) {
								i.putExtra(Intent.EXTRA_TEXT, arr[1]);
							}
						}
					} else {
						// With no query, everything after the seven characters of "mailto:" is
						// taken as the address.
						String d = URLDecoder.decode(url);
						if (d.length() > 7)
							i.putExtra(Intent.EXTRA_EMAIL,
									new String[] { d.substring(7) });
					}

				} catch (Exception e) {
				} finally {
					// The send intent starts from finally, so it opens even if parsing throws,
					// carrying whatever extras were added before the exception.
					startActivity(i);
				}

			} else {
				// Any other URL is loaded in this WebView instead of an external browser, and
				// returning true marks the navigation as handled.
				view.loadUrl(url);
			}

			return true;
		}

		public void onLoadResource(WebView view, String url) {
			try {
				if (!url.toLowerCase().startsWith(
						"http://www.google-analytics.com")
						&& !url.toLowerCase().startsWith(
								"http://static.ak.fbcdn.net")
						&& !url.toLowerCase().startsWith("http://")) {
				}

			} catch (Exception e) {
			}
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		/**
		 * The client is built in onCreate after setContentView, so this lookup finds the progress
		 * bar in the inflated layout.
		 */
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			L.d("Javascript Alret", "onJsAlert(" + view + ", " + url + ", "
					+ message + ", " + result + ")");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					DetailShop.this);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									L.d("CLICK", "POPUP");
								}
							});

			AlertDialog alert = builder.create();

			alert.show();

			// The result is confirmed at once, so the page's script carries on without waiting for
			// the user to tap OK.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {

			pb.setProgress(progress);

			// At 100 both the first-load message and the bar are hidden; any lower value shows the
			// bar again, for example when a later page starts loading.
			if (progress == 100) {
				LinearLayout lbot = (LinearLayout) findViewById(R.id.first_loading_message);
				lbot.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
			}
			else {
				pb.setVisibility(View.VISIBLE);
			}
		}
	}

}
