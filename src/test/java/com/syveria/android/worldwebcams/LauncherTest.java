/*
 * Builds WorldWebcamsActivity from the same MAIN/LAUNCHER intent the home screen sends, drives it
 * through setup(), and checks that the main screen's webcam view, group button and webcam spinner
 * exist, with the spinner already holding an adapter.
 */
package com.syveria.android.worldwebcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.Spinner;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherActivityStartsWithItsMainScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.syveria.android.worldwebcams");
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class, launch).setup().get();

		assertNotNull(activity.findViewById(R.id.DisplayWebcam));
		assertNotNull((ImageButton) activity.findViewById(R.id.GroupButton));
		Spinner webcams = activity.findViewById(R.id.spinner);
		assertNotNull(webcams.getAdapter());
		// Resolving the intent through the package manager checks the manifest's launcher filter,
		// not just that the class can be built.
		assertEquals(WorldWebcamsActivity.class.getName(), activity.getPackageManager()
				.resolveActivity(launch, 0).activityInfo.name);
	}
}
