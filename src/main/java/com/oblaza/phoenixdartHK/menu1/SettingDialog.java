/*
 * Shows a full-screen search-conditions dialog whose four visible check rows mirror bits of the
 * shared G.getInstance().shop_search_conditions integer. onCreate reads the bits into the mChk
 * flags through setCheck, paints the check images, and snapshots the value into backupSetting.
 * Each tap flips the flags and images, then checkChanged writes every flag back into the bits, so
 * the shared value changes at once rather than on close. Closing plays a slide-down animation
 * whose listener finishes the activity, and onPause saves the current value to default shared
 * preferences.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

public class SettingDialog extends Activity implements View.OnClickListener{

	protected static String TAG = "SettingDialog";
	
	/**
	 * Check images for the all row and rows 1 to 4; row 5 is hidden in onCreate and has no image
	 * field.
	 */
	private ImageView mChkCellOptionAll;
	private ImageView mChkCellOption1;
	private ImageView mChkCellOption2;
	private ImageView mChkCellOption3;
	private ImageView mChkCellOption4;
	private ImageView mChkCellOption5;

	/**
	 * Each flag mirrors one bit: mChk1 is bit 8, mChk2 bit 1, mChk3 bit 2, mChk4 bit 4 and mChk5
	 * bit 16.
	 */
	private boolean mChk1;
	private boolean mChk2;
	private boolean mChk3;
	private boolean mChk4;
	private boolean mChk5;
	
	/**
	 * Value of shop_search_conditions when the dialog opened; on Close it is compared with the
	 * current value to decide whether a result is set.
	 */
	private int backupSetting;
	
	private LinearLayout mSettingDialogLayout;
	private Animation mAniDownDialogClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m1_setting_dialog);
		G.getInstance();
		// Registers this activity as the current one in the shared G holder.
		G.mActivity = this;
		
		// Makes the window fill the screen whatever size the theme would give it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mSettingDialogLayout = (LinearLayout) findViewById(R.id.setting_dialog_layout);
		// setAnimation lets the slide-up start when the layout is first drawn, while closing uses
		// startAnimation to run at once.
		mSettingDialogLayout.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_up_dialog));

		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText(getString(R.string.shop_setting_search_conditions));
		Button btn = (Button)findViewById(R.id.left_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btn.setText(getString(R.string.close));
		btn.setOnClickListener(this);
		// The right title button is only kept hidden; INVISIBLE still reserves its space in the
		// title bar.
		btn = (Button) findViewById(R.id.right_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btn.setText(getString(R.string.close));
		btn.setVisibility(View.INVISIBLE);
        
        LinearLayout mBtnCellOptionAll         = (LinearLayout) findViewById( R.id.btn_cell_option_all );
        mBtnCellOptionAll.setOnClickListener( this );
        LinearLayout mBtnCellOption1         = (LinearLayout) findViewById( R.id.btn_cell_option_1 );
        mBtnCellOption1.setOnClickListener( this );
        LinearLayout mBtnCellOption2         = (LinearLayout) findViewById( R.id.btn_cell_option_2 );
        mBtnCellOption2.setOnClickListener( this );
        LinearLayout mBtnCellOption3         = (LinearLayout) findViewById( R.id.btn_cell_option_3 );
        mBtnCellOption3.setOnClickListener( this );
        LinearLayout mBtnCellOption4         = (LinearLayout) findViewById( R.id.btn_cell_option_4 );
        mBtnCellOption4.setOnClickListener( this );
        LinearLayout mBtnCellOption5         = (LinearLayout) findViewById( R.id.btn_cell_option_5 );
        mBtnCellOption5.setOnClickListener( this );
        // With option 5's row gone, mChk5 is changed only by setCheck, which sets it false.
        mBtnCellOption5.setVisibility( View.GONE );
        
        mChkCellOptionAll = (ImageView) findViewById( R.id.chk_cell_option_all );
        mChkCellOption1 = (ImageView) findViewById( R.id.chk_cell_option_1 );
        mChkCellOption2 = (ImageView) findViewById( R.id.chk_cell_option_2 );
        mChkCellOption3 = (ImageView) findViewById( R.id.chk_cell_option_3 );
        mChkCellOption4 = (ImageView) findViewById( R.id.chk_cell_option_4 );

        // One close animation serves both the Close button and the Back key; its listener finishes
        // the activity when the slide ends.
        mAniDownDialogClose = AnimationUtils.loadAnimation(this,R.anim.slide_down_dialog);
		mAniDownDialogClose.setAnimationListener(downOutComplete);

        // Must run before the images below are set, because they read the flags it fills.
        setCheck();

		if (mChk1) mChkCellOption1.setImageResource( R.drawable.btn_check_on );
		else mChkCellOption1.setImageResource( R.drawable.btn_check_off );
		if (mChk2) mChkCellOption2.setImageResource( R.drawable.btn_check_on );
		else mChkCellOption2.setImageResource( R.drawable.btn_check_off );
		if (mChk3) mChkCellOption3.setImageResource( R.drawable.btn_check_on );
		else mChkCellOption3.setImageResource( R.drawable.btn_check_off );
		if (mChk4) mChkCellOption4.setImageResource( R.drawable.btn_check_on );
		else mChkCellOption4.setImageResource( R.drawable.btn_check_off );
        
		// The all row shows on only when rows 1 to 4 are all on.
		displayBtnCellOptionAll();
		
		// Taken after setCheck, which only reads the value, so it equals what the caller left in
		// G.
		backupSetting =  G.getInstance().shop_search_conditions;
	}
	
	// Each option is one bit of the shop search conditions
	private void checkChanged() {
		// Each flag sets its bit with OR or clears it with an AND mask, and the masks also drop
		// bits above 16. Example: value 13 (bits 8, 4, 1) with option 3 turned on goes 13, 13, 15,
		// 15, then &15 keeps 15. Because mChk5 stays false, the last step clears bit 16 every
		// time.
		if (mChk1) G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions | 8;
		else G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions & 23; // 0001 0111 
		if (mChk2) G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions | 1;
		else G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions & 30; // 0001 1110
		if (mChk3) G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions | 2;
		else G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions & 29;     // 0001 1101
		if (mChk4) G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions | 4;
		else G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions & 27;     // 0001 1011
		if (mChk5) G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions | 16;
		else G.getInstance().shop_search_conditions = G.getInstance().shop_search_conditions & 15;      // 0000 1111
	}
	
	/**
	 * Reads bits 8, 1, 2 and 4 into mChk1 to mChk4; for 13 that gives true, true, false, true. Bit
	 * 16 is not read and mChk5 is set false.
	 */
	private void setCheck() {
		if ( (G.getInstance().shop_search_conditions & 8) == 8 ) mChk1 = true;
		else mChk1 = false;
		if ( (G.getInstance().shop_search_conditions & 1) == 1 ) mChk2 = true;
		else mChk2 = false;
		if ( (G.getInstance().shop_search_conditions & 2) == 2 ) mChk3 = true;
		else mChk3 = false;
		if ( (G.getInstance().shop_search_conditions & 4) == 4 ) mChk4 = true;
		else mChk4 = false;
		mChk5 = false;
	}

	/**
	 * Stores the shared value under SHOP_SEARCH_CONDITIONS; commit writes synchronously, and if
	 * anything throws the value in G is left as it is.
	 */
	private void saveConditions() {
		try { 
	 		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	 		SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();
	 		prefsPrivateEditor.putInt("SHOP_SEARCH_CONDITIONS", G.getInstance().shop_search_conditions );
	 		prefsPrivateEditor.commit();
	 		
		} catch (Exception e) {}		
	}

	/**
	 * Refreshes only the all row image, from mChk1 to mChk4.
	 */
	private void displayBtnCellOptionAll() {
		if ( mChk1 && mChk2 && mChk3 & mChk4 ) mChkCellOptionAll.setImageResource( R.drawable.btn_check_on );
		else mChkCellOptionAll.setImageResource( R.drawable.btn_check_off );
	}
	
	@Override
	public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.left_btn:
            	// -1 is Activity.RESULT_OK, and it is set only when the bits differ from the
            	// snapshot; toggling a row off and on again leaves them equal, so no result is
            	// set.
            	if ( backupSetting != G.getInstance().shop_search_conditions ) setResult(-1, null);
				mSettingDialogLayout.startAnimation(mAniDownDialogClose);
            	break;
            case R.id.btn_cell_option_all:
            	// All four on turns all four off; any other mix, e.g. one of four on, turns all
            	// four on.
            	if ( mChk1 && mChk2 && mChk3 && mChk4 ) {
            		mChk1 = false;
                    mChk2 = false;
                    mChk3 = false;
                    mChk4 = false;
                    mChkCellOptionAll.setImageResource( R.drawable.btn_check_off );
                    mChkCellOption1.setImageResource( R.drawable.btn_check_off );
                    mChkCellOption2.setImageResource( R.drawable.btn_check_off );
                    mChkCellOption3.setImageResource( R.drawable.btn_check_off );
                    mChkCellOption4.setImageResource( R.drawable.btn_check_off );
            	} else {
            		mChk1 = true;
                    mChk2 = true;
                    mChk3 = true;
                    mChk4 = true;
                    mChkCellOptionAll.setImageResource( R.drawable.btn_check_on );
                    mChkCellOption1.setImageResource( R.drawable.btn_check_on );
                    mChkCellOption2.setImageResource( R.drawable.btn_check_on );
                    mChkCellOption3.setImageResource( R.drawable.btn_check_on );
                    mChkCellOption4.setImageResource( R.drawable.btn_check_on );
            	}
                // Writes the new flags into the shared bits right away; saving to preferences
                // waits until onPause.
                checkChanged();
            	break;
            case R.id.btn_cell_option_1:
            	if ( mChk1 ) {
                	mChk1 = false;
                	mChkCellOption1.setImageResource( R.drawable.btn_check_off );
                } else {
                	mChk1 = true;
                	mChkCellOption1.setImageResource( R.drawable.btn_check_on );
                }
                // Each single toggle refreshes the all row, then rewrites the bits the same way as
                // the other rows.
                displayBtnCellOptionAll();
                checkChanged();
            	break;
            case R.id.btn_cell_option_2:
            	if ( mChk2 ) {
                	mChk2 = false;
                	mChkCellOption2.setImageResource( R.drawable.btn_check_off );
                } else {
                	mChk2 = true;
                	mChkCellOption2.setImageResource( R.drawable.btn_check_on );
                }
                displayBtnCellOptionAll();
                checkChanged();
            	break;
            case R.id.btn_cell_option_3:
            	if ( mChk3 ) {
                	mChk3 = false;
                	mChkCellOption3.setImageResource( R.drawable.btn_check_off );
                } else {
                	mChk3 = true;
                	mChkCellOption3.setImageResource( R.drawable.btn_check_on );
                }
            	displayBtnCellOptionAll();
                checkChanged();
            	break;
            case R.id.btn_cell_option_4:
            	if ( mChk4 ) {
                	mChk4 = false;
                	mChkCellOption4.setImageResource( R.drawable.btn_check_off );
                } else {
                	mChk4 = true;
                	mChkCellOption4.setImageResource( R.drawable.btn_check_on );
                }
            	displayBtnCellOptionAll();
                checkChanged();
            	break;
        }
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// A long press of Menu is consumed and does nothing here; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// Back is handled on key up and runs the close animation instead of finishing at once;
		// unlike the Close button it sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mSettingDialogLayout.startAnimation(mAniDownDialogClose);
			rtn = true;			
		} else {
			rtn = super.onKeyUp(keyCode, event);
		}
		return rtn;
	}
	
	/**
	 * Finishes the activity only after the slide-down ends, so the layout stays visible while it
	 * animates.
	 */
	private Animation.AnimationListener downOutComplete = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			finish();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationStart(Animation animation) {}
	};


    
	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
	}	

	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
		// Saving in onPause covers each way out, including the finish after the close animation.
		saveConditions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

}
