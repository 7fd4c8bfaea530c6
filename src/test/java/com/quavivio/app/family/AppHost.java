package com.quavivio.app.family;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;

import com.quavivio.app.family.activity.NothingActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * The host's part, as Android would play it: the stand-in server in this process, FamilyAppService
 * created and registered for bindService, started activities built from their intents, the main
 * looper idled while replies arrive, GPS fixes fed through the location manager.
 */
public class AppHost {
	public final FamilyServer server = new FamilyServer();
	public final Application app = RuntimeEnvironment.getApplication();
	public FamilyAppService service;

	public AppHost() throws Exception {
		FamilyApp.familyMember.clear();
		FamilyApp.fenceList.clear();
		FamilyApp.fenceListForMe.clear();
		FamilyApp.currentLocation = null;
		server.start();
		// The device's notification sound, which the service's ringtone plays on a push.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
		startService();
	}

	/** Creates the service as Android would on the first startService/bindService. */
	public void startService() {
		service = Robolectric.setupService(FamilyAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FamilyAppService.class), service.onBind(null));
	}

	/** A user signed in as after LoginActivity: registered on the server, FamilyApp.me set and saved. */
	public User signIn() {
		FamilyServer.Account account = server.register("Android");
		User user = new User();
		user.id = account.id;
		user.account = account.account;
		user.userName = account.userName;
		user.password = account.password;
		FamilyApp.me = user;
		CommonUtil.saveLastLoginedUser(user, app);
		return user;
	}

	/** Each peer joins the signed-in user's family: invited by the user, it agrees. */
	public void family(Peer... peers) throws Exception {
		for (Peer peer : peers) {
			Peer.get(FamilyApp.me.id, "/v1/family/add_member?memberId=" + peer.account.id);
			for (FamilyServer.Invite invite : server.invites.values()) {
				if (invite.to == peer.account) {
					peer.get("/v1/family/agree_add_member?msgId=" + invite.id);
					break;
				}
			}
		}
	}

	/** Starts the app as the launcher does. */
	public NothingActivity launch() {
		return Robolectric.buildActivity(NothingActivity.class).setup().get();
	}

	/** Builds the next activity of that class the app started, with its intent. */
	public <T extends Activity> T follow(Class<T> cls) {
		Intent intent = nextStarted(cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next started intent for that class; earlier other intents are passed over. */
	public Intent nextStarted(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		fail("not started: " + cls.getSimpleName());
		return null;
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	/** A GPS fix (WGS-84) as the device's receiver would report it. */
	public void gps(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		fix.setAccuracy(10);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	public void close() {
		service.onDestroy();
		server.stop();
	}
}
