/*
 * Runs the sign-in screen. The user types an ID and password, and either the login button or the
 * keyboard's done action posts them to /auth/login through Webservice, with this activity as the
 * response listener. A successful login response is copied into the shared G session, and
 * /profile/mine is then requested with the new session key. When the profile arrives it is copied
 * too, the tab host switches to its first tab and the screen closes. The loginBtnLock flag blocks
 * a second login while one is pending; either response callback releases it, as do the resume,
 * pause and destroy lifecycle calls.
 */
package com.oblaza.phoenixdartHK.menu4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.HashMap;
import java.util.Map;

public class LoginView extends Activity implements View.OnClickListener, Webservice.OnApiResponseListener, TextView.OnEditorActionListener {
	protected static String TAG = "LoginView";
	
	private Handler mHandler;	
	private EditText mEditID;
	private EditText mEditPasswd;
	/**
	 * Set just before a login request is sent and cleared on any response or failure, so repeated
	 * taps do not start overlapping /auth/login calls.
	 */
	private boolean loginBtnLock = false; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.e(TAG, "onCreate");
		setContentView(R.layout.m4_login);

		mHandler = new Handler();
		
		// Registers this screen as the current activity in the shared G singleton; SettingFreeView
		// does the same in its own onCreate.
		G.getInstance().mActivity = this;
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.set_login));
		
		Button btn = (Button) findViewById(R.id.left_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.right_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btn.setVisibility(View.INVISIBLE);
		
		btn = (Button) findViewById(R.id.btn_login);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_account);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_free);
		btn.setOnClickListener(this);
		
		mEditID = (EditText) findViewById(R.id.edit_id);
		mEditPasswd = (EditText) findViewById(R.id.edit_passwd);
		// Only the password field listens for editor actions, so pressing done there starts the
		// login.
		mEditPasswd.setOnEditorActionListener(this);
		
		TextView txt_version = (TextView)findViewById(R.id.txt_version);
		txt_version.setText("v. " + G.getInstance().APP_VERSION);
		
		TextView txt_message = (TextView) findViewById(R.id.txt_message);
		txt_message.setVisibility(View.GONE);
		
		// Shows a notice when opened because the session was broken
		Bundle extras = getIntent().getExtras();
		// The red notice appears only when the launching intent carries BRANCH equal to
		// SESSION_BROKEN; otherwise the message stays hidden as set above.
		if (extras != null) {
            String STRING_data = extras.getString("BRANCH");
            if(STRING_data.equals("SESSION_BROKEN")){
            	txt_message.setVisibility(View.VISIBLE);
            	txt_message.setText(getString(R.string.set_refuse_connection));
	        	txt_message.setTextColor(Color.RED);
            }
        }
          
    }
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true for every action id, so the editor's default handling is consumed even when
		// the action is not done.
		if (actionId == EditorInfo.IME_ACTION_DONE)
			actionLogin();

		return true;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		// The title bar back button updates the tab host's logon state and selects tab index 4
		// before closing, the same steps onKeyUp takes for the hardware back key.
		case R.id.left_btn:
			TabsActivity.changeLogonStatus();
			TabsActivity.forceSelected(4);
			finish();
			break;
		case R.id.btn_login:
			actionLogin();
			break;
		case R.id.btn_account:
			// Both account links open their web addresses through ACTION_VIEW in whatever app
			// handles them, not inside this screen.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Webservice.WEB_FROGET_PASSWORD)));
			break;
		case R.id.btn_free:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Webservice.WEB_FREE_PASS)));
			break;
		}
	}
	
	private void requestAuthLogin(String id, String passwd ) {
		// Calls G.sessionClear before building the request, then sends login_id, password and
		// push_type gcm; device_token is added only when G holds a non-empty reg_id.
		loginBtnLock = true;
		L.v("DEBUG1", "requestAuthLogin");
		
		G.getInstance().sessionClear(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_id", id);
		params.put("password", passwd);
		params.put("push_type", "gcm");
		if(G.getInstance().reg_id != null && G.getInstance().reg_id.length() > 0) {
			params.put("device_token", G.getInstance().reg_id);
			L.v("DEBUG1", "reg_id sent");
		}
		else
			L.e("DEBUG1", "reg_id lost");
		L.v("DEBUG1", "로그인 파람 셋팅 완료 ....requestAuthLogin");
		Webservice.requestObjectRemoteWeb(this, params, this, "/auth/login", null, null, true);
	}

	public void actionLogin() {	
		
		// The broadcast is sent before the lock check, so it goes out on every login attempt,
		// including ones ignored while a request is pending.
		Intent intent = new Intent("com.abc");
		sendBroadcast(intent);
		
		if (loginBtnLock) return;
		String id = mEditID.getText().toString();
		String passwd = mEditPasswd.getText().toString();	
		if(!(G.getInstance().reg_id == "" || G.getInstance().reg_id == null)) {
			G.getInstance().RequestRegID();
		}
		requestAuthLogin(id, passwd);
	}
	
	// /profile/mine API call
	private void requestProfileMine() {
		// Reads the session key that onReceiveCompleted copies from the /auth/login response, so
		// this runs only after sessionCopy.
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/profile/mine", null, null, false);
	}
	
	private void requestRegIDChange(String new_reg_id) {
		// Sends a new push token under the current session key to /tokens/update; its reply
		// reaches onReceiveCompleted but matches neither branch there.
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("new_token", new_reg_id);
		params.put("push_type", "gcm");
		
		Webservice.requestObjectRemoteWeb(this, params, this, "/tokens/update", null, null, false);
	}
	
	@Override
	public void onReceiveCompleted(String api, Object response) {
		// The lock is released before the null check, so a null response also allows another login
		// attempt.
		loginBtnLock = false;
		if (response == null) {
			Toast.makeText(this, "session null", Toast.LENGTH_LONG).show();
			return;
		}
		// Login is a two-step chain: the session from /auth/login is stored first, and the profile
		// request sent here completes the sign-in.
		if (api.equals("/auth/login")) {
			G.getInstance().sessionCopy(this, (Session)response);
			L.v("DEBUG", "session received");
			
			G.isLogout = false;

			requestProfileMine();
			// The trimmed password and ID are saved as the PASS_WORD and ID preferences, and
			// G.login_pswd is read back from the stored password.
			G.getInstance().setPreference("PASS_WORD", mEditPasswd.getText().toString().trim());
			G.login_pswd= G.getInstance().getPreference("PASS_WORD");
			G.getInstance().setPreference("ID", mEditID.getText().toString().trim());
		}
		else if(api.equals("/profile/mine")){
				// Only after the profile arrives is the tab host told the logon state changed and
				// switched to tab 0, and then this screen closes.
				G.getInstance().profileMineCopy(this, (ProfileMine)response);
				G.getInstance().isJustLogin = true;
				TabsActivity.changeLogonStatus();
				TabsActivity.forceSelected(0);
				finish();
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		loginBtnLock = false;
		// Only /auth/login failures that carry a message get an alert; failures of /profile/mine
		// are just logged below.
		if (api.equals("/auth/login") && msg != null && msg != "") {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
	        builder.setMessage(msg).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {	               
	        		dialog.dismiss();
	        	}
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
		L.e(TAG, "onReceiveFailed, errcode:"+errcode+", "+msg);		
	}
	
	private void wrongLoginDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
        builder.setMessage(msg).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {	               
        		dialog.dismiss();
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is swallowed by returning true; other keys get the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU)&&(event.isLongPress())) 	return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Hardware back updates logon status and selects tab 4 but still passes the event on, so
        // the default back handling closes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	TabsActivity.changeLogonStatus();
        	TabsActivity.forceSelected(4);
        }
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the lock here and in onPause and onDestroy means a request still in flight no
		// longer blocks the button once the screen pauses or returns.
		loginBtnLock = false;
		L.e(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		loginBtnLock = false;
		L.e(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loginBtnLock = false;
		L.e(TAG, "onDestroy");
	}
}
