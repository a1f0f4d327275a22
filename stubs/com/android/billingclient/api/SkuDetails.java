// Stand-in for the Play billing client library, which no registry here serves; see README.md.
package com.android.billingclient.api;

public class SkuDetails
{
	final String mSku, mType, mTitle, mDescription, mPrice;
	
	SkuDetails(String sku, String type, String title, String description, String price)
	{
		mSku = sku;
		mType = type;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}
	
	public String getSku() { return mSku; }
	
	public String getTitle() { return mTitle; }
	
	public String getDescription() { return mDescription; }
	
	public String getPrice() { return mPrice; }
}
