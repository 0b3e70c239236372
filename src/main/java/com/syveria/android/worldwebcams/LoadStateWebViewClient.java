/*
 * Toggles a WebView, a progress view and an error label to match the page's load state. It is
 * driven by WebView load callbacks. The showingError flag carries an error from onReceivedError
 * through that load's onPageFinished, so the finished page is not shown over the error. The flag
 * then clears, and the next load hides the error label as it starts.
 */
package com.syveria.android.worldwebcams;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class LoadStateWebViewClient extends WebViewClient {
	private ViewGroup progressView;
	private TextView errorView;
	/**
	 * Set by onReceivedError and cleared by the next onPageFinished; while set, the error label
	 * stays visible and the WebView stays hidden.
	 */
	private boolean showingError = false;
	
	public LoadStateWebViewClient(ViewGroup progressView, TextView errorView) {
		this.progressView = progressView;
		this.errorView = errorView;
	}
	
	@Override
    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		progressView.setVisibility(View.INVISIBLE);
		if (!showingError) {
			view.setVisibility(View.VISIBLE);
		} else {
			showingError = false;
		}
	}
	
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        
        // When a load starts right after an error, the label is left in place until that load
        // finishes.
        if (!showingError) {
        	errorView.setVisibility(View.INVISIBLE);
        }
        progressView.setVisibility(View.VISIBLE);
    }
	
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		view.setVisibility(View.INVISIBLE);
		errorView.setText(R.string.connection_error);
		errorView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);

		showingError = true;
    }
}
