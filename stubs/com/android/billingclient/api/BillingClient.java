// Stand-in for the Play billing client library, which no registry here serves; see README.md.
// It keeps one in-memory store for the process, which tests set up through the static calls at
// the end. By default the buyer does not pay: only a test's own call makes the buyer pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}
	
	public interface SkuType
	{
		String SUBS = "subs";
	}
	
	private static final List<SkuDetails> sCatalogue = new ArrayList<>();
	private static final List<Purchase> sOwned = new ArrayList<>();
	private static final List<Purchase> sPending = new ArrayList<>();
	private static final List<BillingClient> sConnected = new ArrayList<>();
	// The state of the purchase that the buyer makes in a flow; 0: the buyer does not pay.
	private static int sBuyerPays = 0;
	
	private final PurchasesUpdatedListener mListener;
	private boolean mReady = false;
	
	private BillingClient(PurchasesUpdatedListener listener)
	{
		mListener = listener;
	}
	
	public static Builder newBuilder(Context context) { return new Builder(); }
	
	public static class Builder
	{
		private PurchasesUpdatedListener mListener;
		
		public Builder setListener(PurchasesUpdatedListener listener) { mListener = listener; return this; }
		
		public Builder enablePendingPurchases() { return this; }
		
		public BillingClient build() { return new BillingClient(mListener); }
	}
	
	public void startConnection(BillingClientStateListener listener)
	{
		mReady = true;
		sConnected.add(this);
		listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}
	
	public void endConnection()
	{
		mReady = false;
		sConnected.remove(this);
	}
	
	public boolean isReady()
	{
		return mReady;
	}
	
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
	{
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails skuDetails : sCatalogue)
		{
			if (params.mSkus.contains(skuDetails.mSku) && skuDetails.mType.equals(params.mType))
			{
				found.add(skuDetails);
			}
		}
		listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
	}
	
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
	{
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : sOwned)
		{
			if (purchase.mSkuDetails.mType.equals(params.mProductType))
			{
				found.add(purchase);
			}
		}
		listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
	}
	
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		for (Purchase purchase : sOwned)
		{
			if (purchase.mToken.equals(params.mPurchaseToken))
			{
				purchase.mAcknowledged = true;
				listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
				return;
			}
		}
		listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
	}
	
	/**
	 * The flow's outcome reaches the listener after this call has returned, as on a device.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		if (!mReady)
		{
			return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
		}
		
		int code = BillingResponseCode.OK;
		List<Purchase> purchases = null;
		
		if (!ownedPurchases(params.mSkuDetails.mSku).isEmpty())
		{
			code = BillingResponseCode.ITEM_ALREADY_OWNED;
		}
		else if (sBuyerPays == 0)
		{
			code = BillingResponseCode.USER_CANCELED;
		}
		else
		{
			Purchase purchase = new Purchase(params.mSkuDetails, sBuyerPays);
			(sBuyerPays == Purchase.PurchaseState.PENDING ? sPending : sOwned).add(purchase);
			purchases = List.of(purchase);
		}
		
		BillingResult result = new BillingResult(code);
		List<Purchase> outcome = purchases;
		new Handler(Looper.getMainLooper()).post(() -> mListener.onPurchasesUpdated(result, outcome));
		return new BillingResult(BillingResponseCode.OK);
	}
	
	
	// Test calls
	
	public static void resetStore()
	{
		sCatalogue.clear();
		sOwned.clear();
		sPending.clear();
		sConnected.clear();
		sBuyerPays = 0;
	}
	
	public static void addProduct(String sku, String type, String title, String description, String price)
	{
		sCatalogue.add(new SkuDetails(sku, type, title, description, price));
	}
	
	/**
	 * From now on the buyer pays in a launched flow: at once, or later (a pending payment).
	 */
	public static void buyerPays(boolean later)
	{
		sBuyerPays = later ? Purchase.PurchaseState.PENDING : Purchase.PurchaseState.PURCHASED;
	}
	
	/**
	 * The pending payments clear, and every connected client is told of those purchases.
	 */
	public static void clearPendingPayments()
	{
		List<Purchase> cleared = new ArrayList<>(sPending);
		for (Purchase purchase : cleared)
		{
			purchase.mState = Purchase.PurchaseState.PURCHASED;
		}
		sOwned.addAll(cleared);
		sPending.clear();
		for (BillingClient client : new ArrayList<>(sConnected))
		{
			client.mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), cleared);
		}
	}
	
	public static List<Purchase> ownedPurchases(String sku)
	{
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : sOwned)
		{
			if (purchase.mSkuDetails.mSku.equals(sku))
			{
				found.add(purchase);
			}
		}
		return found;
	}
}
