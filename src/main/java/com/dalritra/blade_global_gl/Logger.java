/*
 * Static wrappers over Log.d with the tag "UE3". LogOut and ReportException print until
 * SuppressLogs turns both off, and nothing here turns them back on. AndroidLogOut prints only when
 * m_flagAndroidLog, which starts false, is set.
 */
package com.dalritra.blade_global_gl;

import android.util.Log;

class Logger 
{
	private static final String TextTag = "UE3";
	private static boolean bAllowLogging = true;
	private static boolean bAllowExceptionLogging = true;

	private static boolean m_flagAndroidLog = false;
	public static void AndroidLogOut(String InLog)
	{	
		if(m_flagAndroidLog)
			Log.d(TextTag, InLog);
	}

	public static void SuppressLogs()
	{
		bAllowExceptionLogging = false;
		bAllowLogging = false;
	}

	public static void LogOut(String InLog)
	{
		if (bAllowLogging)
		{
			Log.d(TextTag, InLog);
		}
	}

	public static void ReportException(String InException, Exception InActualError)
	{
		if (bAllowExceptionLogging)
		{
			Log.d(TextTag, "EXCEPTION: " + InException + " : " + InActualError.getMessage());
		}
	}
}
