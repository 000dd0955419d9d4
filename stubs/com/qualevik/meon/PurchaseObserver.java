// Stand-in for the in-app billing service's observer, which is not rebuilt here.
package com.qualevik.meon;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers on the handler that it was made with, as the activity's UI
 * expects.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable answer) {
		mHandler.post(answer);
	}
}
