package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.dorrovex.blade.SBUtil;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/**
 * Launcher and game screen. It starts each screen with startActivityForResult and, in
 * onActivityResult, reads the m_nActivityStep that the screen set before finishing: logo (1),
 * movie (3), consent (5), login (7), texture-format probe (9), DLC download (12). After step 12
 * this activity is the game screen, whose native engine is the host. A screen that comes back
 * without RESULT_OK ends the app.
 */
public class UE3JavaApp extends Activity {

	public static int m_nActivityStep = 0;
	public static Activity CurrentActivity = null;
	public static UE3JavaApp UE3JavaAppActivity = null;
	public static String AUTH_SERVER = "";
	public static String SERVICE_STATE = "";

	private int m_nFlatform = 0;
	private int m_nRendererType = 0;
	private EditTextEx m_EditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UE3JavaAppActivity = this;
		CurrentActivity = this;

		MyMobileAppTracker.createInstance(this).appOnLaunch(this);

		// The game's text field, hidden again on Enter or Back.
		FrameLayout layout = new FrameLayout(this);
		m_EditText = new EditTextEx(this);
		m_EditText.SetUE3JavaApp(this);
		layout.addView(m_EditText);
		setContentView(layout);

		m_nActivityStep = 0;
		StartScreen(new Intent(this, KakaoLogoActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CurrentActivity = this;
		MyMobileAppTracker.getInstance().appOnForeground(this);
	}

	private void StartScreen(Intent i) {
		LogOut("StartScreen " + i.getComponent().getShortClassName() + " step:" + m_nActivityStep);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogOut("onActivityResult step:" + m_nActivityStep + " resultCode:" + resultCode);

		if (resultCode != RESULT_OK) {
			finish();
			return;
		}

		switch (m_nActivityStep) {
			case 1:
				StartScreen(new Intent(this, MovieActivity.class));
				break;
			case 3:
				StartScreen(new Intent(this, ConformActivity.class));
				break;
			case 5:
				StartScreen(new Intent(this, LoginActivity.class));
				break;
			case 7:
				m_nFlatform = data.getIntExtra("flatform", 0);
				StartScreen(new Intent(this, RenderCheck.class));
				break;
			case 9:
				m_nRendererType = data.getIntExtra("nRendererType", 3);
				StartScreen(DownLoadIntent());
				break;
			case 12:
				CurrentActivity = this;
				LogOut("Game start. AUTH_SERVER:" + AUTH_SERVER + " SERVICE_STATE:" + SERVICE_STATE);
				break;
			default:
				break;
		}
	}

	/**
	 * The extras DLCDownloaderWithoutUDW2 reads, from res/values/settings.xml and this install.
	 */
	private Intent DownLoadIntent() {
		String szVersion = "";
		try {
			szVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.ReportException("versionName", e);
		}

		Intent i = new Intent(this, DownLoadActivity3.class);
		i.putExtra("app_name", getString(R.string.app_name));
		i.putExtra("servicePlatformType", getResources().getInteger(R.integer.service_platform_type));
		i.putExtra("szServiceStateUrl", getString(R.string.service_state_url));
		i.putExtra("szServiceStateUrlParam", getString(R.string.service_state_url_param));
		i.putExtra("urlForUDW", getString(R.string.udw_url));
		i.putExtra("szCDNDownloadUrl", getString(R.string.cdn_url));
		i.putExtra("szBundleId", getPackageName());
		i.putExtra("szVersion", szVersion);
		i.putExtra("szType", String.valueOf(m_nRendererType));
		i.putExtra("szLang", Locale.getDefault().getLanguage());
		i.putExtra("szServiceType", String.valueOf(SBUtil.getQAVersion()));
		i.putExtra("szMarketType", String.valueOf(SBUtil.MARKET_TYPE_GOOGLE_PLAY));
		i.putExtra("szPlatform", String.valueOf(m_nFlatform));
		return i;
	}

	/**
	 * bFromBack is true after Back and false after Enter.
	 */
	public void HideKeyBoard(boolean bFromBack) {
		LogOut("HideKeyBoard bFromBack:" + bFromBack);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
	}

	public static void LogOut(String InLog) {
		Logger.LogOut(InLog);
	}

	/**
	 * Keeps the push registration id where the game reads it; an empty id clears it.
	 */
	public static void GCMRegistered(Context context, String registrationId) {
		LogOut("GCMRegistered:" + registrationId);
		context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).edit()
				.putString("GCMRegistrationId", registrationId).commit();
	}

	public static void FacebookAppEvent_SendPurchaseLog(double revenue, String currencyCode) {
		try {
			AppEventsLogger.newLogger(UE3JavaAppActivity).logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currencyCode));
		} catch (IllegalArgumentException e) {
			Logger.ReportException("FacebookAppEvent_SendPurchaseLog " + currencyCode, e);
		}
	}
}
