// Stand-in for the Play billing client library, which no registry here serves; see README.md.
package com.android.billingclient.api;

public class BillingResult
{
	private final int mResponseCode;
	
	BillingResult(int responseCode)
	{
		mResponseCode = responseCode;
	}
	
	public int getResponseCode()
	{
		return mResponseCode;
	}
}
