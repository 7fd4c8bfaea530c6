/*
 * Exercises a member's profile and the edit screens opened from it, with the signed-in app user
 * and a Peer in one family on the test server. setUp signs in, mirrors the server's admin flag on
 * the app user, and joins the peer to the family. members() reloads FamilyApp.familyMember as the
 * home screen does and returns the peer's entry. started() builds the screen the profile launched
 * for a result and keeps its intent in request, so returned() can later hand that screen's result
 * back under the same intent after it finishes. Pictures are small solid-colour PNGs, so uploads
 * can be told apart by their bytes.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.ModifyNicknameActivity;
import com.quavivio.app.family.activity.ModifyQunInfoActivity;
import com.quavivio.app.family.activity.ModifyRemarkNameActivity;
import com.quavivio.app.family.activity.ProfileActivity;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.service.FamilyAPIClient;
import com.quavivio.app.family.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** A member's profile and the edits made from it: name, phone, removal, head photo (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private AppHost host;
	private Peer peer;
	private Intent request;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn();
		// The app user's qun_admin is set from the server's record so screens and server agree on
		// admin rights.
		FamilyApp.me.qun_admin = host.server.users.get(FamilyApp.me.id).admin;
		peer = new Peer(host.server);
		host.family(peer);
	}

	@After
	public void tearDown() {
		peer.close();
		host.close();
	}

	/** FamilyApp.familyMember as the home screen loads it; returns the peer's entry. */
	private User members() {
		FamilyApp.familyMember.clear();
		// A blocking call to the family API; the list is cleared first so repeated calls never
		// duplicate members.
		FamilyApp.familyMember.addAll((ArrayList<User>) new FamilyAPIClient().getUserFamily().data);
		for (User u : FamilyApp.familyMember)
			if (u.id.equals(peer.account.id))
				return u;
		// Null when the peer is not in the family, as after it has been removed.
		return null;
	}

	/** Opens the profile as the home screen's list row does. */
	private ProfileActivity open(User user) {
		Intent intent = new Intent(host.app, ProfileActivity.class);
		// The same extra the home screen's list row sets for the clicked member.
		intent.putExtra("com.quavivio.app.family.CLICKED_USER", user);
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static byte[] png(int color) {
		// A 120 by 120 bitmap filled with one colour, so two calls with different colours always
		// give different bytes.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Builds the screen the profile started for a result with the intent it gave. */
	private <T extends Activity> T started(Class<T> cls) {
		// Kept so returned() can deliver the result under the intent the profile started with.
		request = host.nextStarted(cls);
		return Robolectric.buildActivity(cls, request).setup().get();
	}

	/** Waits until the screen closes and hands its result to the profile, as Android would. */
	private void returned(final Activity from, ProfileActivity profile) throws Exception {
		// The edit screen finishes only after its request's reply, which comes in asynchronously.
		host.waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return from.isFinishing();
			}
		});
		// Robolectric does not route results between activities, so the result code and intent are
		// passed to the profile by hand.
		shadowOf(profile).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void profileShowsTheMemberWithAddressDistanceAndHead() throws Exception {
		// The peer's position is sent over its socket; the head and phone are set straight on the
		// server's record of the peer.
		peer.position(39.915119, 116.403963);
		host.server.heads.put("h_1", png(0xff00ff00));
		peer.account.uHead = FamilyServer.HOST + "/head/h_1";
		peer.account.phone = "13800000000";
		host.gps(39.9087, 116.3975);
		// The profile is opened only after the server has stored the peer's position, so distance
		// and address have a fix to use.
		host.waitFor("the peer's position", new Callable<Boolean>() {
			public Boolean call() {
				return peer.account.locationTime > 0;
			}
		});
		final ProfileActivity profile = open(members());
		assertEquals(peer.account.userName, text(profile, R.id.nickname));
		assertEquals("13800000000", text(profile, R.id.phone));
		assertTrue(text(profile, R.id.distance).startsWith("距离"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_button).getVisibility());
		// The address lookup and the head download finish after the screen shows, so both are
		// polled.
		host.waitFor("the address and the head", new Callable<Boolean>() {
			public Boolean call() {
				return "北京市东城区东长安街".equals(text(profile, R.id.address))
						&& ((ImageView) profile.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void ownProfileShowsTheAddressOfTheOwnFix() throws Exception {
		// the own fix (Baidu) is near 东华门; converted once more it would be near 王府井
		host.gps(39.9087, 116.3975);
		// The own profile reads its position from FamilyApp.me, so the current fix is copied there
		// first.
		FamilyApp.me.lat = FamilyApp.currentLocation.getLatitude();
		FamilyApp.me.lng = FamilyApp.currentLocation.getLongitude();
		final ProfileActivity profile = open(FamilyApp.me);
		host.waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				return "北京市东城区东华门大街".equals(text(profile, R.id.address));
			}
		});
	}

	@Test
	public void editInTheFamilyChangesOwnNameAndPhone() throws Exception {
		// Loads the family so the app user's own family data is present before the edit.
		members();
		ProfileActivity profile = open(FamilyApp.me);
		profile.findViewById(R.id.edit_button).performClick();
		ModifyQunInfoActivity edit = started(ModifyQunInfoActivity.class);
		((EditText) edit.findViewById(R.id.nameEt)).setText("爸爸");
		((EditText) edit.findViewById(R.id.phoneEt)).setText("13900000000");
		edit.findViewById(R.id.sendBtn).performClick();
		returned(edit, profile);
		assertEquals("爸爸", text(profile, R.id.nickname));
		assertEquals("13900000000", text(profile, R.id.phone));
		// The new name is stored as the family remark for the user on the server, and the phone in
		// the last-signed-in user record.
		assertEquals("爸爸", host.server.users.get(FamilyApp.me.id).remark);
		assertEquals("13900000000", CommonUtil.getLastLoginedUser(host.app).qun_phone_num);
	}

	@Test
	public void remarkAndPhoneOfAMember() throws Exception {
		ProfileActivity profile = open(members());
		profile.findViewById(R.id.nickname).performClick();
		ModifyRemarkNameActivity remark = started(ModifyRemarkNameActivity.class);
		((EditText) remark.findViewById(R.id.content)).setText("妈妈");
		remark.findViewById(R.id.sendBtn).performClick();
		returned(remark, profile);
		profile.findViewById(R.id.phone).performClick();
		ModifyNicknameActivity phone = started(ModifyNicknameActivity.class);
		// The phone is edited on the nickname screen, which then shows the title for changing the
		// phone number.
		assertEquals("修改手机号", text(phone, R.id.titleTv));
		((EditText) phone.findViewById(R.id.content)).setText("13700000000");
		phone.findViewById(R.id.sendBtn).performClick();
		returned(phone, profile);
		assertEquals("妈妈", text(profile, R.id.nickname));
		assertEquals("13700000000", text(profile, R.id.phone));
		assertEquals("妈妈", peer.account.remark);
		assertEquals("13700000000", peer.account.phone);
	}

	@Test
	public void remarkWithSignsIsStoredWhole() throws Exception {
		ProfileActivity profile = open(members());
		profile.findViewById(R.id.nickname).performClick();
		ModifyRemarkNameActivity remark = started(ModifyRemarkNameActivity.class);
		((EditText) remark.findViewById(R.id.content)).setText("妈妈 & 宝宝");
		// The space and ampersand have to be encoded so the server gets the whole remark rather
		// than a cut-off value.
		remark.findViewById(R.id.sendBtn).performClick();
		returned(remark, profile);
		assertEquals("妈妈 & 宝宝", peer.account.remark);
	}

	@Test
	public void editFailureShowsTheServersMessage() throws Exception {
		ProfileActivity profile = open(members());
		// The peer leaves the family first, so the server refuses the edit with its not-family
		// message.
		peer.get("/v1/family/delMember?memberId=" + peer.account.id);
		profile.findViewById(R.id.edit_button).performClick();
		final ModifyQunInfoActivity edit = started(ModifyQunInfoActivity.class);
		((EditText) edit.findViewById(R.id.phoneEt)).setText("13900000000");
		edit.findViewById(R.id.sendBtn).performClick();
		host.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "修改失败:不是家人".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After a refusal the send button is enabled again and the screen stays open for another
		// try.
		assertTrue(edit.findViewById(R.id.sendBtn).isEnabled());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aNetworkFailureLeavesTheMemberEditsReadyToSendAgain() throws Exception {
		Intent intent = new Intent().putExtra("com.quavivio.app.family.CLICKED_USER", members());
		// No active network info makes both screens see no connection when they send.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final ModifyQunInfoActivity edit = Robolectric.buildActivity(ModifyQunInfoActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.phoneEt)).setText("13900000000");
		edit.findViewById(R.id.sendBtn).performClick();
		final ModifyRemarkNameActivity remark = Robolectric.buildActivity(ModifyRemarkNameActivity.class, intent).setup().get();
		((EditText) remark.findViewById(R.id.content)).setText("妈妈");
		remark.findViewById(R.id.sendBtn).performClick();
		host.waitFor("both screens ready again", new Callable<Boolean>() {
			public Boolean call() {
				return edit.findViewById(R.id.sendBtn).isEnabled() && edit.findViewById(R.id.nameEt).isEnabled()
						&& edit.findViewById(R.id.phoneEt).isEnabled() && remark.findViewById(R.id.sendBtn).isEnabled()
						&& remark.findViewById(R.id.content).isEnabled();
			}
		});
	}

	@Test
	public void removeAMemberFromTheProfile() throws Exception {
		final ProfileActivity profile = open(members());
		assertEquals("删除家人", text(profile, R.id.quit_button));
		profile.findViewById(R.id.quit_button).performClick();
		// Removal only happens after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the removal", new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		});
		assertEquals("删除家人成功!", ShadowToast.getTextOfLatestToast());
		// Afterwards only the app user is left, both in the app's list and in the server's family.
		assertEquals(1, FamilyApp.familyMember.size());
		assertEquals(1, host.server.users.get(FamilyApp.me.id).family.members.size());
	}

	@Test
	public void leavingTheFamilyFromTheEditScreenClosesTheProfile() throws Exception {
		members();
		host.gps(39.9087, 116.3975);
		final ViewGroup strip = (ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.familyList);
		host.waitFor("the family on the home screen", new Callable<Boolean>() {
			public Boolean call() {
				// Also waits for the app user's own connection to be online so the server's change
				// reaches the home screen.
				return strip.getChildCount() == 3 && host.server.isOnline(FamilyApp.me.id);
			}
		});
		ProfileActivity profile = open(FamilyApp.me);
		profile.findViewById(R.id.edit_button).performClick();
		ModifyQunInfoActivity edit = started(ModifyQunInfoActivity.class);
		assertEquals("退出家庭", text(edit, R.id.quit_button));
		edit.findViewById(R.id.quit_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving the family finishes the edit screen, and its result closes the profile too.
		returned(edit, profile);
		assertTrue(profile.isFinishing());
		// The peer keeps a family of its own, and the home strip shrinks by one child once the
		// change arrives.
		assertEquals(1, peer.account.family.members.size());
		host.waitFor("the new family on the home screen", new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 2;
			}
		});
	}

	@Test
	public void ownHeadFromTheCameraWithCrop() throws Exception {
		host.sdCard();
		FamilyApp.me.uHead = FamilyServer.HOST + "/head/old";
		// An old head bitmap sits in the cache under its 80x80 URL, so its removal after the
		// upload can be checked.
		FamilyApp.imageCache.put(User.getHeadURL(FamilyApp.me.uHead, "80x80"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		ProfileActivity profile = open(FamilyApp.me);
		profile.findViewById(R.id.userHeadView).performClick();
		// Item 0 of the head dialog takes a picture with the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The first picture answers the camera and the second the crop; only the cropped, blue one
		// is uploaded.
		host.picture(profile, png(0xffff0000));
		host.picture(profile, png(0xff0000ff));
		host.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The server keys a head by the last segment of its URL.
		String key = FamilyApp.me.uHead.substring(FamilyApp.me.uHead.lastIndexOf('/') + 1);
		assertArrayEquals(png(0xff0000ff), host.server.heads.get(key));
		assertEquals(FamilyApp.me.uHead, CommonUtil.getLastLoginedUser(host.app).uHead);
		// The old 80x80 URL has this form, and its cached bitmap is gone after the new head is
		// set.
		assertNull(FamilyApp.imageCache.get(FamilyServer.HOST + "/head/old_80x80.jpg"));
		ImageView photo = (ImageView) profile.findViewById(R.id.photo);
		// The new head is shown as the background with the image drawable cleared.
		assertTrue(photo.getBackground() instanceof BitmapDrawable && photo.getDrawable() == null);
	}

	@Test
	public void memberHeadFromTheGalleryIsShownOnTheProfile() throws Exception {
		host.sdCard();
		final ProfileActivity profile = open(members());
		profile.findViewById(R.id.edit_button).performClick();
		ModifyQunInfoActivity edit = started(ModifyQunInfoActivity.class);
		// The head row of the edit screen opens a dialog whose fromSystem entry picks from the
		// gallery.
		edit.findViewById(R.id.liner).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.fromSystem).performClick();
		host.picture(edit, png(0xff00ff00));
		host.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ImageView photo = (ImageView) edit.findViewById(R.id.photo);
		assertTrue(photo.getBackground() instanceof BitmapDrawable && photo.getDrawable() == null);
		edit.findViewById(R.id.backBtn).performClick();
		returned(edit, profile);
		final String url = User.getHeadURL(peer.account.uHead, "80x80");
		host.waitFor("the new head", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.imageCache.get(url) != null;
			}
		});
		// The peer is the second member in the list, after the app user.
		assertEquals(peer.account.uHead, FamilyApp.familyMember.get(1).uHead);
		// The first pixel is green, so the cache holds the new head and not an older picture.
		assertEquals(0xff00ff00, FamilyApp.imageCache.get(url).getPixel(0, 0));
	}

	private void uploaded(String key, byte[] picture) throws Exception {
		host.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(picture, host.server.heads.get(key));
		// Clearing the toast keeps the next wait from matching this upload's success message.
		ShadowToast.reset();
	}

	@Test
	public void headsFromAGalleryThatHandsBackItsPick() throws Exception {
		host.sdCard();
		ProfileActivity profile = open(FamilyApp.me);
		profile.findViewById(R.id.userHeadView).performClick();
		// Item 1 of the head dialog opens the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.pick(profile, png(0xffff0000));
		// The server keys a user's first uploaded head as the user id plus _1.
		uploaded(FamilyApp.me.id + "_1", png(0xffff0000));

		ModifyQunInfoActivity edit = Robolectric.buildActivity(ModifyQunInfoActivity.class,
				new Intent().putExtra("com.quavivio.app.family.CLICKED_USER", members())).setup().get();
		edit.findViewById(R.id.liner).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.fromSystem).performClick();
		host.pick(edit, png(0xff00ff00));
		uploaded(peer.account.id + "_1", png(0xff00ff00));
	}
}
