/*
 * Shows a stat graph web page in a fixed-height popup activity, with the frame image and title
 * chosen by the STYLE extra and the page given by the URL extra. The WebView runs JavaScript,
 * keeps link navigation inside itself, confirms JavaScript alerts without showing them and ignores
 * drag gestures. A progress layout stays visible until a page finishes loading. Tapping the frame
 * closes the popup only once that layout is hidden, and the options menu reloads the URL, showing
 * the progress layout again.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

public class StatPopupDialog extends Activity implements View.OnClickListener {
	
	protected static final String TAG = "StatPopupDialog";
	
	private WebView mWebview 				= null;
	private LinearLayout mLayoutProgress 	= null;
	private String mUrl						= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m0_stat_popup_dialog);
		
		G.getInstance().mActivity = this;
		
		// Full width, with the height taken from the same dimension resource used for the frame
		// image below.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.palydata_stat_graph_height_404dp) );
		
		mLayoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		
		final Bundle extras	= getIntent().getExtras();
		final int style		= extras.getInt("STYLE");
		mUrl				= extras.getString("URL");
		
		final ImageView img_frame	= (ImageView) findViewById(R.id.img_frame);
		img_frame.setOnClickListener(this);
		
		TextView title = (TextView) findViewById(R.id.txt_title);
		
		// Only styles 1 to 3 set a frame and title; any other value keeps the layout defaults.
		switch( style ) {
			case 1:
				img_frame.setBackgroundResource(R.drawable.bg_web_rating);
				title.setText("RATING");
				break;
				
			case 2:
				img_frame.setBackgroundResource(R.drawable.bg_web_ppd);
				title.setText("01GAME (PPD)");
				break;
				
			case 3:
				img_frame.setBackgroundResource(R.drawable.bg_web_mpr);
				title.setText("CRICKET (MPR)");
				break;
		}
		
		FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.palydata_stat_graph_height_404dp) );
		img_frame.setLayoutParams(_params);
		
		mWebview = (WebView) findViewById(R.id.webview);
		mWebview.getSettings().setJavaScriptEnabled(true);
		
		mWebview.setOnTouchListener(new View.OnTouchListener() {	// WEB뷰 스크롤 막기.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_MOVE consumes drags so the page cannot scroll, while
				// taps and other events still reach the WebView.
				return ( event.getAction() == MotionEvent.ACTION_MOVE );
			}
		});
		
		mWebview.setWebChromeClient( new MyWebChromeClient() );
		mWebview.setWebViewClient( new MyWebViewClient() );
		
		L.v(TAG, mUrl);
		
		mWebview.loadUrl( mUrl );
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
			case R.id.img_frame:
				// Tapping the frame while the page is loading does nothing; the popup closes only
				// after onPageFinished has hidden the progress layout.
				if( !mLayoutProgress.isShown() )
					finish();
				break;
		}
	}
	
	// Device Back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() ){
			// 추가키 처리
			return true;
		} else	// Device Back
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
			case R.id.update:
				// Blanks the current page and shows the progress layout, which onPageFinished
				// hides again when the reload completes.
				mWebview.clearView();
				mLayoutProgress.setVisibility(View.VISIBLE);
				mWebview.loadUrl( mUrl );
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume" );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause" );
	}

	@Override
	protected void onDestroy() {
		// View references are dropped before the superclass teardown.
		releaseView();
		super.onDestroy();
		
		L.e(TAG, "onDestroy" );
	}
	
	private void releaseView(){
		mLayoutProgress 	= null;
		mWebview			= null;
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			L.d("Javascript Alret", "onJsAlert(" + view + ", " + url + ", " + message + ", " + result + ")");
			// Confirming the alert lets the page's script continue without any dialog appearing.
			result.confirm();
			return true;
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			// Loads every link in this same WebView and returns true, so no external browser is
			// opened.
			view.loadUrl( url );
			return true;
			
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override 
		public void onReceivedError(WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Checked for null because releaseView clears the field in onDestroy and a load can
			// finish afterwards.
			if( mLayoutProgress != null )
				mLayoutProgress.setVisibility(View.GONE);
		}
	}
}
