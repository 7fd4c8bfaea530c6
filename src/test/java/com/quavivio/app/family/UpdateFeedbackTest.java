/*
 * Tests the version-update and feedback screens against an AppHost, which supplies the server, the
 * service and the signed-in user. The update tests set the server's latest version and archive,
 * open the home screen with its version-check extra, and follow the screens it starts. They go
 * from the update dialog through the download to the install intent. Waits poll on other threads'
 * work, and ShadowLooper.idleMainLooper() runs what was posted to the main thread before the UI is
 * checked. The feedback test drives the feedback list with clicks, a lost network and a synthetic
 * pull gesture.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.family.activity.FeedbackActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.UpdateActivity;
import com.quavivio.app.family.activity.UpgradeActivity;
import com.quavivio.app.family.server.FamilyServer;
import com.umeng.fb.model.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Version update and feedback (issue 13). */
@RunWith(RobolectricTestRunner.class)
public class UpdateFeedbackTest {
	/**
	 * A fresh host for each test; tearDown closes it so state does not leak into the next test.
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

	/** The home screen's first start, as WelcomeActivity opens it. */
	private void home() throws Exception {
		host.signIn();
		Intent intent = new Intent(host.app, MainActivity.class).putExtra("com.quavivio.app.family.CHECK_VERSION_UPDATES", true);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private void waitForStart(final Class<?> cls) throws Exception {
		host.waitFor(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent in place, so host.follow can still
				// take it after the wait.
				Intent next = shadowOf(host.app).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(cls.getName());
			}
		});
	}

	private void waitForToast(final String text) throws Exception {
		host.waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an earlier toast with the same text does not
				// end the wait early.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * The host plays the device's part: the installed app's signatures and those that the package
	 * manager reads from the downloaded archive.
	 */
	@Test
	public void newerVersionIsDownloadedFromTheDialogAndInstalled() throws Exception {
		// The server offers version 1.1 with the packaged app resources as the download.
		host.server.latestVersion = "1.1";
		host.server.description = "修复问题";
		host.server.apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		// The installed package and the downloaded archive get the same signature, so the upgrade
		// is accepted and the install intent is started.
		pm.getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = host.app.getPackageName();
		archive.signatures = new Signature[] { new Signature("0102") };
		pm.setPackageArchiveInfo(UpgradeActivity.APK_PATH, archive);
		home();
		waitForStart(UpdateActivity.class);
		UpdateActivity update = host.follow(UpdateActivity.class);
		// The dialog is shown from a posted task, so the main looper is idled before it is looked
		// up.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("名称：手机在线 1.1", ((TextView) dialog.findViewById(R.id.versionTv)).getText().toString());
		assertEquals("版本描述：修复问题", ((TextView) dialog.findViewById(R.id.descriptionTv)).getText().toString());
		// A luminance above 0.5 means the version text is drawn in a light colour.
		assertTrue(Color.luminance(((TextView) dialog.findViewById(R.id.versionTv)).getCurrentTextColor()) > 0.5f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(update.isFinishing());
		waitForStart(UpgradeActivity.class);
		host.follow(UpgradeActivity.class);
		// getNextStartedActivity consumes the install intent. Its data path points at the saved
		// file, whose bytes must equal the served archive.
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(host.server.apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// an archive signed by someone else is refused and deleted
		archive.signatures = new Signature[] { new Signature("0304") };
		// The download is started directly through the service. With the archive signature now
		// different from the installed one, it must end in the failure toast and the file must be
		// gone.
		host.service.downloadNewVersion(FamilyServer.DOWNLOAD_URL);
		waitForToast("下载软件更新失败");
		assertFalse(new File(UpgradeActivity.APK_PATH).exists());
	}

	@Test
	public void upgradeWithoutTheVersionInfoClosesTheScreen() throws Exception {
		// Started without the extras that carry the version info, the screen still shows a dialog,
		// and confirming it just finishes the activity.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(update.isFinishing());
	}

	@Test
	public void sameVersionOpensNothingAndAFailedDownloadSaysSo() throws Exception {
		home();
		host.waitFor("the family list", new Callable<Boolean>() {
			public Boolean call() {
				return !FamilyApp.familyMember.isEmpty();
			}
		});
		// The version check runs off the main thread. The pause lets it return, and idling the
		// looper runs any start it posted, so a null next intent means nothing was opened.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(host.app).peekNextStartedActivity());

		// This test sets no archive on the server, so the download must end in the failure toast.
		host.service.downloadNewVersion(FamilyServer.DOWNLOAD_URL);
		waitForToast("下载软件更新失败");
	}

	/**
	 * Sends a down, move and up at x=50, dragging 390 px from y=10 to y=400 within 200 ms, which
	 * the list takes as a pull to refresh.
	 */
	private void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private TextView row(ListView list, int i, int id) {
		// Skips the list's header views, so row 0 is the first message.
		return (TextView) list.getChildAt(list.getHeaderViewsCount() + i).findViewById(id);
	}

	@Test
	public void feedbackIsSentAndTheHelpersAnswerArrivesOnPull() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		ListView list = (ListView) feedback.findViewById(R.id.umeng_fb_reply_list);
		EditText text = (EditText) feedback.findViewById(R.id.umeng_fb_reply_content);
		// The first click happens with empty input, and no row is expected from it.
		feedback.findViewById(R.id.umeng_fb_send).performClick();
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, sending shows the network toast and adds no row. The original
		// network info is kept so it can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		text.setText("地图不准");
		feedback.findViewById(R.id.umeng_fb_send).performClick();
		assertEquals("网络连接不可用，请检查网络设置后重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());

		shadowOf(cm).setActiveNetworkInfo(network);
		feedback.findViewById(R.id.umeng_fb_send).performClick();
		ShadowLooper.idleMainLooper();
		// A successful send empties the input and adds the user's message as row 0 with the talk
		// background.
		assertEquals("", text.getText().toString());
		assertEquals("我", row(list, 0, R.id.name).getText().toString());
		assertEquals("地图不准", row(list, 0, R.id.content).getText().toString());
		assertEquals(R.drawable.talk, shadowOf(row(list, 0, R.id.content).getBackground()).getCreatedFromResId());

		// The reply is only shown after the pull fetches it; it then appears as row 1 with the
		// reply background, and a new-reply toast is shown.
		Conversation.answer("谢谢，我们会改进");
		pull(list);
		ShadowLooper.idleMainLooper();
		assertEquals("有新的回复!", ShadowToast.getTextOfLatestToast());
		assertEquals("小帮手", row(list, 1, R.id.name).getText().toString());
		assertEquals(R.drawable.reply, shadowOf(row(list, 1, R.id.content).getBackground()).getCreatedFromResId());
	}
}
