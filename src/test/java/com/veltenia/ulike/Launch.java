/*
 * Starts the backend and finds the launcher activity through the package manager, so no class is
 * named here. It then builds that activity and draws its window into a PNG. Native graphics mode
 * makes the drawing produce real pixels. When the screen has an image verification code view, the
 * run first waits for its picture, so the screenshot includes it.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the backend stand-in, launches the manifest's MAIN/LAUNCHER
 * activity and writes a screenshot to target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		AppHarness.backend();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is used; with no launcher activity, get(0) throws and the run fails.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
		View code = activity.findViewById(R.id.image_verification_code);
		if (code instanceof ImageView) {
			idleUntil(() -> ((ImageView) code).getDrawable() != null);
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, about 720 by 1280 pixels for the
		// 360x640 dp xhdpi qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + activityClass.getSimpleName() + ": " + file.getAbsolutePath());
	}
}
