/*
 * Robolectric tests of the news tab, the web tab and the two web-view screens against
 * StandInServer. Link handling is driven by calling the WebView client's shouldOverrideUrlLoading
 * through follow, and the result is read from the next started intent via HomeTest.nextIntent.
 * openTab clicks a tab and idles the main looper so that the tab's activity exists before it is
 * fetched. News tests seed extra items; the row counts show five existing items, so 20 added give
 * 25 rows.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.HomeTest.nextIntent;
import static com.oblaza.phoenixdartHK.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu1.DetailShop;
import com.oblaza.phoenixdartHK.menu1.ShopOnMap;
import com.oblaza.phoenixdartHK.menu2.Amenu2View;
import com.oblaza.phoenixdartHK.menu2.DetailNews;
import com.oblaza.phoenixdartHK.menu3.Amenu3View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The news tab (Amenu2View, DetailNews), the web tab (Amenu3View) and the two web screens. */
public class WebScreensTest extends AppTestBase {

	private static Activity openTab(TabsActivity tabs, int i) {
		tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.layout_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	private static String loaded(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** Follows a link in the page, as the WebView asks its client; true when the client took it. */
	private static boolean follow(Activity a, String url) {
		WebViewClient client = shadowOf(web(a)).getWebViewClient();
		return client.shouldOverrideUrlLoading(web(a), url);
	}

	private static int rows(ListView list) {
		// With 25 news items the adapter reports 26; an empty list gives 0.
		return list.getAdapter().getCount() - 1; // the loading footer
	}

	//==============================================================================================
	// News
	//==============================================================================================

	private static String subject(ListView list, int position) {
		// Builds a fresh row view through the adapter rather than reading visible children, so any
		// position can be read regardless of scrolling.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_subject)).getText().toString();
	}

	/**
	 * Twenty added plus five existing make 25: a first full page of 20, then the remaining 5 at
	 * offset 20, newest first, so News 35 is row 0 and News 16 is row 19. The right button empties
	 * the list at once and reloads from the start.
	 */
	@Test
	public void theNewsPagesByLimitAndOffsetAndARefreshStartsOver() {
		for (int i = 16; i <= 35; i++) StandInServer.addNews("News " + i, "Item " + i);
		Amenu2View news = (Amenu2View) openTab(startApp(), 2);
		ListView list = (ListView) news.findViewById(R.id.list);
		View footer = news.findViewById(R.id.footer_loading);

		// a full page of 20 leaves the footer up; once it shows, the next page follows at offset 20
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(25, rows(list));
		assertEquals("News 35", subject(list, 0));
		assertEquals("News 16", subject(list, 19));
		assertEquals("Rating update", subject(list, 20));
		assertEquals("Welcome to the dart app", subject(list, 24));

		news.findViewById(R.id.right_btn).performClick();
		assertEquals(0, rows(list));
		waitFor(() -> rows(list) == 25 && footer.getVisibility() == View.GONE);
		assertEquals("News 35", subject(list, 0));
	}

	/**
	 * Fifteen plus five is exactly 20, so the first page is full and a second one is requested and
	 * comes back empty; the 20 rows must stay and the no-data footer must stay hidden.
	 */
	@Test
	public void aLastPageThatIsExactlyFullKeepsItsRowsWhenTheNextComesBackEmpty() {
		for (int i = 16; i <= 30; i++) StandInServer.addNews("News " + i, "Item " + i);
		Amenu2View news = (Amenu2View) openTab(startApp(), 2);
		ListView list = (ListView) news.findViewById(R.id.list);

		waitFor(() -> news.findViewById(R.id.footer_loading).getVisibility() == View.GONE);
		assertEquals(20, rows(list));
		assertEquals(View.GONE, news.findViewById(R.id.footer_no_data).getVisibility());
	}

	/**
	 * The badge clears as soon as the tab opens. With the five default items in rows 0 to 4, row 5
	 * is the footer; row 1 opens news_id=14 in the browser with ACTION_VIEW.
	 */
	@Test
	public void openingTheTabHidesTheBadgeAndAnItemOpensItsLink() {
		TabsActivity tabs = startApp();
		View badge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.layout_news_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);

		Amenu2View news = (Amenu2View) openTab(tabs, 2);
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = (ListView) news.findViewById(R.id.list);
		waitFor(() -> rows(list) > 0);

		// the footer row opens nothing
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		assertNull(nextIntent());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(StandInServer.baseUrl() + "/v2/embed/news?news_id=14", browser.getDataString());
	}

	/**
	 * The screen appends device_type and client_version to the given URL. The client takes a tel:
	 * link and shows the number in a confirmation dialog, and the dial intent drops the dash, so
	 * 2300-0001 becomes tel:23000001.
	 */
	@Test
	public void detailNewsLoadsItsUrlAndHandsAPhoneNumberToTheDialer() {
		String url = StandInServer.baseUrl() + "/v2/embed/news?news_id=12";
		DetailNews detail = Robolectric.buildActivity(DetailNews.class,
				new Intent(RuntimeEnvironment.getApplication(), DetailNews.class).putExtra("URL", url)).setup().get();

		assertEquals(url + "&device_type=android&client_version=" + G.APP_VERSION, loaded(detail));
		assertTrue(follow(detail, "tel:2300-0001"));
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2300-0001", shadowOf(call).getMessage().toString());
		tap(call, DialogInterface.BUTTON_POSITIVE);
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:23000001", dial.getDataString());
	}

	//==============================================================================================
	// The web tab
	//==============================================================================================

	@Test
	public void theWebTabLoadsTheHomePageWithTheSessionKeyOnlyWhenLoggedOn() {
		// Logged out, the home page loads unchanged; logged in as bob, the key is appended with
		// "&", because MWEB_HOME already carries a query.
		assertEquals(Webservice.MWEB_HOME, loaded(openTab(startApp(), 3)));

		Activity web = openTab((TabsActivity) HomeTest.home("bob").getParent(), 3);
		assertEquals(Webservice.MWEB_HOME + "&session_key=" + G.session.session_key, loaded(web));
	}

	@Test
	public void theWebTabOpensLinksOfALoadedPageInTheNavigationView() {
		Amenu3View web = (Amenu3View) openTab(startApp(), 3);
		String link = StandInServer.baseUrl() + "/v2/embed/event?id=3";

		// while the first page loads, its redirects stay in the tab
		assertFalse(follow(web, link));
		assertNull(nextIntent());
		// follow returns false until a page has finished loading. After the client sees the home
		// page start and finish, the same link is taken and opened in MobileWebNaviView.
		WebViewClient client = shadowOf(web(web)).getWebViewClient();
		client.onPageStarted(web(web), Webservice.MWEB_HOME, null);
		client.onPageFinished(web(web), Webservice.MWEB_HOME);

		assertTrue(follow(web, link));
		MobileWebNaviView navi = next(MobileWebNaviView.class);
		assertEquals(link, loaded(navi));
	}

	/**
	 * A tel: link holding several comma-separated numbers gives a chooser, and item 1 dials the
	 * second number. A mailto: link becomes ACTION_SEND, with the address in EXTRA_EMAIL and the
	 * subject taken from the query.
	 */
	@Test
	public void theWebTabHandsPhoneNumbersAndMailToTheSystem() {
		Amenu3View web = (Amenu3View) openTab(startApp(), 3);

		follow(web, "tel:2300-0001,tel:2300-0002");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:23000002", nextIntent().getDataString());

		assertTrue(follow(web, "mailto:shop@darts.example?subject=Hello"));
		Intent mail = nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("shop@darts.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	//==============================================================================================
	// MobileWebNaviView and MobileWebSimpleView
	//==============================================================================================

	private static MobileWebNaviView navi(String url) {
		// buildActivity with setup runs the screen through create, start and resume with the URL
		// extra already in its intent.
		return Robolectric.buildActivity(MobileWebNaviView.class,
				new Intent(RuntimeEnvironment.getApplication(), MobileWebNaviView.class).putExtra("URL", url)).setup().get();
	}

	/**
	 * For shop.location.map the screen looks shop_no up on the server, hence the wait, then starts
	 * ShopOnMap with the shop's id, name, latitude and IS_NEW_SHOP set.
	 */
	@Test
	public void theNavigationViewOpensAShopOnTheMapFromTheServersShop() {
		MobileWebNaviView navi = navi(Webservice.WEB_SETTING_HELP);
		assertEquals(Webservice.WEB_SETTING_HELP, loaded(navi));

		assertTrue(follow(navi, "phoenixdart://shop.location.map?shop_no=3"));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

		Intent map = nextIntent();
		assertEquals(ShopOnMap.class.getName(), map.getComponent().getClassName());
		assertEquals(3, map.getIntExtra("SHOP_ID", 0));
		assertEquals("Percival Darts Causeway Bay", map.getStringExtra("SHOP_NAME"));
		assertEquals(22.2802, map.getDoubleExtra("LATITUDE", 0), 1e-6);
		assertTrue(map.getBooleanExtra("IS_NEW_SHOP", false));
	}

	/**
	 * show.home.shop opens DetailShop with the shop id. An ordinary http link is also taken (true)
	 * but loaded into the same WebView, and no activity is started.
	 */
	@Test
	public void theNavigationViewOpensTheHomeShopAndLoadsOtherLinksInPlace() {
		MobileWebNaviView navi = navi(Webservice.WEB_SETTING_HELP);

		follow(navi, "phoenixdart://show.home.shop/?shop_no=2");
		Intent shop = nextIntent();
		assertEquals(DetailShop.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("SHOP_ID", 0));

		String page = StandInServer.baseUrl() + "/v2/embed/shop?shop_id=2";
		assertTrue(follow(navi, page));
		assertEquals(page, loaded(navi));
		assertNull(nextIntent());
	}

	/**
	 * A single tel: number still needs the dialog's confirmation. The mailto body is URL-decoded,
	 * so See%20you arrives as "See you" in EXTRA_TEXT.
	 */
	@Test
	public void theNavigationViewHandsPhoneNumbersAndMailToTheSystem() {
		MobileWebNaviView navi = navi(Webservice.WEB_SETTING_HELP);

		follow(navi, "tel:2300-0003");
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:23000003", nextIntent().getDataString());

		follow(navi, "mailto:shop@darts.example?subject=Hi&body=See%20you");
		Intent mail = nextIntent();
		assertEquals("shop@darts.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The TITLE extra becomes txt_title, and the URL gets the same device_type and client_version
	 * suffix as in DetailNews. The home-shop, mailto and multi-number tel: links are routed as on
	 * the other web screens.
	 */
	@Test
	public void theSimpleViewShowsItsTitleLoadsItsPageAndRoutesItsLinks() {
		String url = Webservice.WEB_CARD_PROFILE + "RF1002";
		MobileWebSimpleView simple = Robolectric.buildActivity(MobileWebSimpleView.class,
				new Intent(RuntimeEnvironment.getApplication(), MobileWebSimpleView.class).putExtra("TITLE", "BOB").putExtra("URL", url)).setup().get();

		assertEquals("BOB", ((TextView) simple.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(url + "&device_type=android&client_version=" + G.APP_VERSION, loaded(simple));

		// a map link is not handled here
		assertTrue(follow(simple, "phoenixdart://shop.location.map?shop_no=3"));
		assertNull(nextIntent());
		follow(simple, "phoenixdart://show.home.shop/?shop_no=4");
		assertEquals(4, nextIntent().getIntExtra("SHOP_ID", 0));
		follow(simple, "mailto:shop@darts.example");
		assertEquals("shop@darts.example", nextIntent().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		follow(simple, "tel:2300-0004,tel:2300-0005");
		// Item 0 of the chooser dials the first of the two numbers, with the dash removed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("tel:23000004", nextIntent().getDataString());
	}
}
