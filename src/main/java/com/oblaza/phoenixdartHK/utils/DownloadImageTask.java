/*
 * Fetches the image at the first URL off the main thread, decodes it into a bitmap, and sets it
 * into the ImageView given at construction once back on the main thread; any exception is logged
 * and yields null, which onPostExecute skips.
 */
package com.oblaza.phoenixdartHK.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture and shows it in the given ImageView. A failed download leaves the view
 * as it was.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = "DownloadImageTask";

	private ImageView bmImage;

	public DownloadImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Connecting and reading may each wait up to 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			L.e(TAG, e.toString());
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (conn != null)
				conn.disconnect();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null)
			bmImage.setImageBitmap(result);
	}
}
