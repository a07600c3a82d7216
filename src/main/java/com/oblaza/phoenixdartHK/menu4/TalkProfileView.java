/*
 * Lets the user edit a chat profile (name, status, birthday, gender and photo), starting from the
 * values in G.getInstance().profile that onCreate loads into the widgets. Edits stay in fields and
 * widgets until the right title button compares them with the stored profile and, after a confirm
 * dialog, posts them to "/profile/update" through Webservice, with the cropped photo file when one
 * exists. Replies come back through onReceiveCompleted or onReceiveFailed, keyed by the API path.
 * New photos go from the camera or the gallery to a crop activity, then are rounded for display
 * and written to a file for upload. getFilesUri must run before each capture so the URIs used by
 * the crop and file steps are set.
 */
package com.oblaza.phoenixdartHK.menu4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MakeRoundFrame;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.ProfileUpdate;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

// 채팅프로필 설정 View

public class TalkProfileView extends Activity implements Webservice.OnApiResponseListener, View.OnClickListener {
	protected static String TAG = TalkProfileView.class.getSimpleName();

	/**
	 * Set by each request and dismissed by either response callback; a later request replaces the
	 * reference.
	 */
	private CustomProgressDialog mCpd = null;
	/**
	 * Cropped photo written to disk; while non-null, the update press counts as a change and the
	 * file is uploaded.
	 */
	private File mPhotoFile = null;
	/**
	 * Empty until a date is picked, and compared at update only when non-empty, so the stored
	 * birthday is kept if the picker was never used.
	 */
	private String mTmpBirthday = "";
	private boolean mIsChanged = false;
	private boolean mIsPhotoChanged = false;

	private Button mBtnMale;
	private Button mBtnFemale;
	private EditText mEditTextName;
	private EditText mEditTextStatus;
	private TextView mTxtBirthday;
	private ImageLoader mImageLoader;
	private ImageView mImgPhoto;
	private Bitmap mRoundedPhoto;
	private TextView mNameCount;
	private TextView mStatusCount;
	
	/**
	 * Gender codes sent as the "gender" parameter; onCreate maps any stored value other than "f"
	 * to MAIL.
	 */
	private final String MAIL = "m";
	private final String FEMAIL = "f";
	/**
	 * Gender shown on the buttons; mGender is only set to it at the update press when they differ.
	 */
	private String mBtnGender;
	private String mGender;
	/**
	 * Values sent on update; the update press reloads them from the profile and then overwrites
	 * each one the user changed.
	 */
	private String mName;
	private String mStatus;
	private String mBirthday;
	
	// 이미지 변경을 위한 변수들
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	/**
	 * Input to the crop: the camera's output file, or the content URI the gallery returns.
	 */
	private Uri mOriginalImageUri;
	/**
	 * File the cropped bitmap is written to for upload.
	 */
	private Uri mCropedImageUri;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m4_talk_profile);
		G.getInstance();
		G.mActivity = TalkProfileView.this;

		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.set_talk_profile));

		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(this);

		Button sendButton = (Button) findViewById(R.id.right_btn);
		sendButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		sendButton.setText(getString(R.string.set_update));
		sendButton.setOnClickListener(this);

		mImageLoader = new ImageLoader(this);
		mImgPhoto = (ImageView) findViewById(R.id.img_photo);
		mImageLoader.DisplayImage(G.getInstance().profile.medium_thumbnail_url, mImgPhoto, 3);

		Button btn_photo = (Button) findViewById(R.id.btn_photo);
		btn_photo.setOnClickListener(this);

		mNameCount = (TextView) findViewById(R.id.txt_name_counter);
		mStatusCount = (TextView) findViewById(R.id.txt_status_counter);

		mName = G.getInstance().profile.name;
		mEditTextName = (EditText) findViewById(R.id.edit_name);
        // The counter is set by hand here because the watcher is attached only afterwards and does
        // not see this first setText; for "Kim" it shows "3/20".
        if (mName != null) {
            mEditTextName.setText(mName);
            mNameCount.setText(mName.length() + "/20");
        }
		mEditTextName.addTextChangedListener(twName);
		// Focusing either text field clears the birthday row's selected look, matching what
		// onClick does for buttons.
		mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mTxtBirthday.setSelected(false);
			}
		});

		mStatus = G.getInstance().profile.status;
		mEditTextStatus = (EditText) findViewById(R.id.edit_status);
        if (mStatus != null) {
            mEditTextStatus.setText(mStatus);
            mStatusCount.setText(mStatus.length() + "/20");
        }
		mEditTextStatus.addTextChangedListener(twStatus);
		mEditTextStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mTxtBirthday.setSelected(false);
			}
		});

		mBirthday = G.getInstance().profile.birthday;
		mTxtBirthday = (TextView) findViewById(R.id.txt_birthday);
		mTxtBirthday.setText(mBirthday);

		LinearLayout layout_birthday = (LinearLayout) findViewById(R.id.layout_birthday);
		layout_birthday.setOnClickListener(this);

		mBtnFemale = (Button) findViewById(R.id.btn_female);
		mBtnFemale.setOnClickListener(this);
		mBtnMale = (Button) findViewById(R.id.btn_male);
		mBtnMale.setOnClickListener(this);
		// A gender of "f" selects FEMAIL and any other value MAIL; a null gender throws here,
		// which is logged and closes the screen.
		try {
			mGender = G.getInstance().profile.gender.equals("f") ? FEMAIL : MAIL;
			mBtnGender = mGender;
			mBtnFemale.setSelected(mGender.equals(FEMAIL));
			mBtnMale.setSelected(mGender.equals(MAIL));
		} catch (Exception e) {
			L.e(TAG, e.getMessage());
			finish();
		}
	}

	/**
	 * 프로필 수정을 위해 서버에 전달 
	 */
	private void requestProfileUpdate(String name, String status, String birthday, String gender, File photoFile, String fileType) {
		// The progress dialog stays up until a response callback dismisses it; status is left out
		// of the request when null.
		mCpd = CustomProgressDialog.show(TalkProfileView.this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("name", name);
		if (status != null)
			params.put("status", status);
		params.put("birthday", birthday);
		params.put("gender", gender);
		// With a photo, its path string goes in the params and the File itself is handed to
		// Webservice with the given type.
		if (photoFile != null) {
			params.put("photo", photoFile + "");
			Webservice.requestObjectRemoteWeb(TalkProfileView.this, params, TalkProfileView.this, "/profile/update", photoFile, fileType, false);
		} else {
			Webservice.requestObjectRemoteWeb(TalkProfileView.this, params, TalkProfileView.this, "/profile/update", null, null, false);
		}
	}
	
	/**
	 * 프로필 사진삭제를 위해 서버에 전달 
	 */
	private void requestProfilePhotoDestroy() {
		// Sent as soon as the menu item is chosen, with no confirmation and apart from the update
		// button.
		mCpd = CustomProgressDialog.show(TalkProfileView.this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		L.e(TAG, "requestProfilePhotoDestroy");
		Webservice.requestObjectRemoteWeb(TalkProfileView.this, params, TalkProfileView.this, "/profile/photo/destroy", null, null, false);
	}

	@Override
	public void onClick(View v) {
		// Every click clears the birthday highlight and moves focus to the dummy layout so neither
		// text field keeps a cursor.
		mTxtBirthday.setSelected(false);
		setDummyFocus();
		switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;

			case R.id.right_btn:
				// Starts from the stored profile, so a change is one against the saved values, not
				// against an earlier press that was not sent.
				mIsChanged = false;
				mName = G.getInstance().profile.name;
				mStatus = G.getInstance().profile.status;
				mBirthday = G.getInstance().profile.birthday;
				mGender = G.getInstance().profile.gender;

				// 이름 필수입력 체크.
				if (mEditTextName.getText().toString().length() <= 0) {
					Toast.makeText(this, getString(R.string.set_feedback_name_field1), Toast.LENGTH_LONG).show();
					break;
				}

				// 변경여부 확인
				if (!mEditTextName.getText().toString().equals(mName)) {
					mIsChanged = true;
					mName = mEditTextName.getText().toString();
				}
				if (!mEditTextStatus.getText().toString().equals(mStatus)) {
					mIsChanged = true;
					mStatus = mEditTextStatus.getText().toString();
				}
				if (mTmpBirthday.length() > 0) {
					if (!mTmpBirthday.equals(mBirthday)) {
						mIsChanged = true;
						mBirthday = mTmpBirthday;
					}
				}
				if (!mGender.equals(mBtnGender)) {
					mIsChanged = true;
					mGender = mBtnGender;
				}
				// A new cropped file, or a photo deleted earlier, also counts as a change even
				// when every text field matches.
				if (mPhotoFile != null || mIsPhotoChanged) {
					mIsChanged = true;
				}

				if (!mIsChanged) {
					Toast.makeText(TalkProfileView.this, getString(R.string.pd_no_change), Toast.LENGTH_SHORT).show();
					break;
				}

				// 변경사항이 있으면 프로필수정 호출.
				if (mName != null && mName.length() > 0) {
					// The request reads the fields when the positive button is pressed, so they
					// hold the values compared just above.
					AlertDialog.Builder builder = new AlertDialog.Builder(TalkProfileView.this);
					builder.setMessage(getString(R.string.pd_realy_change)).setCancelable(true).setPositiveButton(getString(R.string.set_update), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							requestProfileUpdate(mName, mStatus, mBirthday, mGender, mPhotoFile, "jpg");
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast.makeText(TalkProfileView.this, getString(R.string.set_feedback_name_field1), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btn_photo:
				takePhotoDialog();
				break;
				
			// Gender buttons only move the selection; nothing is compared or sent until the update
			// press.
			case R.id.btn_male:
				mBtnGender = MAIL;
				mBtnFemale.setSelected(mBtnGender.equals(FEMAIL));
				mBtnMale.setSelected(mBtnGender.equals(MAIL) ? true : false);
				break;

			case R.id.btn_female:
				mBtnGender = FEMAIL;
				mBtnFemale.setSelected(mBtnGender.equals(FEMAIL));
				mBtnMale.setSelected(mBtnGender.equals(MAIL) ? true : false);
				break;

			case R.id.layout_birthday:
				mTxtBirthday.setSelected(true);
				// With no saved birthday the picker opens at today; a saved one holds
				// year-month-day separated by hyphens. The picker opens at mBirthday, not at an unsent
				// pick in mTmpBirthday. Months are reduced by one because DatePickerDialog counts
				// January as 0.
				if (mBirthday == null || mBirthday.length() == 0) {
					Calendar today = Calendar.getInstance();
					new DatePickerDialog(this, dateSetListener, today.get(Calendar.YEAR),
							today.get(Calendar.MONTH), today.get(Calendar.DATE)).show();
					break;
				}
				// For "1990-05-07" the picker opens at year 1990, month index 4 and day 7.
				String[] element = mBirthday.split("-");
				L.v("DEBUG", "layout_birthday click~~~~~~~~~~~~~~!!!!! element[0]: " + element[0]);
				DatePickerDialog dd = new DatePickerDialog(this, dateSetListener, Integer.parseInt(element[0]),
						Integer.parseInt(element[1]) - 1, Integer.parseInt(element[2]));
				dd.show();
				break;
		}
	}

	@Override
	public void onReceiveCompleted(String api, Object obj) {
		// Both paths dismiss the progress dialog first.
		if (mCpd != null && mCpd.isShowing())
			mCpd.dismiss();
		if (api.equals("/profile/update")) {
			// Every returned profile field is copied back, so the next update press compares
			// against what the server stored.
			ProfileUpdate data = (ProfileUpdate) obj;
			// 갱신된 프로필 정보를 전역 프로필에 반영
			G.getInstance().profile.member_id = data.member_id;
			G.getInstance().profile.account_id = data.account_id;
			G.getInstance().profile.name = data.name;
			G.getInstance().profile.status = data.status;
			G.getInstance().profile.thumbnail_url = data.thumbnail_url;
			G.getInstance().profile.medium_thumbnail_url = data.medium_thumbnail_url;
			G.getInstance().profile.image_url = data.image_url;
			G.getInstance().profile.gender = data.gender;
			G.getInstance().profile.birthday = data.birthday;
			L.v(TAG, "onReceiveCompleted: API_PROFILE_UPDATE");
			// The screen stays open; the launching activity receives RESULT_OK when it closes.
			setResult(RESULT_OK, getIntent());
			Toast.makeText(TalkProfileView.this, getString(R.string.pd_changed_profile), Toast.LENGTH_SHORT).show();
		} else if (api.equals("/profile/photo/destroy")) {
			mImgPhoto.setImageResource(R.drawable.img_solo_medium);
			// The deletion already happened on the server. The flag only makes a later update
			// press count as a change; the placeholder image is shown meanwhile, and a later
			// update sends no photo.
			mIsPhotoChanged = true;
			mPhotoFile = null;
			setResult(RESULT_OK, getIntent());
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String aMsg) {
		// Only dismisses and logs; edits and flags stay, so pressing update again resends the same
		// values.
		if (mCpd != null && mCpd.isShowing())
			mCpd.dismiss();
		if (api.equals("/profile/update")) {
		} else if (api.equals("/profile/photo/destroy")) {
		} 
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + aMsg);
	}

	/**
	 * 편집창 커서 활성화를 방지
	 */
	private void setDummyFocus() {
		// Gives focus to a layout in the page so the edit fields lose their cursor.
		LinearLayout layer_dummy_focus = (LinearLayout) findViewById(R.id.layer_dummy_for_focus);
		layer_dummy_focus.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
		// The focus reset and the delayed status bar toggle run on each resume, including the
		// return from camera, gallery or crop.
		setDummyFocus();
		forceSetFocus();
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
		// Unbinds drawables under the root layout when the activity is destroyed.
		Utils.unbindDrawables(findViewById(R.id.layout_talk_profile));
		System.gc();
	}

	// 이름 글자수 표시
	TextWatcher twName = new TextWatcher() {
		public void afterTextChanged(Editable edt) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Shows the current length over 20, the same format onCreate uses.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNameCount.setText(s.toString().length() + "/20");
		}
	};

	// 상태명 글자수 표시
	TextWatcher twStatus = new TextWatcher() {
		public void afterTextChanged(Editable edt) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mStatusCount.setText(s.toString().length() + "/20");
		}
	};

	// 생년월일 팝업 리스너
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calDateTime = Calendar.getInstance();

			calDateTime.set(Calendar.YEAR, year);
			calDateTime.set(Calendar.MONTH, monthOfYear);
			calDateTime.set(Calendar.DATE, dayOfMonth);

			// Month is shifted back to one-based and both parts are zero-padded; year 1990,
			// monthOfYear 4, day 7 give "1990-05-07", the format the birthday click splits.
			String month = Integer.toString(monthOfYear + 1);
			String day = Integer.toString(dayOfMonth);
			
			if (month.length() < 2) {
				month = "0" + month;
			}
			
			if (day.length() < 2) {
				day = "0" + day;
			}
			
			// Only shown and held in mTmpBirthday; it reaches the server only through the update
			// press.
			mTmpBirthday = year + "-" + month + "-" + day;
			mTxtBirthday.setText(mTmpBirthday);
		}
		
	};

	/**
	 * 프로필사진 변경팝업
	 */
	private void takePhotoDialog() {
		// The item order matches the switch cases below: 0 camera, 1 album, 2 delete.
		final CharSequence[] items = { getString(R.string.take_camera), getString(R.string.pick_photo), getString(R.string.delete_photo) };
		AlertDialog.Builder builder = new AlertDialog.Builder(TalkProfileView.this);
		builder.setTitle(getString(R.string.choice_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// 사진 찍기
						doTakePhotoAction();
						
						break;
					case 1:
						// 앨범에서 사진 가져오기
						doTakeAlbumAction();
						
						break;
					case 2:
						// 사진 삭제
						requestProfilePhotoDestroy();
						break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * 카메라 촬영후 이미지 이동 준비
	 * OriginaUri: 카메라로 부터 넘겨 받은 이미지이름의 prefix가 o_인 이미지명
	 * CropedUri: 크롭된 이미지를 저장하기 위한 이미지 prefix는 c_
	 */
	private void getFilesUri() {
		// Both names share one timestamp, "o_<millis>" and "c_<millis>", in a folder created under
		// external storage when missing.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp"); 
		mediaStorageDir.mkdirs();
		long currentTimeMillis = System.currentTimeMillis();
        String currentTimeMillisString = String.valueOf(currentTimeMillis);
        
        File originalFile = new File(mediaStorageDir, "o_" + currentTimeMillisString);
        File cropedFile = new File(mediaStorageDir, "c_" + currentTimeMillisString);
		
        mOriginalImageUri = Uri.fromFile(originalFile);
        mCropedImageUri = Uri.fromFile(cropedFile);
	}
	
	/** 
	 * 카메라에서 사진 촬영 
	 */
	private void doTakePhotoAction() {
		// 임시로 사용할 파일의 경로를 생성
		getFilesUri();
		
		// The camera writes the full image to mOriginalImageUri, which doCrop later reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOriginalImageUri);
		startActivityForResult(intent, PICK_FROM_CAMERA);
		
	}
	
	/**
	 * 앨범에서 이미지 가져오기 
	 */
	private void doTakeAlbumAction() {
		// Called even though the gallery supplies its own source, so mCropedImageUri is set for
		// the file written after cropping.
		getFilesUri();
		
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_ALBUM);
	}

	/**
	 * 사진 촬영/선택 후 크로핑, 크롭 결과 반영
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results change nothing.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case PICK_FROM_CAMERA:
				// 치수를 조정하여 crop하기 위한 Activity호출
				doCrop();
				break;
			case PICK_FROM_ALBUM:
				// 앨범에서 가져온 이미지
				mOriginalImageUri = data.getData();
				doCrop();
				
				break;
			case CROP_FROM_CAMERA:
				// The crop returns its bitmap in the "data" extra because doCrop asks for
				// return-data; with no extras nothing changes.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					
					try {
						// 이미지 전환전 기존 bitmap 메모리 정리
						BitmapDrawable bd = ((BitmapDrawable) mImgPhoto.getDrawable());
						if (bd != null && mRoundedPhoto != null && bd.getBitmap() == mRoundedPhoto) {
							bd.getBitmap().recycle();
						}
						
						// Rounds the corners with a radius of 20 for display, while the unrounded
						// bitmap is the one saved for upload.
						mRoundedPhoto = MakeRoundFrame.getRoundedCornerBitmap(photo, 20);
						mImgPhoto.setImageBitmap(mRoundedPhoto);
						
						// 업로드할 임시 파일을 생성한다.
						mPhotoFile = Utils.bitmapToFile(photo, mCropedImageUri);
					} catch(Exception e) {
						L.v(TAG, e.toString());
						e.printStackTrace();
					}
				}
				break;
		}
		
	}
	
	Handler mHandle = new Handler();

	// 상태바를 잠시 숨겼다가 다시 보여 화면 레이아웃을 갱신
	private void forceSetFocus() {
		L.v("DEBUG", "forceDelay");

		// Runs 300 ms later so the window flags change after the screen is showing.
		mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideStatusBar();
				showStatusBar();
			}
		}, 300);

	}

	private void hideStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// showStatusBar clears only FLAG_FULLSCREEN, so FLAG_LAYOUT_IN_SCREEN stays set after the
		// toggle.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	}

	private void showStatusBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	// 이미지 크롭 화면 호출
	private void doCrop() {
		/* 크롭할 인텐트 생성 */
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks for a square 1:1 crop scaled to 300 by 300, returned as the bitmap read in the
		// CROP_FROM_CAMERA case for both camera and album sources.
		intent.setDataAndType(mOriginalImageUri, "image/*");

		/* 크롭 인텐트 속성 설정 */
		intent.putExtra("outputX", 300); // 크롭된 이미지 X축 크기
		intent.putExtra("outputY", 300); // 크롭된 이미지 Y축 크기
		intent.putExtra("aspectX", 1); // 크롭 박스 X축 비율
		intent.putExtra("aspectY", 1); // 크롭 박스 Y축 비율
		intent.putExtra("scale", true); // 크롭 이미지 크기 조정 여부
		// 크롭된 이미지를 결과 인텐트의 데이터로 돌려받습니다.
		intent.putExtra("return-data", true);	

		// BitmapFormat 지정
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());		
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}

}
