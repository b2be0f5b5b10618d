/*
 * Shows a full-screen ad image read from a zip archive and, when the image is tapped, opens either
 * a web link or an app store listing. onCreate reads two intent extras: "adPath" is the archive
 * path and "packetName" is the target. It logs a view event through a static analytics tracker
 * that all instances share. It then loads "ad.jpg" through EngineAdUtil.FindZipPic. Tapping the
 * image logs a click event, launches the target and finishes the activity; the close button only
 * finishes it.
 */
package com.torralin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.torralin.notification.R;

public class EngineAd extends Activity {
	String adPath;
	String packetName;
	/**
	 * Static, so the tracker is created once per process and reused by later instances; onCreate
	 * creates it only while it is still null.
	 */
	private static Tracker mGaTrackerAd;
	private static GoogleAnalytics mGaInstance_notifi_ad;
	
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        return super.onKeyDown(iKeyCode, event);
    }
    
    
    protected void onCreate(Bundle savedInstanceState) {
    	
    	mGaInstance_notifi_ad = GoogleAnalytics.getInstance(this);
		if (mGaTrackerAd == null)
		{
			mGaTrackerAd = mGaInstance_notifi_ad.getTracker("UA-00000000-0");
		}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        final Intent intent = this.getIntent();
        adPath = intent.getStringExtra("adPath");
        packetName = intent.getStringExtra("packetName");
        if (mGaTrackerAd != null)
		{
			// Event names are prefixed with packetName, so a link target produces an event name
			// that starts with that link.
			mGaTrackerAd.sendView(packetName + ".ShowAdEvent_Notifi");
		}
        
        ImageView img = findViewById(R.id.imageBtn);
        // FindZipPic returns null when reading the archive throws an IOException, and then the
        // view is given no image.
        BitmapDrawable ad_drawable = EngineAdUtil.FindZipPic(adPath, "ad.jpg");
        img.setImageDrawable(ad_drawable);
        img.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
            public void onClick(View v) {
        		if (mGaTrackerAd != null)
        		{
        			mGaTrackerAd.sendView(packetName + ".ClickAdEvent_Notifi");
        		}
        		try {
	        		if (packetName.startsWith("http")){		
	        			Uri uri = Uri.parse(packetName);
		    			Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(it);
	    			}
	        		else {		
	        			Uri uri = Uri.parse("market://details?id=" + packetName);
		    			Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(it);	                
	    			}
        		}catch (Exception e) {
        			Uri storeUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packetName);
        			Intent it = new Intent(Intent.ACTION_VIEW, storeUri);
        			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(it);
	             }
        		// Runs after either launch path returns normally, so the ad closes once its target
        		// has been started.
        		finish();
            }
        });
        
		Button buttonClose = findViewById(R.id.ad_close_btn);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();   
			}
		});
          
    }  
}
