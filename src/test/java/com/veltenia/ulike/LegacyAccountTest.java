/*
 * Runs the legacy account flow under Robolectric: it logs in through OauthLoginFragment, then runs
 * three async tasks one after another, each reporting back through this class's complete or
 * onError callbacks under its own command id. The results map is the state shared between the
 * tasks and the test, which polls it with idleUntil so that each step waits for its own id before
 * reading its result. The register and regcode steps come after the user-info step because the
 * regcode request takes the uid of the user that the first task stored.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.veltenia.ulike.async.AsyncReglogin;
import com.veltenia.ulike.async.AsyncUserInfo;
import com.veltenia.ulike.async.IAsyncTask;
import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.bean.AccountInfo;
import com.veltenia.ulike.bean.WBUser;
import com.veltenia.ulike.user.OauthLoginFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The Weibo user with its avatar goes into AccountInfo, then to the legacy register and regcode calls. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAccountTest implements IAsyncTask {
	/**
	 * Results keyed by command id (1 user info, 2 register, 3 regcode), filled by complete; a
	 * present key is what tells the test that a task has finished.
	 */
	private final Map<Integer, Object> results = new HashMap<Integer, Object>();
	/**
	 * Holds the last message passed to onError; the test only checks that it is still null after
	 * the user-info task.
	 */
	private String error;

	@Test
	public void storesWeiboUserThenRegistersAndGetsCode() throws Exception {
		AppHarness.backend();
		AppHarness.register("device-legacy-account", "旧账号");
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		OauthLoginFragment.show(activity.getSupportFragmentManager());
		// Blocks until login completes, so the tasks below start from a logged-in user center.
		idleUntil(() -> AppHarness.userCenter().isLogin());

		new AsyncUserInfo(activity, this, 1).execute("2024100", "1");
		idleUntil(() -> results.containsKey(1));
		WBUser user = (WBUser) results.get(1);
		assertNull(error);
		assertEquals("2024100", user.getUid());
		assertSame(user, AccountInfo.getInstance().getUser());
		JSONObject saved = new JSONObject(activity.getSharedPreferences("user", 0).getString("wbuser", null));
		// The saved user JSON keeps the avatar Base64-encoded under imagedata; bytes 1 to 3 of any
		// PNG file read "PNG", so this proves real image bytes were stored.
		byte[] png = Base64.decode(saved.getString("imagedata"), Base64.DEFAULT);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		new AsyncReglogin(activity, this, 2).execute("register");
		idleUntil(() -> results.containsKey(2));
		JSONObject reg = new JSONObject((String) results.get(2));
		assertEquals("ok", reg.getString("status"));
		assertEquals("2024100", reg.getString("uid"));

		// Passes the uid of the stored user, so the code is requested for the account registered
		// just above.
		new AsyncReglogin(activity, this, 3).execute("getregcode", user.getUid());
		idleUntil(() -> results.containsKey(3));
		assertTrue(new JSONObject((String) results.get(3)).getString("regcode").matches("\\d{6}"));
	}

	@Override
	public void complete(int cmdid, Object result) {
		results.put(cmdid, result);
	}

	@Override
	public void onError(int cmdid, String message) {
		error = message;
	}
}
