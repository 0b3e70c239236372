/*
 * Adds, reloads, pauses, resumes and removes one ad banner per activity. The banner is found again
 * by its tag on every call, so no reference is kept between calls. The loading and resuming paths
 * first check the no-ads purchase and remove any banner they find.
 */
package com.syveria.android.worldwebcams.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syveria.android.worldwebcams.billing.PurchasePrefs;

import adnetwork.AdView;

/**
 * Shows an ad banner at the bottom of an activity's content (android.R.id.content), over the
 * layout, as long as the no-ads item "buy_01" has not been bought. Every call checks the purchase
 * again, so the banner goes away at the next call after the purchase is recorded.
 */
public class AdManager {
    /**
     * Tag that marks the banner inside the content view; findAdView looks it up by this tag.
     */
    private static final String AD_TAG = "adView";

    public static void loadAds(Activity activity) {
        refreshAds(activity, null);
    }

    /**
     * Loads a new ad, adding the banner if the activity has none yet.
     *
     * @param keywords
     *            keywords for the ad, or null
     */
    public static void refreshAds(Activity activity, String keywords) {
        // The banner is looked up before the purchase check so that an existing banner can be
        // removed.
        AdView adView = findAdView(activity);
        if (hasNoAds(activity)) {
            removeAdView(adView);
            return;
        }
        // A banner is created only once per activity. Later calls just load a new ad into it.
        if (adView == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            adView = new AdView(activity);
            adView.setTag(AD_TAG);
            // The content view is used as a FrameLayout here, so Gravity.BOTTOM places the
            // full-width banner at the bottom edge.
            content.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        adView.loadAd(keywords);
    }

    public static void pauseAds(Activity activity) {
        AdView adView = findAdView(activity);
        if (adView != null) {
            adView.pause();
        }
    }

    public static void resumeAds(Activity activity) {
        AdView adView = findAdView(activity);
        // The purchase is checked again on resume, so a purchase made in another activity removes
        // the banner when the user returns.
        if (hasNoAds(activity)) {
            removeAdView(adView);
        } else if (adView != null) {
            adView.resume();
        }
    }

    public static void destroyAds(Activity activity) {
        removeAdView(findAdView(activity));
    }

    public static boolean hasNoAds(Context context) {
        // Any recorded purchase of "buy_01" removes the ads. The count comes from what the billing
        // service last reported.
        return PurchasePrefs.countPurchases(context, "buy_01") > 0;
    }

    private static AdView findAdView(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // Returns null before setContentView has made the content view, or when no banner has been
        // added.
        return content == null ? null : (AdView) content.findViewWithTag(AD_TAG);
    }

    private static void removeAdView(AdView adView) {
        if (adView != null) {
            // The banner is destroyed before it is taken out of its parent.
            adView.destroy();
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
