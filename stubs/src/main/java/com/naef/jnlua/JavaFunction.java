// Stand-in for JNLua's JavaFunction (the engine's Lua binding): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
	/** Called with the Lua arguments at stack indexes 1..n; returns how many values on top it returns. */
	int invoke(LuaState L);
}
