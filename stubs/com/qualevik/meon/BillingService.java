// Stand-in for the in-app billing service, which is not rebuilt here: it answers unpaid.
package com.qualevik.meon;

import android.content.Context;

/**
 * Billing is reported supported; a purchase request is accepted, then answered as not paid
 * (CANCELED); restoring finds nothing. Answers go through ResponseHandler to the registered
 * observer.
 */
public class BillingService {
	/** The request that a purchase answer refers to. */
	public class RequestPurchase {
	}

	/** The request that a restore answer refers to. */
	public class RestoreTransactions {
	}

	/** The stand-in binds to no service, so it needs no context. */
	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.requestPurchaseResponse(new RequestPurchase(), Consts.ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, productId, 1, System.currentTimeMillis(), developerPayload);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.restoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	/** Nothing is bound. */
	public void unbind() {
	}
}
