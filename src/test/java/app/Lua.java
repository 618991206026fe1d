package app;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Runs Lua snippets in the example app, as its main.lua would: started by Start, with the phone it plays. */
public final class Lua implements CoronaRuntimeListener {
	/** main.lua of the tests: events = every event a listener got, as "key=value ..." text sorted by key. */
	private static final String MAIN = "events = {}\n"
			+ "function record(e) local t = {} for k, v in pairs(e) do t[#t + 1] = k .. '=' .. tostring(v) end\n"
			+ "  table.sort(t) events[#events + 1] = table.concat(t, ' ') end\n"
			+ "function show(...) local t = {} for i = 1, select('#', ...) do t[i] = tostring((select(i, ...))) end\n"
			+ "  return table.concat(t, ' ') end\n";
	private static final Lua runtimes = new Lua();
	private static CoronaRuntime runtime;
	public static ActivityController<CoronaActivity> app;

	/** Starts the app with the tests' main.lua and the given launch intent. */
	public static void start(Intent intent) {
		CoronaEnvironment.addRuntimeListener(runtimes);
		try {
			File main = File.createTempFile("main", ".lua");
			Files.writeString(main.toPath(), MAIN);
			app = Start.start(intent.putExtra("main", main.getPath()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Start.runTasks();
	}

	public static void start() {
		start(new Intent(Intent.ACTION_MAIN));
	}

	/** Runs a chunk, then the tasks it queued; returns the chunk's first result as text (show(...) for more). */
	public static String run(String chunk) {
		String result = eval(chunk);
		Start.runTasks();
		return result;
	}

	/** Runs a chunk, leaving the tasks it queued. */
	public static String eval(String chunk) {
		LuaState L = runtime.getLuaState();
		L.load(chunk, "=test");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	/** Every message logged under the tag, one a line. */
	public static String log(String tag) {
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	public static LuaState state() {
		return runtime.getLuaState();
	}

	/** Exits the app: the activity's end, then what is left queued. */
	public static void exit() {
		app.pause().stop().destroy();
		Start.runTasks();
	}

	@Override
	public void onLoaded(CoronaRuntime loaded) {
		runtime = loaded;
	}

	@Override
	public void onStarted(CoronaRuntime started) {
	}

	@Override
	public void onSuspended(CoronaRuntime suspended) {
	}

	@Override
	public void onResumed(CoronaRuntime resumed) {
	}

	@Override
	public void onExiting(CoronaRuntime exiting) {
	}
}
