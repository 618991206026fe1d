// Stand-in for RevenueCat's LogInCallback (com.revenuecat.purchases.interfaces): the outcome of a log in.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface LogInCallback {
	void onReceived(CustomerInfo customerInfo, boolean created);

	void onError(PurchasesError error);
}
