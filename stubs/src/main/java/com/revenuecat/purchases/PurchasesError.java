// Stand-in for RevenueCat's PurchasesError (com.revenuecat.purchases): why a call failed (the stand-in's calls
// do not fail).
package com.revenuecat.purchases;

public class PurchasesError {
}
