/*
 * Shows the settings screen for a user who is not logged in: a start-sound check toggle, a help
 * page and a button that opens LoginView. The toggle starts from G.setting_start_sound, and each
 * tap writes the new value both to the default shared preferences under SETTING_START_SOUND and
 * back to G, keeping the two in step. Back depends on logon state: when logged on it selects tab
 * 4, otherwise a second back press within two seconds finishes the activity.
 */
package com.oblaza.phoenixdartHK.menu4;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MobileWebNaviView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

public class SettingFreeView extends Activity implements View.OnClickListener {
	protected static String TAG = "SettingFreeView";
	
	private SharedPreferences mPrefs;
	/**
	 * Mirrors the start-sound checkbox; it is initialised from G, not read from mPrefs.
	 */
	private boolean mChk5;
	private ImageView mChkCellOption5; 

	/**
	 * Time of the last back press that showed the exit hint; zero means none yet, so the first
	 * press always shows the hint.
	 */
	private long backPressedTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m4_free);

		G.getInstance().mActivity = this;
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.set_env_setting));
		
		LinearLayout btn_help = (LinearLayout) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(this);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		
		TextView version = (TextView) findViewById(R.id.txt_version);
		version.setText("v. " + G.getInstance().APP_VERSION);

		LinearLayout btn_start_sound = (LinearLayout) findViewById(R.id.btn_start_sound);
		btn_start_sound.setOnClickListener(this);

		mChkCellOption5 = (ImageView) findViewById(R.id.chk_start_sound);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
		
		mChk5 = G.getInstance().setting_start_sound;
		
		if (mChk5)
			mChkCellOption5.setImageResource(R.drawable.btn_check_on);
		else 
			mChkCellOption5.setImageResource(R.drawable.btn_check_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start_sound:
		{
			if (mChk5){
				mChk5 = false;
				mChkCellOption5.setImageResource(R.drawable.btn_check_off);
			}
			else{ 
				mChk5 = true;
				mChkCellOption5.setImageResource(R.drawable.btn_check_on);
			}
			// commit writes synchronously before the same value is copied into G, so the
			// preference and the in-memory setting change together.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("SETTING_START_SOUND", mChk5);
			editor.commit();
			G.getInstance().setting_start_sound = mChk5;
		}
			break;
		case R.id.btn_help: {
			Intent intent = new Intent(this, MobileWebNaviView.class);
			intent.putExtra("URL", Webservice.WEB_SETTING_HELP);
			intent.putExtra("TITLE", getString(R.string.set_help));
			// SINGLE_TOP with CLEAR_TOP reuses an existing MobileWebNaviView in the task and
			// removes activities above it instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
			break;
		case R.id.btn_login:
		{	
				// No flags are set here, so each tap starts a new LoginView.
				startActivity(new Intent(this, LoginView.class));
		}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU)&&(event.isLongPress())) 	return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(G.getInstance().isLogon()){
	        	TabsActivity.forceSelected(4);
            }
            else {
	            // For example, a press at t=10000 shows the hint and stores 10000; a second press
	            // at 11500 gives 1500 < 2000 and finishes, while one at 12500 gives 2500 and shows
	            // the hint again.
	            if(System.currentTimeMillis() - backPressedTime < 2000)
	            	finish();
	            else{
	            	Toast.makeText(this, getString(R.string.finish_explain), Toast.LENGTH_SHORT).show();
	            	backPressedTime = System.currentTimeMillis();
	            }
            }
        }else{
        	return super.onKeyUp(keyCode, event);
        }
        
        // Back is consumed in both branches, so the default back handling never closes this
        // screen; only the timed double press calls finish.
        return true;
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

}
