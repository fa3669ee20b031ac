/*
 * Each test builds NHNIapActivity with a product CODE, COST 1100 and NICK_NAME. The activity must
 * finish during setup with RESULT_OK in every case, and the outcome is read from RESULT_CODE: 1
 * when the store's static PAID flag is false, 0 with a receipt when it is true, and 2 when CODE is
 * missing.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nhn.android.appstore.iap.payment.NIAPActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One Naver payment per launch, its outcome in RESULT_CODE. */
@RunWith(RobolectricTestRunner.class)
public class NaverPaymentTest {

	private static Intent Pay(String code) {
		Intent request = new Intent().putExtra("CODE", code).putExtra("COST", 1100).putExtra("NICK_NAME", "hero");
		NHNIapActivity iap = Robolectric.buildActivity(NHNIapActivity.class, request).setup().get();
		assertTrue(iap.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(iap).getResultCode());
		return shadowOf(iap).getResultIntent();
	}

	@Test
	public void unpaidStoreCancels() {
		Intent result = Pay("gem_100");
		// A cancelled payment carries an empty RESULT, not null.
		assertEquals(1, result.getIntExtra("RESULT_CODE", -1));
		assertEquals("", result.getStringExtra("RESULT"));
	}

	@Test
	public void paidPaymentCompletesWithReceiptAndExtraValue() throws Exception {
		NIAPActivity.PAID = true;
		Intent result = Pay("gem_100");
		assertEquals(0, result.getIntExtra("RESULT_CODE", -1));
		assertEquals("gem_100", new JSONObject(result.getStringExtra("RESULT")).getString("productCode"));
		// NICK_NAME comes back as EXTRA_VALUE.
		assertEquals("hero", result.getStringExtra("EXTRA_VALUE"));
	}

	@Test
	public void missingProductIsAnError() {
		assertEquals(2, Pay(null).getIntExtra("RESULT_CODE", -1));
	}

	@After
	public void unpaid() {
		NIAPActivity.PAID = false;
	}
}
