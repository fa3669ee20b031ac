/*
 * Logs MATResponse callbacks under the MATDBG tag. Failure and success run the same steps. Each
 * logs the whole JSON, then, if a non-null "record" object exists, logs each of its keys with its
 * value between two marker lines. A JSONException while reading the record prints the stack trace
 * and logs the full JSON again.
 */
package com.dalritra.blade_global_gl;

import android.util.Log;

import com.mobileapptracker.MATResponse;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMATResponse implements MATResponse {
	
	public static final String MATDBG_TAG = "MATDBG";
	
	@SuppressWarnings("unchecked")
	@Override
	public void didFailWithError(JSONObject error) {
		Log.d(MATDBG_TAG, "didFailWithError()");
		if(error != null) {
			String str = error.toString();
			Log.d(MATDBG_TAG, str);
			try {
				JSONObject jsonObj = null;
				// isNull is true both when "record" is missing and when it holds JSON null.
				// getJSONObject is therefore only reached for a present value, and it throws if
				// that value is not an object.
				boolean isNull = error.isNull("record");
				if(!isNull)
					jsonObj = error.getJSONObject("record");
				if(jsonObj != null) {
					Iterator<String> iter = jsonObj.keys();
					Log.d(MATDBG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>");
					while(iter.hasNext()) {
						String name = iter.next();
						String value = jsonObj.getString(name);
						// getString turns a JSON null into the text "null", so this test drops
						// null fields.
						if(!value.equals("null"))
							Log.d(MATDBG_TAG, "\t" + name + ": " + value);
					}
					Log.d(MATDBG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(MATDBG_TAG, str);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void didSucceedWithData(JSONObject data) {
		Log.d(MATDBG_TAG, "didSucceedWithData()");
		if(data != null) {
			String str = data.toString();
			Log.d(MATDBG_TAG, str);
			try {
				JSONObject jsonObj = null;
				boolean isNull = data.isNull("record");
				if(!isNull)
					jsonObj = data.getJSONObject("record");
				if(jsonObj != null) {
					Iterator<String> iter = jsonObj.keys();
					Log.d(MATDBG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>");
					while(iter.hasNext()) {
						String name = iter.next();
						String value = jsonObj.getString(name);
						if(!value.equals("null"))
							Log.d(MATDBG_TAG, "\t" + name + ": " + value);
					}
					Log.d(MATDBG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(MATDBG_TAG, str);
			}
		}
	}

	@Override
	public void enqueuedActionWithRefId(String refId) {
		Log.d(MATDBG_TAG, "enqueuedActionWithRefId(" + refId + ")");
	}
	
	public void didReceiveDeeplink(String deeplink) {
		Log.d(MATDBG_TAG, "didReceiveDeeplink(" + deeplink + ")");
	}
}
