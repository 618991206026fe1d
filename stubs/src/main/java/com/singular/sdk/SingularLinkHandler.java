// Stand-in for Singular's SingularLinkHandler (com.singular.sdk): called with a resolved link.
package com.singular.sdk;

public interface SingularLinkHandler {
	void onResolved(SingularLinkParams params);
}
