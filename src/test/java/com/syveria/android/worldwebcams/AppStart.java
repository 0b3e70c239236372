/*
 * Runs the app's first screen under Robolectric, either from main through JUnit or as a test. It
 * starts the activity, lets its looper and background work run for about three seconds, then draws
 * the window, plus any dialog shown, into a PNG.
 */
package com.syveria.android.worldwebcams;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the app in its host, Robolectric. Launches WorldWebcamsActivity as the
 * launcher would on a first start, lets its main looper run a few seconds, saves a PNG of the window
 * (and of a dialog it shows) under target/ and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

	public static void main(String[] args) {
		// Runs this class's single test through JUnit, so it starts without a test runner in the
		// build tool.
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The exit code is 0 only if the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// setup() takes the activity through creation, start and resume, as a launch does.
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		// 30 rounds of 100 ms come to about three seconds. idleMainLooper advances the looper's
		// clock, and sleep gives other threads real time to finish their work.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap has the decor view's size. At mdpi one dp is one pixel, so it is 360 x 640.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// Dims the screenshot with black at alpha 128 before the dialog is drawn over it.
			canvas.drawARGB(128, 0, 0, 0);
			// Centers the dialog. A 300 x 200 dialog in 360 x 640 is shifted by (30, 220).
			canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The relative path resolves against the working directory, and the target directory must
		// exist for the write.
		File file = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file);
	}
}
