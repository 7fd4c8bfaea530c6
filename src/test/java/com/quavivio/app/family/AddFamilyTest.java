/*
 * Robolectric tests of adding a family member, with the signed-in app on one side and a Peer on
 * the other: a second account on the same FamilyServer that collects the pushes sent to it in
 * peer.pushes. setUp signs the host in before creating the peer, and tearDown closes them in
 * reverse order. Each test drives a screen by clicks, then waits for server state (invites,
 * users), for a push, or for a started activity, and follows the started intent into the next
 * screen. invitedBy, pushed and finished wrap the waits these tests share.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.PushMessageActivity;
import com.quavivio.app.family.activity.SearchUserActivity;
import com.quavivio.app.family.activity.ShakeActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.PushMessageJSONResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Adding family: search, shake, the invitation push, agree or refuse (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class AddFamilyTest {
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

	@Test
	public void searchOffersTheUserAndInvitesIt() throws Exception {
		final SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		// An empty keyword is turned away with a toast before any search is made.
		search.findViewById(R.id.searchBtn).performClick();
		assertEquals("请输入要查找的用户账号", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.keyword)).setText(peer.account.id);
		search.findViewById(R.id.searchBtn).performClick();
		host.waitFor("the result", new Callable<Boolean>() {
			public Boolean call() {
				// Finding a single user starts the next screen at once; the result list is still
				// checked to hold exactly that one user.
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		ListView list = (ListView) search.findViewById(R.id.searchUserListView);
		assertEquals(1, list.getAdapter().getCount());
		final ShakeActivity shake = host.follow(ShakeActivity.class);
		assertEquals("您要加入\"" + peer.account.userName + "\"的家庭吗?", ((TextView) shake.findViewById(R.id.text1)).getText().toString());
		shake.findViewById(R.id.button_1).performClick();
		host.waitFor("the invitation", new Callable<Boolean>() {
			public Boolean call() {
				return shake.isFinishing() && !peer.pushes.isEmpty();
			}
		});
		assertEquals("已发送添加家人请求!", ShadowToast.getTextOfLatestToast());
		// The invitation the peer receives names the signed-in user as its sender, and the server
		// keeps it under its msgId.
		PushMessageJSONResp invitation = peer.pushes.get(0);
		assertEquals(9, invitation.msgtype);
		assertEquals(FamilyApp.me.id, invitation.u.id);
		// assertSame checks that the stored invite points at the peer's own Account object, not at
		// an equal copy.
		assertSame(peer.account, host.server.invites.get(invitation.msgId).to);
	}

	@Test
	public void aFamilyMemberFoundHasNoAddButton() throws Exception {
		// Marking the peer as family only in the local list is enough to hide its add button;
		// nothing changes on the server.
		User member = new User();
		member.id = peer.account.id;
		FamilyApp.familyMember.add(member);
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		((EditText) search.findViewById(R.id.keyword)).setText(peer.account.id);
		search.findViewById(R.id.searchBtn).performClick();
		final ListView list = (ListView) search.findViewById(R.id.searchUserListView);
		host.waitFor("the result", new Callable<Boolean>() {
			public Boolean call() {
				// Here the test waits for a result row to be drawn, not for a started screen.
				return list.getChildCount() > 0;
			}
		});
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.addFriendBtn).getVisibility());
	}

	@Test
	public void shakingFindsTheUserNearby() throws Exception {
		host.gps(39.9087, 116.3975);
		// The peer is placed 0.001 degree of longitude east of the app's own fix. At a latitude of
		// about 39.9 degrees that is roughly 111,320 m × cos 39.9° × 0.001, about 85 m.
		peer.position(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude() + 0.001);
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accelerometer);
		Robolectric.buildActivity(SearchUserActivity.class).setup();
		// Two accelerometer readings, one at rest and then a sudden large one, make the search
		// screen start the shake screen checked just below.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 15, 8, 2 }).build());
		Intent intent = host.nextStarted(ShakeActivity.class);
		assertFalse(intent.hasExtra("TYPE_SEARCH"));
		final ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class, intent).setup().get();
		// Lets two seconds of posted main-thread work run before polling for the result.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		host.waitFor("the user nearby", new Callable<Boolean>() {
			public Boolean call() {
				return shake.findViewById(R.id.button_2).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("您可以加入\"" + peer.account.userName + "\"的家庭里", ((TextView) shake.findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void shakingWithoutAFixOrWithNobodyNearbySaysSo() throws Exception {
		// Before host.gps there is no fix, so the screen reports the missing position as soon as
		// it opens.
		ShakeActivity noFix = Robolectric.buildActivity(ShakeActivity.class).setup().get();
		assertTrue(((TextView) noFix.findViewById(R.id.text1)).getText().toString().startsWith("无法获取你的位置信息"));
		host.gps(39.9087, 116.3975);
		final ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		host.waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return shake.findViewById(R.id.button_1).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("很抱歉没有找到家人，请输入家人ID或再次摇一摇手机", ((TextView) shake.findViewById(R.id.text1)).getText().toString());
		assertEquals(View.GONE, shake.findViewById(R.id.button_2).getVisibility());
	}

	@Test
	public void anInvitationPushedToTheAppIsAgreedTo() throws Exception {
		peer.account.phone = "13800138000";
		PushMessageActivity message = invitedBy(peer);
		assertEquals(peer.account.userName, ((TextView) message.findViewById(R.id.nickname)).getText().toString());
		assertEquals("13800138000", ((TextView) message.findViewById(R.id.phone)).getText().toString());
		assertEquals(peer.account.userName + "邀请您加入家庭", ((TextView) message.findViewById(R.id.content)).getText().toString());
		// An invitation offers the left and right buttons only; the centre button appears on the
		// information push in the refusal test.
		assertEquals(View.GONE, message.findViewById(R.id.buttonCenter).getVisibility());
		// The home screen is built before agreeing, so the test can watch its family strip grow
		// from 2 to 3 children.
		final ViewGroup strip = (ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.familyList);
		host.waitFor("the own family on the home screen", count(strip, 2));
		message.findViewById(R.id.buttonLeft).performClick();
		finished(message);
		host.waitFor("the new family on the home screen", count(strip, 3));
		// After agreeing, both accounts share one family object on the server, and each one's
		// family list contains the other.
		assertSame(peer.account.family, host.server.users.get(FamilyApp.me.id).family);
		assertTrue(Peer.get(FamilyApp.me.id, "/v1/family/list").contains(peer.account.id));
		assertTrue(peer.get("/v1/family/list").contains(FamilyApp.me.id));
	}

	@Test
	public void aRefusalDropsTheInvitationAndTheInviterIsTold() throws Exception {
		PushMessageActivity message = invitedBy(peer);
		message.findViewById(R.id.buttonRight).performClick();
		finished(message);
		assertTrue(host.server.invites.isEmpty());
		host.waitFor("the inviter told", new Callable<Boolean>() {
			public Boolean call() {
				return !peer.pushes.isEmpty();
			}
		});
		assertEquals(10, peer.pushes.get(0).msgtype);

		// In the second half the app invites the peer and the peer refuses, so the app gets the
		// refusal as a push that opens an information screen.
		Peer.get(FamilyApp.me.id, "/v1/family/add_member?memberId=" + peer.account.id);
		// The first invitation was removed by the refusal above, so the only key left is the new
		// invitation.
		peer.get("/v1/family/refuse_add_member?msgId=" + host.server.invites.keySet().iterator().next());
		PushMessageActivity info = pushed();
		assertEquals(View.VISIBLE, info.findViewById(R.id.buttonCenter).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.buttonLeft).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.buttonRight).getVisibility());
		info.findViewById(R.id.buttonCenter).performClick();
		assertTrue(info.isFinishing());
	}

	/** The app's socket known to the server, the inviter asks; the screen the pushed invitation opens. */
	private PushMessageActivity invitedBy(Peer inviter) throws Exception {
		// Waiting until the server sees the app online means the invitation is pushed to it while
		// it is connected.
		host.gps(39.9087, 116.3975);
		host.waitFor("the app online", new Callable<Boolean>() {
			public Boolean call() {
				return host.server.isOnline(FamilyApp.me.id);
			}
		});
		inviter.get("/v1/family/add_member?memberId=" + FamilyApp.me.id);
		return pushed();
	}

	private static Callable<Boolean> count(final ViewGroup strip, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == n;
			}
		};
	}

	/**
	 * Any started activity ends the wait; host.follow then builds it as a PushMessageActivity.
	 */
	private PushMessageActivity pushed() throws Exception {
		host.waitFor("the push", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		return host.follow(PushMessageActivity.class);
	}

	/**
	 * Answering closes the message screen only after its request finishes, so the test waits for
	 * it to close.
	 */
	private void finished(final PushMessageActivity message) throws Exception {
		host.waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return message.isFinishing();
			}
		});
	}
}
