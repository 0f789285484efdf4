/*
 * Ad container that adds its main web view and registers itself with the AdManager singleton when
 * constructed. Setting the license key requests an ad and posts the refresh task. Rendered ads are
 * stored in currentAd and adWebView. A failure leaves a pending ad with a 120 timeout, and the
 * paused and refreshable flags are set through the pause and restart calls.
 */
package com.evrerio.adon.android;

import adon.AdData;
import adon.AdManager;
import adon.AdRefreshTask;
import adon.AdWebView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public final class AdView extends RelativeLayout {
	private String licenseKey = null;
	public boolean windowVisible = false;
	public boolean paused = false;
	public Context context;
	private AdOnPlatform platform;
	public Handler handler;
	public AdData currentAd = null;
	public AdData pendingAd = null;
	public AdWebView mainWebView = null;
	public AdWebView adWebView = null;
	public Handler refreshHandler;
	public boolean refreshable = false;
	public AdListener listener;
	public Runnable refreshTask = new AdRefreshTask(this);
	
	public AdView(Context context) {
		this(context, null, 0);
	}
	
	public AdView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public AdView(Context aContext, AttributeSet attrs, int defStyle) {
	    super(aContext, attrs, defStyle);
	    pendingAd = null;
	    currentAd = null;
	    context = aContext;
	    handler = new Handler();
	    mainWebView = new AdWebView(context);
	    addView(mainWebView);
        AdManager.getInstance(aContext).registerAdView(this);
	}
	
	public final String getVersion() {
		return "2.0.2";
	}
	
	public final void setLicenseKey(String key, AdOnPlatform platform, boolean refreshable) {
		licenseKey = key;
		this.refreshable = refreshable;
		this.platform = platform;
		AdManager.getInstance(context).requestAd(this, handler);
		// The handler is created and the refresh task posted only on the first call; later calls
		// still request an ad but do not post the task again.
		if (refreshHandler == null) {
			refreshHandler = new Handler();
			refreshHandler.post(refreshTask);
		}
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public final void setAdListener(AdListener listener) {
		this.listener = listener;
	}
	
	public final void refreshAd() {
		// Clearing refreshable here means a later restartAdAutoRefresh leaves paused unchanged.
		this.refreshable = false;
		AdManager.getInstance(context).requestAd(this, handler);
	}
	
	public final void pauseAdAutoRefresh() {
		paused = true;
	}
	
	/**
	 * Only views still marked refreshable are unpaused; otherwise paused keeps its value.
	 */
	public final void restartAdAutoRefresh() {
		if (refreshable) {
			paused = false;
		}
	}
	
	public final void loadCachedAd() {
		AdManager.getInstance(context).recordAdClick(this, pendingAd);
	}
	
	public final void loadAd(String url) {
		AdManager.getInstance(context).reportError(this, url);
	}
	
	/**
	 * The listener is told first. An existing pending ad just has its timeout set to 120; if there
	 * is none, a new empty AdData is created with that timeout.
	 */
	public void onAdFailed() {
		AdListener listener = this.listener;
		if (listener != null) {
			listener.onFailedToRecevieAd(this);
		}
		if (pendingAd != null) {
			pendingAd.timeout = 120;
			return;
		}
		pendingAd = new AdData();
		pendingAd.timeout = 120;
	}
	
	/**
	 * Visibility values other than these three leave windowVisible unchanged.
	 */
	protected final void onWindowVisibilityChanged(int visibility) {
		switch (visibility) {
		case View.VISIBLE:
			windowVisible = true;
			break;
		case View.INVISIBLE:
			windowVisible = false;
			break;		
		case View.GONE:
			windowVisible = false;
			break;
		}
	}
	
	public final AdOnPlatform getPlatform() {
		return this.platform;
	}
	
	public final String getLicenseKey() {
		return this.licenseKey;
	}
	
	public final void setLicenseKey(String key) {
		this.licenseKey = key;
	}
}
