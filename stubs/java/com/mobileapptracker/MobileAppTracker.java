package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the MAT ad-tracking SDK, an ad service that no registry serves. It sends
 * nothing anywhere: each measured action is reported back through the MATResponse as a record of
 * its own fields.
 */
public class MobileAppTracker {

	private static MobileAppTracker instance = null;

	private final String advertiserId;
	private MATResponse response;
	private String referralSource = "";

	private MobileAppTracker(String advertiserId) {
		this.advertiserId = advertiserId;
	}

	/**
	 * init ignores the context and conversion key, which the real SDK uses to set up its tracking
	 * requests.
	 */
	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		if (instance == null) {
			instance = new MobileAppTracker(advertiserId);
		}
		return instance;
	}

	public void setMATResponse(MATResponse response) {
		this.response = response;
	}

	public void setReferralSources(Activity activity) {
		String caller = activity.getCallingPackage();
		referralSource = caller == null ? "" : caller;
	}

	public void measureSession() {
		measure("session", new MATEvent("session"));
	}

	public void measureEvent(String eventName) {
		measure("conversion", new MATEvent(eventName));
	}

	public void measureEvent(MATEvent event) {
		measure("conversion", event);
	}

	private void measure(String action, MATEvent event) {
		// With no MATResponse set, the measurement is dropped here, while the real SDK still
		// records and sends it.
		if (response == null) {
			return;
		}
		String refId = event.advertiserRefId != null ? event.advertiserRefId : String.valueOf(System.currentTimeMillis());
		response.enqueuedActionWithRefId(refId);
		try {
			JSONObject record = new JSONObject()
					.put("action", action)
					.put("advertiser_id", advertiserId)
					.put("event", event.name)
					.put("advertiser_ref_id", refId)
					.put("revenue", event.revenue)
					.put("quantity", event.quantity)
					.put("currency_code", event.currencyCode == null ? JSONObject.NULL : event.currencyCode)
					.put("referral_source", referralSource);
			response.didSucceedWithData(new JSONObject().put("success", true).put("record", record));
		} catch (JSONException e) {
			response.didFailWithError(new JSONObject());
		}
	}
}
