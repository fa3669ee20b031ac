/*
 * Reports game events to the MobileAppTracker measurement library through one shared instance.
 * createInstance stores the context, and appOnLaunch must run before appOnForeground or any send,
 * because only appOnLaunch assigns mobileAppTracker; until then those calls throw
 * NullPointerException. MATsendEvent parses an event JSON string and picks one of two paths. The
 * purchase path builds a revenue event from the JSON plus an order id kept in shared preferences,
 * then sends the same revenue to UE3JavaApp's Facebook purchase log.
 */
package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMobileAppTracker 
{
	static MyMobileAppTracker instance = null;
	
	MobileAppTracker mobileAppTracker;
	
    static String advertiserId = "YOUR_ADVERTISER_ID"; 
    static String conversionKey = "YOUR_CONVERSION_KEY"; 
    
    Context context = null;
    
    static final int ONESERVER = 1;
    static final int TWOSERVER = 2;
    
    /**
     * Nothing in this class changes it, so purchases read the "BladePurchaseData" preferences
     * file.
     */
    private int CONNECT_SERVER = ONESERVER;
	
	private MyMobileAppTracker(Context _context)
	{
		context = _context;
		instance = this;
	}
	
    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public synchronized static MyMobileAppTracker createInstance(Context _context)
    {
        if (null==instance)
        {
            instance = new MyMobileAppTracker(_context);
        }
        return instance;
    }
	public static MyMobileAppTracker getInstance()
	{
		return instance;	
	}
	
	public MobileAppTracker appOnLaunch(Context _context)
	{
	    mobileAppTracker = MobileAppTracker.init(_context, advertiserId, conversionKey);
 
	    MyMATResponse response = new MyMATResponse(); // 기본 리스너 설정...
	    mobileAppTracker.setMATResponse(response);
	    
	    return mobileAppTracker;
	}
	
	public void appOnForeground(Activity _activity)
	{
		Log.d("", "appOnForeground()");
		
		mobileAppTracker.setReferralSources(_activity);
		mobileAppTracker.measureSession();
	}
	
	public void MATsendEvent(String _eventString) throws JSONException
	{
		try
		{
			JSONObject MatEventJsonObject = new JSONObject(_eventString);
			String measure = MatEventJsonObject.getString("measure");
			
			// Any measure containing "Gem", such as "BuyGem10", takes the purchase path with the
			// whole JSON. Every other measure, including the three named ones, sends only its
			// name.
			if(measure.contains("Gem"))
			{
				sendPurchaseEventToMat(_eventString);
			}
			else if(measure.equals("Nickname"))
			{
				sendNormalEventToMat(measure);
			}
			else if(measure.equals("TutorialStart"))
			{
				sendNormalEventToMat(measure);
			}
			else if(measure.equals("TutorialEnd"))
			{
				sendNormalEventToMat(measure);
			}
			else
			{
				sendNormalEventToMat(measure);
			}
		}
		catch (JSONException e)
		{
			// Bad JSON or a missing "measure" key sends nothing, because the exception is caught
			// here.
			e.printStackTrace();
		}
	}

	public void sendPurchaseEventToMat(String _eventString)
	{
		Logger.LogOut("Mat sendPurchaseEventToMat Measure : " +  _eventString);
		
		double price = 0, revenue = 0;
		
		String eventName = "";
		
		int quantity = 0;
		
		String currencyCode = "";
		
		// Reads stop at the first missing key and later values keep their defaults. For example,
		// without "userID" the currency stays "", while price and quantity are kept.
		try
		{
			JSONObject MatEventJsonObject = new JSONObject(_eventString);
			eventName = MatEventJsonObject.getString("measure");
			price = MatEventJsonObject.getDouble("Price");
			quantity = MatEventJsonObject.getInt("quantity");
			MatEventJsonObject.getString("userID");
			
			MatEventJsonObject.getString("ProductID");
			currencyCode = MatEventJsonObject.getString("currencyCode");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		
		Logger.LogOut("price : " + price);
		Logger.LogOut("currencyCode : " + currencyCode);
		
		// A price of 1.99 gives a revenue of about 1.98, subject to double rounding.
		revenue = price - 0.01; // revenue is reported 0.01 below the price
		
		
		
		SharedPreferences pref = null;
		if(CONNECT_SERVER == ONESERVER)
		{
	        pref = context.getSharedPreferences("BladePurchaseData", Context.MODE_PRIVATE);
		}
		else
		{
			pref = context.getSharedPreferences("BladePurchaseData_SE", Context.MODE_PRIVATE);
		}
		
		// If nothing is stored, the empty default fails to parse and orderId stays "".
		String PurchaseInfo = pref.getString("szPurchaseInfo", "");
		String orderId = "";
		try
		{
			JSONObject PurchaseInfoJsonObject = new JSONObject(PurchaseInfo);
			orderId  = PurchaseInfoJsonObject.getString("orderId");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		MATEvent event = new MATEvent(eventName).withAdvertiserRefId(orderId).withRevenue(revenue).withQuantity(quantity).withCurrencyCode(currencyCode); 
		
		mobileAppTracker.measureEvent(event);
		
		UE3JavaApp.FacebookAppEvent_SendPurchaseLog(revenue, currencyCode); //페이스북 구매 이벤트 전송

	}
	
	public void sendNormalEventToMat(String _measure)
	{
		Logger.LogOut("Mat sendNormalEvent Measure : " +  _measure);
		
		mobileAppTracker.measureEvent(_measure);
	}
}
