/*
 * Sells two subscription SKUs through the Android billing client and reports every outcome through
 * the IBillingService callback interfaces. initBilling builds the client with a purchase-update
 * listener and starts a connection. Once setup succeeds, the SKU details are loaded into
 * mSkuDetails and existing subscriptions are queried. purchase only finds ids present in that
 * cached list, so a product query must have succeeded before any purchase can launch. Flow results
 * arrive asynchronously at the update listener, which acknowledges new purchases and then reports
 * to the single pending mPurchaseListener, or to the receipt-update listener when no purchase is
 * pending.
 */
package com.jalnera.a36001;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingService implements IBillingService
{
	private static final String TAG = "a36001";
	
	/**
	 * Both ids are queried as subscriptions in getSubscriptionProducts, and purchaseProduct
	 * accepts only ids that came back from that query.
	 */
	static final String SUBSCRIPTION_MONTHLY_SKU = "com.jalnera.a36001.subscription";
	static final String SUBSCRIPTION_ANUALLY_SKU = "com.jalnera.a36001.subscription.annually";
	static final String TEST_ITEM_SKU = "android.test.purchased";
	

	
	// Member variables	
	private MainActivity.WebAppInterface mWebInterface = null;
	private MainActivity mMainActivity = null;
	
	/**
	 * Given to the client builder, so the results of flows launched by purchaseProduct come back
	 * through it rather than through launchBillingFlow.
	 */
	private PurchasesUpdatedListener mBillingPurchaseUpdateListener = null;
	/**
	 * The one pending purchase callback. It is set only after launchBillingFlow returns OK and is
	 * nulled once a result reaches it, so starting a second purchase before the first reports
	 * replaces the first callback.
	 */
	private OnPurchaseListener mPurchaseListener = null;
	/**
	 * Gets acknowledged purchases only while no purchase callback is pending.
	 */
	private OnProductReceiptUpdateListener mProductReceiptUpdateListener = null;
	private BillingClient mBillingClient = null;
	/**
	 * Details from the last successful product query. It is emptied and refilled on each success,
	 * and purchaseProduct searches it by SKU.
	 */
	private ArrayList<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
	
	
	@Override
	public void initBilling(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
		
		// Each branch that reports to mPurchaseListener also nulls it, so one flow is never
		// answered twice; an OK result with purchases defers reporting to handlePurchase.
		mBillingPurchaseUpdateListener = new PurchasesUpdatedListener()
		{
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
			{
				int purchaseResultCode = billingResult.getResponseCode();
				
				switch (purchaseResultCode)
				{
					case BillingResponseCode.OK:
						// An OK code with a null list is treated as a failed lookup and reported
						// as RESULT_INVALID_SKU.
						if (purchases != null)
						{
							for (Purchase purchase : purchases)
							{
								handlePurchase(purchase);
							}
						}
						else
						{
							if (mPurchaseListener != null)
							{
								mPurchaseListener.onError(IBillingService.RESULT_INVALID_SKU);
								mPurchaseListener = null;
							}
						}
						break;
						
					case BillingResponseCode.USER_CANCELED:
						if (mPurchaseListener != null)
						{
							mPurchaseListener.onError(IBillingService.RESULT_USER_REVOKED);
							mPurchaseListener = null;
						}
						break;
						
					case BillingResponseCode.ITEM_ALREADY_OWNED:
						if (mPurchaseListener != null)
						{
							mPurchaseListener.onError(IBillingService.RESULT_ALREADY_SUBSCRIBED);
							mPurchaseListener = null;
						}
						break;

					default:
						// Error result					
						if(mPurchaseListener != null)
						{
							mPurchaseListener.onError(IBillingService.RESULT_GENERIC_FAILURE);
							mPurchaseListener = null;
						}
						break;
				}
			}			
		};
		
		// The update listener is attached here, which is why purchase results reach it; the
		// connection is started straight after building.
		mBillingClient = BillingClient.newBuilder(mMainActivity)
				.setListener(mBillingPurchaseUpdateListener)
				.enablePendingPurchases()
				.build();
		
		createBillingConnection();
	}
	
	
	@Override
	public void setWebInterface(MainActivity.WebAppInterface webInterface)
	{
		mWebInterface = webInterface;
	}



	@Override
	public boolean isSandboxMode()
	{
		return false;
	}
	

	
	@Override
	public boolean platformSupportsBilling()
	{
		return true;
	}

	
	
	@Override
	public void canMakePurchase(OnCanPurchaseListener listener)
	{
		canPurchaseProducts(listener);
	}

	
	
	@Override
	public void getProducts(OnGetProductsListener listener)
	{
		getSubscriptionProducts(listener);		
	}


	
	@Override
	public void getPurchasedProducts(OnGetPurchasedProductsListener listener)
	{
		getPurchasedSubscriptionProducts(listener);
	}


	
	@Override
	public void purchase(String productId, OnPurchaseListener listener) 
	{
		purchaseProduct(productId, listener);
	}
	
	
	@Override
	public void setProductReceiptUpdateListener(OnProductReceiptUpdateListener listener)
	{
		mProductReceiptUpdateListener = listener;	
	}
	
	
	
	@Override
	public void manageSubscription() 
	{
		try 
		{
			Intent intent = new Intent(  
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/account/subscriptions"));
			mMainActivity.startActivity(intent);
		} 
		catch(Exception e) 
		{
	        Log.e("AnywhereTeacher", "Failed to open account page");
	    }
	}

	
	
	@Override
	public void onResume()
	{
		// The listener is null, so the query result is discarded; the call still reconnects the
		// client when it is not ready.
		if(mBillingClient != null)
		{
			getPurchasedProducts(null);
		}
	}
	

	
	@Override
	public void onDestroy()
	{		
		// initBilling may never have run, leaving the client null.
		if(mBillingClient != null)
		{
			mBillingClient.endConnection();
		}
	}
	
	
	private void createBillingConnection()
	{
		mBillingClient.startConnection(new BillingClientStateListener() 
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) 
	        {
	        	// On a successful setup, products load first so mSkuDetails is filled, and
	        	// existing purchases are queried only after that succeeds; errors in this chain
	        	// are ignored.
	        	if(billingResult.getResponseCode() == BillingResponseCode.OK)
        		{
	        		getSubscriptionProducts(new OnGetProductsListener()
					{
						@Override
						public void onSuccess(ArrayList<ProductInfo> products)
						{
							getPurchasedProducts(null);
						}

						@Override
						public void onError(int errorCode) {}
					});
        		}
	        }

			@Override
			public void onBillingServiceDisconnected()
			{
			}
	    });
	}
	
	
	/**
	 * Returns whether the client is ready right now. When it is not and initIfNeeded is true, it
	 * starts a new connection but still returns false. The caller therefore fails the current
	 * request, and a later call can succeed once setup finishes. Example: the first call after a
	 * disconnect returns false and reconnects, and a call after setup returns true.
	 */
	private boolean isBillingConnectionValid(boolean initIfNeeded)
	{
		boolean isConnectionValid = (mBillingClient != null && mBillingClient.isReady());
		
		if(!isConnectionValid && initIfNeeded)
		{
			createBillingConnection();
		}
		
		return isConnectionValid;
	}
	
	
	private void canPurchaseProducts(OnCanPurchaseListener listener)
	{
		// A false answer here also triggers a reconnection through isBillingConnectionValid.
		listener.onFinished(isBillingConnectionValid(true));
	}
	
	
	
	/**
	 * When the client is not ready, this reports RESULT_CONFIG_ERROR synchronously; otherwise the
	 * answer comes later on the query callback.
	 */
	private void getSubscriptionProducts(final OnGetProductsListener listener)
	{		
		// Check if client is valid and ready to make a request
		if(!isBillingConnectionValid(true))
		{
			listener.onError(IBillingService.RESULT_CONFIG_ERROR);
			return;
		}
		
		// Products ID
		List<String> skuList = new ArrayList<>();
		
        // Add subscriptions ID        
        skuList.add(SUBSCRIPTION_MONTHLY_SKU);
        skuList.add(SUBSCRIPTION_ANUALLY_SKU);
        
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
        new SkuDetailsResponseListener() {
			
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) 
			{
				// Process the result
				if (billingResult.getResponseCode() != BillingResponseCode.OK)
				{
					listener.onError(IBillingService.RESULT_GENERIC_FAILURE);
					return;
				}				
				
				ArrayList<ProductInfo> productInfoList = new ArrayList<ProductInfo>();
				// The cache is cleared only after an OK result, so a failed query keeps the
				// previous details usable by purchaseProduct.
				mSkuDetails.clear();
				
				for (SkuDetails skuDetail : skuDetailsList) 
				{
					// ProductInfo filters the title and description, while the SKU and price pass
					// through unchanged.
					productInfoList.add(new ProductInfo(skuDetail.getSku(), 
														skuDetail.getTitle(), 
														skuDetail.getDescription(), 
														skuDetail.getPrice()));
					
					mSkuDetails.add(skuDetail);
				}
				
				listener.onSuccess(productInfoList);
			}
		});
	}
	
	
	/**
	 * The listener may be null (from onResume and the setup chain), so every report through it is
	 * guarded.
	 */
	private void getPurchasedSubscriptionProducts(final OnGetPurchasedProductsListener listener)
	{
		// Check if client is valid and ready to make a request
		if(!isBillingConnectionValid(true))
		{
			if(listener != null)
			{
				listener.onError(IBillingService.RESULT_CONFIG_ERROR);
			}
			
			return;
		}

				
		// Init params
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.SkuType.SUBS).build();
		
		// Query for previous purchases
		mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List < Purchase > purchases) 
			{
				if (billingResult.getResponseCode() != BillingResponseCode.OK)         
				{
					if(listener != null)
					{
						listener.onError(IBillingService.RESULT_GENERIC_FAILURE);
					}
					
					return;
				}
				
				ArrayList<PurchasedProductInfo> purchasedProductInfo = new ArrayList<PurchasedProductInfo>();
				
				// Get the products
				for (Purchase purchase : purchases)
				{		
					// Get the product ID
					String productID = "";					
					List< String > productIDList = purchase.getProducts();
					
					// Only the first product id of a purchase is kept; a null or empty list leaves
					// productID empty.
					if (productIDList != null && !productIDList.isEmpty())
					{
						productID = productIDList.get(0);
					}
					
					PurchasedProductInfo purchasedProduct = new PurchasedProductInfo(productID, 
																					 purchase.getPurchaseToken());
					
					purchasedProductInfo.add(purchasedProduct);
				}
				
				if(listener != null)
				{
					listener.onSuccess(purchasedProductInfo);
				}
			}
		});
	}


	
	/**
	 * Three steps run in order: a ready check, a lookup in mSkuDetails, then the flow launch. An
	 * id not in the cache, including any id before products have loaded, fails with
	 * RESULT_CONFIG_ERROR.
	 */
	private void purchaseProduct(String productId, final OnPurchaseListener purchaseListener)
	{
		// Check if client is valid and ready to make a request
		if(!isBillingConnectionValid(true))
		{
			purchaseListener.onError(IBillingService.RESULT_CONFIG_ERROR);
			return;
		}
		
		
		// Get the matching product
		SkuDetails product = null;
		
		for (SkuDetails skuDetail : mSkuDetails)
		{
			if(skuDetail.getSku().equals(productId))
			{
				product = skuDetail;
				break;
			}
		}
		
		if(product == null)
		{
			purchaseListener.onError(IBillingService.RESULT_CONFIG_ERROR);	
			return;
		}
		
		
		// Launch the flow
		BillingFlowParams billingFlowParams = BillingFlowParams
				.newBuilder()
				.setSkuDetails(product)
				.build();
		
		// OK here only means the flow started. The real result arrives at
		// mBillingPurchaseUpdateListener, which is why the callback is stored for it instead of
		// being answered now.
		BillingResult billingResult = mBillingClient.launchBillingFlow(mMainActivity, billingFlowParams);
		
		if(billingResult.getResponseCode() == BillingResponseCode.OK)
		{
			// Set the listeners
			mPurchaseListener = purchaseListener;
		}
		else
		{
			purchaseListener.onError(IBillingService.RESULT_CONFIG_ERROR);
		}
	}

	
	/**
	 * Only purchases in the PURCHASED state are reported; any other state nulls the pending
	 * callback without calling it. An unacknowledged purchase is acknowledged first and reported
	 * only after the acknowledgement returns OK. An already acknowledged purchase is reported at
	 * once.
	 */
	private void handlePurchase(final Purchase purchase) 
	{
		if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) 
		{
	        if(!purchase.isAcknowledged())
	        {
	            AcknowledgePurchaseParams acknowledgePurchaseParams =
	                AcknowledgePurchaseParams.newBuilder()
	                	.setPurchaseToken(purchase.getPurchaseToken())
	                	.build();
	            
	            final AcknowledgePurchaseResponseListener ackPurchaseResponse = new AcknowledgePurchaseResponseListener() 
	            {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult)
					{
						if(billingResult.getResponseCode() == BillingResponseCode.OK)
	 	    			{	
						   // Get the product ID
				        	String productID = "";
				        	
				        	if(purchase != null)
			        		{
				        		// Get the product ID
				        		List< String > productIDList = purchase.getProducts();
				        		
				        		if(!productIDList.isEmpty())
				        		{
				        			productID = productIDList.get(0);
				        		}
			        		}
				        	
				        	String token = purchase.getPurchaseToken();
				        	
				        	// A pending purchase callback takes precedence, so the receipt
				        	// listener sees only purchases that arrive while no flow is waiting.
				        	if(mPurchaseListener != null)
				        	{			        		
				        		mPurchaseListener.onSuccess(new IBillingService.PurchasedProductInfo(productID, token));			        		
				        	}
				        	else if(mProductReceiptUpdateListener != null)
				        	{
				        		// getPurchaseTime is milliseconds since the epoch, which is the
				        		// unit Date expects.
				        		Date purchaseDate = new Date(purchase.getPurchaseTime());
				        		
				        		// No account identifiers are attached when the flow is launched
				        		String userId = purchase.getAccountIdentifiers() != null
				        				? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
				        		
				        		// The five-argument form is used so the user id and purchase date
				        		// travel with the receipt; the cancelled flag is always false
				        		// here.
				        		mProductReceiptUpdateListener.onUpdate(new IBillingService.PurchasedProductInfo(userId, 
				        			   productID, token, purchaseDate, false));
				        	}
	 	    			} 
	 	    			else 
	 	    			{
	 	    				if(mPurchaseListener != null)
		 	        		{			        		
		 	        			mPurchaseListener.onError(IBillingService.RESULT_GENERIC_FAILURE);
		 	        		}
	 	    			}
						
						// Clear the listener
	 	    			mPurchaseListener = null;						
					}		                
	            };
	 
	            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponse);
	        } 
	        else 
	        {	        	
	        	// The purchase was acknowledged earlier, so no acknowledgement call is made before
	        	// reporting.
	        	if(mPurchaseListener != null)
	        	{
	        		// Get the product ID
		        	String productID = "";					
					
					if(purchase != null)
		    		{
		    			// Get the product ID
		    			List< String > productIDList = purchase.getProducts();
		    			
		    			if(!productIDList.isEmpty())
		    			{
		    				productID = productIDList.get(0);
		    			}
		    		}
	        		
		        	String token = purchase.getPurchaseToken();	 
	        		
	        		// Notify the listener
	        		mPurchaseListener.onSuccess(new IBillingService.PurchasedProductInfo(productID, token));
	        	}
	        	
	        	// Clear the listener
	        	mPurchaseListener = null;
			}
	    }
		else
		{
			// Clear the listener
			mPurchaseListener = null;
		}
	}
	
	
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Activity results are never consumed here, because this client reports purchases through
		// its listener.
		return false;
	}
}
