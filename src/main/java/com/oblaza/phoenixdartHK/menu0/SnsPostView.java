/*
 * Lets the user write a post, optionally attach a photo, and send it to the Facebook and Twitter
 * accounts whose tokens are already saved in SharedPreferences. onCreate shows each account row
 * only when a token and a name are stored, then asks the web service for game stats. Replies come
 * back through onReceiveCompleted, which caches the text for each endpoint and puts it in the
 * editor; the spinner swaps between cached or newly requested texts after a confirmation dialog. A
 * photo taken with the camera or picked from the gallery is rotated, shown, and written to a file
 * that feedFacebook and feedTwitter attach. PostSns runs both posts on a background thread, shows
 * one toast for the combined result, and finishes the activity.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.GameData;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class SnsPostView extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        Webservice.OnApiResponseListener {
    protected static String TAG = "SnsPostView";
    
    /**
     * Facebook SDK client. loginToFacebook loads the stored token and expiry into it, and
     * releaseView sets it to null, so it can't be used after onDestroy.
     */
    private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
    /**
     * Request codes passed to startActivityForResult. The switch in onActivityResult handles
     * PICK_FROM_ALBUM and PICK_FROM_CAMERA.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_CAMERA = 2;
    
    /**
     * getFilesUri sets both from one timestamp. The original is where the camera writes, or it is
     * replaced by the gallery's content URI. The cropped URI is where the rotated bitmap is saved
     * for posting.
     */
    private Uri mOriginalImageUri;
    private Uri mCropedImageUri;
    
    private EditText mEditText;
    private Spinner mSpinner;   
    private ImageView mImgPhoto;
    /**
     * -1 means the next spinner selection is accepted silently, with no dialog. This covers the
     * first selection the spinner reports after setAdapter, and the selection that Cancel
     * restores.
     */
    private int mLastSelectionItemSpinner = -1;
    
    /**
     * Non-null means a photo is attached. Both feed methods check it to choose between a photo
     * post and a text post, and the close button sets it back to null.
     */
    private File mPhotoFile = null;

    private SharedPreferences mPrefsFacebook;
    
    /**
     * Written only by loginToFacebook and its dialog callbacks. While it is false, PostSns skips
     * the Facebook call and counts Facebook as failed.
     */
    private boolean mIsSessionValidFacebook = false;
    
    /**
     * The user's checkbox choices. At least one must be true before Post does anything, and the
     * editor is disabled while both are false.
     */
    private boolean mCheckFacebook = false;
    private boolean mCheckTwitter = false;
    private SharedPreferences mPrefsTwitter;
    
    /**
     * Texts cached per endpoint, each already ending with the hashtag suffix and a newline. Null
     * means that text has not been fetched yet, so choosing it in the spinner sends a request.
     */
    private String mRecordToday = null;
    private String mRecordStats = null;
    private String mAwardToday = null;
    
    /**
     * One progress dialog shared by game-data requests and PostSns. It is created on first use and
     * shown again if hidden, and only the response callbacks and onPostExecute dismiss it.
     */
    private CustomProgressDialog mCpd = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m0_sns_post);
        G.getInstance();
        G.mActivity = this;
        
        TextView txtTitle = (TextView)this.findViewById(R.id.txt_title);
        txtTitle.setText("SNS POST");
        
        Button btn = (Button)this.findViewById(R.id.left_btn);
        btn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        btn.setOnClickListener(this);
        
        btn = (Button)this.findViewById(R.id.right_btn);
        btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
        btn.setText(getString(R.string.pd_post));
        btn.setOnClickListener(this);
        
        TextView txt_facebook_name = (TextView)this.findViewById(R.id.txt_facebook_name);        
        TextView txt_twitter_name = (TextView)this.findViewById(R.id.txt_twitter_name);
        
        LinearLayout layout_facebook = (LinearLayout)this.findViewById(R.id.layout_facebook);
        layout_facebook.setOnClickListener(this);
        
        LinearLayout layout_twitter = (LinearLayout)this.findViewById(R.id.layout_twitter);
        layout_twitter.setOnClickListener(this);
        
        ImageView chk_facebook = (ImageView)findViewById(R.id.chk_facebook);
        ImageView chk_twitter = (ImageView)findViewById(R.id.chk_twitter);
        
        btn = (Button)this.findViewById(R.id.btn_camera);
        btn.setOnClickListener(this);
        
        btn = (Button)this.findViewById(R.id.btn_close);
        btn.setOnClickListener(this);
        // The close button stays hidden until onActivityResult shows a photo, and it is hidden
        // again when the photo is removed.
        btn.setVisibility(View.GONE);
        
        mImgPhoto = (ImageView)this.findViewById(R.id.img_photo);
        mEditText = (EditText)this.findViewById(R.id.edit_write);
        
        
        // Spinner positions 0 to 3 mean stats, today's record, today's award and free words. The
        // switch in onItemSelected depends on this order, so items must not be reordered without
        // changing that switch.
        mSpinner = (Spinner) findViewById(R.id.spinner_data);        
        mSpinner.setOnItemSelectedListener(this);
        String[] items = new String[] { 
                getString(R.string.talk_current_stats), 
                getString(R.string.talk_today_data), 
                getString(R.string.talk_today_award), 
                getString(R.string.talk_free_words)
                };
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setPrompt(getString(R.string.talk_send_gamedata));
        
        // The Facebook row appears only when both the token and the name are stored. Otherwise the
        // row is hidden and the flag is false, and no control on this screen can turn it back on.
        mPrefsFacebook = getSharedPreferences("facebook_reference_name_key", Activity.MODE_PRIVATE);
        String access_token = mPrefsFacebook.getString("facebook_access_token_key", null);
        String access_name = mPrefsFacebook.getString("facebook_name", null);
        
        if(access_token != null && access_name != null) {
        	txt_facebook_name.setText(mPrefsFacebook.getString("facebook_name", null));
            layout_facebook.setVisibility(View.VISIBLE);
            chk_facebook.setImageResource(R.drawable.btn_check_on);
            mCheckFacebook = true;
            
            // Checks the restored session, which may open the authorization dialog.
            // mIsSessionValidFacebook is set here or later in that dialog's callbacks.
            loginToFacebook();
        }
        else {
        	layout_facebook.setVisibility(View.GONE);
        	mCheckFacebook = false;
        }
        
        // The Twitter row follows the same rule, but no session check happens here. feedTwitter
        // reads the token and secret again when posting.
        mPrefsTwitter = getSharedPreferences("twitter_reference_name_key", Activity.MODE_PRIVATE);
        access_token = mPrefsTwitter.getString("twitter_access_token", null);
        access_name = mPrefsTwitter.getString("twitter_name", null);
        
        if(access_token != null && access_name != null) {
        	txt_twitter_name.setText(mPrefsTwitter.getString("twitter_name", null));
            layout_twitter.setVisibility(View.VISIBLE);
            chk_twitter.setImageResource(R.drawable.btn_check_on);
            mCheckTwitter = true;    
        }
        else {
        	layout_twitter.setVisibility(View.GONE);
        	mCheckTwitter = false;
        }
        
        // Stats is spinner position 0, the starting selection, so the editor is pre-filled with
        // the stats text when the reply arrives.
        requestGameData("stats");
    }
    
    private void requestGameData(String type)
    {    	
    	// The dialog is shown before the session check. It is dismissed only by onReceiveCompleted
    	// or onReceiveFailed.
    	if(mCpd == null) {
            mCpd = CustomProgressDialog.show(SnsPostView.this);            
        } else if(mCpd.isShowing() == false) {
        	mCpd.show();
        }
    	
        if(G.getInstance().session != null) {
            
            Map<String, String> map = new HashMap<String, String>();
            // set request data
            map.put("session_key", G.getInstance().session.session_key);
            
            // Maps the type to an endpoint: "record" to /record/today, "stats" to /record/stats,
            // "award" to /award/today. Any other string sends nothing. The same path comes back as
            // url in the response callbacks.
            if(type.equals("record")) {
                Webservice.requestObjectRemoteWeb(SnsPostView.this, map, this, "/record/today", null, null, false);
            } else if(type.equals("stats"))
            {
            	Webservice.requestObjectRemoteWeb(SnsPostView.this, map, this, "/record/stats", null, null, false);
            } else if(type.equals("award")) {
                Webservice.requestObjectRemoteWeb(SnsPostView.this, map, this, "/award/today", null, null, false);                    
            }
        } 
    }
    
    /**
     * Facebook Login method
     */
    private void loginToFacebook() {
    	// The stored token and expiry are loaded before isSessionValid is checked. An expiry of 0
    	// means none was stored, so the client keeps its own value.
    	String access_token = mPrefsFacebook.getString("facebook_access_token_key", null);
        long expires = mPrefsFacebook.getLong("facebook_access_expires", 0);
        
        if(access_token != null) {
        	mFacebook.setAccessToken(access_token);
        }
        
        if(expires != 0) {
        	mFacebook.setAccessExpires(expires);
        }

        // Authorization runs only when the session is not valid. Its result arrives later through
        // the listener, so mIsSessionValidFacebook stays false until onComplete runs.
        if(mFacebook.isSessionValid() == false) {
        	mFacebook.authorize2(SnsPostView.this, new String[] {"publish_stream, user_photos, email"}
        		, new Facebook.DialogListener() {

					@Override
					public void onCancel() {
						mIsSessionValidFacebook = false;
						L.v(TAG, "onCancel");
					}

					@Override
					public void onComplete(Bundle values) {
						// Saves the new token and expiry, plus the profile name read from the "me"
						// request. If that request or the parse fails, an empty name is saved; an
						// empty string is non-null, so onCreate still shows the Facebook row next
						// time.
						SharedPreferences.Editor editor = mPrefsFacebook.edit();
						editor.putString("facebook_access_token_key", mFacebook.getAccessToken());
						editor.putLong("facebook_access_expires", mFacebook.getAccessExpires());
						String name = "";
						try {
							name = new JSONObject(mFacebook.request("me")).getString("name");
							editor.putString("facebook_name", name);
						} catch (Exception e) {
							e.printStackTrace();
							editor.putString("facebook_name", "");
						}
						editor.commit();
						
						// From here on, PostSns will try the Facebook post.
						mIsSessionValidFacebook = true;
						L.v(TAG, "(1)mIsSessionValidFacebook= " + mIsSessionValidFacebook);
						
						
					}

					@Override
					public void onError(DialogError error) {
						mIsSessionValidFacebook = false;
						L.v(TAG, "onError= " + error.toString());
					}

					@Override
					public void onFacebookError(FacebookError fberror) {
						mIsSessionValidFacebook = false;
						L.v(TAG, "onFacebookError= " + fberror.toString());
					}
	        	
	        });
        }
        else {
        	// A valid stored session is reused without showing any dialog.
        	mIsSessionValidFacebook = true;
        	L.v(TAG, "(2)mIsSessionValidFacebook= " + mIsSessionValidFacebook);
        }
    }
    
    /**
     * Returns true only when the response string contains no "error" substring. Any exception
     * leaves isSuccess false. With a photo, the file's bytes go to me/photos and the message is
     * the caption; without one, only the message goes to me/feed.
     */
    private boolean feedFacebook() {
    	boolean isSuccess = false;
    	 
    	String msg = mEditText.getText().toString();        
        
		try {
    		Bundle parameters = new Bundle();

            parameters.putString("message", msg);            
            if(mPhotoFile != null) {
                byte[] data = Utils.getBytesFromFile(mPhotoFile);
                parameters.putByteArray(null, data);
                String re = mFacebook.request("me/photos",parameters ,"POST");
                
                L.v(TAG, "facebook re= " + re);
                if (re.indexOf("error") > -1) {                	
                	return false;                    	
                } else {
                	isSuccess = true;
                }                                
            } else {
            	parameters.putString("picture", "");
            	
            	String re = mFacebook.request("me/feed",parameters,"POST");
            	L.v(TAG, "facebook re= " + re);
            	if (re.indexOf("error") > -1) {
                	return false;
                } else {
                	isSuccess = true;
                }    
            }
        } catch (Exception e) { 
            e.printStackTrace();
        } 
        
		return isSuccess;
    }
    
    /**
     * Builds a twitter4j configuration from the app's consumer credentials and the stored user
     * token and secret; prefs that are missing default to "". Returns true only if the status
     * update completes, and any exception from the upload or the update returns false.
     */
    private boolean feedTwitter() {
    	String msg = mEditText.getText().toString();
        try {
        	String stored_token = mPrefsTwitter.getString("twitter_access_token", "");
        	String stored_secret = mPrefsTwitter.getString("twitter_access_token_secret", "");
        	
            String oauthAccessToken = stored_token; 
            String oAuthAccessTokenSecret = stored_secret; 
            
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
            .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
            .setOAuthAccessToken(oauthAccessToken)
            .setOAuthAccessTokenSecret(oAuthAccessTokenSecret);
      
            Configuration conf = cb.build();
            
            Twitter twitter = new TwitterFactory(conf).getInstance();
            
            //twitPic handler
            OAuthAuthorization oauth=new OAuthAuthorization(conf);
            ImageUploadFactory factory=new ImageUploadFactory(new ConfigurationBuilder()
            .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY")
            .build());
            
            ImageUpload imgupload = factory.getInstance(MediaProvider.TWITPIC, oauth);
            
            twitter4j.Status s = null;
            if(mPhotoFile != null) {
                // The upload result is appended after a space. For example, with msg "Hello" and
                // upload result u, the status is "Hello u".
                String strResult = imgupload.upload(mPhotoFile, msg);                
                s = twitter.updateStatus(msg + " " + strResult);
                
                L.v(TAG, "Twitter_status: " + s.toString());
            } else {                
                s = twitter.updateStatus(msg);
                
                L.v(TAG, "Twitter_status: " + s.toString());
            }
            
            return true;            
        } catch (Exception e) { 
            e.printStackTrace();           
        } 
        
        return false;    	
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_btn:
            finish();
            break;
        case R.id.right_btn:
        	// Hides the keyboard before the checks so the toast or the progress dialog isn't
        	// covered by it.
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        	
            // If neither service is checked, a toast is shown and the method returns before the
            // editor-enable step below. If text is empty, a different toast is shown. Only
            // non-empty text with at least one service starts PostSns.
            if(mCheckFacebook == false && mCheckTwitter == false) {
            	Toast.makeText(this.getApplicationContext(), getString(R.string.pd_choice_one_more), 
        				Toast.LENGTH_LONG).show();
            	return;
            } else {
	            if(mEditText.getText().toString().length() > 0) {
                	new PostSns().execute();
	            } else {
	            	Toast.makeText(this.getApplicationContext(), getString(R.string.pd_no_sending_data), 
	        				Toast.LENGTH_SHORT).show();
	            }
            }
            break;
        case R.id.btn_close:
        	// Any drawable is the bitmap set in onActivityResult. It is recycled before
        	// being cleared, so it must not be shown anywhere else.
        	BitmapDrawable bd = (BitmapDrawable)mImgPhoto.getDrawable();
        	if(bd != null && bd.getBitmap() != null) {
        		bd.getBitmap().recycle();
        	}
        	mImgPhoto.setImageDrawable(null);
        	
        	Button btn = (Button)findViewById(R.id.btn_camera);
            btn.setVisibility(View.VISIBLE);
            
            TextView txt_camera = (TextView)findViewById(R.id.txt_camera);
            txt_camera.setVisibility(View.VISIBLE);
            
            btn = (Button)findViewById(R.id.btn_close);
            btn.setVisibility(View.GONE);
            
            // Deletes the photo file that was written. Any failure is ignored, and mPhotoFile is
            // cleared either way, so later posts are text-only.
            try {
            	File f = new File(mPhotoFile.getPath());
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {}
            
            mPhotoFile = null;
        	break;
        // Each tap on an account row flips that service's flag and its check icon. The
        // editor-enable step after the switch then reacts to the new state.
        case R.id.layout_facebook:
        	ImageView chk_facebook = (ImageView)findViewById(R.id.chk_facebook);
        	if(mCheckFacebook == true) {
        		mCheckFacebook = false;
        		//check off
        		chk_facebook.setImageResource(R.drawable.btn_check_off);
        	} else {
        		mCheckFacebook = true;
        		//check on
        		chk_facebook.setImageResource(R.drawable.btn_check_on);
        	}
        	break;
        case R.id.layout_twitter:
        	ImageView chk_twitter = (ImageView)findViewById(R.id.chk_twitter);
        	if(mCheckTwitter == true) {
        		mCheckTwitter = false;
        		//check off
        		chk_twitter.setImageResource(R.drawable.btn_check_off);
        	} else {
        		mCheckTwitter = true;
        		//check On
        		chk_twitter.setImageResource(R.drawable.btn_check_on);
        	}
        	break;              
        case R.id.btn_camera:            
            takePhotoDialog();   	
        	break;
        }
        
        // Runs after every handled click except the Post return above. The editor is enabled while
        // at least one service is checked; otherwise it is disabled and the keyboard is hidden.
        if(mCheckTwitter == false && mCheckFacebook == false) {
        	mEditText.setEnabled(false);
        	
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        } else {
        	mEditText.setEnabled(true);
        }
    }
    
    /**
     * The first selection (flag -1) is only recorded. Every later selection opens a dialog: OK
     * applies the chosen text, and Cancel puts the spinner back on the previous position.
     */
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int position, long id) {
        if(mLastSelectionItemSpinner == -1) { 
            mLastSelectionItemSpinner = position;
        } else {        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pd_gamedata_info))
                .setIcon(android.R.drawable.ic_dialog_info) 
                .setMessage(getString(R.string.pd_posting_info))
                .setCancelable(true)                    
                .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        	
                        	// A cached text is set directly. Otherwise requestGameData is called
                        	// and onReceiveCompleted fills the editor when the reply arrives.
                        	// Position 3 clears the editor for free words.
                        	switch(position) {
                        	case 0:
                        		if(mRecordStats != null) {
                                	mEditText.setText(mRecordStats);
                                }else {
                                	requestGameData("stats");
                                }
                        		break;
                        	case 1:
                        		if(mRecordToday != null) {
                        			mEditText.setText(mRecordToday);
                        		} else {
                        			requestGameData("record");
                        		}
                        		break;
                        	case 2:
                        		if(mAwardToday != null) {
                        			mEditText.setText(mAwardToday);
                        		} else {
                        			requestGameData("award");
                        		}
                        		break;
                        	case 3:
                        		mEditText.setText("");
                        		break;
                        	}
                        	// The position is recorded only on OK, so Cancel can restore it.
                        	mLastSelectionItemSpinner = position;                          
                        }
                    })
                .setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {                            
                            dialog.cancel();                       
                            
                            // The flag is reset to -1 before setSelection, so when the spinner
                            // reports the restored position it is accepted silently instead of
                            // opening the dialog again.
                            int lastItem = mLastSelectionItemSpinner;
                            mLastSelectionItemSpinner = -1;
                            mSpinner.setSelection(lastItem);    
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            
            L.v(TAG, "selected= " + position);
        }
    }
    
    public void onNothingSelected(AdapterView<?> parentView) {
        /* Empty */
    }
    
    /**
     * Dismisses the progress dialog, then handles only the three game-data endpoints. A non-empty
     * data.str gets the hashtag suffix and a newline, is cached for its endpoint and put in the
     * editor with the cursor at the end. For example, "ABC" becomes a 16-character text and the
     * cursor goes to 16.
     */
    public void onReceiveCompleted(String url, Object obj) {
        if(mCpd != null) {
        	if(mCpd.isShowing() == true) {
        		mCpd.dismiss();
        	}
        }
        
        if (!TextUtils.isEmpty(url) && obj != null) {
            
            if (url.equals("/record/today") || url.equals("/record/stats") || url.equals("/award/today")) {
                
                // For these three paths, the response object is cast to GameData.
                GameData data = (GameData)obj;
                
                String msg = null;
                
                if(data != null) {
	                if(data.str != null && data.str.length() > 0) {
	                    if(url.equals("/record/stats")) {
	                    	mRecordStats = data.str + " #dartsjapan\n";
	                    } else if(url.equals("/record/today")) {
	                        mRecordToday = data.str + " #dartsjapan\n";                        
	                    } else if(url.equals("/award/today")) {
	                    	mAwardToday = data.str + " #dartsjapan\n";
	                    }
	                    
	                    msg = data.str + " #dartsjapan\n";
	                    mEditText.setText(msg);
	                    mEditText.setSelection(msg.length());
	                }
                }
            }            
        }
    }

    /**
     * A failure only closes the dialog and logs the error. The editor is unchanged and the cached
     * text stays null, so the next OK for that item sends the request again.
     */
    public void onReceiveFailed(String url, int errcode, String errMsg) {
        if(mCpd != null) {
        	if(mCpd.isShowing() == true) {
        		mCpd.dismiss();
        	}
        }
        
        L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errMsg);
    }
    
    /**
     * Executed with no arguments from the Post button. onPreExecute reuses the shared progress
     * dialog, and onPostExecute closes it.
     */
    private class PostSns extends AsyncTask<String, Integer, Long> {
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if(mCpd == null) {
	            mCpd = CustomProgressDialog.show(SnsPostView.this);            
	        } else if(mCpd.isShowing() == false) {
	        	mCpd.show();
	        }
        }
    	
        @Override
        protected Long doInBackground(String... params) {
        	// Both results start as true, so a service that is not checked counts as a success. A
        	// checked Facebook without a valid session counts as a failure and no request is sent.
        	boolean futfacebook = true;
        	boolean festtwiiter = true;
        	if(mCheckFacebook == true) {
        		if(mIsSessionValidFacebook == true) {
        			futfacebook = feedFacebook();
        		} else {
        			futfacebook = false;
        		}
            }
            
            if(mCheckTwitter == true) {
            	festtwiiter = feedTwitter();
            }
            
            try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    		}

            // Encodes the outcome: 0 means both failed, 1 only Facebook failed, 2 only Twitter
            // failed, 3 both succeeded. For example, Facebook unchecked (true) with a failing
            // Twitter post (false) gives 2.
            return !futfacebook && !festtwiiter ? 0L : 
        			!futfacebook ? 1L : !festtwiiter ? 2L : 3L;
        }
        
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);          
            
            if(mCpd != null) {
            	if(mCpd.isShowing() == true) {
            		mCpd.dismiss();	
            	}
            }
            
            // Shows the toast that matches the result code. The activity then finishes whatever
            // the outcome, so the text and photo are dropped even after a failure.
            int rslt = result.intValue();
            if(rslt == 0) {
            	Toast.makeText(SnsPostView.this.getApplicationContext(), 
        				getString(R.string.pd_fail_both), 
        				Toast.LENGTH_LONG).show();
            } else if(rslt == 1) {
            	Toast.makeText(SnsPostView.this.getApplicationContext(), 
        				getString(R.string.pd_fail_facebook), 
        				Toast.LENGTH_LONG).show();
            } else if(rslt == 2) {
            	Toast.makeText(SnsPostView.this.getApplicationContext(), 
        				getString(R.string.pd_fail_twitter), 
        				Toast.LENGTH_LONG).show();
            } else if(rslt == 3) {
            	Toast.makeText(SnsPostView.this.getApplicationContext(), 
        				getString(R.string.pd_sended), 
        				Toast.LENGTH_SHORT).show();
            }
            
            finish();
        }
    }
    
    /**
     * Shows a message dialog whose OK button only dismisses it.
     */
    private void noDataMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pd_no_gamedata))
            .setCancelable(true) 
            .setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Consumes a long press of the menu key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed here. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU  
                && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }       
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);        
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
        // releaseView runs before super.onDestroy. Then the drawables under setting_dialog_layout
        // are unbound.
        releaseView();
        super.onDestroy();
        L.e(TAG, "onDestroy");
        Utils.unbindDrawables(findViewById(R.id.setting_dialog_layout));
    }
    
    /**
     * Sets view, photo and Facebook references to null so the finished activity no longer holds
     * them.
     */
    private void releaseView() {
    	mEditText = null;
        mSpinner = null;
        mImgPhoto = null;
        mPhotoFile = null;
        mFacebook = null;
    }
    
    private void takePhotoDialog() {
        final CharSequence[] items = {getString(R.string.take_camera), getString(R.string.pick_photo)};

        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.choice_photo))
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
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
        }).show();
    }
    
    /**
     * Creates the app's tmp folder on external storage and names both files from the current
     * milliseconds, with "o_" for the original and "c_" for the processed copy. For example, 1000
     * gives o_1000 and c_1000.
     */
    private void getFilesUri() {
        File appDir = new File(Environment.getExternalStorageDirectory(),
                "PhoenixDart/tmp");
        appDir.mkdirs();
        String nextUri = String.valueOf(System.currentTimeMillis());
        
        mOriginalImageUri = Uri.fromFile(new File(appDir, "o_" + nextUri));
        mCropedImageUri = Uri.fromFile(new File(appDir, "c_" + nextUri));        
    }
    
    /**
     * EXTRA_OUTPUT makes the camera write the full image to mOriginalImageUri. onActivityResult
     * then reads that file rather than the result Intent.
     */
    private void doTakePhotoAction() {
        getFilesUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOriginalImageUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }
    
    /**
     * getFilesUri is still called so that mCropedImageUri has a new path for the processed copy.
     * onActivityResult replaces the original URI with the one the picker returns.
     */
    private void doTakeAlbumAction() {
        getFilesUri();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_ALBUM);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap photo = null;
        
        // Results other than RESULT_OK are ignored and the UI is left as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PICK_FROM_ALBUM:
                mOriginalImageUri = data.getData();
                // falls through to show the picked image
            case PICK_FROM_CAMERA:
            	
            	// Swaps the camera button and label for the close button before the image is
            	// decoded.
            	Button btn = (Button)findViewById(R.id.btn_camera);
                btn.setVisibility(View.GONE);
                
                TextView txt_camera = (TextView)findViewById(R.id.txt_camera);
                txt_camera.setVisibility(View.GONE);
                
                btn = (Button)findViewById(R.id.btn_close);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
                
                try {
                    File file = null;
                    // Content URIs are turned into a file path by Utils; other URIs use their path
                    // directly.
                    if(mOriginalImageUri.toString().startsWith("content:")) {
                        Uri uri = Utils.schemeContentToSchemeFile(this, mOriginalImageUri);

                        file = new File(uri.getPath());
                    } else {
                        file = new File(mOriginalImageUri.getPath());
                    }
                    
                    // The image is decoded, rotated when its orientation is non-zero, shown, and
                    // saved to mCropedImageUri. That saved copy, not the original, is what gets
                    // posted. If the file is missing, the buttons are already swapped but nothing
                    // is shown and mPhotoFile stays unchanged.
                    if(file != null && file.exists()) {
                        photo = Utils.fileToBitmap(file);
                        
                        int degree = Utils.getOrientation(file);
                        if(degree != 0) {
                        	photo = Utils.rotateBitmap(photo, degree);
                        }
                        mImgPhoto.setImageBitmap(photo);
                           	
                    	mPhotoFile = Utils.bitmapToFile(photo, mCropedImageUri);
                    }
                    
                } catch(Exception e) {
                    // Any failure while decoding or saving is only logged.
                    L.e(TAG, e.toString());
                }               
                
                break;
            }
        }
    }
}
