/*
 * Drives the follow-me, menu and my-location screens under Robolectric, using an AppHost built for
 * each test and, where a live member is needed, a Peer account on the host's server. Each
 * follow-me case goes through the profile screen's track button, so the real launch intent is
 * exercised. Map centres are checked against LatLonUtil conversions of the same coordinates rather
 * than against fixed E6 values. The walking case reads the drawn map back as pixels to prove the
 * follow line grows.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.activity.FenceListActivity;
import com.quavivio.app.family.activity.FollowMeActivity;
import com.quavivio.app.family.activity.MenuActivity;
import com.quavivio.app.family.activity.MyLocationActivity;
import com.quavivio.app.family.activity.ProfileActivity;
import com.quavivio.app.family.activity.SOSActivity;
import com.quavivio.app.family.activity.SettingActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.map.bmap.MyLocationOverlay;
import com.quavivio.app.family.util.LatLonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Following a member from the profile, the menu screen and the my-location screen (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {
	/**
	 * Created anew before every test and closed after it. Supplies the application, the server and
	 * the sign-in, fix and screen-following helpers the tests call.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Opens the profile screen with the user in the CLICKED_USER extra and presses its track
	 * button. It then asks host.follow for the FollowMeActivity that press started, so the
	 * profile-to-follow hand-off is part of every follow test.
	 */
	private FollowMeActivity track(User user) {
		Intent profile = new Intent(host.app, ProfileActivity.class).putExtra("com.quavivio.app.family.CLICKED_USER", user);
		Robolectric.buildActivity(ProfileActivity.class, profile).setup().get().findViewById(R.id.track_button).performClick();
		return host.follow(FollowMeActivity.class);
	}

	@Test
	public void trackButtonShowsTheMemberWithAddressAndTime() throws Exception {
		host.signIn();
		User member = new User();
		member.id = "member";
		member.userName = "妈妈";
		member.lat = 39.9087;
		member.lng = 116.3975;
		member.address = "北京市东城区东长安街";
		// Set five minutes before now, which the time text below must render as 5分钟前.
		member.location_time = System.currentTimeMillis() - 5 * 60 * 1000;
		FollowMeActivity follow = track(member);
		MapView map = (MapView) follow.findViewById(R.id.bmapView);
		// The expected centre passes the plain GeoPoint through fromWgs84ToBaidu, so the screen
		// must apply the same conversion to a member's stored position. Only latitude is compared.
		GeoPoint at = LatLonUtil.fromWgs84ToBaidu(LatLonUtil.fromLatLngToGeoPoint(39.9087, 116.3975));
		assertEquals(at.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		// Zoom must sit exactly one level below the map's maximum, compared with zero tolerance.
		assertEquals(map.getMaxZoomLevel() - 1, map.getZoomLevel(), 0);
		View pop = follow.findViewById(R.id.user_location_pop_view);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("北京市东城区东长安街", ((TextView) pop.findViewById(R.id.userAddressTv)).getText().toString());
		assertEquals("5分钟前", ((TextView) pop.findViewById(R.id.userLocationTimeTv)).getText().toString());
		assertEquals("妈妈", ((TextView) follow.findViewById(R.id.titleTv)).getText().toString());
	}

	/** Pixels of the follow line's colour (0, 0x99, 0xcc) on the drawn map. */
	private int linePixels(MapView map) {
		// Renders the whole map view into an off-screen ARGB bitmap so the overlays' drawing can
		// be inspected. This depends on the native graphics mode the walking test declares.
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(screen));
		// Only exact, fully opaque matches count, so blended edge pixels are ignored. Callers only
		// need the count to grow, not to reach a set figure.
		int n = 0;
		for (int x = 0; x < screen.getWidth(); x++)
			for (int y = 0; y < screen.getHeight(); y++)
				n += screen.getPixel(x, y) == 0xff0099cc ? 1 : 0;
		return n;
	}

	/**
	 * Native graphics mode makes the map really paint into the bitmap that linePixels reads.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void followingAMemberWhoWalksMovesTheMarkerAndTheLineGrows() throws Exception {
		host.signIn();
		final Peer peer = new Peer(host.server);
		host.family(peer);
		peer.position(39.9087, 116.3975);
		// The peer's position report is asynchronous. Waiting until its account holds a location
		// time keeps the member below from copying an unset position.
		host.waitFor("the member's position", new Callable<Boolean>() {
			public Boolean call() {
				return peer.account.locationTime > 0;
			}
		});
		User member = new User();
		member.id = peer.account.id;
		member.lat = peer.account.lat;
		member.lng = peer.account.lng;
		MapView map = (MapView) track(member).findViewById(R.id.bmapView);
		// Overlay index 1 is taken as the member's marker overlay, and its first item's point is
		// kept. The same GeoPoint object is polled later, so the test needs the screen to move
		// that point in place rather than replace it.
		final GeoPoint marker = ((ItemizedOverlay<?>) map.getOverlays().get(1)).getItem(0).getPoint();
		int line = linePixels(map);
		for (int i = 1; i <= 2; i++) {
			// the member walks north; the screen asks every 10 s (the clock is moved on)
			final int lat = (int) ((39.9087 + i * 0.0003) * 1E6);
			peer.position(lat / 1E6, 116.3975);
			host.waitFor("the marker at the new position", new Callable<Boolean>() {
				public Boolean call() {
					// Moves the main looper's clock ten seconds per poll so the screen's periodic
					// request fires without real waiting. The tolerance of under 10 E6 units
					// absorbs rounding, and 116397500 is the unchanged longitude in E6.
					ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
					return Math.abs(marker.getLatitudeE6() - lat) < 10 && Math.abs(marker.getLongitudeE6() - 116397500) < 10;
				}
			});
			// The line must gain matching pixels after each move, and the new count becomes the
			// baseline for the next step.
			assertTrue(linePixels(map) > line);
			line = linePixels(map);
		}
	}

	@Test
	public void followingOneselfUsesTheOwnFixAndLooksUpTheAddress() throws Exception {
		// The signed-in user follows themself, so the screen must use the fix set by host.gps and
		// look up the address itself.
		User me = host.signIn();
		host.gps(39.9087, 116.3975);
		final FollowMeActivity follow = track(me);
		// The address arrives asynchronously, so the test waits for any non-empty text before
		// comparing it with FamilyApp.me.address.
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) follow.findViewById(R.id.userAddressTv)).getText().length() > 0;
			}
		});
		MapView map = (MapView) follow.findViewById(R.id.bmapView);
		// Unlike the member case, the expected centre is not passed through fromWgs84ToBaidu. Only
		// longitude is compared.
		GeoPoint at = LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude());
		assertEquals(at.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		assertEquals(FamilyApp.me.address, ((TextView) follow.findViewById(R.id.userAddressTv)).getText().toString());
		// Following oneself must also stamp the own user's location time.
		assertTrue(FamilyApp.me.location_time > 0);
	}

	@Test
	public void menuItemsOpenTheirScreensAndSignOutCachesTheFamily() throws Exception {
		User me = host.signIn();
		User member = new User();
		member.id = "member";
		// Puts one member in the in-memory family so sign-out has something to store.
		FamilyApp.familyMember.add(member);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(host.app, MenuActivity.class)).setup().get();
		assertEquals(me.userName, ((TextView) menu.findViewById(R.id.nickNameTv)).getText().toString());
		// Each click is checked against the next started screen before the following click.
		menu.findViewById(R.id.menu_message).performClick();
		host.nextStarted(SOSActivity.class);
		menu.findViewById(R.id.menu_setting).performClick();
		host.nextStarted(SettingActivity.class);
		menu.findViewById(R.id.menu_fence_list).performClick();
		host.nextStarted(FenceListActivity.class);
		// Sign-out must finish the menu with RESULT_OK and leave the member stored under the own
		// id, read back through a fresh database object.
		menu.findViewById(R.id.signoutBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());
		assertEquals("member", new MyFamilyDatabaseImpl(host.app).queryMyFriends(me.id).get(0).id);
	}

	@Test
	public void myLocationCentresTheMapOnTheFix() throws Exception {
		// No sign-in here. The screen is built with only a device fix, and its map centre must
		// equal that fix with no Baidu conversion, with a MyLocationOverlay first among the
		// overlays.
		host.gps(39.9087, 116.3975);
		MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class, new Intent(host.app, MyLocationActivity.class)).setup().get();
		MapView map = (MapView) screen.findViewById(R.id.bmapView);
		GeoPoint at = LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude());
		assertEquals(at.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(at.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
	}
}
