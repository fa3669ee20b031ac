package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.nhn.android.appstore.iap.result.NIAPResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the Naver in-app payment SDK's payment activity (billing; no registry
 * serves the SDK). It answers unpaid: every payment is cancelled. A request without a product
 * code gets onError with a JSON result holding code and message. Only code among the tests sets
 * PAID; a payment then completes with a receipt made from the request.
 */
public abstract class NIAPActivity extends Activity {

	public static boolean PAID = false;

	private String appCode;

	protected void initialize(String appCode, String iapKey) {
		this.appCode = appCode;
	}

	protected void requestPayment(String productCode, int cost, String extraValue) {
		try {
			if (productCode == null || productCode.isEmpty()) {
				onError(new NIAPResult(NIAPResult.RequestType.PAYMENT, new JSONObject()
						.put("code", "INVALID_PRODUCT").put("message", "No product code was given.").toString(), extraValue));
			} else if (PAID) {
				onPaymentCompleted(new NIAPResult(NIAPResult.RequestType.PAYMENT, new JSONObject()
						.put("appCode", appCode).put("productCode", productCode).put("cost", cost).toString(), extraValue));
			} else {
				onPaymentCanceled(new NIAPResult(NIAPResult.RequestType.PAYMENT, "", extraValue));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onError(NIAPResult result);
}
