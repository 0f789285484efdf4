/*
 * Full-screen activity that shows the URL from its intent extras in a WebView placed over a
 * centred progress bar. A close button sits in the top-right corner, sized by the ad width. A
 * chrome client starts in WEBVIEW mode. The back key asks it to go back, then either returns from
 * VIDEO mode to the web view or finishes the activity.
 */
package com.evrerio.adon.android;

import adon.AdChromeClient;
import adon.CloseClickListener;
import adon.InAppWebViewClient;
import adon.UrlUtils;
import adon.ViewMode;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.IOException;
import java.io.InputStream;

public class WebInApp extends Activity {
	private WebView webView;
	private Button closeButton;
	private RelativeLayout contentLayout;
	public AdChromeClient chromeClient;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because Android requires window
        // features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        contentLayout = new RelativeLayout(this);
        setContentView(contentLayout);
        
        Bundle extras = this.getIntent().getExtras();
        String url = extras.getString("url");
        // A blank URL ends the activity before the progress bar, web view or button are created.
        if (UrlUtils.isBlank(url)) {
			this.finish();
			return;
        }
        
        ProgressBar progBar = new ProgressBar(this);
        LayoutParams progParams = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progBar.setLayoutParams(progParams);
        // The progress bar is added before the web view, so the full-size web view is drawn over
        // it.
        contentLayout.addView(progBar);
        
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        webView.loadUrl(url);
		LayoutParams wvParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		contentLayout.addView(webView, wvParams);
		
		InputStream inputStream;
		BitmapDrawable bd;
		LayoutParams buttonParams;
		int adWidth = extras.getInt("adWidth");
		// Example: adWidth 480 gives a 75 by 75 button with close75.png. Any other value,
		// including 0 when the extra is absent, gives 50 by 50 with close50.png.
		if (adWidth == 480) {
			buttonParams = new RelativeLayout.LayoutParams(75, 75);
			inputStream = this.getClass().getResourceAsStream("/close75.png");
		} else {
			buttonParams = new RelativeLayout.LayoutParams(50, 50);
			inputStream = this.getClass().getResourceAsStream("/close50.png");
		}
		// The stream is closed once the drawable is built; a failure to close is only printed.
		bd = new BitmapDrawable(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeButton = new Button(this);
		// Only a right-alignment rule is added, so the button sits at the top-right corner of the
		// layout.
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setBackgroundDrawable(bd);
		closeButton.setLayoutParams(buttonParams);
		closeButton.setOnClickListener(new CloseClickListener(this));
		contentLayout.addView(closeButton);
		
		// The chrome client receives the layout, web view and close button, so it can change what
		// is shown.
		this.chromeClient = new AdChromeClient(null, contentLayout, webView, closeButton);
		this.chromeClient.viewMode = ViewMode.WEBVIEW;
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new InAppWebViewClient(this));
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (chromeClient != null) {
				chromeClient.goBack();
			}
			// In VIDEO mode, back switches to WEBVIEW mode and shows the web view and close button
			// again without leaving the activity. In any other mode the activity finishes.
			switch (chromeClient.viewMode) {
            case VIDEO:
    			chromeClient.viewMode = ViewMode.WEBVIEW;
    			contentLayout.removeView(null);
            	webView.setVisibility(View.VISIBLE);
    			closeButton.setVisibility(View.VISIBLE);
                break;
            default:
            	this.finish();
            	break;
			}
			break;
		}
		// False is returned for every key, including back, so the event is never reported as
		// consumed.
		return false;
    }
}
