/*
 * Walks through the shop search under Robolectric: keyword search opened from the map tab, the
 * area tree, the subway tree and station search, and one shop's detail page with its map. The
 * private helper rows reads a list as text through its adapter, skipping header and footer
 * positions and writing "(hidden)" for a view that is not visible. The helper tapRow taps by
 * adapter position, where headers count. The MapTest helpers place the map at a fixed spot and
 * inspect MapView overlays. Tests go from screen to screen with next(...), then waitFor until the
 * server's answers fill each list.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.MapTest.currentTab;
import static com.oblaza.phoenixdartHK.MapTest.mapView;
import static com.oblaza.phoenixdartHK.MapTest.names;
import static com.oblaza.phoenixdartHK.MapTest.openMapAtMyPlace;
import static com.oblaza.phoenixdartHK.MapTest.overlayOf;
import static com.oblaza.phoenixdartHK.MapTest.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.map.marker.ShopBalloonOverlayView;
import com.oblaza.phoenixdartHK.menu1.AreasListInSubway;
import com.oblaza.phoenixdartHK.menu1.DetailShop;
import com.oblaza.phoenixdartHK.menu1.LinesListInSubway;
import com.oblaza.phoenixdartHK.menu1.SearchFront;
import com.oblaza.phoenixdartHK.menu1.ShopListInArea;
import com.oblaza.phoenixdartHK.menu1.ShopListLastInArea;
import com.oblaza.phoenixdartHK.menu1.ShopOnMap;
import com.oblaza.phoenixdartHK.menu1.StationList;
import com.oblaza.phoenixdartHK.menu1.StationOnMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop search: by keyword, down the area tree, through the subway, and one shop's page and map. */
public class ShopSearchTest extends AppTestBase {

	/** The texts of a view in each row of the list, headers and footers left out. */
	private static List<String> rows(ListView list, int textId) {
		// Each row's view is built fresh through getView with no view to recycle, so off-screen
		// rows are read too.
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// For example, an areas list with one header yields three names, even though its
			// adapter holds four items.
			if (a.getItemViewType(i) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) continue;
			TextView t = (TextView) a.getView(i, null, list).findViewById(textId);
			// A hidden distance reads as "(hidden)", so a test can tell a hidden view apart from
			// an empty one.
			rows.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(hidden)");
		}
		return rows;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** A tap on the row at this position of the list (a header counts). */
	private static void tapRow(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// The position is passed as it is, so in the area lists position 2 is the second data row,
		// Kowloon, because the header sits at position 0.
		list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
	}

	/** The search, opened from the map tab's search button. */
	private static SearchFront openSearch(Activity map) {
		// On the map tab, left_btn opens the search.
		map.findViewById(R.id.left_btn).performClick();
		return next(SearchFront.class);
	}

	/** The map tab with no fix yet (its "location off" message dismissed), and the search from it. */
	private static SearchFront openSearchWithNoLocation() {
		TabsActivity tabs = startApp();
		// Child tab 1 is the map tab, and tapping its layout opens it the way a user would.
		tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.layout_tab).performClick();
		settle();
		// With no location fix, opening the map shows a "location off" alert that must be closed
		// first.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		SearchFront search = openSearch(currentTab(tabs));
		// Without a location the search asks how to sort, and the negative button answers before
		// any list loads.
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.shop_info_shop_sort), shadowOf(sort).getMessage().toString());
		sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(search.isFinishing());
		return search;
	}

	@Test
	public void aKeywordFindsItsShopsByDistanceFromMeAndARowOpensTheShop() {
		SearchFront search = openSearch(openMapAtMyPlace(startApp()));
		ListView list = list(search);
		EditText keyword = (EditText) search.findViewById(R.id.edit_keyword_field);
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 20);
		// With a location known, no sort question is asked; the list loads by distance at once.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("Bullseye Bar Mong Kok", "Tungsten Tavern Mong Kok"), rows(list, R.id.txt_shop_name).subList(0, 2));
		// Distances under a kilometre are shown in metres, for example 88m.
		assertEquals("88m", rows(list, R.id.txt_distance).get(0));

		keyword.setText("Tsim Sha Tsui");
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 3);
		assertEquals(List.of("Triple Twenty Tsim Sha Tsui", "Checkout Club Tsim Sha Tsui", "Harbour Oche Tsim Sha Tsui"), rows(list, R.id.txt_shop_name));
		// Distances over a kilometre are shown in km to one decimal place, for example 2.4km.
		assertEquals(List.of("2.4km", "2.6km", "2.8km"), rows(list, R.id.txt_distance));

		// the keyboard's search key starts a new search too
		keyword.setText("darts");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action gives 7 shops, from Shanghai Street Darts first to Sai Kung
		// Pier Darts last.
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 7);
		assertEquals("Shanghai Street Darts", rows(list, R.id.txt_shop_name).get(0));
		assertEquals("Sai Kung Pier Darts", rows(list, R.id.txt_shop_name).get(6));

		// an empty keyword asks for it and keeps the list
		keyword.setText("");
		search.findViewById(R.id.btn_search).performClick();
		// An empty keyword only shows a toast, and the 7 rows from the last search stay.
		assertEquals(search.getString(R.string.shop_no_keyword), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(7, rows(list, R.id.txt_shop_name).size());

		tapRow(list, 1);
		assertEquals(9, next(DetailShop.class).getIntent().getIntExtra("SHOP_ID", 0));
	}

	@Test
	public void aSearchThatReplacesAPendingOneShowsNoneOfTheOldAnswer() throws InterruptedException {
		SearchFront search = openSearch(openMapAtMyPlace(startApp()));
		ListView list = list(search);
		EditText keyword = (EditText) search.findViewById(R.id.edit_keyword_field);
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 20);

		keyword.setText("darts");
		search.findViewById(R.id.btn_search).performClick();
		// its answer is back but not yet handled when the next search goes out
		while (requestUnderWay()) Thread.sleep(20);
		keyword.setText("Tsim Sha Tsui");
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list, R.id.txt_shop_name).contains("Triple Twenty Tsim Sha Tsui"));

		// Only the three Tsim Sha Tsui shops appear, so the late darts answer was dropped and not
		// merged or shown first.
		assertEquals(List.of("Triple Twenty Tsim Sha Tsui", "Checkout Club Tsim Sha Tsui", "Harbour Oche Tsim Sha Tsui"), rows(list, R.id.txt_shop_name));
	}

	@Test
	public void withNoLocationShopsComeByNameAndTheListPagesAsItScrolls() {
		SearchFront search = openSearchWithNoLocation();
		ListView list = list(search);
		// With no location, shops come sorted by name in pages of 20, and the distance view is
		// hidden.
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 20);
		assertEquals("Arrow Lounge Central", rows(list, R.id.txt_shop_name).get(0));
		assertEquals("(hidden)", rows(list, R.id.txt_distance).get(0));

		// Selecting the last position scrolls to the end, which asks for the next page.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list, R.id.txt_shop_name).size() == 22);
		// The second page adds 2 shops at indexes 20 and 21. Because it is shorter than 20, no
		// further page is asked for.
		assertEquals(List.of("Triple Twenty Tsim Sha Tsui", "Tungsten Tavern Mong Kok"), rows(list, R.id.txt_shop_name).subList(20, 22));
		// the last page was short: no more is asked for
		settle();
		assertEquals(22, rows(list, R.id.txt_shop_name).size());
	}

	@Test
	public void theAreaTreeLeadsDownToAnAreasShopsByNameWhileNoLocationIsKnown() {
		SearchFront search = openSearchWithNoLocation();
		search.findViewById(R.id.btn_tab2).performClick();
		ListView areas = list(search);
		// The area tab lists the three regions.
		waitFor(() -> rows(areas, R.id.txt_shop_name).size() == 3);
		assertEquals(List.of("Hong Kong Island", "Kowloon", "New Territories"), rows(areas, R.id.txt_shop_name));

		tapRow(areas, 2);
		ShopListInArea kowloon = next(ShopListInArea.class);
		assertEquals("Kowloon", ((TextView) kowloon.findViewById(R.id.txt_title)).getText().toString());
		waitFor(() -> rows(list(kowloon), R.id.txt_name).size() == 3);
		assertEquals(List.of("Mong Kok", "Tsim Sha Tsui", "Yau Ma Tei"), rows(list(kowloon), R.id.txt_name));

		tapRow(list(kowloon), 1);
		ShopListLastInArea tst = next(ShopListLastInArea.class);
		// Opening an area's shop list with no location asks the sort question again.
		assertEquals(tst.getString(R.string.shop_info_shop_sort), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView shops = list(tst);
		waitFor(() -> rows(shops, R.id.txt_shop_name).size() == 3);
		assertEquals(List.of("Checkout Club Tsim Sha Tsui", "Harbour Oche Tsim Sha Tsui", "Triple Twenty Tsim Sha Tsui"), rows(shops, R.id.txt_shop_name));
		assertEquals("(hidden)", rows(shops, R.id.txt_distance).get(0));

		// with no location the distance tab does nothing
		tst.findViewById(R.id.btn_tab2).performClick();
		settle();
		assertEquals("Checkout Club Tsim Sha Tsui", rows(shops, R.id.txt_shop_name).get(0));

		tapRow(shops, 2);
		// The shop list starts the detail screen with both SHOP_ID and SHOP_ADDRESS, so the
		// address is read from the intent.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(2, detail.getIntExtra("SHOP_ID", 0));
		assertEquals("8 Hankow Rd, Tsim Sha Tsui", detail.getStringExtra("SHOP_ADDRESS"));
	}

	@Test
	public void anAreasShopsComeByNameOrDistanceAndEachAnswerGoesToTheListOfItsSort() {
		openMapAtMyPlace(startApp());
		// The intent is built here with NAME and AREA_CODE, so the area list opens without going
		// down the tree.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopListLastInArea.class).putExtra("NAME", "Mong Kok").putExtra("AREA_CODE", "KLN-MK");
		ShopListLastInArea area = Robolectric.buildActivity(ShopListLastInArea.class, intent).setup().get();
		ListView shops = list(area);
		waitFor(() -> rows(shops, R.id.txt_shop_name).size() == 3);
		assertEquals(List.of("Bullseye Bar Mong Kok", "Flight Path Mong Kok", "Tungsten Tavern Mong Kok"), rows(shops, R.id.txt_shop_name));
		// The name tab comes first, so the distances are out of order: 88m, 333m, 135m.
		assertEquals(List.of("88m", "333m", "135m"), rows(shops, R.id.txt_distance));

		area.findViewById(R.id.btn_tab2).performClick();
		waitFor(() -> rows(shops, R.id.txt_shop_name).size() == 3);
		// The distance tab reorders the same three shops as 88m, 135m, 333m.
		assertEquals(List.of("Bullseye Bar Mong Kok", "Tungsten Tavern Mong Kok", "Flight Path Mong Kok"), rows(shops, R.id.txt_shop_name));

		// the distance list is asked for again, and the name tab is showing when its answer comes
		shadowOf(area).clickMenuItem(R.id.update);
		area.findViewById(R.id.btn_tab1).performClick();
		settle();
		assertEquals(List.of("Bullseye Bar Mong Kok", "Flight Path Mong Kok", "Tungsten Tavern Mong Kok"), rows(shops, R.id.txt_shop_name));
		area.findViewById(R.id.btn_tab2).performClick();
		// No wait is needed here: the distance answer was already handled during the settle above.
		assertEquals(List.of("Bullseye Bar Mong Kok", "Tungsten Tavern Mong Kok", "Flight Path Mong Kok"), rows(shops, R.id.txt_shop_name));
	}

	@Test
	public void theSubwayGoesFromAreaToLineToStationWhoseMapShowsTheShopsAroundIt() {
		SearchFront search = openSearchWithNoLocation();
		search.findViewById(R.id.btn_tab3).performClick();
		ListView areas = list(search);
		waitFor(() -> rows(areas, R.id.txt_shop_name).size() == 3);

		// With the header at position 0, position 3 is the third region, New Territories.
		tapRow(areas, 3);
		AreasListInSubway nt = next(AreasListInSubway.class);
		assertEquals("New Territories", ((TextView) nt.findViewById(R.id.txt_title)).getText().toString());
		waitFor(() -> rows(list(nt), R.id.txt_name).size() == 2);
		assertEquals(List.of("East Rail Line", "Tseung Kwan O Line"), rows(list(nt), R.id.txt_name));
		// Each line's sub-name shows its region.
		assertEquals(List.of("New Territories", "New Territories"), rows(list(nt), R.id.txt_sub_name));

		tapRow(list(nt), 0);
		LinesListInSubway eastRail = next(LinesListInSubway.class);
		waitFor(() -> rows(list(eastRail), R.id.txt_name).size() == 2);
		assertEquals(List.of("Sha Tin", "Tai Wai"), rows(list(eastRail), R.id.txt_name));
		// A station's sub-name shows its path as region > line.
		assertEquals("New Territories > East Rail Line", rows(list(eastRail), R.id.txt_sub_name).get(0));

		tapRow(list(eastRail), 0);
		StationOnMap station = next(StationOnMap.class);
		MapView map = mapView(station);
		assertEquals("Sha Tin", ((TextView) station.findViewById(R.id.txt_title)).getText().toString());
		waitFor(() -> overlayOf(map, "Cork Club Sha Tin") != null);
		// The map is centred on the tapped station's coordinates.
		assertEquals(point(22.3823, 114.1872), map.getMapCenter());
		// overlayOf finds the overlay that holds a named shop. Arrow Lounge Central shares its
		// overlay with Riverside Bar Sha Tin, which comes first in it.
		assertEquals("Riverside Bar Sha Tin", names(overlayOf(map, "Arrow Lounge Central")).get(0));
		// each kind's overlay stands once, however many shops it holds
		assertEquals(map.getOverlays().stream().distinct().count(), map.getOverlays().size());
	}

	@Test
	public void aStationSearchListsTheMatchingStationsAndOpensTheirMap() {
		SearchFront search = openSearchWithNoLocation();
		search.findViewById(R.id.btn_tab3).performClick();
		EditText keyword = (EditText) search.findViewById(R.id.edit_keyword_field);
		// The lower-case "sha" matches both Tsim Sha Tsui and Sha Tin, so the station match
		// ignores case.
		keyword.setText("sha");
		search.findViewById(R.id.btn_search).performClick();
		StationList stations = next(StationList.class);
		assertEquals("sha", ((TextView) stations.findViewById(R.id.txt_title)).getText().toString());
		waitFor(() -> rows(list(stations), R.id.txt_name).size() == 2);
		assertEquals(List.of("Tsim Sha Tsui", "Sha Tin"), rows(list(stations), R.id.txt_name));
		assertEquals(List.of("Kowloon > Tsuen Wan Line", "New Territories > East Rail Line"), rows(list(stations), R.id.txt_explain));

		// Position 0 opens Tsim Sha Tsui, so the station list has no header before its first row.
		tapRow(list(stations), 0);
		StationOnMap station = next(StationOnMap.class);
		waitFor(() -> overlayOf(mapView(station), "Triple Twenty Tsim Sha Tsui") != null);
		assertEquals(point(22.2975, 114.1722), mapView(station).getMapCenter());

		// a name that no station has: the list says there is no data
		keyword.setText("Zzz");
		search.findViewById(R.id.btn_search).performClick();
		StationList none = next(StationList.class);
		// No station matches, so the list's no-data footer shows and no rows are read.
		waitFor(() -> none.findViewById(R.id.footer_no_data).getVisibility() == View.VISIBLE);
		assertTrue(rows(list(none), R.id.txt_name).isEmpty());
	}

	@Test
	public void theShopPageShowsTheShopAndItsMapLinkShowsTheOneShop() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailShop.class).putExtra("SHOP_ID", 5);
		// The detail screen is built straight from an intent with SHOP_ID 5.
		DetailShop detail = Robolectric.buildActivity(DetailShop.class, intent).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.txt_title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("Double Top Wan Chai", title.getText().toString());
		WebView page = (WebView) detail.findViewById(R.id.webview);
		// The page's URL is WEB_SHOP_DETAIL with the shop id 5 appended.
		assertEquals(Webservice.WEB_SHOP_DETAIL + 5, shadowOf(page).getLastLoadedUrl());

		// a page link to shop 0 opens a shop page that asks for nothing
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "phoenixdart://show.home.shop/?shop_no=0");
		DetailShop none = next(DetailShop.class);
		settle();
		assertEquals("", ((TextView) none.findViewById(R.id.txt_title)).getText().toString());
		assertNull(shadowOf((WebView) none.findViewById(R.id.webview)).getLastLoadedUrl());

		// the page's map link
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "phoenixdart://shop.location.map"));
		ShopOnMap onMap = next(ShopOnMap.class);
		MapView map = mapView(onMap);
		assertEquals("Double Top Wan Chai", ((TextView) onMap.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(point(22.2772, 114.1733), map.getMapCenter());
		// The shop map holds exactly one overlay, and that overlay holds just this shop.
		assertEquals(1, map.getOverlays().size());
		assertEquals(List.of("Double Top Wan Chai"), names(overlayOf(map, "Double Top Wan Chai")));

		// its balloon has no detail button: this is the shop's own page already
		MapTest.tapAt(map, point(22.2772, 114.1733));
		ShopBalloonOverlayView balloon = MapTest.balloon(map);
		assertEquals("70 Lockhart Rd, Wan Chai", ((TextView) balloon.findViewById(R.id.txt_address)).getText().toString());
		assertEquals(View.GONE, balloon.findViewById(R.id.btn_detail).getVisibility());
	}
}
