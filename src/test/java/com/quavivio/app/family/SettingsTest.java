/*
 * Tests the settings screen and the screens it opens for one's own account, against the test
 * server. setUp signs in and keeps the server's record of the same user, so each test can check
 * both what the app shows and what the server stored. open() builds a started screen from a
 * parcelled copy of its intent, so the screen never shares extra objects with the caller. back()
 * hands the finished screen's result, also copied through a parcel, to the caller. send() types a
 * value, taps send and waits until the screen closes or its send button is enabled again. Besides
 * edits, tests cover the background switch, sign-out, head upload and the update check.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavivio.app.family.activity.LoginActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.ModifyAccountActivity;
import com.quavivio.app.family.activity.ModifyNicknameActivity;
import com.quavivio.app.family.activity.ModifyPasswordActivity;
import com.quavivio.app.family.activity.ModifySignatureActivity;
import com.quavivio.app.family.activity.SettingActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.util.CommonUtil;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Settings and one's own account: account, signature, sex, password, background switch, sign out, head, version (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost host;
	private User me;
	private FamilyServer.Account account;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		me = host.signIn();
		account = host.server.users.get(me.id);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Builds the started screen from its intent as delivered across processes: the extras arrive as copies. */
	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		return Robolectric.buildActivity(cls, parcelled(started)).setup().get();
	}

	private static Intent parcelled(Intent intent) {
		// Written, rewound to the start before reading, then recycled once the copy exists.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Hands the finished screen's result to the screen that started it, as Android does. */
	private static void back(Activity caller, Intent started, Activity done) {
		Intent data = shadowOf(done).getResultIntent();
		// A screen that sets no result intent passes null instead of a parcelled copy.
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), data == null ? null : parcelled(data));
	}

	/** Types into the screen's field and taps send; a sent request keeps the button disabled until its reply. */
	private void send(final Activity a, int field, String value) throws Exception {
		((EditText) a.findViewById(field)).setText(value);
		a.findViewById(R.id.sendBtn).performClick();
		host.waitFor("the reply", new Callable<Boolean>() {
			public Boolean call() {
				// Success closes the screen, and failure re-enables the button, so either ends the
				// wait.
				return a.isFinishing() || a.findViewById(R.id.sendBtn).isEnabled();
			}
		});
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 480 by 480 JPEG; the width lets the settings test tell the loaded head from
		// other bitmaps.
		Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void showsOnesSettings() throws Exception {
		host.server.heads.put(me.id + "_1", jpeg());
		me.uHead = FamilyServer.HOST + "/head/" + me.id + "_1";
		// Sex "1" is shown as the female choice.
		me.sex = "1";
		me.sign = "天天开心";
		final SettingActivity s = settings();
		assertEquals(me.id, text(s, R.id.uid));
		assertEquals(me.userName, text(s, R.id.nickname));
		assertEquals("天天开心", text(s, R.id.remark));
		assertTrue(((RadioButton) s.findViewById(R.id.female)).isChecked());
		// The password is always masked, never shown.
		assertEquals("******", text(s, R.id.password));
		// The account button is shown while the account can still be changed.
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_item_account_btn).getVisibility());
		host.waitFor("the head", new Callable<Boolean>() {
			public Boolean call() {
				Drawable head = ((ImageView) s.findViewById(R.id.head)).getDrawable();
				return head instanceof BitmapDrawable && ((BitmapDrawable) head).getBitmap().getWidth() == 480;
			}
		});
	}

	@Test
	public void changesTheAccountOnceAndShowsAFailure() throws Exception {
		FamilyServer.Account other = host.server.register("Android");
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_account).performClick();
		Intent started = host.nextStarted(ModifyAccountActivity.class);
		ModifyAccountActivity m = open(ModifyAccountActivity.class, started);
		// An account name already taken by another user gets the server's failure message, and the
		// screen stays usable.
		send(m, R.id.content, other.account);
		assertEquals("修改账号失败!该帐号已存在", ShadowToast.getTextOfLatestToast());
		// Cleared so the next send is not judged by the earlier toast.
		ShadowToast.reset();
		send(m, R.id.content, "xiaoming");
		assertEquals("xiaoming", account.account);
		back(s, started, m);
		assertEquals("xiaoming", text(s, R.id.account));
		// After one change the account button is hidden, so the account can only be changed once.
		assertEquals(View.GONE, s.findViewById(R.id.setting_item_account_btn).getVisibility());
		assertEquals("xiaoming", CommonUtil.getLastLoginedUser(host.app).account);
	}

	@Test
	public void changesTheSignature() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_sign).performClick();
		Intent started = host.nextStarted(ModifySignatureActivity.class);
		ModifySignatureActivity m = open(ModifySignatureActivity.class, started);
		send(m, R.id.content, "平安是福");
		assertEquals("平安是福", account.sign);
		back(s, started, m);
		assertEquals("平安是福", text(s, R.id.remark));
		assertEquals("平安是福", CommonUtil.getLastLoginedUser(host.app).sign);
	}

	@Test
	public void changesTheSex() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.female).performClick();
		host.waitFor("the new sex", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(FamilyApp.me.sex);
			}
		});
		assertEquals("1", account.sex);
		assertEquals("1", CommonUtil.getLastLoginedUser(host.app).sex);
	}

	@Test
	public void changesTheNameAndThePhone() throws Exception {
		FamilyApp.familyMember.add(me);
		FamilyApp.familyMember.add(new User());
		// the family's name for oneself is no part of one's own name
		me.qun_remark = "爸爸";
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_nickname).performClick();
		Intent started = host.nextStarted(ModifyNicknameActivity.class);
		ModifyNicknameActivity m = open(ModifyNicknameActivity.class, started);
		assertEquals(me.userName, text(m, R.id.content));
		send(m, R.id.content, "小明");
		back(s, started, m);
		assertEquals("小明", account.userName);
		assertEquals("小明", text(s, R.id.nickname));
		assertEquals("小明", CommonUtil.getLastLoginedUser(host.app).userName);

		// The phone row opens the same nickname screen, and its value goes to the phone fields.
		s.findViewById(R.id.setting_item_phone).performClick();
		started = host.nextStarted(ModifyNicknameActivity.class);
		m = open(ModifyNicknameActivity.class, started);
		send(m, R.id.content, "13800138000");
		back(s, started, m);
		assertEquals("13800138000", account.phone);
		assertEquals("13800138000", text(s, R.id.phone));
		assertEquals("13800138000", CommonUtil.getLastLoginedUser(host.app).qun_phone_num);
	}

	@Test
	public void changesThePassword() throws Exception {
		settings().findViewById(R.id.setting_item_password).performClick();
		ModifyPasswordActivity m = host.follow(ModifyPasswordActivity.class);
		((EditText) m.findViewById(R.id.oldPwd)).setText(FamilyServer.FAST_PASSWORD);
		((EditText) m.findViewById(R.id.newPwd2)).setText("abcdef");
		// send() fills the first new-password field last and then taps send.
		send(m, R.id.newPwd1, "abcdef");
		assertEquals("abcdef", account.password);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertEquals("abcdef", CommonUtil.getLastLoginedUser(host.app).password);
	}

	@Test
	public void nameAndPasswordWithSignsArriveWhole() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_nickname).performClick();
		send(open(ModifyNicknameActivity.class, host.nextStarted(ModifyNicknameActivity.class)), R.id.content, "Tom & Jerry");
		assertEquals("Tom & Jerry", account.userName);
		s.findViewById(R.id.setting_item_password).performClick();
		ModifyPasswordActivity m = host.follow(ModifyPasswordActivity.class);
		((EditText) m.findViewById(R.id.oldPwd)).setText(FamilyServer.FAST_PASSWORD);
		((EditText) m.findViewById(R.id.newPwd2)).setText("a+b c&d#");
		send(m, R.id.newPwd1, "a+b c&d#");
		// Plus, space, ampersand and hash all have to survive encoding so the server stores the
		// whole password.
		assertEquals("a+b c&d#", account.password);
	}

	@Test
	public void passwordIsCheckedBeforeSendingAndByTheServer() throws Exception {
		ModifyPasswordActivity m = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		((EditText) m.findViewById(R.id.oldPwd)).setText("wrong");
		send(m, R.id.newPwd1, "abc");
		// Checks run in order: first the new password's length of 6 to 12, then that both entries
		// match, and only then the server's check of the old password.
		assertEquals("请输入6-12位新密码", ShadowToast.getTextOfLatestToast());
		((EditText) m.findViewById(R.id.newPwd2)).setText("abcdeg");
		send(m, R.id.newPwd1, "abcdef");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) m.findViewById(R.id.newPwd2)).setText("abcdef");
		send(m, R.id.newPwd1, "abcdef");
		assertEquals("修改密码失败:原密码错误", ShadowToast.getTextOfLatestToast());
		// The wrong old password leaves the server's password unchanged.
		assertEquals(FamilyServer.FAST_PASSWORD, account.password);
	}

	@Test
	public void aNetworkFailureLeavesTheEditScreensReadyToSendAgain() throws Exception {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent name = new Intent(host.app, ModifyNicknameActivity.class).putExtra("com.quavivio.app.family.CLICKED_USER", me);
		Activity[] screens = { Robolectric.buildActivity(ModifyAccountActivity.class).setup().get(),
				Robolectric.buildActivity(ModifyNicknameActivity.class, name).setup().get(),
				Robolectric.buildActivity(ModifySignatureActivity.class).setup().get() };
		// Each edit screen fails to send with no network and re-enables its field.
		for (Activity m : screens) {
			send(m, R.id.content, "xiaoming");
			assertTrue(m.findViewById(R.id.content).isEnabled());
		}
		ModifyPasswordActivity p = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		((EditText) p.findViewById(R.id.oldPwd)).setText(FamilyServer.FAST_PASSWORD);
		((EditText) p.findViewById(R.id.newPwd2)).setText("abcdef");
		send(p, R.id.newPwd1, "abcdef");
		assertEquals(host.app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		settings().findViewById(R.id.female).performClick();
		// The sex change's failure toast is posted to the main looper, so it is run before
		// checking.
		ShadowLooper.idleMainLooper();
		assertEquals("修改性别失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundSwitchIsStoredAndReadOnExit() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.settingItem).performClick();
		SettingActivity s = host.follow(SettingActivity.class);
		s.findViewById(R.id.bg_switch).performClick();
		// The switch is stored in the preferences file named by the user id under
		// background_switch.
		assertTrue(host.app.getSharedPreferences(me.id, 0).getBoolean("background_switch", false));
		assertEquals("当软件退出时将继续在后台上报位置和安全区域报警", ShadowToast.getTextOfLatestToast());
		// leaving Settings is no sign-out
		s.findViewById(R.id.back_button).performClick();
		// Leaving settings returns RESULT_CANCELED, so home does not sign out, and home's back
		// then goes to the launcher rather than closing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		main.onBackPressed();
		assertTrue(shadowOf(host.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void signOutCachesTheFamilyAndHomeOpensLogin() throws Exception {
		Peer peer = new Peer(host.server);
		host.family(peer);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.waitFor("the family", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.familyMember.size() == 2;
			}
		});
		main.findViewById(R.id.settingItem).performClick();
		Intent started = host.nextStarted(SettingActivity.class);
		SettingActivity s = open(SettingActivity.class, started);
		s.findViewById(R.id.signoutBtn).performClick();
		assertTrue(s.isFinishing());
		// Sign-out caches the two family members in the local database for that user id.
		assertEquals(2, new MyFamilyDatabaseImpl(host.app).queryMyFriends(me.id).size());
		back(main, started, s);
		// Home answers the sign-out result by opening the login screen.
		host.nextStarted(LoginActivity.class);
		peer.close();
	}

	@Test
	public void headPhotoFromTheAlbumIsUploadedAndShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		me.uHead = FamilyServer.HOST + "/head/old";
		String oldKey = User.getHeadURL(me.uHead, "80x80");
		FamilyApp.imageCache.put(oldKey, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_head).performClick();
		// Item 1 opens the album with a file to write to; the test writes a JPEG there and answers
		// with no data, as an album that writes that file does.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(s).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) album.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(photo.toPath(), jpeg());
		shadowOf(s).receiveResult(album, Activity.RESULT_OK, null);
		host.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(account.uHead, FamilyApp.me.uHead);
		// The uploaded bytes are the file's, stored under the user id plus _1.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), host.server.heads.get(me.id + "_1"));
		assertNull(FamilyApp.imageCache.get(oldKey));
		assertTrue(s.findViewById(R.id.head).getBackground() instanceof BitmapDrawable);
		assertNull(((ImageView) s.findViewById(R.id.head)).getDrawable());
	}

	@Test
	public void headPhotoFromAnAlbumThatHandsBackItsPick() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingActivity s = settings();
		s.findViewById(R.id.setting_item_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		byte[] picture = jpeg();
		// An album that hands back its pick instead of writing the given file.
		host.pick(s, picture);
		host.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(picture, host.server.heads.get(me.id + "_1"));
	}

	@Test
	public void homeChecksUmengAndTheVersionRowInstallsThePublishedVersion() throws Exception {
		// The first home screen runs the update check; with nothing published the version row says
		// the app is up to date.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("已是最新版本", text(settings(), R.id.new_update));
		host.server.apk = new byte[] { 1, 2, 3 };
		// Publishes version 2 with its download URL, so the next home screen's check finds a newer
		// version.
		UmengUpdateAgent.publish(2, FamilyServer.DOWNLOAD_URL);
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		SettingActivity s = settings();
		assertEquals("下载最新版本", text(s, R.id.new_update));
		s.findViewById(R.id.new_update).performClick();
		// Clicking the row downloads the package, then starts a view intent with the package
		// archive type whose file holds the server's bytes.
		host.waitFor("the installer", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(host.app).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}
		});
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(host.server.apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
