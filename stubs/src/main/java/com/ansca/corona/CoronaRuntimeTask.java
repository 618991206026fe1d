// Stand-in for the Solar2D engine's CoronaRuntimeTask: work run later on the runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
