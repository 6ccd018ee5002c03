/*
 * Shows a banner popup sized from the banner image. Its click handler logs the click to Flurry and
 * Google Analytics, opens the advertised app's store page and closes the popup, and close only
 * finishes.
 */
package com.sellebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calrozo.sellebex24.R;

import java.util.HashMap;
import java.util.Map;

public class PopupAdsActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_banner);
		
		ImageView imageNS = (ImageView) findViewById(R.id.banner);
	    // The layout's banner drawable must be a bitmap, since its pixel size sets the window
	    // size.
	    Bitmap bitmap = ((BitmapDrawable)imageNS.getDrawable()).getBitmap();
	    
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float maxH = displaymetrics.heightPixels * 0.85f;
		int imH = bitmap.getHeight();
		// Scales the window so the banner fills 85% of the screen height with its aspect ratio
		// kept, e.g. a 1920 px screen and an 800×600 image give a coefficient of 2.72 and a
		// 2176×1632 window.
		float  resizeCoef = maxH / imH;
		
		getWindow().setLayout((int) (bitmap.getWidth() * resizeCoef), (int) (bitmap.getHeight() * resizeCoef));
	}

	public void promoteNaturalSelection(View view){
		Map<String, String> articleParams = new HashMap<String, String>();
		FlurryAgent.logEvent("skycups_banner_click");
		
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
    	Tracker t =  ga.getTracker("UA-XXXXXXXX-X");
    	t.sendEvent("user_action", "skycups_banner_click", "", (long) 0);
		
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.fox3d.skycups"));
		startActivity(marketIntent);
		finish();
	}
	
	public void close(View view){
		finish();
	}
}
