/*
 * Shows one image, fetched from the URL in the launching intent's "IMAGE_URL" extra, full screen
 * under a title bar that holds the "NAME" extra and close and save buttons. onCreate wires the
 * buttons and slide animations. Only when the slide-up ends does upInComplete show a progress
 * dialog, pick a temp file and start DownloadImageTask. That task streams the URL into the file,
 * decodes it into the TouchImageView, then starts a timer that hides the title bar after three
 * seconds unless the image was tapped. Saving copies the temp file into the public
 * Pictures/PhoenixDart folder and registers the copy with the media scanner.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailImageDialog extends Activity implements View.OnClickListener {                

    protected static String TAG = "DetailImageDialog";
    
    /**
     * mLayerTitlebarBothSide is the title bar that taps and the auto-hide timer show and hide;
     * mDetailImageDialogDialogLayout carries the slide animations.
     */
    private LinearLayout mDetailImageDialogDialogLayout, mLayerTitlebarBothSide;
    private Animation mAniUpDialogOepn, mAniDownDialogClose;

    private String mImageURL;
    private String mSaveDirName;

    /**
     * Set in upInComplete, so onPostExecute depends on the slide-up having finished before the
     * download was started.
     */
    private CustomProgressDialog mCpd = null;
    /**
     * mSaveImg is set only after photoSave succeeds, and the media scan reads it right after
     * that.
     */
    private File mSaveDir, mSaveImg;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from aniProgressDelay
     * change views on that thread.
     */
    private Handler mHandler;

    /**
     * True after a successful save; further save taps then only tell where the file is instead of
     * saving again.
     */
    private boolean isSaved = false;
    /**
     * Set by any tap on the image; the auto-hide timer checks it so it won't hide a title bar the
     * user has already toggled.
     */
    private boolean mIsFirstClick = false;

    /**
     * Downloaded image file, chosen in upInComplete; photoSave copies from it, so a save depends
     * on the download having written it.
     */
    private File mTmp = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_dialog_detail_image);
        
        G.getInstance();
        G.mActivity = this;

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayerTitlebarBothSide = (LinearLayout) findViewById(R.id.layer_title_bar_both_side);

        TextView title = (TextView) findViewById(R.id.txt_title);
        Button closeButton = (Button) findViewById(R.id.left_btn);
        closeButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
        closeButton.setText(getString(R.string.close));
        closeButton.setOnClickListener(this);

        Button saveButton = (Button) findViewById(R.id.right_btn);
        saveButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
        saveButton.setText(getString(R.string.save));
        saveButton.setOnClickListener(this);
        
        mAniDownDialogClose = AnimationUtils.loadAnimation(this, R.anim.slide_down_dialog);
        mAniDownDialogClose.setAnimationListener(downOutComplete);
        
        mHandler = new Handler();
        
        Bundle extras = getIntent().getExtras();
        mImageURL = extras.getString("IMAGE_URL");
        String name = extras.getString("NAME");
        
        title.setText(name);

        mDetailImageDialogDialogLayout = (LinearLayout) findViewById(R.id.layout_detail_image_dialog);
        mAniUpDialogOepn = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
        mAniUpDialogOepn.setAnimationListener(upInComplete);
        // setAnimation attaches the slide-up so it plays when the layout is first drawn; its end
        // starts the download.
        mDetailImageDialogDialogLayout.setAnimation(mAniUpDialogOepn);
        
        // Saved photos go to Pictures/PhoenixDart on shared storage; the folder is created here if
        // absent.
        mSaveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"PhoenixDart");
		if (!mSaveDir.exists()) {
			mSaveDir.mkdirs();
		}
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.left_btn:
            // Attaches the slide-down rather than starting it; when it runs to its end,
            // downOutComplete finishes the activity.
            mDetailImageDialogDialogLayout.setAnimation(mAniDownDialogClose);
            break;
            
        case R.id.right_btn:
            // Once saved, the button only reports the folder, so one opened image yields at most
            // one saved copy.
            if (isSaved) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.talk_already_image_file)
                        + " "
                        + mSaveDir
                        + getString(R.string.talk_can_see_in_folder))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.talk_confirm_save))
                        .setMessage(
                                getString(R.string.talk_image_is)
                                        + mSaveDir
                                        + getString(R.string.talk_can_save_folder))
                        .setCancelable(true)
                        .setPositiveButton(
                                getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // photoSave runs here on the main thread, copying the temp
                                        // file synchronously before either toast appears; isSaved
                                        // is set only on success, so a failed save can be retried.
                                        boolean isSuccess = photoSave(mImageURL);
                                        if (isSuccess) {
                                            // The media scanner adds the file to the media store,
                                            // always typed image/jpeg, even when photoSave kept a
                                            // .png or .gif extension.
                                            MediaScannerConnection.scanFile(DetailImageDialog.this,
                                                    new String[] { mSaveImg.getAbsolutePath() },
                                                    new String[] { "image/jpeg" }, null);
                                            
                                            isSaved = true;
                                            Toast.makeText(
                                                    DetailImageDialog.this,
                                                    getString(R.string.talk_saved_file),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(
                                                    DetailImageDialog.this,
                                                    getString(R.string.talk_cant_save_file),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            break;
        
        case R.id.img_something: 
            L.v(TAG, "touch");
            // Any tap marks the image as touched, which stops the pending auto-hide from hiding
            // the bar, then toggles the bar.
            mIsFirstClick = true;
            if (!mLayerTitlebarBothSide.isShown()) {
                mLayerTitlebarBothSide.setVisibility(View.VISIBLE);
            } else {
                mLayerTitlebarBothSide.setVisibility(View.GONE);
            }
            
            break;
        }
    }
    
    private Animation.AnimationListener downOutComplete = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };
    
    private Animation.AnimationListener upInComplete = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // The progress dialog, the tap listener, the temp file and the download are all set up
            // only here, after the slide-up; onPostExecute later dismisses this dialog.
            mCpd = CustomProgressDialog.show(DetailImageDialog.this);
            TouchImageView img_something = (TouchImageView) DetailImageDialog.this.findViewById(R.id.img_something);
            img_something.setOnClickListener(DetailImageDialog.this);
            mTmp = getFile();
            new DownloadImageTask(img_something).execute(mImageURL);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes a long press of the menu key; every other key goes to the default handling.
        if (KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        L.v("DEBUG", "Detailimage onBackPressed");
        // Shows the title bar again and starts the slide-down, then the default back handling ends
        // the activity.
        if (!mLayerTitlebarBothSide.isShown()) {
            mLayerTitlebarBothSide.setVisibility(View.VISIBLE);
        }
        mDetailImageDialogDialogLayout.startAnimation(mAniDownDialogClose);
        super.onBackPressed();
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
    
    /**
     * Timer thread started after each finished download: it sleeps three seconds, then, if the
     * image has not been tapped and the bar is still showing, posts the fade-out.
     */
    private class aniProgressDelay extends Thread {

        public void run() {
            try {

                Thread.sleep(3000);
                if (!mIsFirstClick && mLayerTitlebarBothSide.isShown()) {
                    onProgressUpdate();
                }

            }

            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate() {
            
            // Runs through mHandler on the main thread, where views may be changed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try 
                    {
                        // Fades from opaque to transparent over 500 ms; the bar is set to GONE
                        // right after the fade starts.
                        AlphaAnimation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(500);
                        mLayerTitlebarBothSide.startAnimation(animation);
                    } 
                    catch (Exception e){}
                    mLayerTitlebarBothSide.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * Fetches the image on a background thread into mTmp and returns the decoded bitmap;
     * onPostExecute then runs on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        
        TouchImageView bmImage;

        public DownloadImageTask(TouchImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                
                URL imageUrl = new URL(urldisplay);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // Connect and read each give up after 30 seconds; redirects are followed.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // The body goes to the temp file first, so photoSave can later copy the same bytes
                // without another request.
                OutputStream os = new FileOutputStream(mTmp);
                copyStream(is, os);
                os.close();   
                bitmap = decodeFile(mTmp);
            } catch (Exception e) {
                // Any failure here (bad URL, network, file or decode) is only logged, and the task
                // yields null.
                L.e(TAG, e.toString());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // On null the view keeps what it showed before; the progress dialog is still dismissed
            // and the hide timer still starts.
            if(result != null)
                bmImage.setImageBitmap(result);
            if(mCpd.isShowing()) {
                mCpd.dismiss();
            }
            new aniProgressDelay().start();
            
        }
    }
    
    /**
     * Returns a file under PhoenixDart/tmp on external storage, creating the folder if needed; the
     * name is "i_" plus the current time in milliseconds, e.g. 12345 gives "i_12345". The file
     * itself is not created here.
     */
    private File getFile(){
        File dir = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
        if(!dir.exists()){
        	dir.mkdirs();
        }
        String filename = "i_"+String.valueOf(System.currentTimeMillis());
        
        File file = new File(dir,filename);
        return file;
    }

    /**
     * Returns null when the file is missing or BitmapFactory cannot decode it.
     */
    private Bitmap decodeFile(File f){
        Bitmap bitmap = null;
        try {  
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
        } catch (FileNotFoundException e) {}
        return bitmap;
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; any exception ends the copy without being
     * reported, so callers cannot tell a partial copy from a full one. Neither stream is closed
     * here.
     */
    private static void copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            while (true) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the downloaded temp file to a timestamped file in mSaveDir and returns true, or false
     * if any step throws; on success it records the new file in mSaveDirName and mSaveImg.
     */
    private boolean photoSave(String image_url) {
		try {
			// The extension is everything from the URL's last dot, trimmed and lower-cased:
			// ".../b.PNG" gives ".png", which is kept; ".../b.jpeg" gives ".jpeg", which becomes
			// ".jpg". A URL with no dot makes lastIndexOf return -1, substring throws, and the
			// method returns false.
			String ext_filename = image_url.substring(
					image_url.lastIndexOf(".")).trim().toLowerCase();
			if (ext_filename != null && ext_filename != "") {
				if (ext_filename.equals(".jpg") || ext_filename.equals(".png")
						|| ext_filename.equals(".gif")) {
				} else {
					ext_filename = ".jpg";
				}
			} else {
				ext_filename = ".jpg";
			}

			DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			// Names are "photo_" plus year, month, day, hour, minute and second joined by
			// underscores, then the extension, so two saves in the same second would share a name.
			String filename = "photo_" + df.format(new Date(System.currentTimeMillis())) + ext_filename;
			File out = new File(mSaveDir, filename);

			InputStream is = new FileInputStream(mTmp);
			OutputStream os = new FileOutputStream(out);
			copyStream(is, os);
			os.close();
			is.close();

			mSaveDirName = out.getAbsolutePath();
			mSaveImg = out;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
