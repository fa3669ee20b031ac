package com.mobileapptracker;

/**
 * Stand-in for the MAT ad-tracking SDK's event (an ad service no registry serves).
 */
public class MATEvent {
	final String name;
	String advertiserRefId;
	double revenue;
	int quantity;
	String currencyCode;

	public MATEvent(String name) {
		this.name = name;
	}

	public MATEvent withAdvertiserRefId(String refId) {
		advertiserRefId = refId;
		return this;
	}

	public MATEvent withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}

	public MATEvent withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public MATEvent withCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}
}
