/*
 * Walks the account settings reached from MainActivity's user tab, checking each change against
 * the backend. The steps are the Wi-Fi auto-approve box, renaming through ChangeNicknameActivity,
 * a new avatar from the gallery and from the camera with a crop step, and logout. A second test
 * shows a blank nickname being refused. Robolectric does not run the activities the app starts, so
 * each step builds the next screen from getNextStartedActivity and hands results back with
 * receiveResult. MediaScanner and photo() supply what the camera path needs: a media provider and
 * image files at the URIs the app names.
 */
package com.veltenia.ulike.user;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static com.veltenia.ulike.user.UserTabTest.idleWithClock;
import static com.veltenia.ulike.user.UserTabTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.MainActivity;
import com.veltenia.ulike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** Account settings: Wi-Fi box, nickname, avatar, logout. */
@RunWith(RobolectricTestRunner.class)
public class UserAdminTest {

	@Test
	public void changesWifiNicknameAvatarThenLogsOut() throws Exception {
		Backend backend = AppHarness.backend();
		String token = AppHarness.register("device-user-admin", "管理书虫");
		// The gallery URI below points into external storage, so the storage must be reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under MediaStore.AUTHORITY, so calls the app makes on the media
		// provider reach it.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = UserTabTest.openUserTab(main);
		UserTabTest.signIn(main, tab);
		UserCenter userCenter = AppHarness.userCenter();
		// Backend devices start with autoApprove true. Turning it off here makes the box load
		// unchecked, so the click below has to switch it on.
		backend.device(token).autoApprove = false;

		tab.findViewById(R.id.user_container).performClick();
		Activity admin = Robolectric.buildActivity(UserAdminActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		CheckBox wifi = (CheckBox) admin.findViewById(R.id.wifi_automaticly_approve);
		// The box is read only after the screen has loaded the server value and enabled the box,
		// so a click cannot race the load.
		idleUntil(() -> !wifi.isChecked() && wifi.isEnabled() && !userCenter.isWifiAutomaticlyApprove());
		wifi.performClick();
		idleUntil(() -> wifi.isEnabled() && userCenter.isWifiAutomaticlyApprove());
		assertTrue(backend.device(token).autoApprove);

		admin.findViewById(R.id.change_nickname).performClick();
		Intent toNickname = shadowOf(admin).getNextStartedActivity();
		ChangeNicknameActivity change = Robolectric.buildActivity(ChangeNicknameActivity.class, toNickname).setup().get();
		// A click while the nickname field is still empty does nothing: the button stays enabled
		// and no toast appears.
		change.findViewById(R.id.change_nickname).performClick();
		assertTrue(change.findViewById(R.id.change_nickname).isEnabled());
		assertNull(ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.nickname)).setText("改名书虫");
		change.findViewById(R.id.change_nickname).performClick();
		// Success finishes the screen, so the wait ends there. The asserts then check the toast,
		// the backend and the tab.
		idleUntil(change::isFinishing);
		assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("改名书虫", backend.device(token).nickname);
		assertEquals("改名书虫", ((TextView) tab.findViewById(R.id.nickname)).getText().toString());
		// The admin screen updates its nickname on receiving ChangeNicknameActivity's result, so
		// the test hands it RESULT_OK by hand.
		shadowOf(admin).receiveResult(toNickname, Activity.RESULT_OK, null);
		assertEquals("改名书虫", ((TextView) admin.findViewById(R.id.nickname)).getText().toString());

		admin.findViewById(R.id.change_avatar).performClick();
		// The avatar button opens a dialog, and its gallery choice starts an ACTION_PICK intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_from_gallery).performClick();
		Intent pick = shadowOf(admin).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "相册.png"));
		// The picked URI must come back as the data of the next activity the screen starts, the
		// step that takes the gallery image further.
		shadowOf(admin).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, shadowOf(admin).getNextStartedActivity().getData());

		ImageView adminAvatar = (ImageView) admin.findViewById(R.id.avatar), tabAvatar = (ImageView) tab.findViewById(R.id.avatar);
		// Waits until Picasso has filled both avatar views and keeps those drawables, so the
		// camera path below must replace both.
		idleWithClock(() -> loaded(adminAvatar) != null && loaded(tabAvatar) != null);
		Drawable[] shown = {adminAvatar.getDrawable(), tabAvatar.getDrawable()};
		admin.findViewById(R.id.change_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_from_camera).performClick();
		Intent camera = shadowOf(admin).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// photo writes a PNG at the output URI that the camera intent names, as a camera app would
		// before returning RESULT_OK.
		photo((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(admin).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(admin).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its own output file, which gets the final picture.
		photo((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(admin).receiveResult(crop, Activity.RESULT_OK, null);
		// The backend builds an /avatar/up/ URL only when it stores an uploaded picture. Both
		// views must also show drawables other than the ones saved above.
		idleWithClock(() -> userCenter.getAvatarUrl().contains("/avatar/up/")
				&& loaded(adminAvatar) != null && loaded(adminAvatar) != shown[0] && loaded(tabAvatar) != null && loaded(tabAvatar) != shown[1]);
		assertEquals(backend.device(token).avatarUrl, userCenter.getAvatarUrl());

		admin.findViewById(R.id.logout).performClick();
		// These asserts follow the click with no wait, so logout is finished without any server
		// answer.
		assertFalse(userCenter.isLogin());
		assertTrue(admin.isFinishing());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_container).getVisibility());
	}

	@Test
	public void refusedNicknameIsToastedAndNotStored() throws Exception {
		Backend backend = AppHarness.backend();
		String token = AppHarness.register("device-nickname-refused", "原名书虫");
		ChangeNicknameActivity change = Robolectric.buildActivity(ChangeNicknameActivity.class).setup().get();
		((EditText) change.findViewById(R.id.nickname)).setText("  ");
		change.findViewById(R.id.change_nickname).performClick();
		assertFalse(change.findViewById(R.id.change_nickname).isEnabled());
		idleUntil(() -> change.findViewById(R.id.change_nickname).isEnabled());
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		assertEquals("原名书虫", AppHarness.userCenter().getNickname());
		assertEquals("原名书虫", backend.device(token).nickname);
	}

	/** The device's media provider: Android has it scan a file:// output before starting the camera. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every method with a Bundle whose EXTRA_STREAM is a file URI built from arg. The
		 * other operations return null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes a 200x150 ARGB bitmap as PNG to the URI's path. The URI must be a file URI whose
	 * folder exists, or FileOutputStream throws.
	 */
	private static void photo(Uri uri) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
