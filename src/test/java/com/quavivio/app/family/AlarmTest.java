/*
 * Robolectric tests of SOS, check-in, received alarms and the alarm history, between the signed-in
 * app and a Peer on the same FamilyServer. alarm sends an alarm straight to the server's request
 * path as any given user, and peerAlarm first waits for the app to be online so that the peer's
 * alarm reaches it as a push. home builds the main screen with a fix and waits until the family
 * list has the expected size, because the SOS and check-in buttons act on that list. The history
 * tests scroll the list with synthetic touch events (swipeUp, toTheEnd) so it asks for further
 * pages, and they check its footer row.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.family.activity.CheckInActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.SOSActivity;
import com.quavivio.app.family.activity.SOSLocationActivity;
import com.quavivio.app.family.activity.SearchUserActivity;
import com.quavivio.app.family.activity.SendSOSActivity;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.parse.PushMessageJSONResp;
import com.quavivio.app.family.server.FamilyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** SOS, check-in, receiving an alarm and the alarm history (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private AppHost host;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn();
		peer = new Peer(host.server);
	}

	@After
	public void tearDown() {
		peer.close();
		host.close();
	}

	/** The home screen signed in with a fix, once its family list (of that size) came from the server. */
	private MainActivity home(final int members) throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.gps(39.9087, 116.3975);
		host.waitFor("the family list and the fix", new Callable<Boolean>() {
			public Boolean call() {
				// me.lat becomes non-zero once the fix has been applied to the signed-in user; the
				// list size is 1 for the user alone and 2 with the peer.
				return FamilyApp.familyMember.size() == members && FamilyApp.me.lat != 0;
			}
		});
		return main;
	}

	/** That user sends an alarm (Baidu coordinates near Tiananmen) as the app's FamilyAPIClient would. */
	private static void alarm(String userId, int type) throws Exception {
		// alarm_info carries the type that decides the screen on the receiving side: in these
		// tests 9 opens SOSLocationActivity and 14 opens CheckInActivity.
		Peer.get(userId, "/v1/family/send_alarm?mapType=BAIDU_MAP&lat=39.9151&lng=116.404&alarm_info=" + type + "&source=11");
	}

	/** The peer's alarm reaches the app online, which starts its alarm screen. */
	private void peerAlarm(int type) throws Exception {
		host.waitFor("the app online", new Callable<Boolean>() {
			public Boolean call() {
				return host.server.isOnline(FamilyApp.me.id);
			}
		});
		alarm(peer.account.id, type);
		host.waitFor("the alarm screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sosIsPushedToTheFamilyAndShownWithACallTo110() throws Exception {
		// Without a family the SOS button only asks to add one, as the next test shows, so the
		// peer is made family first.
		host.family(peer);
		home(2).findViewById(R.id.sos_btn).performClick();
		host.waitFor("the SOS push", new Callable<Boolean>() {
			public Boolean call() {
				// The family pushes of host.family may come before or after it.
				boolean sosPushed = false;
				// The list is read while holding its own lock, because pushes can still be
				// arriving while the wait polls it.
				synchronized (peer.pushes) {
					for (PushMessageJSONResp push : peer.pushes) {
						sosPushed |= push.msgtype == 3;
					}
				}
				return sosPushed && shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		// The button stores its alarm with type 9, the same type that opens the received SOS
		// screen in peerAlarm(9).
		assertEquals(9, host.server.alarms.get(0).type);
		final SendSOSActivity sos = host.follow(SendSOSActivity.class);
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return !text(sos, R.id.userAddressTv).startsWith("正在");
			}
		});
		assertEquals("北京市东城区东华门大街", text(sos, R.id.userAddressTv));
		// The sender looks at its own alarm from its own position, so the distance shown is 0.00
		// m.
		assertTrue(text(sos, R.id.userLocationTimeTv).endsWith("距离0.00米"));
		sos.findViewById(R.id.callBtn).performClick();
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:110", call.getDataString());
	}

	@Test
	public void withoutFamilySosAsksToAddFamily() throws Exception {
		// home(1) means the family list holds only the user itself.
		home(1).findViewById(R.id.sos_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有家人，是否添加家人?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		host.nextStarted(SearchUserActivity.class);
		// Accepting the question opens the user search and stores no alarm.
		assertTrue(host.server.alarms.isEmpty());
	}

	@Test
	public void failedCheckInIsRetried() throws Exception {
		host.family(peer);
		MainActivity main = home(2);
		FamilyServer.Account account;
		synchronized (host.server) {
			// The user's account is removed so that the server refuses the check-in; it is put
			// back before the retry. Both changes hold the server's lock.
			account = host.server.users.remove(FamilyApp.me.id);
		}
		// The dialog showing before the click is kept, so the wait below can recognise the new
		// failure dialog by identity.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.checkInBtn).performClick();
		host.waitFor("the failure", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		final AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("报平安失败!", shadowOf(failed).getMessage().toString());
		synchronized (host.server) {
			host.server.users.put(account.id, account);
		}
		// The positive button of the failure dialog sends the check-in again.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the success", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != failed;
			}
		});
		assertEquals("报平安成功!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The retried check-in is stored as an alarm of type 14.
		assertEquals(14, host.server.alarms.get(0).type);
	}

	@Test
	public void receivedSosVibratesAndOffersACallToTheSender() throws Exception {
		host.family(peer);
		peer.account.remark = "爸爸";
		peer.account.phone = "13800000000";
		home(2);
		peerAlarm(9);
		final SOSLocationActivity sos = host.follow(SOSLocationActivity.class);
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return !text(sos, R.id.userAddressTv).startsWith("正在");
			}
		});
		// A received SOS vibrates for 2000 ms. The peer's remark, not its userName, is what names
		// the sender on the screen and on the call button.
		assertEquals(2000, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("爸爸发出紧急求救!", text(sos, R.id.nameTv));
		assertEquals("北京市东城区东长安街", text(sos, R.id.userAddressTv));
		assertTrue(text(sos, R.id.userLocationTimeTv).contains("距离"));
		assertEquals("打电话给爸爸", text(sos, R.id.callBtn));
		sos.findViewById(R.id.callBtn).performClick();
		// The call goes to the sender's phone number, while the user's own SOS screen calls 110.
		assertEquals("tel:13800000000", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void receivedCheckInOpensTheCheckInScreen() throws Exception {
		host.family(peer);
		host.gps(39.9087, 116.3975);
		peerAlarm(14);
		CheckInActivity checkIn = host.follow(CheckInActivity.class);
		assertEquals(checkIn.getString(R.string.text_checkin), text(checkIn, R.id.titleTv));
		assertEquals(peer.account.userName + "报平安", text(checkIn, R.id.nameTv));
	}

	@Test
	public void historyPagesNewestFirstAndOpensAnAlarmQuietly() throws Exception {
		host.family(peer);
		// 17 alarms in all, and the first page shows 16, so the remaining one only appears after
		// scrolling to the end. Because the list is newest first, the app's own alarm, sent last,
		// is row 0.
		for (int i = 0; i < 16; i++) {
			alarm(peer.account.id, 14);
		}
		alarm(FamilyApp.me.id, 9);
		SOSActivity history = Robolectric.buildActivity(SOSActivity.class).setup().get();
		final ListView list = (ListView) history.findViewById(R.id.list);
		host.waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 16;
			}
		});
		// Out of touch mode the host shows the selected footer; a user starts at the top.
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		// At most ten swipes, and the loop stops as soon as the last row, the footer, is in view.
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			swipeUp(list);
		}
		host.waitFor("the next page", new Callable<Boolean>() {
			public Boolean call() {
				// Once the next page has loaded, the list no longer has a footer.
				return list.getFooterViewsCount() == 0;
			}
		});
		assertEquals(17, list.getAdapter().getCount());
		assertEquals(9, ((Sos) list.getAdapter().getItem(0)).alarm_type);
		// Opened from the history, the alarm screen does not vibrate, and for the user's own alarm
		// it shows no call button.
		list.performItemClick(list.getChildAt(0), 0, 0);
		SOSLocationActivity sos = host.follow(SOSLocationActivity.class);
		assertEquals(0, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.GONE, sos.findViewById(R.id.callBtn).getVisibility());
	}

	@Test
	public void failedHistoryPagesAndATapOnTheFooterLeaveTheNextPageToLoad() throws Exception {
		host.family(peer);
		for (int i = 0; i < 16; i++) {
			alarm(peer.account.id, 14);
		}
		SOSActivity history = Robolectric.buildActivity(SOSActivity.class).setup().get();
		final ListView list = (ListView) history.findViewById(R.id.list);
		host.waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 16;
			}
		});
		Callable<Boolean> over = new Callable<Boolean>() {
			public Boolean call() {
				// The footer row is hidden again when a page request ends, whether it succeeded or
				// failed.
				return footer(list).getVisibility() == View.GONE;
			}
		};
		// without network the page fails at once
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network info is kept so it can be put back for the requests that follow.
		shadowOf(cm).setActiveNetworkInfo(null);
		toTheEnd(list);
		host.waitFor("the network error", over);
		shadowOf(cm).setActiveNetworkInfo(network);
		// with the server away the page comes back without a reply
		host.server.stop();
		toTheEnd(list);
		host.waitFor("the failed page", over);
		host.server.start();
		// while the page is on its way, the footer shows and a tap on it opens nothing
		synchronized (host.server) {
			toTheEnd(list);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			View footer = footer(list);
			assertEquals(View.VISIBLE, footer.getVisibility());
			long t = SystemClock.uptimeMillis();
			// The tap lands at the footer's centre: half its width across, and its top plus half
			// its height down.
			int x = footer.getWidth() / 2, y = footer.getTop() + footer.getHeight() / 2;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		host.waitFor("the next page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		// All 16 alarms now fit on the loaded page, and the tap on the footer opened no screen.
		assertEquals(16, list.getAdapter().getCount());
		assertEquals(null, shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void refreshedHistoryShowsEachAlarmOnce() throws Exception {
		host.family(peer);
		// Two peer alarms now and the app's own alarm after the first load. A refresh must show 3
		// rows; adding the reloaded 3 to the 2 already shown would give 5.
		alarm(peer.account.id, 14);
		alarm(peer.account.id, 14);
		ActivityController<SOSActivity> history = Robolectric.buildActivity(SOSActivity.class).setup();
		final ListView list = (ListView) history.get().findViewById(R.id.list);
		host.waitFor("the alarms", new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		alarm(FamilyApp.me.id, 9);
		// The REFRESH extra on a new intent reloads the list inside the running activity.
		history.newIntent(new Intent(host.app, SOSActivity.class).putExtra("REFRESH", true));
		host.waitFor("the refreshed alarms", new Callable<Boolean>() {
			public Boolean call() {
				// The wait uses >= 3 so that a duplicated list of 5 rows also ends it and then
				// fails the exact check below.
				return list.getAdapter().getCount() >= 3;
			}
		});
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(9, ((Sos) list.getAdapter().getItem(0)).alarm_type);
	}

	@Test
	public void sosScreenKeepsItsAlarmWhenAnIntentBringsNone() throws Exception {
		host.family(peer);
		peer.account.phone = "13800000000";
		home(2);
		peerAlarm(9);
		ActivityController<SOSLocationActivity> sos = Robolectric.buildActivity(SOSLocationActivity.class,
				host.nextStarted(SOSLocationActivity.class)).setup();
		// A new intent without an SOS extra must leave the shown alarm in place, so the call still
		// goes to the peer's number.
		sos.newIntent(new Intent(host.app, SOSLocationActivity.class));
		sos.get().findViewById(R.id.callBtn).performClick();
		assertEquals("tel:13800000000", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aCheckInArrivingOverOneOpenedFromHistoryVibrates() throws Exception {
		host.family(peer);
		alarm(peer.account.id, 14);
		SOSActivity history = Robolectric.buildActivity(SOSActivity.class).setup().get();
		final ListView list = (ListView) history.findViewById(R.id.list);
		host.waitFor("the alarm", new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0 && list.getChildCount() == 1;
			}
		});
		// The screen opened from the history does not vibrate, so the vibrator's time is still 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<CheckInActivity> checkIn = Robolectric.buildActivity(CheckInActivity.class,
				host.nextStarted(CheckInActivity.class)).setup();
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		host.gps(39.9087, 116.3975);
		peerAlarm(14);
		// The peer's new check-in reaches the open screen as a new intent, and this time it does
		// vibrate.
		checkIn.newIntent(host.nextStarted(CheckInActivity.class));
		assertEquals(2000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void alarmAddressesAreLookedUpAtTheirOwnBaiduPoints() throws Exception {
		// No own fix yet. The two alarms (WGS-84) lie at 天安门 and south of 天津站, where the sums of
		// their Baidu latitude and longitude differ by less than 0.0001 degree.
		assertEquals("北京市东城区东长安街", addressOfAlarm(39.907372, 116.391346));
		assertEquals("天津市河北区新纬路", addressOfAlarm(39.088211, 117.211));
	}

	/** The address an alarm at that place shows, as opened from the history. */
	private String addressOfAlarm(double lat, double lng) throws Exception {
		Sos sos = new Sos();
		sos.lat = lat;
		sos.lng = lng;
		sos.user = FamilyApp.me;
		// VIBRATE false opens the screen the way the history does, with the alarm owned by the
		// app's own user.
		Intent intent = new Intent(host.app, SOSLocationActivity.class).putExtra("SOS", sos).putExtra("VIBRATE", false);
		final SOSLocationActivity shown = Robolectric.buildActivity(SOSLocationActivity.class, intent).setup().get();
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return !text(shown, R.id.userAddressTv).startsWith("正在");
			}
		});
		return text(shown, R.id.userAddressTv);
	}

	/** From the top the user scrolls the history to its end, which asks for the next page. */
	private static void toTheEnd(ListView list) {
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			swipeUp(list);
		}
	}

	/** The history's footer row, shown at the end of the list. */
	private static View footer(ListView list) {
		// The footer is at the last adapter position, and child indexes count from the first
		// visible position: with a count of 17 and row 3 first visible, it is child 13.
		return list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
	}

	/** A finger dragged from the bottom of the view to its top. */
	private static void swipeUp(View view) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px above the bottom edge and reaches y 0. Each of the ten moves
		// covers a tenth of y; for example, with y 790 the finger moves up 79 px per step.
		int x = view.getWidth() / 2, y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - y * i / 10, 0));
		}
		// The up event comes at 200 ms, while the last move was at 100 ms, so the finger stays
		// still for 100 ms before lifting.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 0, 0));
	}
}
