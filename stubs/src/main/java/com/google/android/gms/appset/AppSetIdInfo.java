// Stand-in for Play services' AppSetIdInfo (com.google.android.gms.appset): an App Set ID and its scope.
package com.google.android.gms.appset;

public class AppSetIdInfo {
	/** The ID is shared by this app alone. */
	public static final int SCOPE_APP = 1;

	private final String id;
	private final int scope;

	AppSetIdInfo(String id, int scope) {
		this.id = id;
		this.scope = scope;
	}

	public String getId() {
		return id;
	}

	public int getScope() {
		return scope;
	}
}
