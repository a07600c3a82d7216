/*
 * Lets the user pick one of eighteen chat background images and saves the pick as an int. onCreate
 * reads the stored index from the default SharedPreferences under "CHAT_BACKGROUND" into mSelected
 * and shows the matching check mark. Each image tap hides every mark through checkClear, shows the
 * tapped image's mark and updates mSelected. Only the save button writes mSelected back and
 * returns RESULT_OK. The back button closes the screen without storing anything, so a pick made
 * here lasts only until the activity finishes.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

public class ChoiceBackgroundImage extends Activity implements
		View.OnClickListener {
	/**
	 * Tag passed with each lifecycle event name to L.e in onResume, onPause and onDestroy.
	 */
	protected static String TAG = "ChoiceBackgroundImage";
	private Handler mHandler;
	/**
	 * Index 1 to 18 of the image whose check mark is showing; it mirrors the visible mark and is
	 * persisted only when save is tapped.
	 */
	private int mSelected;

	// ///////////////////////////////////////////////////////////////////////////////////
	// activity 생명주기
	// ///////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		// No instance state is saved or restored, so if the activity is recreated, onCreate
		// rereads the preference and any unsaved pick reverts to the stored index.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.talk_choice_background_image);

		G.getInstance();
		G.mActivity = this;

		// Handler 생성
		mHandler = new Handler();

		// title bar
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(getString(R.string.talk_background_image));

		// The left title-bar button is styled as back; onClick finishes on it without writing the
		// preference or setting a result.
		Button backImageView = (Button) findViewById(R.id.left_btn);
		backImageView.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backImageView.setOnClickListener(this);

		// The right title-bar button is labelled save; onClick treats it as the only path that
		// persists mSelected.
		Button right_btn = (Button) findViewById(R.id.right_btn);
		right_btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		right_btn.setText(getString(R.string.save));
		right_btn.setOnClickListener(this);

		// All eighteen images share this activity as their click listener, and onClick tells them
		// apart by view id; an image added to the layout needs a listener here and a case in
		// onClick.
		ImageView img_1 = (ImageView) findViewById(R.id.img_1);
		img_1.setOnClickListener(this);

		ImageView img_2 = (ImageView) findViewById(R.id.img_2);
		img_2.setOnClickListener(this);

		ImageView img_3 = (ImageView) findViewById(R.id.img_3);
		img_3.setOnClickListener(this);

		ImageView img_4 = (ImageView) findViewById(R.id.img_4);
		img_4.setOnClickListener(this);

		ImageView img_5 = (ImageView) findViewById(R.id.img_5);
		img_5.setOnClickListener(this);

		ImageView img_6 = (ImageView) findViewById(R.id.img_6);
		img_6.setOnClickListener(this);

		ImageView img_7 = (ImageView) findViewById(R.id.img_7);
		img_7.setOnClickListener(this);

		ImageView img_8 = (ImageView) findViewById(R.id.img_8);
		img_8.setOnClickListener(this);

		ImageView img_9 = (ImageView) findViewById(R.id.img_9);
		img_9.setOnClickListener(this);

		ImageView img_10 = (ImageView) findViewById(R.id.img_10);
		img_10.setOnClickListener(this);

		ImageView img_11 = (ImageView) findViewById(R.id.img_11);
		img_11.setOnClickListener(this);

		ImageView img_12 = (ImageView) findViewById(R.id.img_12);
		img_12.setOnClickListener(this);

		ImageView img_13 = (ImageView) findViewById(R.id.img_13);
		img_13.setOnClickListener(this);

		ImageView img_14 = (ImageView) findViewById(R.id.img_14);
		img_14.setOnClickListener(this);

		ImageView img_15 = (ImageView) findViewById(R.id.img_15);
		img_15.setOnClickListener(this);

		ImageView img_16 = (ImageView) findViewById(R.id.img_16);
		img_16.setOnClickListener(this);
		
		ImageView img_17 = (ImageView) findViewById(R.id.img_17);
		img_17.setOnClickListener(this);

		ImageView img_18 = (ImageView) findViewById(R.id.img_18);
		img_18.setOnClickListener(this);

		// Seeds both mSelected and the visible mark from storage, defaulting to 1 the first time,
		// so the first image is checked before anything is saved. A stored value outside 1 to 18
		// matches no case, so no mark appears, but mSelected keeps that value and a later save
		// writes it back unchanged. checkClear is not called first, so this switch only ever turns
		// one mark on.
		mSelected = getSharedPreference();
		switch (mSelected) {
		case 1:
			ImageView check_1 = (ImageView) findViewById(R.id.check_1);
			check_1.setVisibility(View.VISIBLE);
			break;
		case 2:
			ImageView check_2 = (ImageView) findViewById(R.id.check_2);
			check_2.setVisibility(View.VISIBLE);
			break;
		case 3:
			ImageView check_3 = (ImageView) findViewById(R.id.check_3);
			check_3.setVisibility(View.VISIBLE);
			break;
		case 4:
			ImageView check_4 = (ImageView) findViewById(R.id.check_4);
			check_4.setVisibility(View.VISIBLE);
			break;
		case 5:
			ImageView check_5 = (ImageView) findViewById(R.id.check_5);
			check_5.setVisibility(View.VISIBLE);
			break;
		case 6:
			ImageView check_6 = (ImageView) findViewById(R.id.check_6);
			check_6.setVisibility(View.VISIBLE);
			break;
		case 7:
			ImageView check_7 = (ImageView) findViewById(R.id.check_7);
			check_7.setVisibility(View.VISIBLE);
			break;
		case 8:
			ImageView check_8 = (ImageView) findViewById(R.id.check_8);
			check_8.setVisibility(View.VISIBLE);
			break;
		case 9:
			ImageView check_9 = (ImageView) findViewById(R.id.check_9);
			check_9.setVisibility(View.VISIBLE);
			break;
		case 10:
			ImageView check_10 = (ImageView) findViewById(R.id.check_10);
			check_10.setVisibility(View.VISIBLE);
			break;
		case 11:
			ImageView check_11 = (ImageView) findViewById(R.id.check_11);
			check_11.setVisibility(View.VISIBLE);
			break;
		case 12:
			ImageView check_12 = (ImageView) findViewById(R.id.check_12);
			check_12.setVisibility(View.VISIBLE);
			break;
		case 13:
			ImageView check_13 = (ImageView) findViewById(R.id.check_13);
			check_13.setVisibility(View.VISIBLE);
			break;
		case 14:
			ImageView check_14 = (ImageView) findViewById(R.id.check_14);
			check_14.setVisibility(View.VISIBLE);
			break;
		case 15:
			ImageView check_15 = (ImageView) findViewById(R.id.check_15);
			check_15.setVisibility(View.VISIBLE);
			break;
		case 16:
			ImageView check_16 = (ImageView) findViewById(R.id.check_16);
			check_16.setVisibility(View.VISIBLE);
			break;
		case 17:
			ImageView check_17 = (ImageView) findViewById(R.id.check_17);
			check_17.setVisibility(View.VISIBLE);
			break;
		case 18:
			ImageView check_18 = (ImageView) findViewById(R.id.check_18);
			check_18.setVisibility(View.VISIBLE);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// display event
	// ///////////////////////////////////////////////////////////////////////////////////
	public void onClick(View v) {
		// The default result of a finishing activity is RESULT_CANCELED, so the caller can tell a
		// back press from a save.
		if (v.getId() == R.id.left_btn) {
			finish();

		} else if (v.getId() == R.id.right_btn) {
			// The preference is committed before setResult and finish, and commit writes
			// synchronously. A caller that reads "CHAT_BACKGROUND" when it receives RESULT_OK
			// therefore sees the new index.
			putSharedPreference(mSelected);
			setResult(RESULT_OK, null);
			finish();

		} else {
			// Any other clicked id is treated as an image tap; an id with no case here changes
			// nothing.
			switch (v.getId()) {
			case R.id.img_1:
				// Clearing all marks before showing one keeps exactly one mark visible. For
				// example, with check_2 showing, tapping img_5 hides all eighteen marks, shows
				// check_5 and sets mSelected to 5; nothing is stored until save.
				checkClear();
				ImageView check_1 = (ImageView) findViewById(R.id.check_1);
				check_1.setVisibility(View.VISIBLE);
				mSelected = 1;
				break;
			case R.id.img_2:
				checkClear();
				ImageView check_2 = (ImageView) findViewById(R.id.check_2);
				check_2.setVisibility(View.VISIBLE);
				mSelected = 2;
				break;
			case R.id.img_3:
				checkClear();
				ImageView check_3 = (ImageView) findViewById(R.id.check_3);
				check_3.setVisibility(View.VISIBLE);
				mSelected = 3;
				break;
			case R.id.img_4:
				checkClear();
				ImageView check_4 = (ImageView) findViewById(R.id.check_4);
				check_4.setVisibility(View.VISIBLE);
				mSelected = 4;
				break;
			case R.id.img_5:
				checkClear();
				ImageView check_5 = (ImageView) findViewById(R.id.check_5);
				check_5.setVisibility(View.VISIBLE);
				mSelected = 5;
				break;
			case R.id.img_6:
				checkClear();
				ImageView check_6 = (ImageView) findViewById(R.id.check_6);
				check_6.setVisibility(View.VISIBLE);
				mSelected = 6;
				break;
			case R.id.img_7:
				checkClear();
				ImageView check_7 = (ImageView) findViewById(R.id.check_7);
				check_7.setVisibility(View.VISIBLE);
				mSelected = 7;
				break;
			case R.id.img_8:
				checkClear();
				ImageView check_8 = (ImageView) findViewById(R.id.check_8);
				check_8.setVisibility(View.VISIBLE);
				mSelected = 8;
				break;
			case R.id.img_9:
				checkClear();
				ImageView check_9 = (ImageView) findViewById(R.id.check_9);
				check_9.setVisibility(View.VISIBLE);
				mSelected = 9;
				break;
			case R.id.img_10:
				checkClear();
				ImageView check_10 = (ImageView) findViewById(R.id.check_10);
				check_10.setVisibility(View.VISIBLE);
				mSelected = 10;
				break;
			case R.id.img_11:
				checkClear();
				ImageView check_11 = (ImageView) findViewById(R.id.check_11);
				check_11.setVisibility(View.VISIBLE);
				mSelected = 11;
				break;
			case R.id.img_12:
				checkClear();
				ImageView check_12 = (ImageView) findViewById(R.id.check_12);
				check_12.setVisibility(View.VISIBLE);
				mSelected = 12;
				break;
			case R.id.img_13:
				checkClear();
				ImageView check_13 = (ImageView) findViewById(R.id.check_13);
				check_13.setVisibility(View.VISIBLE);
				mSelected = 13;
				break;
			case R.id.img_14:
				checkClear();
				ImageView check_14 = (ImageView) findViewById(R.id.check_14);
				check_14.setVisibility(View.VISIBLE);
				mSelected = 14;
				break;
			case R.id.img_15:
				checkClear();
				ImageView check_15 = (ImageView) findViewById(R.id.check_15);
				check_15.setVisibility(View.VISIBLE);
				mSelected = 15;
				break;
			case R.id.img_16:
				checkClear();
				ImageView check_16 = (ImageView) findViewById(R.id.check_16);
				check_16.setVisibility(View.VISIBLE);
				mSelected = 16;
				break;
			case R.id.img_17:
				checkClear();
				ImageView check_17 = (ImageView) findViewById(R.id.check_17);
				check_17.setVisibility(View.VISIBLE);
				mSelected = 17;
				break;
			case R.id.img_18:
				checkClear();
				ImageView check_18 = (ImageView) findViewById(R.id.check_18);
				check_18.setVisibility(View.VISIBLE);
				mSelected = 18;
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// preference
	// ///////////////////////////////////////////////////////////////////////////////////
	private void putSharedPreference(int selected) {
		// Uses the same default preferences file that getSharedPreference reads, so the key and
		// the file must match in both methods. commit's boolean result is ignored, so a failed
		// write goes unnoticed here.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CHAT_BACKGROUND", selected);
		editor.commit();
	}

	/**
	 * Returns the stored index, or 1 when the key has never been written; no range check is
	 * applied.
	 */
	private int getSharedPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getInt("CHAT_BACKGROUND", 1);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// check 초기화
	// ///////////////////////////////////////////////////////////////////////////////////
	private void checkClear() {
		// Sets every mark to GONE, so a new selection always starts from no marks showing. It is
		// called before each image tap shows its own mark, and the list must cover every check_ id
		// in the layout.
		ImageView check_1 = (ImageView) findViewById(R.id.check_1);
		check_1.setVisibility(View.GONE);
		ImageView check_2 = (ImageView) findViewById(R.id.check_2);
		check_2.setVisibility(View.GONE);
		ImageView check_3 = (ImageView) findViewById(R.id.check_3);
		check_3.setVisibility(View.GONE);
		ImageView check_4 = (ImageView) findViewById(R.id.check_4);
		check_4.setVisibility(View.GONE);
		ImageView check_5 = (ImageView) findViewById(R.id.check_5);
		check_5.setVisibility(View.GONE);
		ImageView check_6 = (ImageView) findViewById(R.id.check_6);
		check_6.setVisibility(View.GONE);
		ImageView check_7 = (ImageView) findViewById(R.id.check_7);
		check_7.setVisibility(View.GONE);
		ImageView check_8 = (ImageView) findViewById(R.id.check_8);
		check_8.setVisibility(View.GONE);
		ImageView check_9 = (ImageView) findViewById(R.id.check_9);
		check_9.setVisibility(View.GONE);
		ImageView check_10 = (ImageView) findViewById(R.id.check_10);
		check_10.setVisibility(View.GONE);
		ImageView check_11 = (ImageView) findViewById(R.id.check_11);
		check_11.setVisibility(View.GONE);
		ImageView check_12 = (ImageView) findViewById(R.id.check_12);
		check_12.setVisibility(View.GONE);
		ImageView check_13 = (ImageView) findViewById(R.id.check_13);
		check_13.setVisibility(View.GONE);
		ImageView check_14 = (ImageView) findViewById(R.id.check_14);
		check_14.setVisibility(View.GONE);
		ImageView check_15 = (ImageView) findViewById(R.id.check_15);
		check_15.setVisibility(View.GONE);
		ImageView check_16 = (ImageView) findViewById(R.id.check_16);
		check_16.setVisibility(View.GONE);
		ImageView check_17 = (ImageView) findViewById(R.id.check_17);
		check_17.setVisibility(View.GONE);
		ImageView check_18 = (ImageView) findViewById(R.id.check_18);
		check_18.setVisibility(View.GONE);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// 옵션 및 백버튼 키 이벤트 리스너
	// //////////////////////////////////////////////////////////////////////////////////////
	/** 키다운 이벤트 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed by returning true and never reaches the
		// superclass; every other key, including back, takes the default path, which finishes
		// without saving.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 키업 이벤트 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Delegates unchanged, so key-up handling is the default for all keys.
		return super.onKeyUp(keyCode, event);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// 생명주기
	// ///////////////////////////////////////////////////////////////////////////////////
	protected void onResume() {
		// Only the superclass call and a call to L.e with TAG; no selection state is touched, so
		// mSelected survives pause and resume unchanged.
		super.onResume();
		L.e(TAG, "onResume");
	}

	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	/**
	 * Nothing is stored here, so a selection made without tapping save is discarded when the
	 * activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
}
