/*
 * Covers the app's safety fences from screen to server: listing and removing, creating, viewing
 * and setting per-member alarms, modifying, and the alarms raised when the user crosses a fence.
 * Each test starts from a signed-in user with one peer in the same family; the fence helper builds
 * a fence on the server as that user and adds it to FamilyApp.fenceList, while flag registers the
 * user's alarm flags in FamilyApp.fenceListForMe as the service would. walk feeds GPS fixes 6 s
 * apart along longitude 116.40, so IN (the fence's own latitude) and OUT (0.01 degrees, about 1.1
 * km, north) fall inside and outside a 200 m fence.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.activity.AddFenceActivity;
import com.quavivio.app.family.activity.CheckInActivity;
import com.quavivio.app.family.activity.FenceListActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.ModifyFenceActivity;
import com.quavivio.app.family.activity.ViewFenceActivity;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.FenceFlag;
import com.quavivio.app.family.bean.FenceMember;
import com.quavivio.app.family.parse.PushMessageJSONResp;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.util.LatLonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Safety fences: list and remove, create, view and apply per member, modify, and the alarm on crossing (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class FenceTest {
	private AppHost host;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn();
		peer = new Peer(host.server);
		host.family(peer);
	}

	@After
	public void tearDown() {
		peer.close();
		host.close();
	}

	@Test
	public void listShowsTheFencesAndLongPressRemovesOne() throws Exception {
		fence("School", 39.90, 116.40, 500);
		FenceListActivity list = Robolectric.buildActivity(FenceListActivity.class).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list);
		// Idling lets the grid lay out its children before they are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(2, grid.getChildCount());
		assertEquals("School", ((TextView) grid.getChildAt(0).findViewById(R.id.content)).getText().toString());
		grid.getChildAt(0).findViewById(R.id.content).performLongClick();
		// The long press opens a confirmation dialog; the removal only happens after its positive
		// button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the removal", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.fenceList.isEmpty();
			}
		});
		// The fence is gone from the server's family as well as from the app's list.
		assertTrue(host.server.users.get(FamilyApp.me.id).family.fences.isEmpty());
	}

	@Test
	public void addFenceChecksTheNameAndCreatesItAtTheSearchedPlace() throws Exception {
		FenceListActivity list = Robolectric.buildActivity(FenceListActivity.class).setup().get();
		list.findViewById(R.id.addBtn).performClick();
		Intent started = host.nextStarted(AddFenceActivity.class);
		final AddFenceActivity add = Robolectric.buildActivity(AddFenceActivity.class, started).setup().get();
		// Submitting with no name must stop at the toast before any request is made.
		add.findViewById(R.id.submit_button).performClick();
		assertEquals("安全区域名称不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.fenceName)).setText("学校");
		EditText address = (EditText) add.findViewById(R.id.fenceAddress);
		address.setText("故宫博物院");
		// Triggering the search action on the address field makes the screen look up the typed
		// place, which gives the fence its centre.
		address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
		// radio3 is the button the assertion below expects to give a 2000 m radius.
		add.findViewById(R.id.radio3).performClick();
		add.findViewById(R.id.submit_button).performClick();
		host.waitFor("the new fence", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		FamilyServer.Fence created = host.server.users.get(FamilyApp.me.id).family.fences.get(0);
		assertEquals("学校", created.name);
		assertEquals(2000, created.radius);
		// The server stores WGS-84, so the stored centre is converted to Baidu coordinates before
		// comparing it with the searched place's latitude.
		GeoPoint shown = LatLonUtil.fromWgs84ToBaidu(created.lat, created.lng);
		assertEquals(39.924091, shown.getLatitudeE6() / 1E6, 0.0001);
		assertEquals(created.id, FamilyApp.fenceList.get(0).id);
		// Delivering RESULT_OK to the list screen makes it refresh, and its adapter then counts
		// two entries.
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(2, ((GridView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void homeMapShowsTheFenceWhosePopupOpensIt() throws Exception {
		Fence fence = fence("School", 39.90, 116.40, 500);
		// the home screen loads the family's fences itself
		FamilyApp.fenceList.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final MapView map = (MapView) main.findViewById(R.id.bmapView);
		host.waitFor("the family's fences", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.fenceList.size() == 1;
			}
		});
		GeoPoint at = LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
		// Centring the map on the fence puts its marker inside the view, so its pixel position can
		// be computed.
		map.getController().setCenter(at);
		ShadowLooper.idleMainLooper();
		Point p = map.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		// The tap lands 5 px above the marker's anchor point, over the marker itself.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		assertEquals("半径:500米", ((TextView) map.findViewById(R.id.radiusTv)).getText().toString());
		// Clicking the popup must open ViewFenceActivity for the same fence.
		map.findViewById(R.id.pop_content).performClick();
		Intent view = host.nextStarted(ViewFenceActivity.class);
		assertEquals(fence.id, ((Fence) view.getSerializableExtra("FENCE")).id);
	}

	@Test
	public void viewFenceListsTheMembersAndAppliesTheirAlarms() throws Exception {
		fence("School", 39.90, 116.40, 500);
		// A fix makes the service connect, so pushes caused by the alarm changes can reach the
		// app.
		host.gps(39.95, 116.30);
		host.waitFor("the app's socket", new Callable<Boolean>() {
			public Boolean call() {
				return host.server.isOnline(FamilyApp.me.id);
			}
		});
		FenceListActivity list = Robolectric.buildActivity(FenceListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		((GridView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.content).performClick();
		ViewFenceActivity view = host.follow(ViewFenceActivity.class);
		final ListView members = (ListView) view.findViewById(R.id.list);
		host.waitFor("the members", new Callable<Boolean>() {
			public Boolean call() {
				return members.getChildCount() == 2;
			}
		});
		assertEquals(FamilyApp.me.userName, ((TextView) members.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// Entry alarm on for the user in the first row and exit alarm on for the peer in the
		// second.
		members.getChildAt(0).findViewById(R.id.inSos).performClick();
		members.getChildAt(1).findViewById(R.id.outSos).performClick();
		final FamilyServer.Fence stored = host.server.users.get(FamilyApp.me.id).family.fences.get(0);
		host.waitFor("the peer's exit alarm stored, my fences reloaded on the push", new Callable<Boolean>() {
			public Boolean call() {
				// The server keeps the peer's flags and the app reloads its own fence flags, which
				// must show the user's entry alarm on.
				return stored.flags.containsKey(peer.account.id) && FamilyApp.fenceListForMe.size() == 1
						&& FamilyApp.fenceListForMe.get(0).sosIn;
			}
		});
		// Index 0 holds the entry alarm, left off for the peer, and index 1 the exit alarm, which
		// was turned on.
		assertEquals(0, stored.flags.get(peer.account.id)[0]);
		assertEquals(1, stored.flags.get(peer.account.id)[1]);
	}

	@Test
	public void fenceNameWithSignsIsStoredWhole() throws Exception {
		final FamilyServer.Family family = host.server.users.get(FamilyApp.me.id).family;
		// & and # delimit parts of a URL, so the name arriving whole at the server shows it
		// survived the request intact.
		host.service.createFence(0, "", "Park & Lake #1", 39.90, 116.40, 500);
		host.waitFor("the new fence", new Callable<Boolean>() {
			public Boolean call() {
				return !family.fences.isEmpty();
			}
		});
		assertEquals("Park & Lake #1", family.fences.get(0).name);
	}

	@Test
	public void modifyFenceMovesItToMyPlaceWithTheNewNameAndRadius() throws Exception {
		Fence fence = fence("School", 39.90, 116.40, 500);
		// This fix becomes the user's place that my_place_button moves the fence to.
		host.gps(39.95, 116.30);
		Intent intent = new Intent(host.app, ViewFenceActivity.class).putExtra("FENCE", fence).putExtra("POSITION", 0);
		ViewFenceActivity view = Robolectric.buildActivity(ViewFenceActivity.class, intent).setup().get();
		view.findViewById(R.id.submit_button).performClick();
		Intent started = host.nextStarted(ModifyFenceActivity.class);
		final ModifyFenceActivity modify = Robolectric.buildActivity(ModifyFenceActivity.class, started).setup().get();
		modify.findViewById(R.id.my_place_button).performClick();
		((EditText) modify.findViewById(R.id.fenceName)).setText("Park");
		// radio0 is the button the assertion below expects to give a 200 m radius.
		modify.findViewById(R.id.radio0).performClick();
		modify.findViewById(R.id.submit_button).performClick();
		host.waitFor("the change", new Callable<Boolean>() {
			public Boolean call() {
				return modify.isFinishing();
			}
		});
		FamilyServer.Fence stored = host.server.users.get(FamilyApp.me.id).family.fences.get(0);
		assertEquals("Park", stored.name);
		assertEquals(200, stored.radius);
		assertEquals(39.95, stored.lat, 0.0001);
		assertEquals("Park", FamilyApp.fenceList.get(0).name);
		// The modify screen's own result intent is handed back to the view screen, which must
		// recentre its map on the moved fence.
		shadowOf(view).receiveResult(started, Activity.RESULT_OK, shadowOf(modify).getResultIntent());
		GeoPoint centre = ((MapView) view.findViewById(R.id.bmapView)).getMapCenter();
		assertEquals(LatLonUtil.fromWgs84ToBaidu(stored.lat, stored.lng).getLatitudeE6(), centre.getLatitudeE6());
	}

	@Test
	public void walkingInAndOutAlarmsTheFamilyOnTheSixthCount() throws Exception {
		// The fence is centred on IN with a 200 m radius, and both alarms are on for the user.
		FenceFlag flag = flag(fence("School", IN, 116.40, 200));
		// Four outside fixes followed by two inside ones leave the entry count at 5, still short
		// of an alarm.
		walk(OUT, OUT + 0.001, OUT + 0.002, OUT + 0.003, IN, IN + 0.0001);
		assertEquals(5, flag.inCheckCount);
		// 0.0002 degrees is about 22 m, still inside; this sixth fix raises the entry toast and
		// the alarm.
		walk(IN + 0.0002);
		assertEquals("进入安全区域", ShadowToast.getTextOfLatestToast());
		alarmAtThePeer(5);
		assertTrue(host.server.alarms.get(0).content.endsWith("进入安全区域School"));
		// After the entry, two more inside fixes and two outside ones bring the exit count to 5.
		walk(IN + 0.0003, IN + 0.0004, OUT, OUT + 0.001);
		assertEquals(5, flag.outCheckCount);
		// The next outside fix raises the exit alarm, which the server records with type 6.
		walk(OUT + 0.002);
		assertEquals("出安全区域", ShadowToast.getTextOfLatestToast());
		alarmAtThePeer(6);
		assertEquals(6, host.server.alarms.get(1).type);
	}

	@Test
	public void noiseAndSteppingBackOutCancelTheEntry() throws Exception {
		FenceFlag flag = flag(fence("School", IN, 116.40, 200));
		// Only the entry alarm is on, so any toast in this test would come from an entry.
		flag.sosOut = false;
		// A single inside fix after two outside ones leaves the entry count at 0.
		walk(OUT, OUT + 0.001, IN);
		assertEquals(0, flag.inCheckCount);
		// After four outside fixes one inside fix passes the entry check, and with the inside fix
		// before it the count reaches 4.
		walk(IN + 0.0001, OUT, OUT + 0.001, OUT + 0.002, OUT + 0.003, IN + 0.0002);
		assertTrue(flag.passInCheck);
		assertEquals(4, flag.inCheckCount);
		// One outside fix before the count is complete resets it to 0.
		walk(OUT);
		assertEquals(0, flag.inCheckCount);
		walk(IN + 0.0003, IN + 0.0004, IN + 0.0005);
		// The three inside fixes that follow do not complete an entry, so no toast has been shown
		// at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aFenceAlarmFromTheFamilyShowsCheckIn() throws Exception {
		Fence fence = fence("School", IN, 116.40, 200);
		host.gps(IN, 116.40);
		host.waitFor("the app's socket", new Callable<Boolean>() {
			public Boolean call() {
				return host.server.isOnline(FamilyApp.me.id);
			}
		});
		// The alarm names the fence by id, so the app can show the fence's name with the sender's
		// name.
		peer.get("/v1/family/send_alarm?lat=" + IN + "&lng=116.40&alarm_info=6&source=11&efence_id=" + fence.id);
		host.waitFor("the alarm screen", new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent queued, so follow can still find it
				// below.
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		CheckInActivity shown = host.follow(CheckInActivity.class);
		assertEquals("安全区域报警", ((TextView) shown.findViewById(R.id.titleTv)).getText().toString());
		assertEquals(peer.account.userName + "离开安全区域School", ((TextView) shown.findViewById(R.id.nameTv)).getText().toString());
	}

	@Test
	public void scrollingTheMembersKeepsEachOnesAlarms() throws Exception {
		Fence fence = fence("School", 39.90, 116.40, 500);
		FamilyServer.Fence stored = host.server.users.get(FamilyApp.me.id).family.fences.get(0);
		// six more members, each with both alarms on; the user and the peer have none
		for (int i = 0; i < 6; i++) {
			FamilyServer.Account member = host.server.register("Android");
			Peer.get(FamilyApp.me.id, "/v1/family/add_member?memberId=" + member.id);
			for (FamilyServer.Invite invite : host.server.invites.values()) {
				if (invite.to == member) {
					Peer.get(member.id, "/v1/family/agree_add_member?msgId=" + invite.id);
				}
			}
			// The six new members get both alarms on in the server's flags, which the screen
			// loads.
			stored.flags.put(member.id, new int[] { 1, 1 });
		}
		Intent intent = new Intent(host.app, ViewFenceActivity.class).putExtra("FENCE", fence).putExtra("POSITION", 0);
		ViewFenceActivity view = Robolectric.buildActivity(ViewFenceActivity.class, intent).setup().get();
		final ListView members = (ListView) view.findViewById(R.id.list);
		host.waitFor("the members", new Callable<Boolean>() {
			public Boolean call() {
				return members.getAdapter().getCount() == 8 && members.getChildCount() > 0;
			}
		});
		// Scrolling a third of the height at a time, at most ten times, until the last row is
		// shown, so ListView recycles row views along the way.
		for (int i = 0; i < 10 && members.getLastVisiblePosition() < 7; i++) {
			members.scrollListBy(members.getHeight() / 3);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(7, members.getLastVisiblePosition());
		for (int i = 0; i < 8; i++) {
			FenceMember m = (FenceMember) members.getAdapter().getItem(i);
			// The alarms are expected on for exactly the six new members, so state from one row
			// must not leak into another row that reuses its view.
			boolean alarms = !m.user.id.equals(FamilyApp.me.id) && !m.user.id.equals(peer.account.id);
			assertEquals(m.user.id, alarms, m.sosIn);
			assertEquals(m.user.id, alarms, m.sosOut);
		}
	}

	@Test
	public void viewFenceKeepsItsZoomWhenTheUserComesBack() throws Exception {
		Fence fence = fence("School", 39.90, 116.40, 500);
		Intent intent = new Intent(host.app, ViewFenceActivity.class).putExtra("FENCE", fence).putExtra("POSITION", 0);
		ActivityController<ViewFenceActivity> view = Robolectric.buildActivity(ViewFenceActivity.class, intent).setup();
		MapView map = (MapView) view.get().findViewById(R.id.bmapView);
		map.getController().setZoom(18);
		// The full pause-to-resume cycle of leaving and returning must not reset the zoom set
		// before it.
		view.pause().stop().restart().start().resume();
		assertEquals(18, map.getZoomLevel(), 0);
	}

	@Test
	public void modifyFenceKeepsARadiusThatNoButtonShows() throws Exception {
		// A radius of 300 matches no radius button, so submitting without touching one must keep
		// it.
		Fence fence = fence("School", 39.90, 116.40, 300);
		Intent intent = new Intent(host.app, ModifyFenceActivity.class).putExtra("FENCE", fence);
		final ModifyFenceActivity modify = Robolectric.buildActivity(ModifyFenceActivity.class, intent).setup().get();
		((EditText) modify.findViewById(R.id.fenceName)).setText("Park");
		modify.findViewById(R.id.submit_button).performClick();
		host.waitFor("the change", new Callable<Boolean>() {
			public Boolean call() {
				return modify.isFinishing();
			}
		});
		FamilyServer.Fence stored = host.server.users.get(FamilyApp.me.id).family.fences.get(0);
		assertEquals("Park", stored.name);
		assertEquals(300, stored.radius);
	}

	@Test
	public void aSmallPanKeepsTheTypedAddress() throws Exception {
		Fence fence = fence("School", 39.90, 116.40, 500);
		Intent intent = new Intent(host.app, ModifyFenceActivity.class).putExtra("FENCE", fence);
		ModifyFenceActivity modify = Robolectric.buildActivity(ModifyFenceActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		EditText address = (EditText) modify.findViewById(R.id.fenceAddress);
		// The address field is filled from the fence's place once the screen has loaded.
		assertTrue(address.getText().length() > 0);
		address.setText("王府井");
		// a drag of 40 pixels, less than the 120 after which the place is looked up again
		MapView map = (MapView) modify.findViewById(R.id.bmapView);
		// The drag starts at the map's centre and moves left in four 10 px steps, 40 px in all.
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 10, y, 0));
		}
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 40, y, 0));
		ShadowLooper.idleMainLooper();
		// Dragging left moves the map east, so the centre's longitude must now exceed the fence's.
		assertTrue(map.getMapCenter().getLongitudeE6() > LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng).getLongitudeE6());
		assertEquals("王府井", address.getText().toString());
	}

	/**
	 * IN is the fence centre's latitude; OUT is 0.01 degrees, about 1.1 km, north of it, outside
	 * any fence used here.
	 */
	private static final double IN = 39.90, OUT = 39.91;

	private void alarmAtThePeer(final int type) throws Exception {
		host.waitFor("alarm " + type + " pushed to the family", new Callable<Boolean>() {
			public Boolean call() {
				// Only the peer's latest push is checked, and it must carry the given alarm id.
				PushMessageJSONResp last = peer.pushes.isEmpty() ? null : peer.pushes.get(peer.pushes.size() - 1);
				return last != null && last.msgtype == 3 && last.alarmId == type;
			}
		});
	}

	/** GPS fixes (WGS-84) along the fence's meridian, one scan span (6 s) apart. */
	private void walk(double... lats) {
		for (double lat : lats) {
			// Each step first advances the looper clock by 6 s, so consecutive fixes are one scan
			// span apart for the service.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			host.gps(lat, 116.40);
		}
	}

	/** The user's entry and exit alarms for the fence, as the service loads them from my_efence. */
	private static FenceFlag flag(Fence fence) {
		FenceFlag flag = new FenceFlag();
		flag.fence = fence;
		flag.sosIn = flag.sosOut = true;
		// The flag is added straight to the static list, so it is the same object the service
		// updates and tests read counts from.
		FamilyApp.fenceListForMe.add(flag);
		return flag;
	}

	/** A fence built on the server by the user, and known to the app as after the home screen loaded it. */
	private Fence fence(String name, double lat, double lng, int radius) throws Exception {
		// The name and numbers are put into the URL unencoded, so names used with this helper are
		// plain ASCII words.
		String json = Peer.get(FamilyApp.me.id, "/v1/family/build_efence?name=" + name + "&lat=" + lat
				+ "&lng=" + lng + "&radius=" + radius);
		// The fence is built from the data object of the server's JSON reply, so it carries the
		// server's id.
		Fence fence = new Fence(new JSONObject(json).getJSONObject("data"));
		FamilyApp.fenceList.add(fence);
		return fence;
	}
}
