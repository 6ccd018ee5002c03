/*
 * Plays a web-hosted video in a WebView that can switch to full screen. The page address comes
 * from the "video_link" intent extra. A VideoEnabledWebChromeClient is given the web view, a
 * fullscreen container and an inflated loading view. Back is passed to that client first, and then
 * the page is stopped and the activity closed.
 */
package com.sellebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrozo.sellebex24.R;

public class VideoViewerActivity extends Activity {
	
    private VideoEnabledWebChromeClient webChromeClient;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_viewer);
		
    	// The launching intent must carry extras with a "video_link" string.
    	final String link = this.getIntent().getExtras().getString("video_link");
		
	    final VideoWebView webView = (VideoWebView)findViewById(R.id.videoViewer);

    	final ViewGroup videoViewerFullscreen = (ViewGroup)findViewById(R.id.videoViewerFullscreen);
        final View loadingView = getLayoutInflater().inflate(R.layout.loading, null);
        webChromeClient = new VideoEnabledWebChromeClient(webView, videoViewerFullscreen, loadingView, webView);

        webView.setWebChromeClient(webChromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(getResources().getColor(R.color.main_bg));
        // Setting any WebViewClient keeps followed links inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient() {});
        webView.loadUrl(link);
	}
	
    @Override
    public void onBackPressed() {
    	// Notify the VideoEnabledWebChromeClient, then stop the page and close
    	webChromeClient.onBackPressed();
    	// Looked up again by id, because the web view from onCreate was only a local variable and
    	// isn't kept in a field.
    	WebView web = (WebView)findViewById(R.id.videoViewer); 
    	web.loadUrl("");
    	web.stopLoading();
    	super.onBackPressed();
    }
}
