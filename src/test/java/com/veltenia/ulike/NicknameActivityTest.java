/*
 * Walks NicknameActivity through device registration after setUp fixes the device id. It waits for
 * the verification image, checks the errors for an empty nickname and then an empty code, submits
 * a wrong code that only raises a toast, and then submits the code the backend last issued, which
 * starts MainActivity and stores the nickname and token in the user center. A second launch of the
 * registered device must forward to MainActivity and finish without showing the form.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.veltenia.ulike.user.UserCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The launcher registers the device. */
@RunWith(RobolectricTestRunner.class)
public class NicknameActivityTest {
	private Backend backend;

	@Before
	public void setUp() {
		backend = AppHarness.backend();
		AppHarness.deviceId("device-nickname");
	}

	@Test
	public void registersDeviceThenSkipsTheForm() {
		NicknameActivity activity = Robolectric.buildActivity(NicknameActivity.class).setup().get();
		final ImageView image = (ImageView) activity.findViewById(R.id.image_verification_code);
		// Waits for the verification image before any submit, so a code has been issued before
		// backend.lastCode is read below.
		idleUntil(() -> image.getDrawable() != null);

		EditText nickname = (EditText) activity.findViewById(R.id.nickname);
		EditText code = (EditText) activity.findViewById(R.id.input_verification_code);
		activity.findViewById(R.id.done).performClick();
		assertEquals("nickname empty", nickname.getError().toString());

		nickname.setText("小书虫");
		activity.findViewById(R.id.done).performClick();
		assertEquals("code empty", code.getError().toString());

		code.setText("0000");
		activity.findViewById(R.id.done).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A wrong code keeps the user here: a toast appears but no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		code.setText(backend.lastCode);
		activity.findViewById(R.id.done).performClick();
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		UserCenter userCenter = AppHarness.userCenter();
		assertEquals("小书虫", userCenter.getNickname());
		// The token saved in the user center must name a device known to the backend.
		assertNotNull(backend.device(userCenter.getToken()));

		NicknameActivity again = Robolectric.buildActivity(NicknameActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The second launch never shows the form, so the nickname field is absent.
		assertNull(again.findViewById(R.id.nickname));
		assertTrue(again.isFinishing());
	}
}
