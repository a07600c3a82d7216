/*
 * Lets the user edit a profile's nickname, introduction, open or closed setting and photo,
 * starting from values passed in the launching intent's extras. Clicks all go through one onClick
 * switch. On OK, the edited fields are compared with the original extras, the user is asked to
 * confirm, and requestCardsUpdate is called. With a new photo, the request first goes to the
 * photo-upload API and, on a "Success" reply, the saved parameter map is resent to /cards/update;
 * without a photo it goes straight there. Photos come from the camera or a gallery pick, pass
 * through the system crop activity, and are written to a file that marks the profile as changed.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MakeRoundFrame;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own click listener and as the Webservice callback, so replies for both upload
 * steps come back to onReceiveCompleted or onReceiveFailed on this instance.
 */
public class MyProfileView  extends Activity implements Webservice.OnApiResponseListener, View.OnClickListener {
	
	protected static String TAG= "MyProfileView";
	
	/**
	 * Created when a request starts; both response callbacks dismiss it if it is still showing.
	 */
	private CustomProgressDialog mCpd		= null;
	private ImageLoader 	mImageLoader	= null;
	private ImageView mImgPhoto				= null;
	/**
	 * Set only after a crop result arrives; a non-null value counts as a change on OK and sends
	 * the request to the photo-upload API instead of /cards/update.
	 */
	private File mPhotoFile					= null;
	private EditText mEditTextNickname		= null;
	private EditText mEditTextIntroduce		= null;
	private TextView mNicknameCount			= null;
	private TextView mIntroduceCount		= null;
	private Button mBtnOpen					= null;
	private Button mBtnClose				= null;
	
	/**
	 * mIsOpen holds the value to submit, reloaded from the extras on each OK press; mBtnIsOpen
	 * follows the radio buttons the user taps.
	 */
	private boolean mIsOpen		= false;
	private boolean mBtnIsOpen 	= false;
	/**
	 * Recomputed from scratch on every OK press.
	 */
	private boolean mIsChanged 	= false;
	/**
	 * Overwritten with the edited text when it differs, and this value is what gets returned to
	 * the caller after a successful update.
	 */
	private String mNickname	= null;
	private String mIntroduce	= null;
	
	/**
	 * Keeps the map from the last requestCardsUpdate so the second step, after a successful photo
	 * upload, can send the same fields to /cards/update.
	 */
	private Map<String, String> mParams = null;
	
	/*
	 * Photo Attach------------------->
	 */
	private static final int PICK_FROM_CAMERA	= 0;
	/**
	 * PICK_FROM_CAMERA and PICK_FROM_ALBUM are also matched against the item indices in
	 * takePhotoDialog, so the order of its items must stay camera first, album second.
	 */
	private static final int PICK_FROM_ALBUM	= 1;
	private static final int CROP_FROM_CAMERA	= 2;
	/**
	 * Starts as the camera's output file; a gallery pick replaces it with the returned content
	 * URI. Either way it is the input to doCrop.
	 */
	private Uri mOriginalImageUri;
	/**
	 * The file path that the cropped bitmap is written to.
	 */
	private Uri mCropedImageUri;
	
	// NickName Count
	TextWatcher twNickame = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Counter text is the current length over 20, e.g. typing "Ace" shows "3/20".
			mNicknameCount.setText( s.toString().length() +"/20");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable edt) {
			
		}
	};
	
	// Introduce Count
	TextWatcher twIntroduce = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same counter scheme with a limit label of 30, e.g. 12 characters shows "12/30".
			mIntroduceCount.setText( s.toString().length() +"/30");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable edt) {
			
		}
	};
	/**
	 * Runs the delayed status-bar toggle posted by forceSetFocus.
	 */
	private Handler mHandle = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m0_my_profile);
		
		// Records this screen as the current activity in the shared G singleton.
		G.getInstance().mActivity = this;
		
		// Title Bar -------------------------------------------------------------------->
		TextView title		= (TextView) findViewById(R.id.txt_title);
		title.setText( getString(R.string.pd_change_profile) );
		
		final Button backButton	= (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener( this );
		// <---------------------------------------------------------------------------
		
		final Button unuselessButton = (Button) findViewById(R.id.right_btn);
		unuselessButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		unuselessButton.setVisibility(View.GONE);
		
		final Button btn_ok	= (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener( this );
		
		final Button btn_cancel	= (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener( this );
		
		mImageLoader	= new ImageLoader(this);
		mImgPhoto		= (ImageView) findViewById(R.id.img_photo);
		
		final Button btn_photo	= (Button) findViewById(R.id.btn_photo);
		btn_photo.setOnClickListener( this );
		
		mNicknameCount	= (TextView) findViewById(R.id.txt_nickname_counter);
		mIntroduceCount	= (TextView) findViewById(R.id.txt_introduce_counter);
		
		final Bundle extras	= getIntent().getExtras();
		// The extras bundle must be present; PHOTO_URL is loaded into the photo view through the
		// image loader.
		mImageLoader.DisplayImage(extras.getString("PHOTO_URL"), mImgPhoto, 7);
		
		// Avatar images get an extra scale and translate adjustment on the photo view.
		if( extras.getBoolean("IS_AVATAR") ) {
			Utils.adjustScaleTranslate (MyProfileView.this,
					mImgPhoto, 1.4, 110, 86);
		}
		
		mNickname	= extras.getString("NICKNAME");
		mIntroduce	= extras.getString("INTRODUCE");
		mIsOpen		= extras.getBoolean("IS_OPEN");
		
		// The radio selection starts at the original value, so OK sees no visibility change unless
		// the other button is tapped.
		mBtnIsOpen = mIsOpen;
		
		mEditTextNickname	= (EditText) findViewById(R.id.edit_nickname);
		if( mEditTextNickname != null ) {
			mEditTextNickname.setText( mNickname );
			// The counter is filled here because the watchers are attached only after setText, so
			// the initial text does not trigger them.
			mNicknameCount.setText( mNickname.length() +"/20");
		}
		mEditTextNickname.addTextChangedListener(twNickame);
		
		mEditTextIntroduce	= (EditText) findViewById(R.id.edit_introduce);
		if( mEditTextIntroduce != null ) {
			mEditTextIntroduce.setText( mIntroduce );
			mIntroduceCount.setText( mIntroduce.length() +"/30");
		}
		mEditTextIntroduce.addTextChangedListener(twIntroduce);
		
		mBtnClose	= (Button) findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener( this );
		
		mBtnOpen	= (Button) findViewById(R.id.btn_open);
		mBtnOpen.setOnClickListener( this );
		
		// Only the matching button is switched on here; the other keeps its layout background
		// until tapped.
		if( mIsOpen ){
			mBtnOpen.setBackgroundResource( R.drawable.btn_radio_on );
		} else {
			mBtnClose.setBackgroundResource( R.drawable.btn_radio_on );
		}
	}
	
	/**
	 * Builds the request fields: null nickname or introduction is left out, and is_open becomes
	 * "1" or "0". Uploads with the photo file when there is one, otherwise calls /cards/update
	 * directly.
	 */
	private void requestCardsUpdate( String nickname, String introduce, boolean is_open, File photoFile, String fileType ){
		mCpd = CustomProgressDialog.show( MyProfileView.this );
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key );
		if( nickname != null ) params.put("name", nickname );
		if( introduce != null ) params.put("profile", introduce );
		params.put("is_profile_open", is_open ? "1" : "0" );
		// Saved so onReceiveCompleted can resend these exact fields after the photo upload.
		mParams = params;
		
		if(photoFile != null) {
			Webservice.requestObjectRemoteWeb( MyProfileView.this, params, this, Webservice.API_CARD_PROFILE_IMG, photoFile, fileType, false );
		} else {
			Webservice.requestObjectRemoteWeb( MyProfileView.this, params, this, "/cards/update", null, null, false );
		}
	}
	
	@Override
	public void onClick(View v) {
		// Moves focus to a dummy layout before handling any click, taking it off the text fields.
		setDummyFocus();
		
		switch( v.getId() ) {
			case R.id.left_btn:
			case R.id.btn_cancel:
				finish();
				break;
				
			case R.id.btn_photo:
				// For this account type with avatar use, changing the photo here is refused with a
				// message instead of the picker.
				if( G.getInstance().isAccountType() && G.getInstance().session.use_avatar ) {
					// alert 창을 띄어줌.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.pd_change_pc))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					takePhotoDialog();
				}
				
				break;
				
			case R.id.btn_close:
				mBtnIsOpen = false;
				mBtnClose.setBackgroundResource( R.drawable.btn_radio_on );
				mBtnOpen.setBackgroundResource( R.drawable.btn_radio_off );
				break;
				
			case R.id.btn_open:
				mBtnIsOpen = true;
				mBtnClose.setBackgroundResource( R.drawable.btn_radio_off );
				mBtnOpen.setBackgroundResource( R.drawable.btn_radio_on );
				break;
				
			case R.id.btn_ok:
				mIsChanged = false;
				
				// Comparison is always against the launch values, not earlier OK presses, so a
				// cancelled confirmation does not change the baseline.
				final Bundle extras	= getIntent().getExtras();	// 원래의 값.
				
				mNickname		= extras.getString("NICKNAME");
				mIntroduce		= extras.getString("INTRODUCE");
				mIsOpen			= extras.getBoolean("IS_OPEN");
				
				// An empty nickname aborts with a toast before any request; the introduction may
				// be empty.
				if( mEditTextNickname.getText().toString().length() > 0 ) {
					if( !mEditTextNickname.getText().toString().equals(mNickname)) {
						mIsChanged	= true;
						mNickname	= mEditTextNickname.getText().toString();
					} 
				} else {
					
					Toast.makeText(this, getString(R.string.pd_nickname_must), Toast.LENGTH_SHORT).show();
					break;
				}
				
				if( !mEditTextIntroduce.getText().toString().equals(mIntroduce)) {
					mIsChanged	= true;
					mIntroduce	= mEditTextIntroduce.getText().toString();
				}
				
				if( mIsOpen != mBtnIsOpen ) {
					mIsChanged	= true;
					mIsOpen		= mBtnIsOpen;
				}
				
				// Any cropped photo counts as a change even if the text fields are unchanged.
				if( mPhotoFile != null ) {
					mIsChanged	= true;
				}
				
				if( mIsChanged) {
					// alert 창을 띄어줌.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.pd_realy_change))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.set_update), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Sends the values captured above at the moment of confirmation,
								// always with file type "jpg".
								requestCardsUpdate( mNickname, mIntroduce, mIsOpen, mPhotoFile, "jpg" );
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Nothing differs from the launch values, so no request is made.
					Toast.makeText(this, getString(R.string.pd_no_change), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onReceiveCompleted(String api, Object o) {
		// The progress dialog is dismissed for every reply before the API is inspected.
		if( mCpd != null && mCpd.isShowing() ) mCpd.dismiss();
		// Empty API names or null payloads are ignored without further action.
		if( !TextUtils.isEmpty(api) && o != null ) {
			if( api.equals("/cards/update") ) {
				
				// Reuses the launching intent as the result, so the caller gets back its original
				// extras with only NICKNAME replaced.
				final Intent intent	= getIntent();
				intent.putExtra("NICKNAME", mNickname);
				setResult( RESULT_OK, intent);
				
				L.v(TAG, "onReceiveCompleted: API_CARDS_UPDATE");
				
				Toast.makeText(this, getString(R.string.pd_changed_profile), Toast.LENGTH_SHORT).show();
				finish();
			} else if( api.equals( Webservice.API_CARD_PROFILE_IMG ) ) {
				final String result = (String) o;
				
				L.v("KCC", "result : " + result);
				
				// A case-insensitive "Success" starts the second step with the saved parameters;
				// any other text is shown as a toast and the screen stays open.
				if( result.equalsIgnoreCase("Success") ) {
					L.v("KCC", "사진 업로드 성공했어");
					
					Webservice.requestObjectRemoteWeb( MyProfileView.this, mParams, this, "/cards/update", null, null, false );
				} else {
					
					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		if( mCpd != null && mCpd.isShowing() ) mCpd.dismiss();
		
		// Error code 3 shows the server's message in a dialog; every other code shows a generic
		// "not changed" toast.
		if( errcode == 3 ) {
			// alert 창을 띄어줌.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this, getString(R.string.pd_not_changed_profile), Toast.LENGTH_LONG).show();
		}
		
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	 * Gives focus to an otherwise empty layout so no EditText keeps it.
	 */
	private void setDummyFocus() {
		final LinearLayout layer_dummy_focus = (LinearLayout) findViewById(R.id.layer_dummy_for_focus);
		layer_dummy_focus.requestFocus();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of MENU is consumed; all other keys use the default handling.
		if( keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() ){
			// 추가 키 처리
			return true;
		} else	// Device Back
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Schedules the status-bar toggle each time the screen comes back to the foreground.
		forceSetFocus();
		L.e(TAG, "onResume" );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause" );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.e(TAG, "onDestroy" );
		
		// Clears view references, then unbinds drawables under the root layout.
		releaseView();
		Utils.unbindDrawables( findViewById(R.id.layout_my_profile) );
	}
	
	private void releaseView(){
		mEditTextNickname		= null;
		mEditTextIntroduce		= null;
		mNicknameCount			= null;
		mIntroduceCount			= null;
		mBtnClose				= null;
		mBtnOpen				= null;
		mImgPhoto				= null;
	}
	
	private void takePhotoDialog() {
		// Item 0 is the camera and item 1 the gallery, matching the PICK_FROM_* values checked in
		// the switch below.
		final CharSequence[] items = {getString(R.string.take_camera), getString(R.string.pick_photo)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choice_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch( item ) {
					case PICK_FROM_CAMERA:
						doTakePhotoAction();
						break;
						
					case PICK_FROM_ALBUM:
						doTakeAlbumAction();
						break;
				}
				
				dialog.dismiss();
			}
		});
        	
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Creates PhoenixDart/tmp on external storage and names two files after one timestamp, e.g.
	 * time 1000 gives o_1000 for the original and c_1000 for the cropped image.
	 */
	private void getFilesUri() {
		final File dir		= new File( Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
		dir.mkdirs();
		
		final String time	= String.valueOf( System.currentTimeMillis() );
		mOriginalImageUri	= Uri.fromFile( new File(dir, "o_" + time) );
		mCropedImageUri		= Uri.fromFile( new File(dir, "c_" + time) );
	}
	
	private void doTakePhotoAction() {
		getFilesUri();
		
		final Intent intent	= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its picture to mOriginalImageUri, which doCrop then reads.
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOriginalImageUri);
		
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}
	
	private void doTakeAlbumAction() {
		// Called even for the gallery so the cropped-file URI exists; the original URI is replaced
		// by the picked content in onActivityResult.
		getFilesUri();
		
		final Intent intent	= new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed step leaves the previous photo and mPhotoFile as they were.
		if( resultCode != RESULT_OK )
			return;
		
		switch(requestCode) {
			case PICK_FROM_CAMERA:
				doCrop();
				break;
				
			case PICK_FROM_ALBUM:
				mOriginalImageUri	= data.getData();
				
				doCrop();
				break;
				
			case CROP_FROM_CAMERA:
				final Bundle extras	= data.getExtras();
				
				if(extras != null) {
					// The crop activity returns the bitmap in the "data" extra because doCrop asks
					// for return-data.
					final Bitmap photo	= extras.getParcelable("data");

					try {
						// A failure here is only logged, so mPhotoFile keeps its earlier value and
						// no change is recorded.
						mImgPhoto.setImageBitmap( MakeRoundFrame.getRoundedCornerBitmap(photo, 7) );	// Show Image																	
						mPhotoFile	= Utils.bitmapToFile( photo, mCropedImageUri );					// Compressed Image File
					} catch(Exception e) {
						L.v(TAG, e.toString());
					}
				}
				break;
		}
	}
	
	/**
	 * Briefly hides and restores the status bar shortly after resuming.
	 */
	private void forceSetFocus() {
		L.v("DEBUG", "forceDelay");
		
		// Runs 300 ms after onResume on the UI thread.
		mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideStatusBar();
				showStatusBar();
			}
		}, 300);
	}
	
	private void hideStatusBar() {	// 상태바 감추기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	}

	private void showStatusBar() {	// 상태바 복원하기
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Asks the system crop activity for a 212 by 160 JPEG with the same aspect ratio, returned as
	 * data; both camera and gallery images come back under CROP_FROM_CAMERA.
	 */
	private void doCrop() {
		final Intent intent	= new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mOriginalImageUri, "image/*");

		intent.putExtra("outputX", 212);
		intent.putExtra("outputY", 160);
		intent.putExtra("aspectX", 212);
		intent.putExtra("aspectY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}
}
