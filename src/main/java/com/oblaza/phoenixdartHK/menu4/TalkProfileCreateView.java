/*
 * Activity where a user sets up a talk profile. onCreate wires the title bar, photo, name and
 * status fields, birthday row and gender buttons, then requests "/profile/phoenix_member" with the
 * session key. That response, or its failure, fills the views through setProfileDefault. A photo
 * comes from the camera or album, goes through a crop intent into onActivityResult, and ends up
 * shown and written to mPhotoFile. The register button checks name and gender, copies view state
 * into mName, mStatus, mBirthday and mGender, asks for confirmation and posts "/profile/create",
 * whose response is copied into G.getInstance().profile before FriendsView opens.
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.oblaza.phoenixdartHK.apis.ProfileCreate;
import com.oblaza.phoenixdartHK.apis.ProfileDefault;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu0.LegalView;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkProfileCreateView extends Activity implements
		Webservice.OnApiResponseListener, View.OnClickListener {

	/***********************************************
	 * Tag
	 **********************************************/
	protected static String TAG = "TalkProfileCreateView";

	/***********************************************
	 * Constants
	 **********************************************/
	private final String MAIL = "1";
	/**
	 * Gender codes as the server sends them: MAIL "1", FEMAIL "2", NONE "0". The button handlers
	 * use the same literals, and the confirm dialog turns the code into "m" or "f" just before
	 * sending.
	 */
	private final String FEMAIL = "2";
	private final String NONE = "0";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Camera and album
	 * results both lead to doCrop, so CROP_FROM_CAMERA also covers crops of album images.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;

	/**
	 * Each request method replaces this with a new progress dialog, and both response callbacks
	 * dismiss it.
	 */
	private CustomProgressDialog mCpd = null;

	/**
	 * Values loaded from the server or committed by the register button. They can differ from what
	 * the views show until register is pressed.
	 */
	private String mName, mStatus, mBirthday;

	private ImageLoader mImageLoader;
	private ImageView mImgPhoto;
	private TextView mNameCount, mStatusCount;
	private TextView mTxtBirthday;
	private EditText mEditTextName, mEditTextStatus;
	private Button mBtnMale, mBtnFemale;
	/**
	 * Set only after a crop result is handled. While it is null, the create request is sent
	 * without an upload file.
	 */
	private File mPhotoFile = null;

	private String mGender; // back up gender value
	private String mBtnGender; // currently selected gender button
	private String mTmpBirthday = ""; // birthday picked in the date dialog

	// uri
	private Uri mOriginalImageUri; // capture image
	/**
	 * getFilesUri builds both URIs from the same timestamp. An album pick then replaces the
	 * original URI with the picked content URI.
	 */
	private Uri mCropedImageUri; // cropped image

	// TextWatcher
	TextWatcher twName = new TextWatcher() {

		public void afterTextChanged(Editable edt) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the current length over 20, e.g. typing "Hello" gives "5/20". The 20 is
			// display text only; nothing here limits input length.
			mNameCount.setText(new StringBuilder(Integer.toString(s.toString()
					.length())).append("/20").toString());
		}
	};

	// TextWatcher
	TextWatcher twStatus = new TextWatcher() {

		public void afterTextChanged(Editable edt) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Same counter as for the name, fed by the status field's length.
			mStatusCount.setText(new StringBuilder(Integer.toString(s.toString()
					.length())).append("/20").toString());
		}
	};

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m4_talk_profile);
		// Stores this activity in the shared instance's mActivity field.
		G.getInstance().mActivity = this;

		// Title Bar
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.set_talk_profile));
		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(this);
		Button sendButton = (Button) findViewById(R.id.right_btn);
		sendButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		sendButton.setText(getString(R.string.set_reg));
		sendButton.setOnClickListener(this);

		// Init
		mImageLoader = new ImageLoader(TalkProfileCreateView.this);

		// View
		mImgPhoto = (ImageView) findViewById(R.id.img_photo);
		// The placeholder resource is loaded first so its bitmap can be taken from the drawable
		// and replaced by the rounded version. The cast assumes the resource yields a
		// BitmapDrawable.
		mImgPhoto.setImageResource(R.drawable.img_solo_medium);
		BitmapDrawable drawable = (BitmapDrawable) mImgPhoto.getDrawable();
		Bitmap bm = MakeRoundFrame.getRoundedCornerBitmap(
				drawable.getBitmap(), 3);
		mImgPhoto.setImageBitmap(bm);
		Button btn_photo = (Button) findViewById(R.id.btn_photo);
		btn_photo.setOnClickListener(this);

		// counter
		mNameCount = (TextView) findViewById(R.id.txt_name_counter);
		mStatusCount = (TextView) findViewById(R.id.txt_status_counter);

		// edit text
		mEditTextName = (EditText) findViewById(R.id.edit_name);
		mEditTextName.addTextChangedListener(twName); // TextWatcher
		mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing either text field clears the highlight that the birthday row gets when
				// the date picker opens.
				mTxtBirthday.setSelected(false);
			}
		});

		mEditTextStatus = (EditText) findViewById(R.id.edit_status);
		mEditTextStatus.addTextChangedListener(twStatus); // TextWatcher
		mEditTextStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mTxtBirthday.setSelected(false);
			}
		});

		// birth day
		mTxtBirthday = (TextView) findViewById(R.id.txt_birthday);

		LinearLayout layout_birthday = (LinearLayout) findViewById(R.id.layout_birthday);
		layout_birthday.setOnClickListener(this);

		// radio button
		mBtnFemale = (Button) findViewById(R.id.btn_female);
		mBtnFemale.setOnClickListener(this);

		mBtnMale = (Button) findViewById(R.id.btn_male);
		mBtnMale.setOnClickListener(this);

		// initialize
		initProfileDefault();
		// API request
		requestProfileDefault();
	}

	/**
	 * Get phoenix member's profile info
	 */
	private void requestProfileDefault() {

		mCpd = CustomProgressDialog.show(TalkProfileCreateView.this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(TalkProfileCreateView.this, params,
				TalkProfileCreateView.this, "/profile/phoenix_member",
				null, null, false);
	}

	/**
	 * Builds the create request. The status key is omitted when status is null, while name,
	 * birthday and gender are always put, even if empty.
	 */
	private void requestProfileCreate(String name, String status,
			String birthday, String gender, File photoFile, String fileType) {

		mCpd = CustomProgressDialog.show(TalkProfileCreateView.this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("name", name);
		if (status != null)
			params.put("status", status);
		params.put("birthday", birthday);
		params.put("gender", gender);
		if (photoFile != null) {
			// String concatenation stores the file's path text, and the file itself is passed
			// separately as the upload with fileType.
			params.put("photo", "" + photoFile);
			Webservice.requestObjectRemoteWeb(TalkProfileCreateView.this, params,
					TalkProfileCreateView.this, "/profile/create", photoFile,
					fileType, false);
		} else {
			Webservice.requestObjectRemoteWeb(TalkProfileCreateView.this, params,
					TalkProfileCreateView.this, "/profile/create", null, null,
					false);
		}
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Every click first clears the birthday highlight and moves focus to the dummy layout so
		// the text fields lose focus. The birthday case sets the highlight again afterwards.
		mTxtBirthday.setSelected(false);
		setDummyFocus();

		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;

		case R.id.right_btn:

			L.v("KCC", "mName : " + mName);
			L.v("KCC", "mBirthday : " + mBirthday);
			L.v("KCC", "mGender : " + mGender);
			L.v("KCC", "mBtnGender : " + mBtnGender);

			// An empty name shows a toast and stops before any state changes. The text is not
			// trimmed, so a name of only spaces passes.
			if (mEditTextName.getText().toString().length() <= 0) {
				Toast.makeText(TalkProfileCreateView.this,
						getString(R.string.set_feedback_name_field1),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (!mEditTextName.getText().toString().equals(mName))
				mName = mEditTextName.getText().toString();

			// A date picked in the dialog overrides the loaded birthday only when one was picked.
			// Otherwise the server's value, or "", is sent.
			if (mTmpBirthday.length() > 0 && !mTmpBirthday.equals(mBirthday))
				mBirthday = mTmpBirthday;

			// The button selection always wins over the loaded code. If both are null, mGender
			// stays null and the check below rejects it.
			if (mGender == null || !mGender.equals(mBtnGender)) { // take the selected button's gender, 0 is none gender
				mGender = mBtnGender;
			}

			// warning message about gender
			if (mGender == null || mGender.equals("0") || mBtnGender.equals("0")) {

				Toast.makeText(TalkProfileCreateView.this,
						getString(R.string.talk_all_profile),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Net effect is that mStatus always takes the field text. An empty field is sent as an
			// empty "status" value because it is non-null.
			if (mStatus == null || !mStatus.equals(mEditTextStatus.getText().toString())) {
				mStatus = mEditTextStatus.getText().toString();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.set_confirm_reg))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.set_reg),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {

									// "2" becomes "f" and any other code becomes "m". If the
									// request then fails and register is pressed again, mGender
									// "m" no longer equals mBtnGender "1", so the earlier check
									// restores "1" and the conversion runs again correctly.
									if (mGender.equals("2"))
										mGender = "f";
									else
										mGender = "m";

									dialog.dismiss();
									requestProfileCreate(mName, mStatus,
											mBirthday, mGender, mPhotoFile,
											"jpg");
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
			break;

		case R.id.btn_photo:
			takePhotoDialog();
			break;

		case R.id.btn_male:

			mBtnGender = "1"; // 1: male, 2: female
			mBtnFemale.setSelected(mBtnGender.equals("2"));
			mBtnMale.setSelected(mBtnGender.equals("1"));
			break;

		case R.id.btn_female:

			mBtnGender = "2";
			mBtnFemale.setSelected(mBtnGender.equals("2"));
			mBtnMale.setSelected(mBtnGender.equals("1"));
			break;

		case R.id.layout_birthday:

			mTxtBirthday.setSelected(true);
			// The birthday is expected as "yyyy-MM-dd" with integer parts, e.g. "1990-07-05" opens
			// the picker at 1990, month index 6, day 5. The initial "" splits into one element, so
			// the picker starts at today.
			String[] element = mBirthday == null ? new String[0] : mBirthday.split("-");
			DatePickerDialog datePickerDlg;
			if (element.length < 3) {
				// no birthday known yet, start the picker at today's date
				Calendar today = Calendar.getInstance();
				datePickerDlg = new DatePickerDialog(this, dateSetListener,
						today.get(Calendar.YEAR), today.get(Calendar.MONTH),
						today.get(Calendar.DAY_OF_MONTH));
			} else {
				datePickerDlg = new DatePickerDialog(this,
						dateSetListener, Integer.parseInt(element[0]),
						Integer.parseInt(element[1]) - 1,
						Integer.parseInt(element[2]));
			}
			datePickerDlg.show();

		}
	}

	/**
	 * Initialize the default profile values
	 */
	public void initProfileDefault() {

		// Baseline values shown when the member request fails. Gender NONE is later mapped to MAIL
		// by setProfileDefault.
		mName = "";
		mStatus = "";
		mBirthday = "";
		mGender = NONE;
	}

	/**
	 * Fill the views with the default profile data
	 */
	public void setProfileDefault() {

		// name
		if (mName != null) {
			mEditTextName.setText(mName);
			mNameCount.setText(new StringBuilder(Integer.toString(mName
					.length())).append("/20").toString());
		}
		// status
		if (mStatus != null) {
			mEditTextStatus.setText(mStatus);
			mStatusCount.setText(new StringBuilder(Integer.toString(mStatus
					.length())).append("/20").toString());
		}

		// birthday
		if (mBirthday != null) {
			mTxtBirthday.setText(mBirthday);
		}

		// gender
		if (mGender != null) {
			// Any code other than FEMAIL, including "0", becomes MAIL, so after this one gender
			// button is always selected. A null code leaves both buttons unselected.
			mGender = mGender.equals(FEMAIL) ? FEMAIL : MAIL;
			mBtnGender = mGender;
			mBtnFemale.setSelected(mBtnGender.equals(FEMAIL));
			mBtnMale.setSelected(mBtnGender.equals(MAIL));
		}
	}

	/**
	 * @see com.oblaza.phoenixdartHK.apis.Webservice.OnApiResponseListener#onReceiveCompleted(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void onReceiveCompleted(final String api, final Object o) {

		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}

		// Dispatches on the same path strings passed to requestObjectRemoteWeb.
		if (api.equals("/profile/create")) {

			ProfileCreate responseObj = (ProfileCreate) o;

			G.getInstance().profile.member_id = responseObj.member_id;
			G.getInstance().profile.account_id = responseObj.account_id;
			G.getInstance().profile.name = responseObj.name;
			G.getInstance().profile.status = responseObj.status;
			G.getInstance().profile.thumbnail_url = responseObj.thumbnail_url;
			G.getInstance().profile.medium_thumbnail_url = responseObj.medium_thumbnail_url;
			G.getInstance().profile.image_url = responseObj.image_url;
			G.getInstance().profile.gender = responseObj.gender;
			G.getInstance().profile.birthday = responseObj.birthday;

			L.v(TAG, "onReceiveCompleted: API_PROFILE_UPDATE");
			Toast.makeText(TalkProfileCreateView.this,
					getString(R.string.set_reg_profile), Toast.LENGTH_SHORT)
					.show();
			
			// Opens the friends list, then finishes LegalView's stored activity if there is one,
			// and this one, so back navigation does not return to either screen.
			startActivity(new Intent(TalkProfileCreateView.this, FriendsView.class));
	
			if(LegalView.mActivity != null) LegalView.mActivity.finish();
			finish();

		} else if (api.equals("/profile/phoenix_member")) {

			// The server field "profile" holds the status text shown in the status field.
			ProfileDefault responeseObj = (ProfileDefault) o;

			mName = responeseObj.name;
			mBirthday = responeseObj.birthday;
			mGender = responeseObj.gender;
			mStatus = responeseObj.profile;

			setProfileDefault();
		}
	}

	/**
	 * @see com.oblaza.phoenixdartHK.apis.Webservice.OnApiResponseListener#onReceiveFailed(java.lang.String,
	 *      int, java.lang.String)
	 */
	@Override
	public void onReceiveFailed(final String api, final int errcode,
			final String msg) {

		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}

		// A failed load still fills the views from the initial defaults. A failed create only
		// logs, so the entered state stays and register can be retried.
		if (api.equals("/profile/phoenix_member")) {
			setProfileDefault();
		}
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}

	/**
	 * DatePickerDialog.OnDateSetListener
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DATE, dayOfMonth);

			// monthOfYear is zero-based. Year 1990, monthOfYear 6, day 5 gives "1990-07-05", the
			// same format the birthday case splits.
			String month = Integer.toString(monthOfYear + 1);
			String day = Integer.toString(dayOfMonth);

			if (month.length() < 2)
				month = "0" + month;
			if (day.length() < 2)
				day = "0" + day;

			mTmpBirthday = new StringBuilder(Integer.toString(year))
					.append("-").append(month).append("-").append(day)
					.toString();
			// Only the pending value and the label change. mBirthday is updated when register is
			// pressed.
			mTxtBirthday.setText(mTmpBirthday);
		}
	};

	/**
	 * Set dummy focus to clear current focus
	 */
	private void setDummyFocus() {

		// Giving focus to this layout takes it away from the edit texts.
		LinearLayout layer_dummy_focus = (LinearLayout) findViewById(R.id.layer_dummy_for_focus);
		layer_dummy_focus.requestFocus();
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consume a long press of the menu key
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Returning true consumes a long press of the menu key; all other keys get default
			// handling.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * @see android.app.Activity#onKeyUp(int, KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		L.e(TAG, "onDestroy");
		// Unbinds the drawables of the root layout as the activity is destroyed, then requests a
		// garbage collection.
		Utils.unbindDrawables(findViewById(R.id.layout_talk_profile));
		System.gc();
	}

	private void takePhotoDialog() {

		final CharSequence[] items = { getString(R.string.take_camera),
				getString(R.string.pick_photo) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choice_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The item index follows the order of the items array: 0 is the camera, 1 is the
				// album.
				switch (item) {
				case 0:
					doTakePhotoAction();
					break;
				case 1:
					doTakeAlbumAction();
					break;
				}
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void getFilesUri() {

		// Creates the temp folder under external storage if needed. The timestamp gives each pick
		// new file names, with "o_" for the original and "c_" for the cropped image.
		File dir = new File(Environment.getExternalStorageDirectory(),
				"PhoenixDart/tmp");
		dir.mkdirs();
		final String time = String.valueOf(System.currentTimeMillis());

		mOriginalImageUri = Uri.fromFile(new File(dir, "o_" + time));
		mCropedImageUri = Uri.fromFile(new File(dir, "c_" + time));
	}

	private void doTakePhotoAction() {

		getFilesUri();
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra("return-data", true);
		// The camera writes to mOriginalImageUri, so the result intent need not carry data and
		// doCrop reads that URI directly.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOriginalImageUri);
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	private void doTakeAlbumAction() {

		// Called even for album picks so that mCropedImageUri is fresh for this pick. The original
		// URI is replaced by the picked one in onActivityResult.
		getFilesUri();
		final Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"),
				PICK_FROM_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A cancelled pick or crop leaves the current photo and mPhotoFile unchanged.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case PICK_FROM_CAMERA:
			// 미리 파일 경로를 잡아놓으면 따로 인텐트에 data 가 없어도 결과값을 넘겨받을 수 있다.
			// 이 경우에는 새로운 인텐트를 생성하여 이 결과를 반환할 필요가 없고 바로 동작하면 된다.
			doCrop();
			break;

		case PICK_FROM_ALBUM:
			mOriginalImageUri = data.getData();

			// 넘어온 이미지를 가지고 자르기 실행
			doCrop();
			break;

		case CROP_FROM_CAMERA:
			final Bundle extras = data.getExtras();

			if (extras != null) {
				// The crop result carries the bitmap in "data" because doCrop asked for
				// return-data.
				final Bitmap photo = extras.getParcelable("data");
				try {
					BitmapDrawable drawable = (BitmapDrawable) mImgPhoto
							.getDrawable();
					// The old bitmap is recycled before the new one is shown. Any exception is
					// caught and only logged, so if it happens before the file write, mPhotoFile
					// keeps its earlier value.
					drawable.getBitmap().recycle();
					mImgPhoto.setImageBitmap(MakeRoundFrame
							.getRoundedCornerBitmap(photo, 20));
					// The view shows a rounded copy with argument 20, while the uploaded file is
					// written from the unrounded crop to the "c_" URI.
					mPhotoFile = Utils.bitmapToFile(photo,mCropedImageUri);
				} catch (Exception e) {
					L.v(TAG, e.toString());
				}
			}
			break;
		}
	}

	private void doCrop() {

		final List<Object> cropOptions = new ArrayList<Object>();
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mOriginalImageUri, "image/*");

		// Requests a square 300 by 300 crop with a 1:1 aspect, scaled and returned as JPEG.
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}

}
