/*
 * Registers two devices on the backend, opens the invite code list from MainActivity's user tab
 * and checks its header and rows. It then types codes into the screen and checks the toast each
 * activation gives. Backend.inviteCodes maps each token that register returns to that device's
 * codes, which is how the test gets one code of each device.
 */
package com.veltenia.ulike.user;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.MainActivity;
import com.veltenia.ulike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The invite codes screen and activating codes. */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {

	@Test
	public void showsTipsAndRowsAndActivatesOtherDevicesCodeOnce() throws Exception {
		Backend backend = AppHarness.backend();
		String other = backend.inviteCodes.get(AppHarness.register("device-invite-other", "邀请人")).get(0);
		String own = backend.inviteCodes.get(AppHarness.register("device-invite-mine", "受邀人")).get(0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserTabTest.openUserTab(main).findViewById(R.id.invite_code_list).performClick();
		InviteCodeListActivity activity = Robolectric.buildActivity(InviteCodeListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(1, list.getHeaderViewsCount());
		// One tips header plus ten rows, because the backend gives every new device ten invite
		// codes.
		assertEquals(11, list.getAdapter().getCount());
		View tips = list.getAdapter().getView(0, null, list);
		assertEquals("每个邀请码只能使用一次，发给好友一起来觅书吧。", ((TextView) tips).getText().toString());

		// Order matters. The other device's code succeeds once and is then refused as already
		// used. The own code is refused because the signed-in device is device-invite-mine. An
		// unknown code is reported as missing.
		String[][] answers = {{other, "激活成功"}, {other, "邀请码已被使用"}, {own, "不能激活自己的邀请码"}, {"ZZZZ99", "邀请码不存在"}};
		for (String[] answer : answers) {
			// Each round waits for the toast count to grow past its value before the click, so a
			// toast left over from the previous round cannot satisfy the assert.
			int toasts = ShadowToast.shownToastCount();
			((EditText) activity.findViewById(R.id.edit_text_invite_code)).setText(answer[0]);
			activity.findViewById(R.id.btn_activate).performClick();
			idleUntil(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
		}
	}
}
