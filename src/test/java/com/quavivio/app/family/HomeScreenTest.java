/*
 * Exercises the home screen under Robolectric: the family strip and map markers, popups for
 * members and nearby places, the side menu, my-location, share, back and exit, and the prompts
 * shown before sign-in. Most tests start from home(), which signs in, adds two Peer accounts on
 * the host's server and opens MainActivity only once the peers' state has settled. Helpers read
 * the map through its overlays and projection, tap it with synthetic touch events and poll views
 * with host.waitFor. Server data and address lookups arrive asynchronously, and the looper clock
 * is moved on by hand to trigger periodic refreshes.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.activity.LoginActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.NothingActivity;
import com.quavivio.app.family.activity.ProfileActivity;
import com.quavivio.app.family.activity.SettingActivity;
import com.quavivio.app.family.activity.WelcomeActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.map.bmap.FamilyOverlay;
import com.quavivio.app.family.map.bmap.FenceOverlay;
import com.quavivio.app.family.map.bmap.SingleTypePOIOverlay;
import com.quavivio.app.family.map.bmap.UserOverlayItem;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.service.OfflineMapFamilyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The home screen: family on the map, member list, nearby places, my location, share, exit, sign-in prompts (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private AppHost host;
	/**
	 * Set only by home(). tearDown checks mother alone because the two are always created
	 * together.
	 */
	private Peer mother, father;
	/**
	 * Set by open(). map is the activity's bmapView, used by every overlay, projection and tap
	 * helper.
	 */
	private MainActivity main;
	private MapView map;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		if (mother != null) {
			mother.close();
			father.close();
		}
		host.close();
	}

	/** Signed in with two peers: the mother online at a position, the father offline and never located. */
	private void home() throws Exception {
		host.signIn();
		mother = new Peer(host.server);
		father = new Peer(host.server);
		mother.account.userName = "妈妈";
		father.account.userName = "爸爸";
		// The father is added before the mother, so the strip order checked later, with the mother
		// before the father, must come from online status rather than insertion order.
		host.family(father, mother);
		mother.position(39.9140, 116.4110);
		// The mother creates the single fence that FenceOverlay must show.
		mother.get("/v1/family/build_efence?name=home&lat=39.91&lng=116.40&radius=500");
		// The father is closed after joining, so he stays a member but is offline and never
		// reports a position.
		father.close();
		// The screen opens only after the server sees both the mother's position and the father
		// offline, so its first load reflects both.
		host.waitFor("the peers' state", new Callable<Boolean>() {
			public Boolean call() {
				return mother.account.locationTime > 0 && !host.server.isOnline(father.account.id);
			}
		});
		open();
		// Four children: the own entry, the two members and the add button.
		host.waitFor("the family list", new Callable<Boolean>() {
			public Boolean call() {
				return strip().getChildCount() == 4;
			}
		});
	}

	private void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		map = (MapView) main.findViewById(R.id.bmapView);
	}

	private ViewGroup strip() {
		return (ViewGroup) main.findViewById(R.id.familyList);
	}

	private String name(int i) {
		return ((TextView) strip().getChildAt(i).findViewById(R.id.nameTv)).getText().toString();
	}

	/**
	 * Returns the first overlay of the given class in the map's overlay order, or null if there is
	 * none. Callers dereference the result directly.
	 */
	private <T extends Overlay> T overlay(Class<T> cls) {
		for (Overlay o : map.getOverlays()) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		return null;
	}

	/**
	 * Scans FamilyOverlay for the item whose user has the id, or returns null. Tests call it
	 * afresh rather than keep an item, because a refresh can replace the items.
	 */
	private UserOverlayItem marker(String id) {
		FamilyOverlay family = overlay(FamilyOverlay.class);
		for (int i = 0; i < family.size(); i++) {
			if (family.getItem(i).getUser().id.equals(id)) {
				return family.getItem(i);
			}
		}
		return null;
	}

	/** A finger put down and lifted on the map where the point is shown. */
	private void tap(GeoPoint point) {
		// Goes through the map's current projection, so the tap follows pans and zooms. The touch
		// lands 5 pixels above the point, with 50 ms between down and up.
		Point p = map.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	private TextView text(int id) {
		return (TextView) map.findViewById(id);
	}

	/**
	 * Polls until the view's text starts with the prefix. The prefix also labels the wait.
	 */
	private void waitText(final int id, final String prefix) throws Exception {
		host.waitFor(prefix, new Callable<Boolean>() {
			public Boolean call() {
				return text(id).getText().toString().startsWith(prefix);
			}
		});
	}

	@Test
	public void familyShowsOnlineFirstWithMarkersAndPopups() throws Exception {
		home();
		// The own entry comes first and shows FamilyApp.me.id, the online mother precedes the
		// offline father, and the add button closes the strip.
		assertEquals(FamilyApp.me.id, name(0));
		assertEquals("妈妈", name(1));
		assertEquals("爸爸", name(2));
		assertEquals(R.id.addBtn, strip().getChildAt(3).getId());
		// Three markers for the three family entries, and one fence from home().
		assertEquals(3, overlay(FamilyOverlay.class).size());
		assertEquals(1, overlay(FenceOverlay.class).size());

		// A fix is set before the mother is chosen, so her popup can show a distance, text
		// starting with 距离, once her address has loaded.
		host.gps(39.9087, 116.3975);
		strip().getChildAt(1).findViewById(R.id.userIv).performClick();
		waitText(R.id.userAddressTv, "北京市东城区");
		assertTrue(text(R.id.userLocationTimeTv).getText().toString().startsWith("距离"));
		((View) text(R.id.userAddressTv).getParent()).performClick();
		// Clicking the popup body starts a screen for result with request code 1003.
		assertEquals(1003, shadowOf(main).getNextStartedActivityForResult().requestCode);

		strip().getChildAt(2).findViewById(R.id.userIv).performClick();
		// The father was never located, so choosing him gives the 未定位 toast.
		assertEquals("未定位", ShadowToast.getTextOfLatestToast());
	}

	/** The member whose profile the popup opens. */
	private String popupOpens() {
		((View) text(R.id.userAddressTv).getParent()).performClick();
		// Reads the user from the CLICKED_USER extra of the screen the popup click started.
		return ((User) shadowOf(main).getNextStartedActivity().getSerializableExtra("com.quavivio.app.family.CLICKED_USER")).id;
	}

	@Test
	public void thePopupStaysWithTheChosenMemberAfterMapTapsAndRefreshes() throws Exception {
		home();
		strip().getChildAt(1).findViewById(R.id.userIv).performClick();
		// Tapping near the top-left corner and panning far away must not unbind the popup from the
		// mother. Choosing her again must still open her profile.
		tap(map.getProjection().fromPixels(10, 15));
		map.getController().setCenter(new GeoPoint(31237700, 121481500));
		strip().getChildAt(1).findViewById(R.id.userIv).performClick();
		assertEquals(mother.account.id, popupOpens());

		final UserOverlayItem shown = marker(mother.account.id);
		// Two minutes on the clock let the periodic family refresh run. Waiting for a new marker
		// object proves the overlay was rebuilt before the popup is checked again.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		host.waitFor("the refreshed family", new Callable<Boolean>() {
			public Boolean call() {
				return marker(mother.account.id) != shown;
			}
		});
		assertEquals(mother.account.id, popupOpens());
	}

	@Test
	public void fixesAndTrackingMoveTheMarkers() throws Exception {
		home();
		host.gps(39.9087, 116.3975);
		// The own marker must follow FamilyApp.me at once after the fix, compared as the truncated
		// E6 latitude.
		assertEquals((int) (FamilyApp.me.lat * 1e6), marker(FamilyApp.me.id).getPoint().getLatitudeE6());

		final int before = marker(mother.account.id).getPoint().getLatitudeE6();
		final double stored = mother.account.lat;
		mother.position(39.9200, 116.4200);
		// First waits for the server to hold the mother's new latitude, then moves the clock ten
		// seconds so the screen's next poll picks it up.
		host.waitFor("the server", new Callable<Boolean>() {
			public Boolean call() {
				return mother.account.lat != stored;
			}
		});
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		host.waitFor("the mother's new place", new Callable<Boolean>() {
			public Boolean call() {
				return marker(mother.account.id).getPoint().getLatitudeE6() != before;
			}
		});
		// The marker is looked up again after the move, and tapping it must open her popup with an
		// address and a distance.
		tap(marker(mother.account.id).getPoint());
		waitText(R.id.userAddressTv, "北京市");
		assertTrue(text(R.id.userLocationTimeTv).getText().toString().startsWith("距离"));
	}

	@Test
	public void menuListsTheFamilyAndOpensAProfile() throws Exception {
		home();
		main.findViewById(R.id.menuBtn).performClick();
		ListView list = (ListView) main.findViewById(R.id.list);
		assertTrue(list.isShown());
		// One row per family entry. Row 1 is the mother, matching the strip order, and opens her
		// profile for result.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
		assertEquals(1003, profile.requestCode);
		assertEquals(mother.account.id, ((User) profile.intent.getSerializableExtra("com.quavivio.app.family.CLICKED_USER")).id);
		main.openOptionsMenu();
		assertFalse(list.isShown());
	}

	@Test
	public void nearbyHospitalsAndPoliceWithTheirPopup() throws Exception {
		home();
		// The fix is placed slightly east of the other tests' point. The wait ends only once the
		// overlay's last item is a place whose name ends with 派出所.
		host.gps(39.9087, 116.4075);
		final SingleTypePOIOverlay pois = overlay(SingleTypePOIOverlay.class);
		host.waitFor("nearby places", new Callable<Boolean>() {
			public Boolean call() {
				return pois.size() > 0 && pois.getItem(pois.size() - 1).getPoi().name.endsWith("派出所");
			}
		});
		// Tapping the first place must show the popup holding phoneTv, titled with that place's
		// name.
		tap(pois.getItem(0).getPoint());
		TextView phone = text(R.id.phoneTv);
		assertTrue(((View) phone.getParent()).isShown());
		assertEquals(pois.getItem(0).getPoi().name, ((TextView) ((View) phone.getParent()).findViewById(R.id.nameTv)).getText());
	}

	@Test
	public void myLocationCentresOnTheOwnFix() throws Exception {
		home();
		// Before any fix the button only shows the 未定位 toast. After a fix and a far pan it must
		// recentre on the own truncated E6 position.
		main.findViewById(R.id.my_loc_iv).performClick();
		assertEquals("未定位", ShadowToast.getTextOfLatestToast());
		host.gps(39.9087, 116.3975);
		map.getController().setCenter(new GeoPoint(31237700, 121481500));
		main.findViewById(R.id.my_loc_iv).performClick();
		assertEquals((int) (FamilyApp.me.lat * 1e6), map.getMapCenter().getLatitudeE6());
		assertEquals((int) (FamilyApp.me.lng * 1e6), map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void shareOffersTheDownloadText() throws Exception {
		home();
		// Share goes through a chooser whose wrapped send intent carries text naming
		// FamilyCare.apk.
		main.findViewById(R.id.shareItem).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("FamilyCare.apk"));
	}

	@Test
	public void backGoesHomeOrExitsAfterTheDialog() throws Exception {
		home();
		// With background_switch on in the preferences named by the own id, back starts the
		// launcher and keeps the screen alive.
		main.getSharedPreferences(FamilyApp.me.id, 0).edit().putBoolean("background_switch", true).commit();
		main.onBackPressed();
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());

		main.getSharedPreferences(FamilyApp.me.id, 0).edit().putBoolean("background_switch", false).commit();
		// With the switch off, back asks for confirmation. Confirming finishes the screen, passes
		// through NothingActivity, which finishes too, and stops the two services in the order
		// checked below.
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出家人关爱?", shadowOf(exit).getTitle());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		NothingActivity nothing = host.follow(NothingActivity.class);
		assertTrue(nothing.isFinishing());
		assertEquals(OfflineMapFamilyService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(FamilyAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Exit keeps all three family entries in the database.
		assertEquals(3, new MyFamilyDatabaseImpl(host.app).queryMyFriends(FamilyApp.me.id).size());
		// the process lives on: a second launch reaches the home screen
		host.launch();
		final WelcomeActivity welcome = host.follow(WelcomeActivity.class);
		// The welcome screen must close by itself and hand over to MainActivity.
		host.waitFor("the welcome screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		host.follow(MainActivity.class);
	}

	@Test
	public void withoutUserTheActionsAskToSignInAndReloadAfter() throws Exception {
		// Opened without sign-in: SOS and check-in are hidden. Each guarded action asks the
		// sign-in question, and confirming it starts LoginActivity for result with request code
		// 1002.
		open();
		assertEquals(View.GONE, main.findViewById(R.id.sos_btn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.checkInBtn).getVisibility());
		for (int id : new int[] { R.id.messageItem, R.id.addBtn, R.id.fencesItem, R.id.settingItem }) {
			main.findViewById(id).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您尚未登录，是否现在登录？", shadowOf(ask).getMessage());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			assertEquals(1002, login.requestCode);
		}
		// Signing in and then delivering RESULT_OK for the login request reloads the screen. SOS
		// appears, the settings screen is started for result and the strip settles at two
		// children, since no members were added.
		host.signIn();
		shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sos_btn).getVisibility());
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
		host.waitFor("the family list", new Callable<Boolean>() {
			public Boolean call() {
				return strip().getChildCount() == 2;
			}
		});
	}
}
