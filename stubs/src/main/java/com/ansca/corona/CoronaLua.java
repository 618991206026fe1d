// Stand-in for the Solar2D engine's CoronaLua: listener references and event dispatch on the runtime's LuaState.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
	/** The reference of no value. */
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	/** Keeps the value at index in the registry; returns its reference. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** True for a function, or a table with a function field of the event's name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	/** Pushes the event table {name = eventName}. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top and calls the referenced listener with it: a function as listener(event), a table
	 * as listener[event.name](listener, event). Leaves nresults values; a dead reference calls nothing.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.isFunction(-1)) {
			L.insert(-2);
			L.call(1, nresults);
		}
		else if (L.isTable(-1)) {
			L.getField(-2, "name");
			L.getTable(-2);
			L.insert(-3);
			L.insert(-2);
			L.call(2, nresults);
		}
		else {
			L.pop(2);
			for (int i = 0; i < nresults; i++) {
				L.pushNil();
			}
		}
	}
}
