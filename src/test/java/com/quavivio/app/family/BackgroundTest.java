/*
 * Checks FamilyAppService's background behaviour end to end, with a fresh AppHost built before
 * each test and closed after it. Tests push GPS fixes, move the main looper's clock, stop and
 * start the server, or toggle the network, then poll the server's account records, FamilyApp's
 * static lists or the service's own handler for the expected effect. Private fields such as
 * lastUploadLocationDate, lastLocateDate, mHandler, queryLBSTask and messageId are read or
 * rewritten by reflection, so that minutes of waiting can be skipped.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.SettingActivity;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.service.SendData;
import com.quavivio.app.family.util.TrackCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** FamilyAppService's background work (issue 10): upload, heartbeat, server time, reconnect, track cache, cell query, boot, pushes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** A GPS fix one scan span (6 s) after the last one; time 0 is a fix without time. */
	private void fix(double lat, double lng, long time) {
		// Advancing the looper clock 6 s before each fix spaces consecutive fixes by one scan
		// span, as the service sees them.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		host.gps(lat, lng, time);
	}

	private Field field(String name) throws Exception {
		// getDeclaredField finds only fields declared on FamilyAppService itself; static fields
		// are then written with a null target, as with messageId.
		Field f = FamilyAppService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Callable<Boolean> reconnectPlanned() throws Exception {
		// The handler is read once, so the returned check keeps watching this service instance's
		// handler even after startService makes a new one.
		final Handler handler = (Handler) field("mHandler").get(host.service);
		return new Callable<Boolean>() {
			public Boolean call() {
				return handler.hasMessages(FamilyAppService.RECONNECT_MESSAGE);
			}
		};
	}

	private Callable<Boolean> at(final FamilyServer.Account account, final double lat) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The tolerance of 0.00002 degrees is smaller than the 0.0001 step of the small
				// moves, so a fix 0.0001 away never counts as arrived.
				return Math.abs(account.lat - lat) < 0.00002;
			}
		};
	}

	@Test
	public void uploadsFirstFixAndFarMovesSmallMovesSendAHeartbeatEvery3Minutes() throws Exception {
		User me = host.signIn();
		Peer peer = new Peer(host.server);
		host.family(peer);
		final FamilyServer.Account account = host.server.users.get(me.id);
		host.gps(39.9087, 116.3975);
		host.waitFor("the first fix", at(account, 39.9087));
		String tracking = peer.get("/v1/family/tracking");
		// The peer sees the user as online once the first fix has been uploaded.
		assertTrue(tracking, tracking.contains("\"online\":1"));
		peer.close();

		// Clearing heartTime lets the test tell afterwards whether a heartbeat reached the server.
		account.heartTime = 0;
		fix(39.9088, 116.3975, System.currentTimeMillis());
		Thread.sleep(500);
		// A move of 0.0001 degrees of latitude, about 11 m, soon after an upload, must leave
		// heartTime at 0; the half-second real-time wait gives any request time to arrive.
		assertEquals(0, account.heartTime);
		// The last upload three minutes ago, as the heartbeat clock reads it.
		field("lastUploadLocationDate").setLong(host.service, System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
		// Another small move, now with the last upload older than three minutes, must produce a
		// heartbeat.
		fix(39.9088, 116.3976, System.currentTimeMillis());
		host.waitFor("the heartbeat", new Callable<Boolean>() {
			public Boolean call() {
				return account.heartTime > 0;
			}
		});
		// The heartbeat did not move the stored position, which is still the first fix.
		assertEquals(39.9087, account.lat, 0.00002);
		// 39.9100 is 0.0013 degrees, about 145 m, north of the stored fix, far enough to be
		// uploaded as a move.
		fix(39.9100, 116.3975, System.currentTimeMillis());
		host.waitFor("the far move", at(account, 39.9100));
	}

	@Test
	public void fixWithoutTimeAsksServerTimeAndLaterFixesCarryIt() throws Exception {
		// Clearing serverTime forces the service to ask the server before it can stamp a fix that
		// has no time.
		FamilyApp.serverTime = null;
		User me = host.signIn();
		final FamilyServer.Account account = host.server.users.get(me.id);
		fix(39.9087, 116.3975, 0);
		host.waitFor("the server time", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.serverTime != null;
			}
		});
		host.waitFor("the first fix", at(account, 39.9087));
		// The looper clock jumps an hour between the two timeless fixes.
		ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
		fix(39.9100, 116.3975, 0);
		host.waitFor("the second fix", at(account, 39.9100));
		// The expected time is serverTime plus the hour plus the 6 s the fix helper idles before
		// the second fix, e.g. serverTime 1 000 000 ms gives 4 606 000 ms, within 1 s.
		assertEquals(FamilyApp.serverTime.getTime() + 3600000 + 6000, account.locationTime, 1000);
	}

	@Test
	public void lostConnectionReconnectsAfter5sOr30sWithoutNetwork() throws Exception {
		User me = host.signIn();
		final FamilyServer.Account account = host.server.users.get(me.id);
		host.gps(39.9087, 116.3975);
		host.waitFor("the first fix", at(account, 39.9087));
		Callable<Boolean> planned = reconnectPlanned();
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network and the server stopped, the lost connection should be retried
		// after 30 s.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.server.stop();
		host.waitFor("the reconnect in 30 s", planned);
		// At 29 s the retry must still be queued.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertTrue(planned.call());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is back when the 30 s retry fires; that retry fails against the stopped
		// server and must plan the next try 5 s later.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		host.waitFor("the reconnect in 5 s", planned);
		host.server.start();
		// The server is up again but only 4 s have passed, so the 5 s retry must still be pending;
		// the next second runs it.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(planned.call());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		fix(39.9100, 116.3975, System.currentTimeMillis());
		// A fix uploaded afterwards proves the retry opened a working connection.
		host.waitFor("the fix on the new connection", at(account, 39.9100));
	}

	/** What the connection reports after the last try: a heartbeat plans a reconnect, a server-time request reaches its caller. */
	@Test
	public void unansweredHeartbeatReconnectsAndUnansweredServerTimeIsReported() throws Exception {
		final Result[] reported = new Result[1];
		FamilyAppService.ServiceCallback caller = new FamilyAppService.ServiceCallback() {
			public void callback(int messageId, Result result) {
				reported[0] = result;
			}
		};
		// The callback is registered before the failures so the failed server-time request has a
		// caller to report to.
		host.service.registerServiceCallBack(caller);
		SendData heartbeat = new SendData();
		heartbeat.protocolNo = 183;
		// onSendFailed is called directly, as after the connection's last try, with the SendData
		// named heartbeat.
		host.service.onSendFailed(heartbeat);
		assertTrue(reconnectPlanned().call());
		SendData time = new SendData();
		time.protocolNo = 78;
		// clientCode carries the caller's hashCode, which ties the failed request to the
		// registered callback.
		time.clientCode = caller.hashCode();
		host.service.onSendFailed(time);
		assertEquals(1011, reported[0].requestType);
		// The reported Result has no payload, since the request was never answered.
		assertNull(reported[0].obj);
	}

	@Test
	public void unsentUploadIsKeptAcrossARestart() throws Exception {
		User me = host.signIn();
		final FamilyServer.Account account = host.server.users.get(me.id);
		// With the server stopped, the fix cannot be sent and stays queued in the service.
		host.server.stop();
		host.gps(39.9087, 116.3975);
		// Destroying the service must write the unsent upload to the TrackCache, read back here
		// through a separate TrackCache instance.
		host.service.onDestroy();
		TrackCache cache = new TrackCache(host.app);
		assertEquals(176, cache.getCacheTracks().get(0).protocolNo);
		// The highest cached message id is kept to compare with ids issued after the restart.
		int last = cache.getMaxMessageId();
		// A new process: the counter starts again at 1000.
		field("messageId").setInt(null, 1000);
		host.server.start();
		host.startService();
		host.waitFor("the cached fix", at(account, 39.9087));
		// Once the cached fix has reached the server the cache is empty.
		assertFalse(cache.hasCache());
		// The next request's id must exceed every cached id, so a restarted counter cannot reuse
		// one still held in the cache.
		assertTrue(host.service.getServerTime(0, me.id) > last);
	}

	private int cellQueries() {
		int n = 0;
		// Cell queries are counted from ShadowLog lines under the HttpConnectionUtil tag that
		// contain the location path, in the form those log lines carry it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpConnectionUtil")) {
			if (item.msg.contains("//v1/common/location?")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void cellIsQueriedAfterFiveMinutesWithoutFixWhenItHasAnId() throws Exception {
		host.signIn();
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4101, 20123);
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The cell is set before the service is restarted, so the new instance finds a cell with
		// an id from its start.
		shadowOf(phone).setCellLocation(cell);
		host.service.onDestroy();
		host.startService();
		host.waitFor("the first cell query", new Callable<Boolean>() {
			public Boolean call() {
				return cellQueries() == 1;
			}
		});
		// The timer task is taken out and run directly, so each query round happens exactly when
		// the test calls run.
		TimerTask query = (TimerTask) field("queryLBSTask").get(host.service);
		host.gps(39.9087, 116.3975);
		// Right after a GPS fix the round must not query the cell, so the count stays at 1.
		query.run();
		// The last fix more than five minutes ago.
		field("lastLocateDate").setLong(host.service, System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		cell.setLacAndCid(0, 0);
		// With the last fix over five minutes old but a cell with lac and cid of 0, the round
		// still must not query.
		query.run();
		assertEquals(1, cellQueries());
		cell.setLacAndCid(4101, 20123);
		// The server answers this cell key with a position, which the service then uploads as the
		// user's location.
		host.server.cells.put("0,0,4101,20123", new double[] { 31.23, 121.47 });
		query.run();
		assertEquals(2, cellQueries());
		final FamilyServer.Account account = host.server.users.get(FamilyApp.me.id);
		host.waitFor("the cell's position uploaded", new Callable<Boolean>() {
			public Boolean call() {
				// The 0.01 degree tolerance allows for the difference between the cell's answer
				// and the position the service uploads.
				return Math.abs(account.lat - 31.23) < 0.01;
			}
		});
	}

	@Test
	public void bootStartsTheServiceOnlyWhenTheSwitchIsOnInSettings() throws Exception {
		host.signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Settings is reached the way a user would, from the home screen's settings item.
		main.get().findViewById(R.id.settingItem).performClick();
		main.pause().stop();
		SettingActivity settings = host.follow(SettingActivity.class);
		settings.findViewById(R.id.bg_switch).performClick();
		settings.findViewById(R.id.back_button).performClick();
		// The home screen is taken through the rest of its lifecycle to destruction, so nothing
		// from the UI is left running at boot.
		main.restart().resume().pause().stop().destroy();
		// Clearing the recorded service starts means the next one found comes from the boot
		// receiver.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(FamilyAppService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		// A new SettingActivity clicks the switch again, turning it back off before the second
		// boot.
		Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.bg_switch).performClick();
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	private User member(String id) {
		// Linear search of FamilyApp.familyMember by id; null when the member has not been loaded
		// yet.
		for (User u : FamilyApp.familyMember) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void pushesReloadTheFamilyAndFencesAndMoveTheMemberOnTheHomeScreen() throws Exception {
		User me = host.signIn();
		final Peer peer = new Peer(host.server);
		host.family(peer);
		host.gps(39.9087, 116.3975);
		// A stored location time for the user shows the app's socket is up, so pushes from the
		// server can reach it.
		host.waitFor("the app's socket", new Callable<Boolean>() {
			public Boolean call() {
				return host.server.users.get(FamilyApp.me.id).locationTime > 0;
			}
		});
		// The home screen triggers the family load that the first wait checks.
		Robolectric.buildActivity(MainActivity.class).setup();
		host.waitFor("the family", new Callable<Boolean>() {
			public Boolean call() {
				return member(peer.account.id) != null;
			}
		});
		final Peer other = new Peer(host.server);
		// The new member joins on the server only; the app must learn of it from a push and reload
		// the family.
		host.family(other);
		host.waitFor("the family reloaded (8)", new Callable<Boolean>() {
			public Boolean call() {
				return member(other.account.id) != null;
			}
		});
		// A fence built by the peer must reach the app's fence list through a push as well.
		peer.get("/v1/family/build_efence?name=%E5%AD%A6%E6%A0%A1&lat=39.91&lng=116.40&radius=300");
		host.waitFor("the fences reloaded (5)", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.fenceList.size() == 1;
			}
		});
		// An alarm sent by the peer carries its position; the app must move that member to it.
		peer.get("/v1/family/send_alarm?lat=39.92&lng=116.41&alarm_info=14&source=1&efence_id=");
		final FamilyServer.Alarm alarm = host.server.alarms.get(0);
		host.waitFor("the member moved (3)", new Callable<Boolean>() {
			public Boolean call() {
				// Exact equality is expected because the member's position should be the same
				// double values the server recorded for the alarm.
				return member(peer.account.id).lat == alarm.lat;
			}
		});
		assertEquals(alarm.lng, member(peer.account.id).lng, 0);
		peer.close();
		other.close();
	}
}
