/*
 * Screen where the user buys the no-ads item. The message and the buy button always reflect the
 * purchase recorded in PurchasePrefs, and they are refreshed after each purchase attempt.
 */
package com.syveria.android.worldwebcams.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.ads.AdManager;
import com.syveria.android.worldwebcams.activity.LocaleHelper;

/**
 * Offers the no-ads item "buy_01" through the BillingManager. Once it is bought, the screen says
 * so and offers nothing.
 */
public class BillingActivity extends Activity {
    private TextView messageText;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before the title and layout are set, so their strings come
        // out in that language.
        LocaleHelper.applySavedLanguage(this);

        setTitle(R.string.billing_title);
        setContentView(R.layout.billing);
        messageText = (TextView) findViewById(R.id.BillingMessage);
        buyButton = (Button) findViewById(R.id.BillingButton);
        buyButton.setText(R.string.billing_buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BillingManager connects if needed and records a completed purchase before it
                // calls this listener.
                BillingManager.getInstance().purchase(BillingActivity.this, "buy_01",
                        new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String sku, boolean purchased) {
                        // Only a purchase that did not go through gets a message. A success is
                        // shown by updateViews.
                        if (!purchased) {
                            Toast.makeText(BillingActivity.this, R.string.billing_cancelled, Toast.LENGTH_LONG).show();
                        }
                        // Runs in both cases. After a purchase it reads the purchases that
                        // BillingManager has just recorded.
                        updateViews();
                    }
                });
            }
        });
        // Sets the first state, so a user who has already bought sees no button.
        updateViews();
    }

    private void updateViews() {
        boolean bought = AdManager.hasNoAds(this);
        messageText.setText(bought ? R.string.billing_bought : R.string.billing_offer);
        buyButton.setVisibility(bought ? View.GONE : View.VISIBLE);
    }
}
