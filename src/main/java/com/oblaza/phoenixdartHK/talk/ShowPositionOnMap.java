/*
 * Shows one chat position on a map. onCreate reads the address and degree coordinates from the
 * intent extras, sets up the title bar and a map at zoom 16, then calls drawPositionMarker. That
 * method adds one marker to a PositionItemOverlay, centres the map on it and opens the balloon by
 * tapping item 0 in code. PositionItemOverlay reuses ShopItemOverlay's tap and balloon handling
 * but fills a ChatBalloonOverlayView instead.
 */
package com.oblaza.phoenixdartHK.talk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.map.marker.ChatBalloonOverlayView;
import com.oblaza.phoenixdartHK.map.marker.ShopItemOverlay;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.List;

/**
 * Shows a position sent in a chat (extras ADDRESS, LATITUDE, LONGITUDE in degrees) with a marker,
 * centred on the map, and its address in a balloon above the marker.
 */
public class ShowPositionOnMap extends MapActivity implements View.OnClickListener
{
	protected static final String TAG = "ShowPositionOnMap";

	private static final int DEFAULT_ZOOM_LEVEL = 16;

	private String mAddress;
	private double mLatitude;
	private double mLongitude;

	private MapView mMapView;
	private MapController mMc;
	private List<Overlay> mMapOverlays;

	private Drawable drawablePosition;
	private PositionItemOverlay itemizedOverlayPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.talk_position_on_map);

		G.getInstance();
		// Marks this screen as the current activity in the shared G state.
		G.mActivity = ShowPositionOnMap.this;

		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.talk_maps));

		Button backButton = (Button) findViewById(R.id.left_btn);
		backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		backButton.setOnClickListener(ShowPositionOnMap.this);

		Button uselessButton = (Button) findViewById(R.id.right_btn);
		uselessButton.setVisibility(View.INVISIBLE);

		// ChatView always puts all three extras; latitude and longitude are degrees.
		Bundle extras = getIntent().getExtras();
		mAddress = extras.getString("ADDRESS");
		mLatitude = extras.getDouble("LATITUDE");
		mLongitude = extras.getDouble("LONGITUDE");
		L.v(TAG, "address: " + mAddress + ", latitude=" + mLatitude + ", longitude=" + mLongitude);

		// MapView
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);

		mMapOverlays = mMapView.getOverlays();
		mMc = mMapView.getController();
		// The zoom is set before drawPositionMarker centres the map, so the first frame shows the
		// point at this level.
		mMc.setZoom(DEFAULT_ZOOM_LEVEL);

		drawablePosition = this.getResources().getDrawable(R.drawable.bt_marker_position);
		// The overlay's constructor takes the marker's height as the balloon's offset above the
		// point.
		itemizedOverlayPosition = new PositionItemOverlay(drawablePosition, mMapView);

		drawPositionMarker();
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.left_btn:
			{
				finish();
				break;
			}
		}
	}

	/**
	 * Puts the marker at the position, centres the map there and opens the address balloon.
	 */
	private void drawPositionMarker()
	{
		// GeoPoint takes microdegrees, so each degree value is scaled by 1e6 and then cut to an
		// int. The cast drops any fraction, so 1.5 degrees becomes 1500000.
		GeoPoint point = new GeoPoint((int) (mLatitude * 1e6), (int) (mLongitude * 1e6));
		OverlayItem overlayItem = new OverlayItem(point, getString(R.string.talk_location_info), mAddress);
		itemizedOverlayPosition.addOverlay(overlayItem);
		// The item is added before the overlay joins the map, so the overlay already holds its one
		// item when it is first drawn.
		mMapOverlays.add(itemizedOverlayPosition);

		mMc.setCenter(point);
		// Goes through onTap(0). That hides any earlier balloon and anchors the chat balloon at
		// the point; with moveToTap false it does not animate, since setCenter has already centred
		// the map.
		itemizedOverlayPosition.showBalloon(0);

		mMapView.refreshDrawableState();
		mMapView.invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent aEvent)
	{
		// Returning true consumes a long press of the menu key, so the superclass never handles
		// it.
		if (keyCode == KeyEvent.KEYCODE_MENU && aEvent.isLongPress())
		{
			return true;
		}
		return super.onKeyDown(keyCode, aEvent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		L.e(TAG, "onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		L.e(TAG, "onPause");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}

	/**
	 * The position marker. Its balloon (ChatBalloonOverlayView) shows the item's title and address
	 * above the point; tapping the marker shows it again after a tap on the balloon hid it.
	 */
	private static class PositionItemOverlay extends ShopItemOverlay
	{
		private ChatBalloonOverlayView mBalloonView;

		public PositionItemOverlay(Drawable defaultMarker, MapView mapView)
		{
			// Passing false means a tap only reopens the balloon and never moves the map.
			super(defaultMarker, mapView, false);
		}

		/**
		 * Index 0 is the only item that drawPositionMarker adds.
		 */
		public void showBalloon(int index)
		{
			onTap(index);
		}

		@Override
		protected FrameLayout balloonFor(OverlayItem item, Context context, int bottomOffset)
		{
			// The balloon is built once and reused, and setData refills it on each tap.
			if (mBalloonView == null)
			{
				mBalloonView = new ChatBalloonOverlayView(context, bottomOffset);
			}
			mBalloonView.setData(item);
			return mBalloonView;
		}
	}
}
