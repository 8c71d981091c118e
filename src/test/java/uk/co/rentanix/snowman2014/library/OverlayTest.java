/*
 * Tests the UI that libActivity lays over the GL view: a web view and a progress wheel on the
 * full-screen overlay layout, and alert dialogs whose buttons report to the engine. It also tests
 * the intents for opening URLs, sharing, and rating or updating the app. Static entry points are
 * called directly after a launch; tearDown clears the engine properties that the store test sets.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	@After
	public void tearDown()
	{
		Launch.defaultEngine();
	}

	@Test
	public void webViewIsLaidOnTheOverlayWithItsMarginsAndRemoved()
	{
		Launch.app();
		// Arguments are the URL and then four margins; the float 10.5 arrives as 10, its fraction
		// dropped, and the last argument is the bottom margin.
		libActivity.startWebView("http://127.0.0.1/news.html", 10.5f, 20, 30, 40);
		assertSame(libActivity.webView_, libActivity.matchParentLayout_.getChildAt(0));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) libActivity.webView_.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(40, params.bottomMargin);
		assertEquals("http://127.0.0.1/news.html", shadowOf(libActivity.webView_).getLastLoadedUrl());
		libActivity.endWebView();
		// Ending removes the view from the overlay and sets the static field back to null.
		assertNull(libActivity.webView_);
		assertEquals(0, libActivity.matchParentLayout_.getChildCount());
	}

	@Test
	public void openURLStartsAViewIntent()
	{
		libActivity activity = Launch.app().get();
		libActivity.openURL("http://127.0.0.1/help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/help", intent.getDataString());
	}

	@Test
	public void progressWheelIsAddedOnceCentredAndRemoved()
	{
		Launch.app();
		libActivity.showProgressWheel(true);
		// A second request to show adds no second wheel.
		libActivity.showProgressWheel(true);
		assertEquals(1, libActivity.matchParentLayout_.getChildCount());
		ProgressBar wheel = (ProgressBar) libActivity.matchParentLayout_.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wheel.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		libActivity.showProgressWheel(false);
		assertEquals(0, libActivity.matchParentLayout_.getChildCount());
	}

	@Test
	public void alertButtonsGiveTheirChoiceToTheEngineOnTheRenderThread() throws InterruptedException
	{
		Launch.app();
		// Choice 0, 1 and 2 stand for the negative, positive and neutral buttons, in that order.
		int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int choice = 0; choice < 3; choice++)
		{
			// Title and message come first, then labels for the negative, positive and neutral
			// buttons.
			libActivity.launchAlertWithThreeOptions("Quit?", "Progress is saved", "No", "Yes", "Later");
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			alert.getButton(buttons[choice]).performClick();
			// The main looper is idled so the click's handling runs.
			shadowOf(Looper.getMainLooper()).idle();
			// The choice arrives from the render thread, so the check polls instead of reading the
			// log once.
			assertTrue(Launch.engineReceives("nativeHandleAlertOption(" + choice + ")"));
		}
	}

	@Test
	public void shareOffersAChooserForPlainText()
	{
		libActivity activity = Launch.app().get();
		// An image name is given, but only the text is checked, and the send is typed text/plain.
		libActivity.share("Share score", "I built a snowman", "score.png");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share score", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I built a snowman", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Sets the store before launch, then requires rate and update to start the same intent;
	 * String.valueOf lets the two compare when neither starts anything.
	 */
	private static String storePage(String store)
	{
		System.setProperty("snowman2014.store", store);
		libActivity activity = Launch.app().get();
		libActivity.rateApp();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		libActivity.updateApp();
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(String.valueOf(rate), String.valueOf(update));
		return rate == null ? null : rate.getDataString();
	}

	@Test
	public void rateAndUpdateOpenTheStorePageOfTheBuildsStore()
	{
		// The GOOGLE store opens the market details page for the package, and AMAZON opens its own
		// scheme's page.
		assertEquals("market://details?id=com.cyvolix.rentanix.snowman2014", storePage("GOOGLE"));
		assertEquals("amzn://apps/android?p=com.cyvolix.rentanix.snowman2014", storePage("AMAZON"));
		// An unknown store starts nothing, and updateApp logs that the store is unknown.
		assertNull(storePage("OTHER"));
		assertTrue(Launch.messages("snowman2014Library").contains("updateApp: Unknown store!"));
	}
}
