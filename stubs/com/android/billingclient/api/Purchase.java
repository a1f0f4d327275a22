// Stand-in for the Play billing client library, which no registry here serves; see README.md.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase
{
	public interface PurchaseState
	{
		int PURCHASED = 1;
		int PENDING = 2;
	}
	
	final SkuDetails mSkuDetails;
	final String mToken = UUID.randomUUID().toString();
	final long mPurchaseTime = System.currentTimeMillis();
	int mState;
	boolean mAcknowledged = false;
	
	Purchase(SkuDetails skuDetails, int state)
	{
		mSkuDetails = skuDetails;
		mState = state;
	}
	
	public List<String> getProducts() { return Collections.singletonList(mSkuDetails.getSku()); }
	
	public String getPurchaseToken() { return mToken; }
	
	public long getPurchaseTime() { return mPurchaseTime; }
	
	public int getPurchaseState() { return mState; }
	
	public boolean isAcknowledged() { return mAcknowledged; }
	
	/**
	 * Always null here. The library returns the identifiers when the purchase carries any.
	 */
	public AccountIdentifiers getAccountIdentifiers() { return null; }
}
