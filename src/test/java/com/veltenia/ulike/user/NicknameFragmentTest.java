/*
 * Shows NicknameFragment as a dialog over MainActivity and drives it against the backend. Both
 * refresh controls load a new verification image. A wrong code is refused and brings another
 * image. The right code then registers the device, fires the signup listener once and removes the
 * dialog. Backend.lastCode holds the code drawn into the most recent image, so the test reads it
 * only after the last image has changed.
 */
package com.veltenia.ulike.user;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.MainActivity;
import com.veltenia.ulike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Registering from the nickname dialog. */
@RunWith(RobolectricTestRunner.class)
public class NicknameFragmentTest {

	@Test
	public void refreshesCodeRefusesWrongOneThenRegisters() {
		Backend backend = AppHarness.backend();
		// The device id is set before MainActivity is built.
		AppHarness.deviceId("device-nickname-dialog");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NicknameFragment fragment = new NicknameFragment();
		// A one-element array lets the lambda count signups, since a lambda can only capture
		// effectively final locals.
		final int[] signups = new int[1];
		fragment.setOnSignupListener(() -> signups[0]++);
		fragment.show(activity.getSupportFragmentManager(), "nickname");
		// Running the pending transaction creates the dialog now, so getDialog below returns it.
		activity.getSupportFragmentManager().executePendingTransactions();
		Dialog dialog = fragment.getDialog();
		ImageView image = (ImageView) dialog.findViewById(R.id.image_verification_code);
		idleUntil(() -> image.getDrawable() != null);

		for (int refresh : new int[] {R.id.textview_refresh_verification_code, R.id.image_verification_code}) {
			Drawable before = image.getDrawable();
			dialog.findViewById(refresh).performClick();
			// Compared by identity: a new Drawable object in the view shows that a new image was
			// set, even if its pixels look alike.
			idleUntil(() -> image.getDrawable() != before);
		}

		((EditText) dialog.findViewById(R.id.nickname)).setText("弹窗书虫");
		EditText code = (EditText) dialog.findViewById(R.id.input_verification_code);
		code.setText("0000");
		Drawable before = image.getDrawable();
		dialog.findViewById(R.id.done).performClick();
		// The refused attempt also sets a new image, and that change is the signal that the answer
		// has come back.
		idleUntil(() -> image.getDrawable() != before);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// A null token shows that the wrong code registered nothing.
		assertNull(AppHarness.userCenter().getToken());

		// lastCode is the code of the image fetched after the refusal, which is the one the dialog
		// now shows.
		code.setText(backend.lastCode);
		dialog.findViewById(R.id.done).performClick();
		idleUntil(() -> signups[0] == 1);
		assertEquals("弹窗书虫", AppHarness.userCenter().getNickname());
		assertEquals("弹窗书虫", backend.device(AppHarness.userCenter().getToken()).nickname);
		// Once signup is done, no fragment is left under the "nickname" tag.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("nickname"));
	}
}
