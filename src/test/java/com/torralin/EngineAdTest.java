/*
 * Tests EngineAd end to end under Robolectric, using a real zip built before each test. The start
 * helper launches the activity with the same extras a notification gives. Analytics views are
 * checked through the log, because the Tracker stub logs each view instead of sending it. Each tap
 * test expects a click event to be logged, the activity to finish, and one started intent.
 */
package com.torralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torralin.notification.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineAdTest {
	/**
	 * Gives each test a fresh folder that is deleted afterwards, so the zip and any missing path
	 * never collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setup() drives the activity through create, start and resume, so its views and image are
	 * ready when this returns.
	 */
	private EngineAd start(String adPath, String packetName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineAd.class);
		intent.putExtra("adPath", adPath);
		intent.putExtra("packetName", packetName);
		return Robolectric.buildActivity(EngineAd.class, intent).setup().get();
	}

	private String adZip;

	/**
	 * Builds a zip holding one 40x30 black JPEG named ad.jpg, which is the size
	 * showsAdFromZipAndReportsView expects to see decoded.
	 */
	@Before
	public void makeAdZip() throws Exception {
		File zip = tmp.newFile("ad.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("ad.jpg"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		out.close();
		adZip = zip.getPath();
	}

	/**
	 * Matches by substring against every logged message, so a view name such as
	 * "com.example.game.ShowAdEvent_Notifi" is found inside the stub's "sendView ... (id)" line.
	 */
	private static boolean logged(String view) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(view)) return true;
		}
		return false;
	}

	/** Taps the ad and gives the intent that was started. */
	private Intent tap(String packetName) throws Exception {
		EngineAd ad = start(adZip, packetName);
		ad.findViewById(R.id.imageBtn).performClick();
		assertTrue(logged(packetName + ".ClickAdEvent_Notifi"));
		assertTrue(ad.isFinishing());
		return shadowOf(ad).getNextStartedActivity();
	}

	@Test
	public void showsAdFromZipAndReportsView() throws Exception {
		ImageView img = start(adZip, "com.example.game").findViewById(R.id.imageBtn);
		Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
		assertTrue(logged("com.example.game.ShowAdEvent_Notifi"));

		// A zip path that does not exist must leave the image empty rather than crash the
		// activity.
		img = start(tmp.getRoot() + "/missing.zip", "com.example.game").findViewById(R.id.imageBtn);
		assertNull(img.getDrawable());
	}

	@Test
	public void tapOpensMarketOrAddressAndCloses() throws Exception {
		Intent market = tap("com.example.game");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.game", market.getDataString());

		// A packetName that is already an address is opened as given, with no market URI built
		// around it.
		assertEquals("https://example.com/offer", tap("https://example.com/offer").getDataString());
	}

	@Test
	public void tapFallsBackToStorePageWhenNoMarket() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With activity checking on, starting an intent that no activity resolves throws. Only an
		// https browser is registered, so the market: intent fails and EngineAd must fall back to
		// the store page over https.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
		https.addCategory(Intent.CATEGORY_DEFAULT);
		https.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);

		assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
				tap("com.example.game").getDataString());
	}

	@Test
	public void closeButtonClosesAndOpensNothing() throws Exception {
		EngineAd ad = start(adZip, "com.example.game");
		ad.findViewById(R.id.ad_close_btn).performClick();
		assertTrue(ad.isFinishing());
		// The close button must finish the activity without starting anything.
		assertNull(shadowOf(ad).getNextStartedActivity());
	}
}
