package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import java.util.concurrent.Callable;

/** Following a member from the profile, the menu screen and the my-location screen (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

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
		member.location_time = System.currentTimeMillis() - 5 * 60 * 1000;
		FollowMeActivity follow = track(member);
		MapView map = (MapView) follow.findViewById(R.id.bmapView);
		GeoPoint at = LatLonUtil.fromWgs84ToBaidu(LatLonUtil.fromLatLngToGeoPoint(39.9087, 116.3975));
		assertEquals(at.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(map.getMaxZoomLevel() - 1, map.getZoomLevel(), 0);
		View pop = follow.findViewById(R.id.user_location_pop_view);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("北京市东城区东长安街", ((TextView) pop.findViewById(R.id.userAddressTv)).getText().toString());
		assertEquals("5分钟前", ((TextView) pop.findViewById(R.id.userLocationTimeTv)).getText().toString());
		assertEquals("妈妈", ((TextView) follow.findViewById(R.id.titleTv)).getText().toString());
	}

	@Test
	public void followingOneselfUsesTheOwnFixAndLooksUpTheAddress() throws Exception {
		User me = host.signIn();
		host.gps(39.9087, 116.3975);
		final FollowMeActivity follow = track(me);
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) follow.findViewById(R.id.userAddressTv)).getText().length() > 0;
			}
		});
		MapView map = (MapView) follow.findViewById(R.id.bmapView);
		GeoPoint at = LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude());
		assertEquals(at.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		assertEquals(FamilyApp.me.address, ((TextView) follow.findViewById(R.id.userAddressTv)).getText().toString());
		assertTrue(FamilyApp.me.location_time > 0);
	}

	@Test
	public void menuItemsOpenTheirScreensAndSignOutCachesTheFamily() throws Exception {
		User me = host.signIn();
		User member = new User();
		member.id = "member";
		FamilyApp.familyMember.add(member);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(host.app, MenuActivity.class)).setup().get();
		assertEquals(me.userName, ((TextView) menu.findViewById(R.id.nickNameTv)).getText().toString());
		menu.findViewById(R.id.menu_message).performClick();
		host.nextStarted(SOSActivity.class);
		menu.findViewById(R.id.menu_setting).performClick();
		host.nextStarted(SettingActivity.class);
		menu.findViewById(R.id.menu_fence_list).performClick();
		host.nextStarted(FenceListActivity.class);
		menu.findViewById(R.id.signoutBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());
		assertEquals("member", new MyFamilyDatabaseImpl(host.app).queryMyFriends(me.id).get(0).id);
	}

	@Test
	public void myLocationCentresTheMapOnTheFix() throws Exception {
		host.gps(39.9087, 116.3975);
		MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class, new Intent(host.app, MyLocationActivity.class)).setup().get();
		MapView map = (MapView) screen.findViewById(R.id.bmapView);
		GeoPoint at = LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude());
		assertEquals(at.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(at.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
	}
}
