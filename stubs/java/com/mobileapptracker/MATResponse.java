package com.mobileapptracker;

import org.json.JSONObject;

/**
 * Stand-in for the MAT ad-tracking SDK's callback (an ad service no registry serves).
 */
public interface MATResponse {
	void didSucceedWithData(JSONObject data);

	void didFailWithError(JSONObject error);

	void enqueuedActionWithRefId(String refId);
}
