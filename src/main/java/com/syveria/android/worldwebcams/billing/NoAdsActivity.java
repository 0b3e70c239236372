/*
 * Shows whether the no-ads item is bought, and offers a button that opens the billing screen. The
 * state is read again each time the screen comes back to the front.
 */
package com.syveria.android.worldwebcams.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.ads.AdManager;
import com.syveria.android.worldwebcams.activity.LocaleHelper;

/**
 * Tells whether the app runs without ads. Until the no-ads item "buy_01" is bought, it explains
 * the ads and leads to BillingActivity to remove them.
 */
public class NoAdsActivity extends Activity {
    private TextView messageText;
    private Button removeAdsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setTitle and setContentView so that both use the saved language.
        LocaleHelper.applySavedLanguage(this);

        setTitle(R.string.billing_title);
        // Uses the billing screen's layout, with a different text on its button.
        setContentView(R.layout.billing);
        messageText = (TextView) findViewById(R.id.BillingMessage);
        removeAdsButton = (Button) findViewById(R.id.BillingButton);
        removeAdsButton.setText(R.string.no_ads_button);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays in the back stack, so onResume runs again when the billing
                // screen closes.
                startActivity(new Intent().setClass(NoAdsActivity.this, BillingActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from BillingActivity the purchase may have been made.
        boolean bought = AdManager.hasNoAds(this);
        messageText.setText(bought ? R.string.billing_bought : R.string.no_ads_offer);
        // The button is hidden once bought, since there is nothing left to buy.
        removeAdsButton.setVisibility(bought ? View.GONE : View.VISIBLE);
    }
}
