/*
 * Robolectric tests of registration, starting with a saved user, and sign-in, all run against an
 * AppHost and the FamilyServer reached through host.server. setUp creates a fresh host for every
 * test and tearDown closes it. Results arrive asynchronously, so each test polls a Callable
 * through host.waitFor and reads started screens through host.follow or host.nextStarted.
 * Assertions read static application state such as FamilyApp.me across screens.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quavivio.app.family.activity.LoginActivity;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.WelcomeActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Quick registration, the start with a saved user, and sign in (issue 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void firstStartRegistersUploadsTheFixAndOpensHome() throws Exception {
		// The fix is set before launch, so the registered account later has a position to upload.
		host.gps(39.9087, 116.3975);
		host.launch();
		WelcomeActivity welcome = host.follow(WelcomeActivity.class);
		host.waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.me != null;
			}
		});
		Intent home = host.nextStarted(MainActivity.class);
		// On this path the home screen is started with the extra that asks it to check for
		// updates.
		assertTrue(home.getBooleanExtra("com.quavivio.app.family.CHECK_VERSION_UPDATES", false));
		assertTrue(welcome.isFinishing());
		// The registered user is also saved as the last signed-in user, so the next start signs in
		// as that user.
		assertEquals(FamilyApp.me.id, CommonUtil.getLastLoginedUser(host.app).id);
		final FamilyServer.Account account = host.server.users.get(FamilyApp.me.id);
		host.waitFor("the uploaded fix", new Callable<Boolean>() {
			public Boolean call() {
				return account.locationTime > 0;
			}
		});
		// A tolerance of 0.0005 degree lets the stored latitude differ slightly from the one given
		// to host.gps.
		assertEquals(39.9087, account.lat, 0.0005);
	}

	@Test
	public void startWithSavedUserRefreshesItAndLoadsTheCachedFamily() throws Exception {
		// The saved user keeps an old name while the server account gets a new one, so the name
		// read after launch shows whether the user was fetched again from the server.
		FamilyServer.Account account = host.server.register("Android");
		User saved = new User();
		saved.id = account.id;
		saved.userName = "旧名字";
		CommonUtil.saveLastLoginedUser(saved, host.app);
		User friend = new User();
		friend.id = "friend";
		ArrayList<User> friends = new ArrayList<User>();
		friends.add(friend);
		// The friend exists only in the local cache and is never registered on the server, so
		// finding it in familyMember shows that the cached family was loaded.
		new MyFamilyDatabaseImpl(host.app).cacheMyFriends(friends, account.id);
		account.userName = "新名字";
		// Calling onCreate again makes the application pick up the saved user, as it would at a
		// new process start.
		host.app.onCreate();
		assertEquals(account.id, FamilyApp.me.id);

		host.launch();
		host.follow(WelcomeActivity.class);
		host.waitFor("the home screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		host.nextStarted(MainActivity.class);
		assertEquals("新名字", FamilyApp.me.userName);
		assertEquals("friend", FamilyApp.familyMember.get(0).id);
	}

	@Test
	public void signInChecksTheFieldsAndThePassword() throws Exception {
		FamilyServer.Account account = host.server.register("Android");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = (EditText) login.findViewById(R.id.username_edit);
		EditText password = (EditText) login.findViewById(R.id.password_edit);
		// Clicking with both fields empty gives the name error toast and sets an animation on the
		// name field.
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.msg_login_error_name), ShadowToast.getTextOfLatestToast());
		assertNotNull(name.getAnimation());

		name.setText(account.id);
		password.setText("wrong");
		login.findViewById(R.id.sign_in_button).performClick();
		host.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(!login.isFinishing());

		password.setText(FamilyServer.FAST_PASSWORD);
		login.findViewById(R.id.sign_in_button).performClick();
		host.waitFor("sign in", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// A successful sign-in returns RESULT_OK to the caller and saves the account together with
		// the password that was typed.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(account.id, CommonUtil.getLastLoginedUser(host.app).id);
		assertEquals(FamilyServer.FAST_PASSWORD, FamilyApp.me.password);
	}

	@Test
	public void signInWithSignsInThePassword() throws Exception {
		FamilyServer.Account account = host.server.register("Android");
		// The password contains characters that have a special meaning in a URL query (+, space, &
		// and #), so this sign-in passes only if they reach the server unchanged.
		account.password = "a+b c&d#1";
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(account.id);
		((EditText) login.findViewById(R.id.password_edit)).setText("a+b c&d#1");
		login.findViewById(R.id.sign_in_button).performClick();
		host.waitFor("sign in", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(account.id, FamilyApp.me.id);
	}

	@Test
	public void loginClosedBeforeTheServiceConnectsUnbindsIt() throws Exception {
		// The activity is destroyed right after create, before the main looper has run. Once the
		// looper has run, no service connection may still be bound.
		Robolectric.buildActivity(LoginActivity.class).create().destroy();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void registerButtonShowsTheNewAccountAndSignsIn() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_button).performClick();
		host.waitFor("the new account", new Callable<Boolean>() {
			public Boolean call() {
				// The wait skips any ProgressDialog and stops at the first other alert dialog, the
				// one showing the new account.
				return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// The new account is the server's only user, so the first key in its map is the new id.
		String id = host.server.users.keySet().iterator().next();
		assertTrue(shadowOf(shown).getMessage().toString().contains(id));
		// No progress dialog may still be showing behind the result.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("sign in", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(id, FamilyApp.me.id);
		// The account created by the register button is signed in with FamilyServer.FAST_PASSWORD,
		// and that password is saved for later starts.
		assertEquals(FamilyServer.FAST_PASSWORD, CommonUtil.getLastLoginedUser(host.app).password);
	}
}
