/*
 * Each test starts from a freshly set up UE3JavaApp, whose onCreate and onResume call the
 * tracker's launch and foreground hooks. It then reads the tracker's debug lines and the Facebook
 * events from Robolectric's captured log.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Ad tracking as UE3JavaApp joins it: launch, foreground sessions, events and purchases. */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {

	private MyMobileAppTracker tracker;

	@Before
	public void launch() {
		ShadowLog.clear();
		// setup runs create, start and resume, so both appOnLaunch and appOnForeground have fired
		// before any test.
		Robolectric.buildActivity(UE3JavaApp.class).setup();
		tracker = MyMobileAppTracker.getInstance();
	}

	private static List<String> Reported(String tag) {
		// Messages are trimmed, so expected lines are written without surrounding spaces.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg.trim()).collect(Collectors.toList());
	}

	@Test
	public void launchAndForegroundMeasureASession() {
		assertTrue(Reported(MyMATResponse.MATDBG_TAG).contains("action: session"));
	}

	@Test
	public void gemPurchaseReportsRevenueBelowPriceWithTheStoredOrder() throws Exception {
		// the purchase record lives in the preferences of the context the tracker was created with
		tracker.context.getSharedPreferences("BladePurchaseData", Context.MODE_PRIVATE).edit()
				.putString("szPurchaseInfo", "{\"orderId\":\"GPA.1234\"}").commit();
		// Cleared after the purchase record is stored, so only the event's own lines are checked.
		ShadowLog.clear();

		tracker.MATsendEvent("{\"measure\":\"Gem_100\",\"Price\":5.0,\"quantity\":2,\"userID\":\"u1\",\"ProductID\":\"gem100\",\"currencyCode\":\"USD\"}");

		List<String> record = Reported(MyMATResponse.MATDBG_TAG);
		assertTrue(record.contains("event: Gem_100"));
		// Price 5.0 with quantity 2 is expected to report 4.99, which is neither the price nor the
		// 10.0 product.
		assertTrue(record.contains("revenue: 4.99"));
		assertTrue(record.contains("quantity: 2"));
		assertTrue(record.contains("currency_code: USD"));
		assertTrue(record.contains("advertiser_ref_id: GPA.1234"));
		// The Facebook purchase line is the first under its tag, with the same revenue and
		// currency as the tracker's.
		assertEquals("purchase 4.99 USD", Reported("FacebookAppEvents").get(0));
	}

	@Test
	public void otherMeasuresGoByNameAndBadJsonSendsNothing() throws Exception {
		ShadowLog.clear();
		tracker.MATsendEvent("{\"measure\":\"TutorialEnd\"}");
		assertTrue(Reported(MyMATResponse.MATDBG_TAG).contains("event: TutorialEnd"));
		assertTrue(Reported("FacebookAppEvents").isEmpty());

		ShadowLog.clear();
		// Malformed JSON and JSON without a measure must both send nothing.
		tracker.MATsendEvent("{measure");
		tracker.MATsendEvent("{\"Price\":1}");
		assertTrue(Reported(MyMATResponse.MATDBG_TAG).isEmpty());
	}
}
