/*
 * Tests the billing service through MainActivity under Robolectric, against the in-memory store of
 * the stubbed BillingClient. Each test starts from an emptied store with two subscriptions and a
 * resumed activity. Each helper gives a request a fresh recording listener and returns it. Answers
 * are read at once, but purchase first idles the main looper, because the stub posts a flow's
 * outcome there.
 */
package com.jalnera.a36001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import com.jalnera.a36001.IBillingService.ProductInfo;
import com.jalnera.a36001.IBillingService.PurchasedProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest
{
	private static final String MONTHLY = BillingService.SUBSCRIPTION_MONTHLY_SKU;
	private static final String ANNUALLY = BillingService.SUBSCRIPTION_ANUALLY_SKU;
	
	private ActivityController<MainActivity> mController;
	private IBillingService mService;
	
	/**
	 * Records the last answer of the service, whichever listener it came through.
	 */
	private static class Answer implements IBillingService.OnCanPurchaseListener, IBillingService.OnGetProductsListener,
		IBillingService.OnPurchaseListener, IBillingService.OnProductReceiptUpdateListener
	{
		/**
		 * Holds a Boolean, a product list or a PurchasedProductInfo, depending on which callback
		 * fired last; null means no success answer came.
		 */
		Object mResult = null;
		/**
		 * 0 stands for no onError call, which the pending-payment test relies on.
		 */
		int mError = 0;
		
		@Override public void onFinished(boolean canPurchase) { mResult = canPurchase; }
		@Override public void onSuccess(ArrayList<ProductInfo> products) { mResult = products; }
		@Override public void onSuccess(PurchasedProductInfo productInfo) { mResult = productInfo; }
		@Override public void onUpdate(PurchasedProductInfo purchasedProductInfo) { mResult = purchasedProductInfo; }
		@Override public void onError(int errorCode) { mError = errorCode; }
	}
	
	private static class OwnedAnswer implements IBillingService.OnGetPurchasedProductsListener
	{
		ArrayList<PurchasedProductInfo> mResult = null;
		int mError = 0;
		
		@Override public void onSuccess(ArrayList<PurchasedProductInfo> purchasedProducts) { mResult = purchasedProducts; }
		@Override public void onError(int errorCode) { mError = errorCode; }
	}
	
	
	@Before
	public void setUp()
	{
		// The store is static and shared by the process, so purchases, the buyer's mode and
		// connected clients would otherwise leak between tests. It must run before setup, since
		// the reset also drops connected clients.
		BillingClient.resetStore();
		// Kept in this order because the first test expects monthly, then annually.
		BillingClient.addProduct(MONTHLY, BillingClient.SkuType.SUBS, "Año (1)", "Un mes: 1 €/mes", "1,99 €");
		BillingClient.addProduct(ANNUALLY, BillingClient.SkuType.SUBS, "Annually", "One year", "19,99 €");
		// setup() runs the lifecycle through onResume, so the service is built and has received
		// onResume.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mService = mController.get().mBillingService;
	}
	
	
	private Answer canMakePurchase()
	{
		Answer answer = new Answer();
		mService.canMakePurchase(answer);
		return answer;
	}
	
	private Answer getProducts()
	{
		Answer answer = new Answer();
		mService.getProducts(answer);
		return answer;
	}
	
	private OwnedAnswer getPurchasedProducts()
	{
		OwnedAnswer answer = new OwnedAnswer();
		mService.getPurchasedProducts(answer);
		return answer;
	}
	
	/**
	 * Purchases the SKU and lets the flow's outcome, posted to the main looper, arrive.
	 */
	private Answer purchase(String sku)
	{
		Answer answer = new Answer();
		mService.purchase(sku, answer);
		// Runs the task the stub posted, so onPurchasesUpdated reaches the service before the
		// answer is read.
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}
	
	
	@Test
	public void startConnectsAndLoadsTheSubscriptions()
	{
		assertEquals(true, canMakePurchase().mResult);
		
		ArrayList<ProductInfo> products = (ArrayList<ProductInfo>) getProducts().mResult;
		assertEquals(2, products.size());
		assertEquals(MONTHLY, products.get(0).getSku());
		assertEquals(ANNUALLY, products.get(1).getSku());
	}
	
	@Test
	public void canMakePurchaseIsFalseOnAnEndedConnectionAndReconnects()
	{
		mService.onDestroy();
		
		// The first check meets the ended connection and answers false. The next answers true, so
		// that first check renewed the connection.
		assertEquals(false, canMakePurchase().mResult);
		assertEquals(true, canMakePurchase().mResult);
	}
	
	@Test
	public void productTitleAndDescriptionAreFilteredButNotThePrice()
	{
		ProductInfo monthly = ((ArrayList<ProductInfo>) getProducts().mResult).get(0);
		
		// From "Año (1)" and "Un mes: 1 €/mes", the filter drops "ñ", "€" and "/" but keeps ":"
		// and the parentheses. The price keeps its "€".
		assertEquals("Ao (1)", monthly.getTitle());
		assertEquals("Un mes: 1 mes", monthly.getDescription());
		assertEquals("1,99 €", monthly.getPrice());
	}
	
	@Test
	public void paidPurchaseIsAcknowledgedAndReported()
	{
		BillingClient.buyerPays(false);
		PurchasedProductInfo bought = (PurchasedProductInfo) purchase(MONTHLY).mResult;
		
		// Read on the store's own object, which the stub's acknowledgePurchase flags when the
		// token matches.
		Purchase owned = BillingClient.ownedPurchases(MONTHLY).get(0);
		assertTrue(owned.isAcknowledged());
		assertEquals(MONTHLY, bought.getSku());
		assertEquals(owned.getPurchaseToken(), bought.getToken());
	}
	
	@Test
	public void purchasedProductsAreTheOwnedSubscriptions()
	{
		BillingClient.buyerPays(false);
		purchase(ANNUALLY);
		
		ArrayList<PurchasedProductInfo> purchased = getPurchasedProducts().mResult;
		assertEquals(1, purchased.size());
		assertEquals(ANNUALLY, purchased.get(0).getSku());
		assertEquals(BillingClient.ownedPurchases(ANNUALLY).get(0).getPurchaseToken(), purchased.get(0).getToken());
	}
	
	@Test
	public void purchaseErrors()
	{
		// With the default buyer, the stub cancels the flow, which is reported as
		// RESULT_USER_REVOKED.
		assertEquals(IBillingService.RESULT_USER_REVOKED, purchase(MONTHLY).mError);
		assertEquals(IBillingService.RESULT_CONFIG_ERROR, purchase("com.jalnera.a36001.unknown").mError);
		
		BillingClient.buyerPays(false);
		purchase(MONTHLY);
		assertEquals(IBillingService.RESULT_ALREADY_SUBSCRIBED, purchase(MONTHLY).mError);
	}
	
	@Test
	public void pendingPaymentThatClearsGoesToTheReceiptListener()
	{
		Answer receipt = new Answer();
		mService.setProductReceiptUpdateListener(receipt);
		BillingClient.buyerPays(true);
		
		// The stub files this purchase as pending, and the request gets neither a result nor an
		// error.
		Answer request = purchase(MONTHLY);
		assertNull(request.mResult);
		assertEquals(0, request.mError);
		assertNull(receipt.mResult);
		
		// Calls each connected client's listener synchronously, so no looper idling is needed.
		BillingClient.clearPendingPayments();
		
		PurchasedProductInfo update = (PurchasedProductInfo) receipt.mResult;
		Purchase owned = BillingClient.ownedPurchases(MONTHLY).get(0);
		assertTrue(owned.isAcknowledged());
		assertEquals(MONTHLY, update.getSku());
		assertEquals(owned.getPurchaseToken(), update.getToken());
		assertEquals(new Date(owned.getPurchaseTime()), update.getPurchaseDate());
		// The cleared purchase reaches only the receipt listener.
		assertNull(request.mResult);
	}
	
	@Test
	public void manageSubscriptionOpensTheStoreSubscriptionsPage()
	{
		mService.manageSubscription();
		
		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
	}
	
	@Test
	public void resumeRenewsAnEndedConnection()
	{
		mController.pause();
		mService.onDestroy();
		mController.resume();
		
		// After onDestroy alone, the first check answers false. This true shows that the resume
		// forwarded by MainActivity renewed the connection.
		assertEquals(true, canMakePurchase().mResult);
	}
	
	@Test
	public void requestsAfterDestroyAnswerConfigError()
	{
		// Each later request follows another onDestroy, so every request starts from an ended
		// connection and repeated onDestroy calls must be tolerated.
		mController.pause().stop().destroy();
		assertEquals(IBillingService.RESULT_CONFIG_ERROR, getProducts().mError);
		
		mService.onDestroy();
		assertEquals(IBillingService.RESULT_CONFIG_ERROR, getPurchasedProducts().mError);
		
		mService.onDestroy();
		assertEquals(IBillingService.RESULT_CONFIG_ERROR, purchase(MONTHLY).mError);
	}
}
