/*
 * Robolectric tests check that the main, wallpaper and time lapse screens each hold an AdView that
 * loads once on start and follows its activity through pause, resume and destroy. They also check
 * that recording the "buy_01" purchase through the billing screen removes the ad and keeps it away
 * on later starts. adOf and find search each screen's window for the ad, so null means the screen
 * shows none. Recorded purchases live in BillingService's static state, which is cleared after
 * every test.
 */
package com.syveria.android.worldwebcams.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdView;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import billingservice.BillingService;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.TimeLapseActivity;
import com.syveria.android.worldwebcams.activity.WallpaperActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.billing.BillingActivity;
import com.syveria.android.worldwebcams.billing.NoAdsActivity;
import com.syveria.android.worldwebcams.billing.PurchasePrefs;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Ads on the main, wallpaper and time lapse screens, and the no-ads purchase buy_01. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {

	@After
	public void forgetPurchases() {
		// Without this, a purchase recorded in one test would still be present in the next, and
		// that test's screens would start without ads.
		BillingService.clearPurchasesForTest();
	}

	private static AdView adOf(Activity activity) {
		// The search starts at the decor view, so an ad placed anywhere in the window is found,
		// not only one inside the content view.
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * The search goes depth first and returns the first AdView it meets, or null when the tree
	 * holds none; the no-ads test relies on that null.
	 */
	private static AdView find(View view) {
		if (view instanceof AdView) {
			return (AdView) view;
		}
		// Putting the instanceof check in the loop condition ends the loop at once for a plain
		// View, before any cast to ViewGroup.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdView ad = find(((ViewGroup) view).getChildAt(i));
			if (ad != null) {
				return ad;
			}
		}
		return null;
	}

	/** A device tells a spinner's listener of a selection at layout; Robolectric, unless asked, at once. */
	private static ActivityController<WallpaperActivity> startWallpaperScreen() {
		// The property is set only for this one setup and cleared in finally, so activities built
		// later, or after a failed setup, keep Robolectric's immediate selection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			return Robolectric.buildActivity(WallpaperActivity.class).setup();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/** The billing screens build their views in code: a message, then a button. */
	private static View screenChild(Activity activity, int index) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The built container is taken as the first child of the content frame, so index 0 is the
		// message and index 1 is the button.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void adsShowOnEveryScreenAndFollowIt() throws Exception {
		// One custom webcam is stored and made the default, so the main screen opens on "Harbour"
		// and builds the ad keywords from its name.
		WebcamStorage.saveWebcam("Custom0", 0, "Harbour", "http://localhost:1/harbour.jpg", 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_default_webcam_group", "Custom0").putString("preference_default_webcam", "0").commit();
		ActivityController<WorldWebcamsActivity> main = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		AdView ad = adOf(main.get());
		// Refresh is checked as exactly one more load than the count after setup, whatever setup
		// itself loaded; after the reload the keywords are null.
		int loads = ad.getLoadCount();
		assertEquals("travel Harbour", ad.getKeywords());
		shadowOf(main.get()).clickMenuItem(R.id.menu_refresh);
		assertEquals(loads + 1, ad.getLoadCount());
		assertNull(ad.getKeywords());
		main.pause();
		assertTrue(ad.isPaused());
		main.resume();
		assertFalse(ad.isPaused());
		main.pause().stop().destroy();
		assertTrue(ad.isDestroyed());

		// The wallpaper screen and the time lapse screen each load their ad exactly once during
		// setup.
		ActivityController<WallpaperActivity> wallpaper = startWallpaperScreen();
		ad = adOf(wallpaper.get());
		assertEquals(1, ad.getLoadCount());
		wallpaper.pause().stop().destroy();
		assertTrue(ad.isDestroyed());
		assertEquals(1, adOf(Robolectric.buildActivity(TimeLapseActivity.class).setup().get()).getLoadCount());
	}

	@Test
	public void billingMenuOffersNoAdsAndTheStoreAnswersUnpaid() {
		WorldWebcamsActivity main = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_billing);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		View buy = screenChild(billing, 1);
		// No purchase is recorded, so the store answers as cancelled: a toast appears, the count
		// stays 0 and the buy button stays visible.
		buy.performClick();
		assertEquals(main.getString(R.string.billing_cancelled), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PurchasePrefs.countPurchases(main, "buy_01"));
		assertEquals(View.VISIBLE, buy.getVisibility());

		// The no-ads offer screen shows the offer text, and its button starts BillingActivity.
		NoAdsActivity noAds = Robolectric.buildActivity(NoAdsActivity.class).setup().get();
		assertEquals(main.getString(R.string.no_ads_offer), ((TextView) screenChild(noAds, 0)).getText().toString());
		screenChild(noAds, 1).performClick();
		assertEquals(BillingActivity.class.getName(),
				shadowOf(noAds).getNextStartedActivity().getComponent().getClassName());

		// The billing screen from above is still alive; once the purchase is recorded, the same
		// button records it, shows the bought message and hides itself.
		BillingService.recordPurchaseForTest("buy_01");
		buy.performClick();
		assertEquals(1, PurchasePrefs.countPurchases(main, "buy_01"));
		assertEquals(main.getString(R.string.billing_bought), ((TextView) screenChild(billing, 0)).getText().toString());
		assertEquals(View.GONE, buy.getVisibility());
	}

	@Test
	public void noAdsOnceBuy01IsRecorded() {
		ActivityController<WorldWebcamsActivity> main = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		AdView ad = adOf(main.get());
		assertNotNull(ad);
		BillingService.recordPurchaseForTest("buy_01");
		// The buy button on a fresh billing screen records buy_01 in PurchasePrefs; the main
		// screen that is already open notices it only on resume.
		screenChild(Robolectric.buildActivity(BillingActivity.class).setup().get(), 1).performClick();
		main.pause().resume();
		// After resume the ad has left the view tree and has been destroyed, and a refresh does
		// not bring it back.
		assertNull(adOf(main.get()));
		assertTrue(ad.isDestroyed());
		shadowOf(main.get()).clickMenuItem(R.id.menu_refresh);
		assertNull(adOf(main.get()));
		main.pause().stop().destroy();

		// Later starts: the main screen asks the store again, and no screen shows an ad.
		assertNull(adOf(Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get()));
		assertNull(adOf(startWallpaperScreen().get()));
		assertNull(adOf(Robolectric.buildActivity(TimeLapseActivity.class).setup().get()));
	}
}
