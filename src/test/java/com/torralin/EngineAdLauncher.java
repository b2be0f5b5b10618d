/*
 * Runs EngineAd once under Robolectric with the adPath and packetName system properties as intent
 * extras. It prints the size of the image shown, or "none", and then, if a tap property is given,
 * clicks a button and prints the intent the activity started and whether it is finishing.
 */
package com.torralin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torralin.notification.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts EngineAd under Robolectric with the extras a notification gives it:
 * mvn -q test -Dtest=EngineAdLauncher -DadPath=<zip> -DpacketName=<name or address> [-Dtap=image|close]
 */
@RunWith(RobolectricTestRunner.class)
public class EngineAdLauncher {
	@Test
	public void launch() {
		// Routes Android log output to the console, so the activity's log lines appear beside the
		// printed results.
		ShadowLog.stream = System.out;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineAd.class);
		intent.putExtra("adPath", System.getProperty("adPath"));
		intent.putExtra("packetName", System.getProperty("packetName"));
		EngineAd ad = Robolectric.buildActivity(EngineAd.class, intent).setup().get();

		ImageView img = ad.findViewById(R.id.imageBtn);
		// No drawable means no image was loaded; EngineAdTest shows this happens when the zip is
		// missing.
		if (img.getDrawable() == null) {
			System.out.println("image: none");
		} else {
			Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
			System.out.println("image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}

		String tap = System.getProperty("tap", "");
		// With no tap property, the run ends after the image report.
		if (tap.isEmpty()) return;
		// Any value other than "close" taps the image, so "image" and an unknown word act the
		// same.
		ad.findViewById(tap.equals("close") ? R.id.ad_close_btn : R.id.imageBtn).performClick();
		Intent started = shadowOf(ad).getNextStartedActivity();
		System.out.println("started: " + (started == null ? "none" : started.getAction() + " " + started.getDataString()));
		System.out.println("finished: " + ad.isFinishing());
	}
}
