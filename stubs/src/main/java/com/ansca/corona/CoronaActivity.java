// Stand-in for the Solar2D engine's CoronaActivity: makes the runtime, runs main.lua (the file named by the
// intent extra "main", else the app's asset main.lua) and drives the runtime listeners through its lifecycle.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
	/** Handles results of activities started for the plugins. */
	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher dispatcher;
	private boolean suspended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		DisplayMetrics screen = getResources().getDisplayMetrics();
		runtime = new CoronaRuntime(screen.widthPixels, screen.heightPixels);
		dispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
		tell(listener -> listener.onLoaded(runtime));
		String main = getIntent().getStringExtra("main");
		// Solar2D itself loads the app's Lua compiled into its resource archive, but this stub
		// reads plain Lua source, either from the file the extra names or from the asset main.lua.
		try (InputStream script = main != null ? new FileInputStream(main) : getAssets().open("main.lua")) {
			runtime.run(script, main != null ? "@" + main : "@main.lua");
		} catch (IOException e) {
			Log.e("Corona", "No main.lua: " + e.getMessage());
		}
		tell(listener -> listener.onStarted(runtime));
	}

	private void tell(Consumer<CoronaRuntimeListener> event) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
			event.accept(listener);
		}
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		tell(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended) {
			suspended = false;
			tell(listener -> listener.onResumed(runtime));
		}
	}

	@Override
	protected void onDestroy() {
		tell(listener -> listener.onExiting(runtime));
		runtime.exit();
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}
}
