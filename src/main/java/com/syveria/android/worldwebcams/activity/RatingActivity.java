/*
 * Prompt asking the user to rate the app, with three choices: rate now, later, or already rated.
 * Each choice logs an analytics event and closes the screen. Rate and already-rated set the
 * default preference "ask_for_rating" to false; later leaves it unchanged.
 */
package com.syveria.android.worldwebcams.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;

public class RatingActivity extends Activity {
	private SharedPreferences prefs;
	
	/**
	 * Writes the preference synchronously, turning the prompt off.
	 */
	private void disableRatingPrompt() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ask_for_rating", false);
		editor.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LocaleHelper.applySavedLanguage(this);
		
		setContentView(R.layout.rating);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Analytics may start here if this screen opens first. The user's statistics preference,
		// true by default, decides whether it is enabled. If initialization throws, analytics is
		// switched off instead of crashing the screen.
		if (!Analytics.isInitialized()) {
			try {
				Analytics.setEnabled(prefs.getBoolean("preference_statistics", true));
				Analytics.initialize(this);
			} catch (Exception e) {
				Analytics.setEnabled(false);
			}
		}
		
		// Logs the screen only on first creation, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null) {
			Analytics.setCurrentScreen(this, "rating");
		}
		
		Button rateButton = findViewById(R.id.RateButton);
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Analytics.logEvent(Analytics.EventCategory.RATING, "onClick", "rate", null);
				
				Uri uri = Uri.parse("market://details?id=com.syveria.android.worldwebcams");
				try {
					// If no app handles the market URI, startActivity throws. The error is then
					// logged and the prompt stays enabled, since disableRatingPrompt is only
					// reached after a successful launch.
					Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
					RatingActivity.this.startActivity(rateIntent);
					disableRatingPrompt();
				} catch (Exception e) {
					Analytics.logEvent(Analytics.EventCategory.ERROR, "RatingActivity_rateButton", e.getClass().getName(), null);
				}
				
				// The screen closes whether or not the store opened.
				RatingActivity.this.finish();
			}
			
		});
		
		Button laterButton = findViewById(R.id.RateLaterButton);
		laterButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Analytics.logEvent(Analytics.EventCategory.RATING, "onClick", "rateLater", null);
				
				RatingActivity.this.finish();
			}
			
		});
		
		Button alreadyButton = findViewById(R.id.AlreadyRatedButton);
		alreadyButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Analytics.logEvent(Analytics.EventCategory.RATING, "onClick", "alreadyRated", null);
				
				disableRatingPrompt();
				RatingActivity.this.finish();
			}
			
		});
	}
}
