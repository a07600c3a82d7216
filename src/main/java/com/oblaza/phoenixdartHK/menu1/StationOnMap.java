/*
 * Shows a map centred on coordinates passed in the launching intent, then fetches up to 100 shops
 * near that point and draws each one as a marker. onCreate reads the intent extras, builds six
 * marker overlays (one per shop category) and starts the request. onReceiveCompleted appends the
 * response to mShopsListByLocation and calls drawShopMarkers, which empties all overlays and sorts
 * every shop into one of them by its vs, vss and new flags. mLockList is true while a request is
 * pending, so the update menu item cannot start a second one. The progress panel is shown before
 * each request and hidden in either callback.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.ShopsListByLocation;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.map.CustomMapView;
import com.oblaza.phoenixdartHK.map.marker.ShopItemOverlay;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationOnMap extends MapActivity implements View.OnClickListener, Webservice.OnApiResponseListener {

    protected static String TAG = "StationOnMap";

    /**
     * Centre in degrees, read from the intent extras. It is used for the first centring, for the
     * request position, and for re-centring after each marker draw.
     */
    private double mLatitude;
    private double mLongitude;

	private CustomMapView mMapView;
	private List<Overlay> mMapOverlays;
	private MapController mMc;

	/**
	 * One marker image per shop category, each backing the overlay with the same suffix.
	 */
	private Drawable drawableShop;
    private Drawable drawableShopVS;
    private Drawable drawableShopVSS;
    private Drawable drawableShopNew;
    private Drawable drawableShopNewVS;
    private Drawable drawableShopNewVSS;

    /**
     * Created once and reused for every draw. drawShopMarkers clears them and attaches only those
     * that receive at least one shop.
     */
    private ShopItemOverlay itemizedOverlayShop;
    private ShopItemOverlay itemizedOverlayShopVS;
    private ShopItemOverlay itemizedOverlayShopVSS;
    private ShopItemOverlay itemizedOverlayShopNew;
    private ShopItemOverlay itemizedOverlayShopNewVS;
    private ShopItemOverlay itemizedOverlayShopNewVSS;

    /**
     * Set when a request starts and cleared by either callback. It makes the update menu item do
     * nothing in between.
     */
    private boolean mLockList = false;
    /**
     * Accumulates shops across responses. It starts as an empty list so addAll and clear work
     * before any response arrives.
     */
    private ShopsListByLocation mShopsListByLocation;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_station_on_map);
        G.getInstance().mActivity = this;

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        Button left_btn = (Button) findViewById(R.id.left_btn);
        left_btn.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        left_btn.setOnClickListener(this);

        Button right_btn = (Button) findViewById(R.id.right_btn);
        right_btn.setVisibility(View.INVISIBLE);

        // The launching intent must carry extras, because getExtras() is used without a check. If
        // LATITUDE or LONGITUDE is missing, getDouble returns 0.0.
        Bundle bundle = getIntent().getExtras();
        txt_title.setText(bundle.getString("NAME"));
        mLatitude = bundle.getDouble("LATITUDE");
        mLongitude = bundle.getDouble("LONGITUDE");

        mMapView = (CustomMapView) findViewById(R.id.mapview);
        mMapView.setBuiltInZoomControls(true);
        mMapOverlays = mMapView.getOverlays();

        // GeoPoint takes integer microdegrees; the cast truncates toward zero. For example,
        // 22.3193 degrees becomes 22319300.
        GeoPoint point = new GeoPoint((int)(mLatitude*1E6),(int)(mLongitude*1E6));

        mMc = mMapView.getController();
        mMc.animateTo(point);
        mMc.setZoom(16);

        drawableShop = this.getResources().getDrawable(R.drawable.bt_marker);
        drawableShopVS = this.getResources().getDrawable(R.drawable.bt_marker_vs);
        drawableShopVSS = this.getResources().getDrawable(R.drawable.bt_marker_vss);
        drawableShopNew = this.getResources().getDrawable(R.drawable.bt_marker_new);
        drawableShopNewVS = this.getResources().getDrawable(R.drawable.bt_marker_new_vs);
        drawableShopNewVSS = this.getResources().getDrawable(R.drawable.bt_marker_new_vss);

        itemizedOverlayShop = new ShopItemOverlay(drawableShop, mMapView, true);
        itemizedOverlayShopVS = new ShopItemOverlay(drawableShopVS, mMapView, true);
        itemizedOverlayShopVSS = new ShopItemOverlay(drawableShopVSS, mMapView, true);
        itemizedOverlayShopNew = new ShopItemOverlay(drawableShopNew, mMapView, true);
        itemizedOverlayShopNewVS = new ShopItemOverlay(drawableShopNewVS, mMapView, true);
        itemizedOverlayShopNewVSS = new ShopItemOverlay(drawableShopNewVSS, mMapView, true);

        // Starting with an empty list lets onReceiveCompleted always append rather than replace.
        mShopsListByLocation = new ShopsListByLocation();
        mShopsListByLocation.shop_list = new ArrayList<>();

        addItemsShopsListByLocation();
    }

    /**
     * Sends the position, the filter and a cap of 100 results. The coordinates become decimal
     * strings through "" + double. The reply arrives in onReceiveCompleted or onReceiveFailed.
     */
    private void addItemsShopsListByLocation() {
        showProgress();

        mLockList = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("current_latitude", "" + mLatitude);
        params.put("current_longitude", "" + mLongitude);
        params.put("filter", "" + G.getInstance().shop_search_conditions);
        params.put("limit", "100");
        // The callbacks recognise the reply by this same endpoint string, so the two must stay
        // identical.
        Webservice.requestObjectRemoteWeb(this, params,
                this, "/shops/list/by-location", null, null, false);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title-bar back button closes this screen.
        case R.id.left_btn:
            finish();
            break;
        }
    }

    @Override
    public void onReceiveCompleted(String api, Object response) {
        // Replies for any other endpoint are ignored. Here the progress panel and the lock are
        // released only for this endpoint.
        if (api.equals("/shops/list/by-location")) {
            hideProgress();

            mLockList = false;
            if (mShopsListByLocation == null || mShopsListByLocation.shop_list == null) {
                // no data
            } else {
                // The response is appended, not swapped in. The update menu item therefore clears
                // the list first, or the shops would appear twice.
                ShopsListByLocation mShopsTemp = (ShopsListByLocation) response;
                mShopsListByLocation.shop_list.addAll(mShopsTemp.shop_list);

                // When the accumulated list is empty, no redraw happens, so any overlays from an
                // earlier draw stay on the map.
                if (mShopsListByLocation.shop_list.size() > 0) {
                    drawShopMarkers();
                }
                L.v(TAG, "onReceiveCompleted: ShopsListByLocation");
            }
        }
    }

    @Override
    public void onReceiveFailed(String api, int errcode, String msg) {
        // Runs for any failed endpoint. It releases the lock so the update menu item works again.
        hideProgress();

        mLockList = false;
        L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
    }

    /**
     * Rebuilds every marker from mShopsListByLocation. It first clears and detaches each of the
     * six overlays, so markers from an earlier draw are not kept.
     */
    private void drawShopMarkers() {
        if (mMapOverlays.contains(itemizedOverlayShop)) {
            itemizedOverlayShop.clear();
            mMapOverlays.remove(itemizedOverlayShop);
        }
        if (mMapOverlays.contains(itemizedOverlayShopVS)) {
            itemizedOverlayShopVS.clear();
            mMapOverlays.remove(itemizedOverlayShopVS);
        }
        if (mMapOverlays.contains(itemizedOverlayShopVSS)) {
            itemizedOverlayShopVSS.clear();
            mMapOverlays.remove(itemizedOverlayShopVSS);
        }
        if (mMapOverlays.contains(itemizedOverlayShopNew)) {
            itemizedOverlayShopNew.clear();
            mMapOverlays.remove(itemizedOverlayShopNew);
        }
        if (mMapOverlays.contains(itemizedOverlayShopNewVS)) {
            itemizedOverlayShopNewVS.clear();
            mMapOverlays.remove(itemizedOverlayShopNewVS);
        }
        if (mMapOverlays.contains(itemizedOverlayShopNewVSS)) {
            itemizedOverlayShopNewVSS.clear();
            mMapOverlays.remove(itemizedOverlayShopNewVSS);
        }

        int n = mShopsListByLocation.shop_list.size();

        L.v(TAG, "n= " + n);

        for (int i=0; i<n; i++) {
            GeoPoint point = new GeoPoint(
                    (int)(mShopsListByLocation.shop_list.get(i).latitude*1E6),
                    (int)(mShopsListByLocation.shop_list.get(i).longitude*1E6)
            );

            // The title joins the name, address and image URL with the fixed separator string. The
            // snippet joins the id, latitude, longitude and the three flags as "1" or "0", each
            // field followed by the separator.
            OverlayItem overlayItem = new OverlayItem(
                    point,
                    mShopsListByLocation.shop_list.get(i).name + "w28K0g4M5z9r" +
                    mShopsListByLocation.shop_list.get(i).address + "w28K0g4M5z9r" +
                    mShopsListByLocation.shop_list.get(i).image_url,

                    mShopsListByLocation.shop_list.get(i).shop_id + "w28K0g4M5z9r" +
                    mShopsListByLocation.shop_list.get(i).latitude + "w28K0g4M5z9r" +
                    mShopsListByLocation.shop_list.get(i).longitude + "w28K0g4M5z9r" +
                    (mShopsListByLocation.shop_list.get(i).is_vs_shop ? "1" : "0") + "w28K0g4M5z9r" +
                    (mShopsListByLocation.shop_list.get(i).is_vss_shop ? "1" : "0") + "w28K0g4M5z9r" +
                    (mShopsListByLocation.shop_list.get(i).is_new_shop ? "1" : "0") + "w28K0g4M5z9r"
            );

            boolean bIsVsShop = mShopsListByLocation.shop_list.get(i).is_vs_shop;
            boolean bIsVSSShop = mShopsListByLocation.shop_list.get(i).is_vss_shop;
            boolean bIsNewShop = mShopsListByLocation.shop_list.get(i).is_new_shop;

            // Order decides the category: vss is tested before vs, so a shop flagged both vs and
            // vss lands in a VSS overlay. For example, vs=true, vss=true, new=false goes to
            // itemizedOverlayShopVSS. vs=false, vss=false, new=true goes to
            // itemizedOverlayShopNew.
            if (bIsVSSShop && bIsNewShop) {
                itemizedOverlayShopNewVSS.addOverlay(overlayItem);
                // An overlay is attached to the map on its first item only. The contains check
                // keeps it from being added twice.
                if (!mMapOverlays.contains(itemizedOverlayShopNewVSS)) mMapOverlays.add(itemizedOverlayShopNewVSS);
                L.v(TAG, "New VSS");
            } else
            if (bIsVSSShop) {
                itemizedOverlayShopVSS.addOverlay(overlayItem);
                if (!mMapOverlays.contains(itemizedOverlayShopVSS)) mMapOverlays.add(itemizedOverlayShopVSS);
                L.v(TAG, "VSS");
            } else
            if (bIsVsShop && bIsNewShop) {
                itemizedOverlayShopNewVS.addOverlay(overlayItem);
                if (!mMapOverlays.contains(itemizedOverlayShopNewVS)) mMapOverlays.add(itemizedOverlayShopNewVS);
                L.v(TAG, "New VS");
            } else
            if (bIsVsShop) {
                itemizedOverlayShopVS.addOverlay(overlayItem);
                if (!mMapOverlays.contains(itemizedOverlayShopVS)) mMapOverlays.add(itemizedOverlayShopVS);
                L.v(TAG, "VS");
            } else
            if (bIsNewShop) {
                itemizedOverlayShopNew.addOverlay(overlayItem);
                if (!mMapOverlays.contains(itemizedOverlayShopNew)) mMapOverlays.add(itemizedOverlayShopNew);
                L.v(TAG, "NEW none");
            } else {
                itemizedOverlayShop.addOverlay(overlayItem);
                if (!mMapOverlays.contains(itemizedOverlayShop)) mMapOverlays.add(itemizedOverlayShop);
                L.v(TAG, "none");
            }

        }

        // Re-centres on the requested position rather than fitting the markers.
        GeoPoint point = new GeoPoint((int)(mLatitude*1E6),(int)(mLongitude*1E6));
        mMc.animateTo(point);

        // Forces the map to redraw with the new overlays.
        mMapView.invalidate();
    }

    private void showProgress() {
        RelativeLayout mRL = (RelativeLayout) findViewById(R.id.progress);
        // isShown is false when an ancestor is hidden too; in that case the panel is set VISIBLE
        // anyway.
        if (mRL.isShown()) {
            // progress is visible.
        } else {
            mRL.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        RelativeLayout mRL = (RelativeLayout) findViewById(R.id.progress);
        // Because isShown checks ancestors, a panel inside a hidden ancestor keeps its VISIBLE
        // state here.
        if (mRL.isShown()) {
            mRL.setVisibility(View.GONE);
        } else {
            // progress is already hidden.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
        case R.id.update:
            // While a request is pending, this does nothing. Otherwise it clears the list before
            // refetching, because replies are appended.
            if (!mLockList) {
                mShopsListByLocation.shop_list.clear();
                addItemsShopsListByLocation();
            }
            break;
        default:
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // A long press of the menu key is consumed. A short press falls through to the default
            // handling.
            if (event.isLongPress()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The lifecycle overrides below only log and then defer to the superclass.
        super.onResume();
        L.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.e(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.e(TAG, "onDestroy");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        L.e(TAG, "onWindowFocusChanged");
    }

}
