/*
 * Robolectric test checks that the main screen's options menu carries a MediaRouteActionProvider
 * and that the manifest meta-data names an options provider with the expected receiver id. It also
 * checks that the cast layout shows and hides as onCastChanged is called, with Google Play
 * services absent throughout.
 */
package com.syveria.android.worldwebcams.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cast: the route button and options provider, and the cast layout, without Google Play services. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@Test
	public void appRunsWithCastOffAndShowsTheCastLayout() throws Exception {
		ActivityController<WorldWebcamsActivity> controller = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		WorldWebcamsActivity main = controller.get();
		// A separate MenuBuilder is filled through onCreateOptionsMenu, so the test can read the
		// route item's action provider directly.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		MenuItem route = menu.findItem(R.id.media_route_menu_item);
		assertTrue(MenuItemCompat.getActionProvider(route) instanceof MediaRouteActionProvider);

		// The Cast framework finds the options provider through the manifest.
		ApplicationInfo info = main.getPackageManager().getApplicationInfo(main.getPackageName(), PackageManager.GET_META_DATA);
		// The class named by the meta-data entry is loaded and instantiated by reflection; a
		// missing key or class fails the test with an exception.
		OptionsProvider provider = (OptionsProvider) Class.forName(
				info.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")).newInstance();
		assertEquals("CAST_RECEIVER_APP_ID", provider.getCastOptions(main).getReceiverApplicationId());

		// No Play services: the controller stays off through pause and resume.
		controller.pause().resume();
		assertEquals(View.INVISIBLE, main.getCastLayout().getVisibility());

		// onCastChanged is called directly, since no cast session can start here; the device name
		// is formatted into the cast_casting_to_device string shown in CastText.
		main.onCastChanged(true, "Living room");
		assertEquals(View.VISIBLE, main.getCastLayout().getVisibility());
		assertEquals(String.format(main.getString(R.string.cast_casting_to_device), "Living room"),
				((TextView) main.findViewById(R.id.CastText)).getText().toString());
		// False with a null device name hides the layout again without reading any name.
		main.onCastChanged(false, null);
		assertEquals(View.INVISIBLE, main.getCastLayout().getVisibility());
	}
}
