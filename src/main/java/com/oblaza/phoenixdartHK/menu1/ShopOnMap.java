/*
 * Shows one shop as a single marker on a map, centred and zoomed in. onCreate reads the shop's
 * details from the launching intent's extras, builds the map, and loads six marker images, each
 * wrapped in its own ShopItemOverlay. It then calls drawShopMarkers. That method picks one overlay
 * from the three shop flags, adds the shop's item to it, and puts that overlay on the map. The
 * back button finishes the activity.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.map.marker.ShopItemOverlay;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.List;

public class ShopOnMap extends MapActivity implements View.OnClickListener 
{
	/********************************************************************************
	 * Variables
	 ********************************************************************************/	
	protected static String TAG = "ShopOnMap";
	
	// Infomation of the shop
	private int 	mShopID;
	private String 	mShopName;
	private String 	mShopAddress;
	private String 	mImageUrl;
	private double 	mLatitude;
	private double 	mLongitude;
	private boolean mIsVsShop;
	private boolean mIsVssShop;
	private boolean mIsNewShop;
	
	/**
	 * Controller of mMapView, used for the fixed zoom and for centring on the shop.
	 */
	private MapController mMc;

	private MapView mMapView;

	/**
	 * Live overlay list of mMapView, so adding an overlay here puts it on the map.
	 */
	private List<Overlay> mMapOverlays;

	/**
	 * Marker images for the six flag combinations. Each is loaded in onCreate and handed to the
	 * overlay of the same suffix.
	 */
	private Drawable drawableShop;
	private Drawable drawableShopNew;
	private Drawable drawableShopVS;
	private Drawable drawableShopNewVS;
	private Drawable drawableShopVSS;
	private Drawable drawableShopNewVSS;
	
	/**
	 * One overlay per marker image. Only the one chosen in drawShopMarkers is added to the map.
	 */
	private ShopItemOverlay itemizedOverlayShop;
	private ShopItemOverlay itemizedOverlayShopNew;
	private ShopItemOverlay itemizedOverlayShopVS;
	private ShopItemOverlay itemizedOverlayShopNewVS;
	private ShopItemOverlay itemizedOverlayShopVSS;
	private ShopItemOverlay itemizedOverlayShopNewVSS;
	
	/********************************************************************************
	 * Override Functions
	 ********************************************************************************/
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.m1_shop_on_map);
        
        G.getInstance().mActivity = this;
        
        TextView txt_title 	= (TextView) findViewById(R.id.txt_title);
        Button btnLeft 		= (Button) findViewById(R.id.left_btn);
        btnLeft.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        btnLeft.setOnClickListener(this);
        Button btnRight 	= (Button) findViewById(R.id.right_btn);
        btnRight.setVisibility(View.INVISIBLE);
        
        // The launching intent is expected to carry these extras. A missing key gives 0, false or
        // null for its field.
        Bundle extras = getIntent().getExtras();
        mShopID 	= extras.getInt("SHOP_ID");
        mShopName 	= extras.getString("SHOP_NAME");
        mShopAddress= extras.getString("SHOP_ADDRESS");
        mImageUrl 	= extras.getString("IMAGE_URL");
        mLatitude 	= extras.getDouble("LATITUDE");
        mLongitude 	= extras.getDouble("LONGITUDE");
        mIsVsShop 	= extras.getBoolean("IS_VS_SHOP");
        mIsVssShop 	= extras.getBoolean("IS_VSS_SHOP");
        mIsNewShop 	= extras.getBoolean("IS_NEW_SHOP");
        
		txt_title.setText(mShopName);
		
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
	
		mMapOverlays = mMapView.getOverlays();
	
		mMc = mMapView.getController();
		// Zoom level 16 frames the area around the single shop marker.
		mMc.setZoom(16);
	
	
		drawableShop 		= this.getResources().getDrawable(R.drawable.bt_marker);
		drawableShopVS 		= this.getResources().getDrawable(R.drawable.bt_marker_vs);
		drawableShopVSS 	= this.getResources().getDrawable(R.drawable.bt_marker_vss);
		drawableShopNew 	= this.getResources().getDrawable(R.drawable.bt_marker_new);
		drawableShopNewVS	= this.getResources().getDrawable(R.drawable.bt_marker_new_vs);
		drawableShopNewVSS 	= this.getResources().getDrawable(R.drawable.bt_marker_new_vss);
	
		itemizedOverlayShop 	= new ShopItemOverlay(drawableShop, mMapView, true);
		itemizedOverlayShopVS 	= new ShopItemOverlay(drawableShopVS, mMapView, true);
		itemizedOverlayShopVSS 	= new ShopItemOverlay(drawableShopVSS, mMapView, true);
		itemizedOverlayShopNew 	= new ShopItemOverlay(drawableShopNew, mMapView, true);
		itemizedOverlayShopNewVS = new ShopItemOverlay(drawableShopNewVS, mMapView, true);
		itemizedOverlayShopNewVSS = new ShopItemOverlay(drawableShopNewVSS, mMapView, true);
		
		// Must run after the overlays above exist, since it adds the item to one of them.
		drawShopMarkers();
    }
	@Override
	protected boolean isRouteDisplayed() 
	{
		// MapActivity requires this answer; no route is ever drawn here.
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
	/********************************************************************************
	 * Custom Methods
	 ********************************************************************************/
	private void drawShopMarkers()
	{
		// GeoPoint takes integer micro-degrees, and the cast truncates toward zero. For example,
		// 22.3193 becomes 22319300.
		GeoPoint _point = new GeoPoint((int) (mLatitude * 1000000),
				(int) (mLongitude * 1000000));
		// The title joins name, address and image URL, with the fixed marker string between them.
		// The snippet joins index "0", latitude, longitude and the VS, VSS and new flags as "1" or
		// "0", and each field is followed by the marker. For example, a VS shop that is not new
		// gives "0", lat, lon, "1", "0", "0".
		OverlayItem _overlayItem = new OverlayItem(_point,
				mShopName + "w28K0g4M5z9r" // title
				+ mShopAddress + "w28K0g4M5z9r" 	
				+ mImageUrl,
				"0" + "w28K0g4M5z9r" // index
				+ mLatitude + "w28K0g4M5z9r"
				+ mLongitude + "w28K0g4M5z9r"
				+ (mIsVsShop ? "1" : "0") + "w28K0g4M5z9r" 
				+ (mIsVssShop ? "1" : "0") + "w28K0g4M5z9r"
				+ (mIsNewShop ? "1" : "0") + "w28K0g4M5z9r");
		
		boolean mIsVssShop 		= this.mIsVssShop;
		boolean mIsVsShop 		= this.mIsVsShop;
		boolean mIsNewShop 		= this.mIsNewShop;
		
		// Checks run in this order, so VSS wins over VS. A shop flagged both VS and VSS, and not
		// new, gets the VSS marker. The new flag only picks between the plain and the "New" image
		// of the winning kind.
		if (mIsVssShop && mIsNewShop) // VSS NEW SHOP
		{
			itemizedOverlayShopNewVSS.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShopNewVSS);
			L.v(TAG, "New VSS");
		}
		else if(mIsVssShop)// VSS SHOP
		{
			itemizedOverlayShopVSS.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShopVSS);
			L.v(TAG, "VSS");
		}
		else if(mIsVsShop && mIsNewShop) // VS NEW SHOP
		{
			itemizedOverlayShopNewVS.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShopNewVS);
			L.v(TAG, "New VS");
		}
		else if(mIsVsShop) // VS SHOP
		{
			itemizedOverlayShopVS.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShopVS);
			L.v(TAG, "VS");
		}
		else if(mIsNewShop)
		{
			itemizedOverlayShopNew.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShopNew);
			L.v(TAG, "NEW none");
		}
		else 
		{
			itemizedOverlayShop.addOverlay(_overlayItem);
			mMapOverlays.add(itemizedOverlayShop);
			L.v(TAG, "none");
		}

		// Centres the map on the shop, then forces a redraw so the added overlay appears.
		mMc.animateTo(_point);
		mMapView.refreshDrawableState();
		mMapView.invalidate();
	}
	
	/**********************************
	 * Function for Option Menu
	 **********************************/
    @Override    
    public boolean onKeyDown( int keyCode, KeyEvent event )    
    {    
    	boolean returnValue = true;
    	switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// a long press on the menu key is consumed
			if(event.isLongPress()){
			}
			else {
				returnValue = super.onKeyDown(keyCode, event) ; 
			}
			break;
    	default:
    		returnValue = super.onKeyDown(keyCode, event) ; 
    	}
        return returnValue;            
    }      
	/******************************************************************
	 *  DEBUG FUNCTION	 									  
	 *****************************************************************/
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
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		L.e(TAG, "onWindowFocusChanged");
	}
}
