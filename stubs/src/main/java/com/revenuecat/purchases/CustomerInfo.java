// Stand-in for RevenueCat's CustomerInfo (com.revenuecat.purchases): a customer of the billing stand-in, who has
// paid for nothing.
package com.revenuecat.purchases;

public class CustomerInfo {
	final String appUserID;

	CustomerInfo(String appUserID) {
		this.appUserID = appUserID;
	}
}
