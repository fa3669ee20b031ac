/*
 * Robolectric tests that open IabActivity with a PendingIntent in its BUY_INTENT extra and check
 * two things. The activity must start that intent sender with UE3JavaMicroTransaction.RC_REQUEST,
 * and it must finish with the store's result. Purchase builds each screen and checks the launch;
 * the test then calls onActivityResult directly.
 */
package com.dalritra.blade_global_gl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.dalritra.blade_global_gl.UE3JavaMicroTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google Play purchase screen: it starts the store's BUY_INTENT and passes the result back. */
@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

	private static IabActivity Purchase() {
		// A PendingIntent for any action is enough, because only its IntentSender is compared with
		// the one the activity started.
		PendingIntent buy = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("store.BUY"), 0);
		IabActivity iab = Robolectric.buildActivity(IabActivity.class, new Intent().putExtra("BUY_INTENT", buy)).setup().get();
		assertEquals(UE3JavaMicroTransaction.RC_REQUEST, shadowOf(iab).getLastIntentSenderRequest().requestCode);
		assertEquals(buy.getIntentSender(), shadowOf(iab).getLastIntentSenderRequest().intentSender);
		return iab;
	}

	@Test
	public void storeResultIsPassedBack() {
		IabActivity iab = Purchase();
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\"}");
		// RESULT_OK must be handed back together with the very same data Intent object.
		iab.onActivityResult(UE3JavaMicroTransaction.RC_REQUEST, Activity.RESULT_OK, data);
		assertTrue(iab.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(iab).getResultCode());
		assertSame(data, shadowOf(iab).getResultIntent());

		IabActivity failed = Purchase();
		// Any other code, here RESULT_FIRST_USER, must come back as RESULT_CANCELED, and the
		// screen must still finish.
		failed.onActivityResult(UE3JavaMicroTransaction.RC_REQUEST, Activity.RESULT_FIRST_USER, data);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		assertTrue(failed.isFinishing());
	}
}
