package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Plain stand-in for Facebook's app-events logger, an ad service: it logs each purchase to the
 * device log under "FacebookAppEvents" and sends nothing.
 */
public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i("FacebookAppEvents", "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
