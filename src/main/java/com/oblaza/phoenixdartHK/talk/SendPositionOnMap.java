/*
 * Lets the user pick a point on a map and returns it with a server-looked-up address to the
 * calling activity. onCreate builds the views, picks a location provider and sets up the map;
 * onResume registers for location updates, and each fix in onLocationChanged draws the "me"
 * marker, centering the map on the first one. Map moves reported by CustomMapView2 post runnables
 * that send the new center to the "/etc/address" web API, whose reply fills mAddress and the
 * balloon text. Tapping the balloon asks for confirmation and finishes with RESULT_OK plus
 * ADDRESS, LATITUDE and LONGITUDE extras; the back button finishes with RESULT_CANCELED.
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.EtcAddress;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.map.CustomMapView2;
import com.oblaza.phoenixdartHK.map.marker.MeItemOverlay;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendPositionOnMap extends MapActivity implements View.OnClickListener, LocationListener, CustomMapView2.OnChangeListener, CustomMapView2.OnTouchChangeListener,
		Webservice.OnApiResponseListener
{
	protected static final String TAG = "SendPositionOnMap";

	private static final int LIMMIT_ZOOM_LEVEL = 10;
	private static final int DEFAULT_ZOOM_LEVEL = 16;
	/**
	 * Indexed directly by the status passed to onStatusChanged, so it must keep the
	 * LocationProvider order: OUT_OF_SERVICE is 0, TEMPORARILY_UNAVAILABLE is 1, AVAILABLE is 2.
	 */
	private static final String[] S =
	{ "Out of Service", "Temporarily Unavailable", "Available" };

	private LinearLayout mLayoutMarker;
	private LinearLayout mLayoutBalloon;
	private TextView mTtxAddress;

	private LocationManager mLocationManager;
	private String mBestProvider;

	/**
	 * Set true by the first drawMeMarkers call, so only the first fix centers the map and adds the
	 * overlay; later fixes only move the marker.
	 */
	private boolean mIsFirstTiem = false;
	/**
	 * True while the map is taken to be centered on the user's own fix; the current-position
	 * button acts only when this is false. A new fix or a touch-driven move clears it.
	 */
	private boolean mIsClickBtnCurrentPositionMark = true;

	private Drawable drawableMe;
	private MeItemOverlay itemizedOverlayMe;
	private CustomMapView2 mMapView;
	private GeoPoint mCurrentCenterPoint = null;
	private List<Overlay> mMapOverlays;
	private MapController mMc;
	/**
	 * True while an address request is in flight; mIsReload records that the center changed
	 * meanwhile and another request is owed.
	 */
	private boolean mIsLoad = false;
	private boolean mIsReload = false;

	/**
	 * Created in onCreate on the UI thread, so the posted map runnables run there and may touch
	 * views.
	 */
	private Handler mHandler;

	// zoom only: nothing to look up
	Runnable mOnMapZoom = new Runnable()
	{
		@Override
		public void run()
		{
			L.v("SendPositionOnMap", "Map Zoom");
		}
	};

	// pan: look up the address at the new center
	Runnable mOnMapPan = new Runnable()
	{
		@Override
		public void run()
		{
			// Converts microdegrees to degrees, e.g. 12345678 / 1E6 = 12.345678.
			requestEtcAddress(mCurrentCenterPoint.getLatitudeE6() / 1E6, mCurrentCenterPoint.getLongitudeE6() / 1E6);
			L.v("SendPositionOnMap", "Map Pan: " + mCurrentCenterPoint);
		}
	};

	// zoom + pan: look up the address at the new center
	Runnable mOnMapZoomPan = new Runnable()
	{
		@Override
		public void run()
		{
			requestEtcAddress(mCurrentCenterPoint.getLatitudeE6() / 1E6, mCurrentCenterPoint.getLongitudeE6() / 1E6);
			L.v("SendPositionOnMap", "Map Zoom + Pan: " + mCurrentCenterPoint);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m1_position_on_map);

		G.getInstance();
		// Registers this activity as the current one in the shared G singleton.
		G.mActivity = SendPositionOnMap.this;

		mHandler = new Handler();

		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.talk_location_info));

		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(SendPositionOnMap.this);

		Button uselessButton = (Button) findViewById(R.id.right_btn);
		uselessButton.setVisibility(View.INVISIBLE);

		Button btn_current_position_mark = (Button) findViewById(R.id.btn_current_position_mark);
		btn_current_position_mark.setOnClickListener(SendPositionOnMap.this);

		mLayoutMarker = (LinearLayout) findViewById(R.id.layout_marker);
		mLayoutMarker.setOnClickListener(SendPositionOnMap.this);
		mLayoutMarker.setVisibility(View.INVISIBLE);

		mLayoutBalloon = (LinearLayout) findViewById(R.id.layout_balloon);
		mLayoutBalloon.setOnClickListener(SendPositionOnMap.this);

		mTtxAddress = (TextView) findViewById(R.id.txt_address);
		mTtxAddress.setText("Loading...");

		// The progress view stays up until the first fix or a provider-disabled callback hides it.
		showProgress();

		// Must run before onResume, which uses mLocationManager and mBestProvider set here.
		setLocationInfo();

		// MapView
		mMapView = (CustomMapView2) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setOnChangeListener(SendPositionOnMap.this);
		mMapView.setOnTouchChangeListener(SendPositionOnMap.this);

		mMapOverlays = mMapView.getOverlays();
		mMc = mMapView.getController();
		mMc.setZoom(DEFAULT_ZOOM_LEVEL);

		drawableMe = this.getResources().getDrawable(R.drawable.bt_marker_me);
		// The overlay is built now but only attached to the map in drawMeMarkers on the first fix.
		itemizedOverlayMe = new MeItemOverlay(drawableMe, mMapView, false);
	};

	private void requestEtcAddress(double latitude, double longitude)
	{
		// Only one address request is in flight at a time; a change of center while one is pending
		// is requested again once it ends. The flag is cleared in both onReceiveCompleted and onReceiveFailed.
		if (!mIsLoad)
		{
			mIsLoad = true;
			mTtxAddress.setText("Loading...");
			mLayoutBalloon.setVisibility(View.VISIBLE);

			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			params.put("latitude", latitude + "");
			params.put("longitude", longitude + "");

			// The reply arrives at onReceiveCompleted or onReceiveFailed of this listener, tagged
			// with the "/etc/address" path.
			Webservice.requestObjectRemoteWeb(SendPositionOnMap.this, params, this, "/etc/address", null, null, false);
		}
		else
		{
			// No second request is sent; when the pending one ends, mOnMapPan runs again with the
			// latest mCurrentCenterPoint.
			mIsReload = true;
		}
	}

	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	public void onClick(final View aV)
	{
		switch (aV.getId())
		{
			case R.id.left_btn:
			{
				setResult(RESULT_CANCELED, null);
				finish();
				break;
			}
			case R.id.btn_current_position_mark:
			{
				// Without a fix there is nothing to center on, and when already centered the tap
				// is ignored.
				if (mMyLocation != null && !mIsClickBtnCurrentPositionMark)
				{
					mIsClickBtnCurrentPositionMark = true;
					mLayoutBalloon.setVisibility(View.INVISIBLE);
					// Degrees to microdegrees with truncation toward zero, e.g. 12.3456789 becomes
					// 12345678.
					mCurrentCenterPoint = new GeoPoint((int) (mMyLocation.getLatitude() * 1e6), (int) (mMyLocation.getLongitude() * 1e6));
					mMc.animateTo(mCurrentCenterPoint);
				}
				break;
			}
			case R.id.layout_balloon:
			{
				try
				{
					// The dialog opens only for a non-empty address and non-negative E6
					// coordinates; a null mAddress throws here and the empty catch turns the tap
					// into a no-op.
					if (mAddress.length() > 0 && mCurrentCenterPoint.getLatitudeE6() >= 0 && mCurrentCenterPoint.getLongitudeE6() >= 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(getString(R.string.talk_confirm_address)).setMessage(mAddress).setCancelable(false)
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
								{
									public void onClick(final DialogInterface dialog, final int id)
									{
										dialog.dismiss();
										// The launching intent itself is reused as the result
										// data.
										Intent intent = getIntent();
										intent.putExtra("ADDRESS", mAddress);
										intent.putExtra("LATITUDE", mCurrentCenterPoint.getLatitudeE6() / 1E6);
										intent.putExtra("LONGITUDE", mCurrentCenterPoint.getLongitudeE6() / 1E6);

										setResult(RESULT_OK, intent);

										finish();
									}
								}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
								{
									public void onClick(final DialogInterface dialog, final int id)
									{
										dialog.cancel();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				catch (Exception e)
				{
				}
				break;
			}
		}
	}

	/**
	 * When the map changes, look up the address if the center moved.
	 * 
	 * @param newCenter
	 * @param oldCenter
	 * @param newZoom
	 * @param oldZoom
	 * */
	@Override
	public void onChange(final MapView view, final GeoPoint newCenter, final GeoPoint oldCenter, final int newZoom, final int oldZoom)
	{
		try
		{
			// Stored before dispatch because the posted runnables read this field, not the
			// callback arguments.
			mCurrentCenterPoint = newCenter;

			L.e("SendPositionOnMap", "oldCenter= " + oldCenter.toString() + ", newCenter= " + newCenter.toString() + ", zoom: " + oldZoom + " -> " + newZoom);

			// Picks one runnable: center and zoom both changed runs mOnMapZoomPan, center only
			// runs mOnMapPan, zoom only runs mOnMapZoom, which makes no request.
			if (!newCenter.equals(oldCenter) && newZoom != oldZoom)
			{
				mHandler.post(mOnMapZoomPan);
			}
			else if (!newCenter.equals(oldCenter))
			{
				mHandler.post(mOnMapPan);
			}
			else if (newZoom != oldZoom)
			{
				mHandler.post(mOnMapZoom);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onTouchChange(final int touchStatus)
	{
		L.e("SendPositionOnMap", "touchStatus= " + touchStatus);

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				switch (touchStatus)
				{
					// Only status 2 is acted on: if the map center now differs from the stored
					// center, the balloon is hidden and the map counts as no longer on the user's
					// position.
					case 2:
					{
						try
						{
							GeoPoint mapCenter = mMapView.getMapCenter();
							if (mCurrentCenterPoint != null && mCurrentCenterPoint.getLatitudeE6() != mapCenter.getLatitudeE6() && mCurrentCenterPoint.getLongitudeE6() != mapCenter.getLongitudeE6())
							{
								mLayoutBalloon.setVisibility(View.INVISIBLE);
								mIsClickBtnCurrentPositionMark = false;
							}
						}
						catch (Exception ex)
						{
						}
						break;
					}
					default:
						break;
				}
			}
		});
	}

	private Location mMyLocation = null;

	/**
	 * Message 0 shows the unknown-address text, message 1 shows mAddress; it is built at field
	 * initialization, so it runs on the thread that constructs the activity.
	 */
	private Handler mHandle = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					mTtxAddress.setText(getString(R.string.talk_inknown_address));
					break;
				}

				case 1:
				{
					mTtxAddress.setText(mAddress);
					break;
				}
			}

		}

	};

	private void drawMeMarkers()
	{
		// The overlay holds a single item: it is cleared before the newest fix is added.
		itemizedOverlayMe.clear();

		GeoPoint point = new GeoPoint((int) (mMyLocation.getLatitude() * 1e6), (int) (mMyLocation.getLongitude() * 1e6));
		OverlayItem overlayItem = new OverlayItem(point, getString(R.string.current_location), "");
		itemizedOverlayMe.addOverlay(overlayItem);

		if (!mIsFirstTiem)
		{
			mIsFirstTiem = true;
			mCurrentCenterPoint = point;
			mMc.setCenter(point);
			mMapOverlays.add(itemizedOverlayMe);
			mMapView.invalidate();
			mIsClickBtnCurrentPositionMark = true;
			mLayoutMarker.setVisibility(View.VISIBLE);
		}

		mMapView.refreshDrawableState();
	}

	private void setLocationInfo()
	{
		// get a reference to the LocationManager object.
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = mLocationManager.getAllProviders();
		for (String provider : providers)
		{
			printProvider(provider);
		}

		Criteria criteria = new Criteria();
		// With empty Criteria and enabledOnly false, the result can be a disabled provider;
		// onProviderDisabled then tells the user.
		mBestProvider = mLocationManager.getBestProvider(criteria, false);
		L.v("SendPositionOnMap", "BEST Provider:\n");
		printProvider(mBestProvider);

		L.v("SendPositionOnMap", "Locations (starting with last known):");
		// The last known location is only logged; the map waits for a live fix.
		Location location = mLocationManager.getLastKnownLocation(mBestProvider);
		printLocation(location);
	}

	private void requestLocationUpdates()
	{
		// Updates come no more often than every 30 seconds and only after at least 2 metres of
		// movement.
		final long minTimeMs = 30000;
		final float minDistanceM = 2;

		mLocationManager.requestLocationUpdates(mBestProvider, minTimeMs, minDistanceM, this);
	}

	@Override
	public void onReceiveCompleted(String aApi, Object aObj)
	{
		if (aApi.equals("/etc/address"))
		{
			// Cleared before the reload check so that the re-posted mOnMapPan can start a new
			// request; a stale reply is dropped without touching mAddress.
			mIsLoad = false;
			if (mIsReload)
			{
				mIsReload = false;
				mHandler.post(mOnMapPan);
				return;
			}
			EtcAddress responseObj = (EtcAddress) aObj;

			mAddress = responseObj.address;

			mHandle.sendEmptyMessage(1);
		}
	}

	@Override
	public void onReceiveFailed(String aApi, int aErrorCode, String aMsg)
	{
		// Reset whatever the API, since this activity issues only the address request.
		mIsLoad = false;
		// A null address makes a later balloon tap do nothing until a lookup succeeds.
		mAddress = null;
		if (mIsReload)
		{
			mIsReload = false;
			mHandler.post(mOnMapPan);
			return;
		}
		mHandle.sendEmptyMessage(0);

		L.e("SendPositionOnMap", "onReceiveFailed, errcode:" + aErrorCode + ", " + aMsg);
	}

	/**
	 * Whenever the app is resumed, you need to re-register for the location
	 * update, otherwise, your app will be unreachable after first registration.
	 * Remember? It was called from the onPause() method.
	 * */
	@Override
	protected void onResume()
	{
		super.onResume();

		L.e("SendPositionOnMap", "onResume");

		// Removing first avoids a second registration of this listener if onPause did not run.
		mLocationManager.removeUpdates(this);
		requestLocationUpdates();
	}

	/**
	 * Whenever the app is suspended, you need to turn of location update for
	 * this app, otherwise, your location will be updated even when you're not
	 * using this app, wasting a lot of battery power.
	 * */
	@Override
	protected void onPause()
	{
		super.onPause();

		L.e("SendPositionOnMap", "onPause");

		mLocationManager.removeUpdates(this);
	}

	/**
	 * Called when location changes. The new location is stored in the location
	 * parameter.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		hideProgress();
		mMyLocation = location;
		printLocation(location);

		// Publishes the fix through the G singleton for other screens.
		G.getInstance().latitude = location.getLatitude();
		G.getInstance().longitude = location.getLongitude();

		// A fresh fix may differ from the map center, so the current-position button is enabled
		// again.
		mIsClickBtnCurrentPositionMark = false;

		drawMeMarkers();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		hideProgress();

		L.v("SendPositionOnMap", "Provider Disabled: " + provider);

		Utils.simpleMessageDisplay(this, getString(R.string.info_location_off), true);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		L.v("SendPositionOnMap", "Provider Enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// An out-of-range status would throw ArrayIndexOutOfBoundsException here.
		L.v("SendPositionOnMap", "Provider Status Changed: " + provider + ", Status=" + S[status] + ", Extras=" + extras);
	}

	private void printProvider(String provider)
	{
		L.v("SendPositionOnMap", mLocationManager.getProvider(provider).toString());
	}

	private void printLocation(Location location)
	{
		if (location == null)
		{
			L.v("SendPositionOnMap", "Location[unknown]");
		}
		else
		{
			L.v("SendPositionOnMap", location.toString());
		}
	}

	private void showProgress()
	{
		RelativeLayout progress = (RelativeLayout) findViewById(R.id.progress);
		// isShown also needs visible parents, so this only changes visibility when it would make a
		// difference.
		if (!progress.isShown())
		{
			progress.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress()
	{
		RelativeLayout progress = (RelativeLayout) findViewById(R.id.progress);
		if (progress.isShown())
		{
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent aEvent)
	{
		// Swallows a long press of MENU; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && aEvent.isLongPress())
		{
			return true;
		}
		return super.onKeyDown(keyCode, aEvent);
	}

	/**
	 * Set from the server reply, shown by mHandle and read by the balloon confirmation dialog.
	 */
	private String mAddress;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		L.e("SendPositionOnMap", "onDestroy");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		L.e("SendPositionOnMap", "onWindowFocusChanged");
	}

	private String getAddress2(double latitude, double longitude)
	{
		Geocoder geocoder = new Geocoder(getApplicationContext());

		try
		{
			// Asks the platform Geocoder for at most one result for the coordinates.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			StringBuilder sb = new StringBuilder();
			if (addresses != null && addresses.size() > 0)
			{
				// Uses only the first address line of the first result, followed by a trailing
				// space.
				sb.append(addresses.get(0).getAddressLine(0)).append(" ");
				L.v("SendPositionOnMap", "address:" + sb.toString());

				return sb.toString();
			}
		}
		catch (IOException ex)
		{
			L.e("SendPositionOnMap", ex.toString());
		}

		L.v("SendPositionOnMap", "address: null, latitude=" + latitude + ", longitude=" + longitude);
		// Returned when the geocoder finds nothing or throws IOException, so callers never get
		// null.
		return "주소를 알 수 없습니다";
	}
}
