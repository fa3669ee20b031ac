package com.dalritra.blade_global_gl;

/**
 * Google Play purchase glue. util.IabActivity starts the store's BUY_INTENT under RC_REQUEST.
 */
public class UE3JavaMicroTransaction
{
	public static final int RC_REQUEST = 10001;
}
