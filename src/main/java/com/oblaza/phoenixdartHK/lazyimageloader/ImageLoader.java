package com.oblaza.phoenixdartHK.lazyimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.oblaza.phoenixdartHK.MakeRoundFrame;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from urls in ImageViews. Pictures are fetched on worker threads and kept in a
 * memory cache shared by all loaders and in files under the app's cache dir.
 *
 * The mode of DisplayImage is the corner radius in pixels given to MakeRoundFrame; 0 shows the
 * picture as it is.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private static final LruCache<String, Bitmap> sMemoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(5);

	private final File mCacheDir;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// The url each view was last asked to show. A late picture for an older url is dropped.
	private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		mCacheDir = new File(context.getCacheDir(), "images");
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView, final int mode) {
		// A reused row must not keep showing the picture of its last url.
		String old = mImageViews.put(imageView, url);
		if (old != null && !old.equals(url))
			imageView.setImageDrawable(null);
		if (url == null || url.length() == 0)
			return;

		final String key = mode + ":" + url;
		Bitmap bitmap = sMemoryCache.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		sExecutor.submit(new Runnable() {
			public void run() {
				if (!url.equals(mImageViews.get(imageView)))
					return;
				Bitmap loaded = getBitmap(url);
				if (loaded == null)
					return;
				if (mode > 0)
					loaded = MakeRoundFrame.getRoundedCornerBitmap(loaded, mode);
				sMemoryCache.put(key, loaded);

				final Bitmap shown = loaded;
				mHandler.post(new Runnable() {
					public void run() {
						if (url.equals(mImageViews.get(imageView)))
							imageView.setImageBitmap(shown);
					}
				});
			}
		});
	}

	// From the file cache, or downloaded into it first. Null on failure.
	private Bitmap getBitmap(String url) {
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				File tmp = new File(mCacheDir, file.getName() + ".tmp");
				OutputStream os = new FileOutputStream(tmp);
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
				os.close();
				is.close();
				tmp.renameTo(file);
			} catch (Exception e) {
				L.e(TAG, "download " + url + ": " + e.toString());
				return null;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
		return decodeFile(file);
	}

	private Bitmap decodeFile(File file) {
		Bitmap bitmap = Utils.fileToBitmap(file);
		if (bitmap == null) {
			// Not a picture: drop it so that the next request downloads again.
			L.e(TAG, "decode failed: " + file.getName());
			file.delete();
		}
		return bitmap;
	}

	public void clearMemoryCache() {
		sMemoryCache.evictAll();
	}

	// Empties the memory cache and deletes the cached files.
	public void clearCache() {
		clearMemoryCache();
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
