package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.host.ShadowActivityGroupReal;
import com.oblaza.phoenixdartHK.host.ShadowActivityParent;
import com.oblaza.phoenixdartHK.host.ShadowLocationManagerShared;
import com.oblaza.phoenixdartHK.host.ShadowSdkSandboxActivityAuthority;
import com.oblaza.phoenixdartHK.host.ShadowTabActivityReal;
import com.oblaza.phoenixdartHK.host.ShadowTabHostReal;
import com.oblaza.phoenixdartHK.host.ShadowTabSpecReal;
import com.oblaza.phoenixdartHK.menu4.LoginView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.socket.SocketIO;
import standin.StandInServer;

/**
 * The host's set-up for every test: the stand-in server on loopback, and Robolectric with the
 * framework's own tab classes. G's state is reset before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowActivityParent.class, ShadowTabActivityReal.class, ShadowActivityGroupReal.class, ShadowTabHostReal.class,
		ShadowTabSpecReal.class, ShadowSdkSandboxActivityAuthority.class, ShadowLocationManagerShared.class})
public abstract class AppTestBase {
	// every chat socket that the app opened during a test
	private static final Set<SocketIO> SOCKETS = new HashSet<SocketIO>();

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Before
	public void freshProcess() {
		StandInServer.reset();
		// The host plays the app's raw sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		G.session = new Session();
		G.profile = null;
		G.badge = new NotificationsCount();
		G.reg_id = "";
		G.mActivity = null;
		G.mDlgAct = null;
		G.isPushNoti = 0;
		G.isLogout = false;
		G.isJustLogin = false;
		G.isFriendsViewLive = false;
		G.isChatViewLive = false;
		G.now_chaating_channel_id = 0;
		G.needRefreshFriendsTab1 = false;
		G.needRefreshFriendsTab2 = false;
		G.needRefreshFriendsTab3 = false;
		G.isUpdatedReturnFromChatView = false;
		G.readNoReturnFromChatView = 0;
		G.isJustFriendView = false;
		G.isPopupDialogFriendsRecommend = false;
		G.latitude = 0;
		G.longitude = 0;
		G.shop_search_conditions = 15;
		G.mHome = null;
		G.is_need_iap = false;
	}

	/**
	 * Lets the requests that a test left under way come back here, not in the next test, and
	 * closes the chat sockets, as the end of the process would.
	 */
	@After
	public void requestsDone() {
		waitFor(() -> !requestUnderWay());
		for (SocketIO socket : SOCKETS) socket.disconnect();
		SOCKETS.clear();
	}

	/** Whether a request's thread is still running; its answer, once back, waits on the main looper. */
	public static boolean requestUnderWay() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith(".WebAccessTask")));
	}

	/** Idles the main looper until the condition holds, as a user would wait for the answer. */
	public static void waitFor(BooleanSupplier condition) {
		if (G.socket != null) SOCKETS.add(G.socket);
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the requests under way come back and be handled, for a condition that can't be waited on. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The next activity that the app started, built and shown as the system would. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the app from its launcher screen and waits until StartView hands on to TabsActivity. */
	public static TabsActivity startApp() {
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		waitFor(start::isFinishing);
		return next(TabsActivity.class);
	}

	/** Logs in from the home tab, as a user taps it while logged out and types the id and password. */
	public static TabsActivity login(String id, String password) {
		return login(startApp(), id, password);
	}

	public static TabsActivity login(TabsActivity tabs, String id, String password) {
		tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.layout_tab).performClick();
		LoginView login = next(LoginView.class);
		((EditText) login.findViewById(R.id.edit_id)).setText(id);
		((EditText) login.findViewById(R.id.edit_passwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		return tabs;
	}
}
