package com.oblaza.phoenixdartHK.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Small helpers shared by the screens: pictures, preferences, dialogs and views.
 */
public class Utils {

	private static final String TAG = "Utils";

	// Longest side, in pixels, that fileToBitmap decodes a picture to.
	private static final int MAX_PHOTO_SIDE = 1280;

	/**
	 * Shows the picture through a matrix: scaled by scale, then moved left by dx and up by dy
	 * (both in dp). The matrix stays when the loader sets the bitmap later.
	 */
	public static void adjustScaleTranslate(Context context, ImageView view, double scale, int dx, int dy) {
		float density = context.getResources().getDisplayMetrics().density;
		Matrix matrix = new Matrix();
		matrix.postScale((float) scale, (float) scale);
		matrix.postTranslate(-dx * density, -dy * density);
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageMatrix(matrix);
	}

	// Writes the bitmap as a JPEG (quality 80) to the uri's path. Null on failure.
	public static File bitmapToFile(Bitmap bitmap, Uri uri) {
		return writeJpeg(bitmap, uri, 80);
	}

	// Same as bitmapToFile, at full quality.
	public static File bitmapToFile100(Bitmap bitmap, Uri uri) {
		return writeJpeg(bitmap, uri, 100);
	}

	private static File writeJpeg(Bitmap bitmap, Uri uri, int quality) {
		File file = new File(uri.getPath());
		try {
			if (file.getParentFile() != null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			L.e(TAG, "bitmapToFile: " + e.toString());
			return null;
		}
	}

	// Clears the count of unread pushes that GCMIntentService and C2DMMessageService keep.
	public static void clearNotiCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("NOTI_COUNT").commit();
	}

	// Decodes a picture file, halved until its longest side is at most MAX_PHOTO_SIDE.
	public static Bitmap fileToBitmap(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);

		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_SIDE)
			sample *= 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	// The installed versionName, or "" when it cannot be read.
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			L.e(TAG, "getAppVersion: " + e.toString());
			return "";
		}
	}

	// The whole file as bytes, or null when it cannot be read.
	public static byte[] getBytesFromFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int off = 0;
				int n;
				while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
					off += n;
				return data;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			L.e(TAG, "getBytesFromFile: " + e.toString());
			return null;
		}
	}

	// Degrees the picture must turn to stand upright, from its EXIF orientation (0 if none).
	public static int getOrientation(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			L.e(TAG, "getOrientation: " + e.toString());
		}
		return 0;
	}

	// A string from the default SharedPreferences, null when unset.
	public static String getSharedPreference(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	// Stores a string in the default SharedPreferences; null removes the key.
	public static void putSharedPreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	// True when the GPS or the network location provider is on.
	public static boolean locationServiceCheck(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		L.v(TAG, "locationServiceCheck gps=" + gps + ", network=" + network);
		return gps || network;
	}

	// A copy turned by degree; the original is recycled.
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	// A content: uri of the media store as a file: uri of the same picture. Null if no path.
	public static Uri schemeContentToSchemeFile(Context context, Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		L.v(TAG, "schemeContentToSchemeFile: " + uri + " -> " + path);
		return path == null ? null : Uri.fromFile(new File(path));
	}

	// A plain message with an OK button.
	public static void simpleMessageDisplay(Context context, String message, boolean cancelable) {
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	// Lets go of the backgrounds and children of a layout that is being destroyed.
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			// An AdapterView does not support removeAllViews.
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}
