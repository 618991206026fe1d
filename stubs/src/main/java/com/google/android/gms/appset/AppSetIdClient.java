// Stand-in for Play services' AppSetIdClient (com.google.android.gms.appset): an app-scoped ID, made once and
// kept on the device (SharedPreferences).
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSetIdClient {
	private final SharedPreferences store;

	AppSetIdClient(Context context) {
		store = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
	}

	public Task<AppSetIdInfo> getAppSetIdInfo() {
		String id = store.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.edit().putString("id", id).apply();
			Log.d("AppSet", "new app set id " + id);
		}
		return Task.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
	}
}
