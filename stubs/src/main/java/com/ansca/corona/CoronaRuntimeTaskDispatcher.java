// Stand-in for the Solar2D engine's CoronaRuntimeTaskDispatcher: queues tasks for the runtime of a LuaState.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.of(L);
	}

	/** Queues the task to run later on the runtime's thread (the main looper); dropped once the runtime has exited. */
	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (runtime != null && runtime.isRunning()) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
