package com.syveria.android.worldwebcams.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.android.worldwebcams.R;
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

        LocaleHelper.applySavedLanguage(this);

        setTitle(R.string.billing_title);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        messageText = new TextView(this);
        layout.addView(messageText);
        removeAdsButton = new Button(this);
        removeAdsButton.setText(R.string.no_ads_button);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(NoAdsActivity.this, BillingActivity.class));
            }
        });
        layout.addView(removeAdsButton);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from BillingActivity the purchase may have been made.
        boolean bought = PurchasePrefs.countPurchases(this, "buy_01") > 0;
        messageText.setText(bought ? R.string.billing_bought : R.string.no_ads_offer);
        removeAdsButton.setVisibility(bought ? View.GONE : View.VISIBLE);
    }
}
