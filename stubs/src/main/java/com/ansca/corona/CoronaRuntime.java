// Stand-in for the Solar2D engine's CoronaRuntime: owns the one LuaState of a CoronaActivity, on which require
// "plugin.X" loads the Java class plugin.X.LuaLoader and main.lua runs.
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaError;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
	private static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<>();
	/** As in the engine, each plugin's LuaLoader is made once for the app's life. */
	private static final Map<String, JavaFunction> plugins = new HashMap<>();

	private final LuaState luaState = new LuaState();
	private boolean running = true;

	CoronaRuntime(double contentWidth, double contentHeight) {
		runtimes.put(luaState, this);
		luaState.newTable();
		luaState.pushNumber(contentWidth);
		luaState.setField(-2, "actualContentWidth");
		luaState.pushNumber(contentHeight);
		luaState.setField(-2, "actualContentHeight");
		luaState.setGlobal("display");
		luaState.load("table.insert(package.searchers, 1, ...)", "=runtime");
		luaState.pushJavaFunction(this::findPlugin);
		luaState.call(1, 0);
	}

	static CoronaRuntime of(LuaState L) {
		return runtimes.get(L);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	boolean isRunning() {
		return running;
	}

	void exit() {
		running = false;
	}

	/** Runs a Lua script; an error in it is logged, as the engine shows it, and the app goes on. */
	void run(InputStream script, String name) {
		try {
			luaState.load(script, name);
			luaState.call(0, 0);
		} catch (IOException | LuaError e) {
			Log.e("Corona", "Runtime error: " + e.getMessage());
		}
	}

	/** The package searcher for require: the loader of plugin "name" is its class name.LuaLoader. */
	private int findPlugin(LuaState L) {
		String name = L.checkString(1);
		JavaFunction loader = plugins.get(name);
		if (loader == null) {
			try {
				loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
				plugins.put(name, loader);
			} catch (ReflectiveOperationException | ClassCastException e) {
				L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
				return 1;
			}
		}
		L.pushJavaFunction(loader);
		return 1;
	}
}
