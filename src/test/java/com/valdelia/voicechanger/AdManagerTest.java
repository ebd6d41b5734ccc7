/*
 * Checks the promotion on the main screen and at leaving, using what the promo server returns. It
 * covers the app images and the store pages they open, Spanish banners taking turns, no apps when
 * offline, and how the leaving dialog's answer is remembered across starts.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AdManagerTest extends AppTest {

	@Test
	public void showsThreeAppsThatOpenTheirStorePages() {
		MainActivity activity = start();
		assertTrue(activity.appsRelative.isShown());
		// The child at index 1 leads to com.example.two.
		assertEquals(3, activity.appsRelative.getChildCount());
		ImageView app = (ImageView)activity.appsRelative.getChildAt(1);
		assertNotNull(((BitmapDrawable)app.getDrawable()).getBitmap());

		app.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(AdManager.appStoreURI + "com.example.two", intent.getDataString());
	}

	// The Spanish list names two banners shown for 10 s each; the first turn shows banner 1 again
	@Test
	@Config(qualifiers = "es")
	public void bannersTakeTurns() {
		MainActivity activity = start();
		assertEquals(2, activity.appsRelative.getChildCount());
		View first = activity.appsRelative.getChildAt(0), second = activity.appsRelative.getChildAt(1);
		assertTrue(first.isShown() && !second.isShown());
		// After 20 s the second banner shows; 10 s later the first is back.
		idle(20000);
		assertTrue(!first.isShown() && second.isShown());
		idle(10000);
		assertTrue(first.isShown() && !second.isShown());
	}

	@Test
	public void offlineShowsNoApps() {
		// With no active network no app area is built.
		shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(start().appsRelative);
	}

	@Test
	public void closingDialogIsRememberedUntilThePromoteCodeChanges() {
		MainActivity activity = start();
		// With no list open, back shows the end dialog.
		activity.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(302).performClick();
		assertEquals(AdManager.appStoreURI + "com.example.four", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		activity = start();
		activity.onBackPressed();
		// After a yes, the next start builds no end dialog and back leaves at once.
		assertNull(activity.endDialog);
		assertTrue(activity.isFinishing());

		// A new promote code brings the dialog back.
		activity.setPromoteCode(1);
		activity = start();
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(303).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(1, activity.getNoCount());
		// A no answer also keeps the dialog away on the next start.
		assertNull(start().endDialog);
	}
}
