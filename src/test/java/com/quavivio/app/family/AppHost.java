/*
 * Gives each test a running app host: a FamilyServer started in this process, a FamilyAppService
 * created and registered so later bindService calls reach it, and helpers that act for the
 * launcher, the GPS receiver, the camera and the gallery. The constructor leaves static FamilyApp
 * state empty, starts the server and then creates the service, so every test begins signed out
 * with no family, fences or location. Activities are only built when a test asks through follow or
 * nextStarted, which read and consume the application's queue of started intents. waitFor idles
 * the main looper between real-time polls, so server replies and looper callbacks can both arrive.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.quavivio.app.family.activity.NothingActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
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
		// FamilyApp keeps these as static fields, which outlive a single test, so they are reset
		// here before anything reads them.
		FamilyApp.familyMember.clear();
		FamilyApp.fenceList.clear();
		FamilyApp.fenceListForMe.clear();
		FamilyApp.currentLocation = null;
		// the device's default notification sound, which the service's push ringtone opens
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		// The server is started before the service is created, and close stops it only after the
		// service is destroyed.
		server.start();
		startService();
	}

	/** Creates the service as Android would on the first startService/bindService. */
	public void startService() {
		// setupService drives the service through its creation lifecycle; calling this again after
		// onDestroy gives tests a fresh service instance with the same server.
		service = Robolectric.setupService(FamilyAppService.class);
		// Registering the binder with the application's shadow means any bindService for
		// FamilyAppService gets this instance's onBind(null) result, so activities and tests talk
		// to the same object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FamilyAppService.class), service.onBind(null));
	}

	/** A user signed in as after LoginActivity: registered on the server, FamilyApp.me set and saved. */
	public User signIn() {
		// Each call registers a new account, so two calls give two distinct users; the last one
		// becomes FamilyApp.me.
		FamilyServer.Account account = server.register("Android");
		User user = new User();
		user.id = account.id;
		user.account = account.account;
		user.userName = account.userName;
		user.password = account.password;
		FamilyApp.me = user;
		// Saved as well as set, so code that reads the last logged-in user from storage sees the
		// same account as FamilyApp.me.
		CommonUtil.saveLastLoginedUser(user, app);
		return user;
	}

	/** Each peer joins the signed-in user's family: invited by the user, it agrees. */
	public void family(Peer... peers) throws Exception {
		// Needs signIn first, because FamilyApp.me.id names the inviter.
		for (Peer peer : peers) {
			// The request is sent as the signed-in user, which leaves an Invite on the server
			// addressed to the peer's account.
			Peer.get(FamilyApp.me.id, "/v1/family/add_member?memberId=" + peer.account.id);
			for (FamilyServer.Invite invite : server.invites.values()) {
				// Invites are matched by account identity; the first one found is accepted and the
				// rest of the map is skipped.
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
		// This consumes intents up to and including the match, so a second follow for the same
		// class needs a second start.
		Intent intent = nextStarted(cls);
		// setup runs create, start and resume, so the returned activity has already done its first
		// load.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next started intent for that class; earlier other intents are passed over. */
	public Intent nextStarted(Class<?> cls) {
		Intent intent;
		// The loop drains the application's started-activity queue; intents for other classes are
		// dropped, not put back.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("not started: " + cls.getSimpleName());
		return null;
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, not looper time, because the replies come from server
		// threads running in real time.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each round first runs whatever the main looper has queued, so callbacks posted from
			// network threads execute before the condition is read.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			// The short pause lets server and socket threads make progress between polls.
			Thread.sleep(20);
		}
		// The condition is evaluated once more after the deadline, so one that became true in the
		// last sleep still passes.
		assertTrue("timed out waiting for " + what, condition.call());
	}

	/** A GPS fix (WGS-84) as the device's receiver would report it. */
	public void gps(double lat, double lng) {
		gps(lat, lng, System.currentTimeMillis());
	}

	/** A GPS fix with that time (0: a fix without time). */
	public void gps(double lat, double lng, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// A time of 0 is passed through unchanged, which is how tests model a fix that carries no
		// time.
		fix.setTime(time);
		fix.setAccuracy(10);
		// The elapsed-realtime stamp is taken from the looper-driven SystemClock, so fixes spaced
		// by idling the looper appear that far apart.
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the location manager's registered listeners; idling
		// afterwards lets listener work posted to the main thread finish before gps returns.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	public void close() {
		service.onDestroy();
		server.stop();
	}

	/** The device's SD card, and the media provider's scan_file that a camera intent with a file output goes through. */
	public void sdCard() {
		// Marking external storage as mounted lets code that checks the SD card state go on to
		// write files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		ContentProviderController.of(new ContentProvider() {
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}

			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		}).create(info);
	}

	/** The camera or gallery app's part: writes the picture where the activity's last request asks, answers OK. */
	public void picture(Activity activity, byte[] picture) throws Exception {
		// The activity must already have started an intent for a result that carries
		// MediaStore.EXTRA_OUTPUT, because the path is read from that extra.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		FileOutputStream out = new FileOutputStream(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.write(picture);
		out.close();
		// The result carries no data, matching an app that only wrote to the file it was given.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	/** A gallery app that ignores the output file: answers OK with its own file of the picture. */
	public void pick(Activity activity, byte[] picture) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The picture goes to a new temp file rather than the requested output, so the activity
		// has to read the returned data Uri to find it.
		File pick = File.createTempFile("pick", ".jpg");
		FileOutputStream out = new FileOutputStream(pick);
		out.write(picture);
		out.close();
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
	}
}
