// Stand-in for JNLua's LuaState (the engine's Lua binding): JNLua's stack API, with the Lua work handed to
// LuaJ (org.luaj:luaj-jse). Stack indexes 1..n are the running Java function's arguments, negative ones count
// from the top; check* raise Lua errors that pcall catches.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
	/** The pseudo-index of the registry table, where references are kept. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<>();
	/** Where the running Java function's frame starts in the stack. */
	private int base = 0;

	// --- stack access

	private int position(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int at = position(index);
		return at >= base && at < stack.size() ? stack.get(at) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value == null ? LuaValue.NIL : value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + typeName(index) + ")");
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		push(get(index));
	}

	/** Moves the top value to the given index, shifting the values above it up. */
	public void insert(int index) {
		stack.add(position(index), popValue());
	}

	// --- push

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void newTable() {
		push(new LuaTable());
	}

	// --- type tests and conversions

	public String typeName(int index) {
		return get(index).typename();
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public String toString(int index) {
		LuaValue v = get(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public double toNumber(int index) {
		LuaValue v = get(index);
		return v.isnumber() ? v.todouble() : 0;
	}

	public String checkString(int index) {
		if (!isString(index)) {
			throw argError(index, "string");
		}
		return toString(index);
	}

	public double checkNumber(int index) {
		if (!isNumber(index)) {
			throw argError(index, "number");
		}
		return get(index).todouble();
	}

	public int checkInteger(int index) {
		return (int) checkNumber(index);
	}

	public boolean checkBoolean(int index) {
		if (!isBoolean(index)) {
			throw argError(index, "boolean");
		}
		return get(index).toboolean();
	}

	/** Converts the value to the given Java type; a Lua array of numbers becomes a long[]. */
	@SuppressWarnings("unchecked")
	public <T> T checkJavaObject(int index, Class<T> type) {
		LuaValue v = get(index);
		if (v.isuserdata() && type.isInstance(v.touserdata())) {
			return (T) v.touserdata();
		}
		if (type == long[].class && v.istable()) {
			long[] array = new long[v.length()];
			for (int i = 0; i < array.length; i++) {
				LuaValue item = v.get(i + 1);
				if (!item.isnumber()) {
					throw argError(index, "array of numbers");
				}
				array[i] = item.tolong();
			}
			return (T) array;
		}
		throw argError(index, type.getSimpleName());
	}

	// --- tables and globals

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	public void getTable(int index) {
		LuaValue table = get(index);
		push(table.get(popValue()));
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	/** Pops the top value into the table at index under a new integer key, returned; nil gives -1. */
	public int ref(int index) {
		LuaValue table = get(index);
		LuaValue value = popValue();
		if (value.isnil()) {
			return -1;
		}
		int key = 1;
		while (!table.rawget(key).isnil()) {
			key++;
		}
		table.rawset(key, value);
		return key;
	}

	public void unref(int index, int ref) {
		if (ref > 0) {
			get(index).rawset(ref, LuaValue.NIL);
		}
	}

	/** Builds the library table of the functions, stores it in package.loaded[name] and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue library = loaded.get(moduleName);
		if (!library.istable()) {
			library = new LuaTable();
			loaded.set(moduleName, library);
		}
		for (NamedJavaFunction function : functions) {
			library.set(function.getName(), wrap(function));
		}
		push(library);
	}

	// --- running code

	/** Compiles a chunk and pushes it as a function. */
	public void load(InputStream in, String chunkName) throws IOException {
		try {
			push(globals.load(in, chunkName, "bt", globals));
		} catch (LuaError e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments on top, leaving nresults values (-1: all). */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		int count = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}

	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				return LuaState.this.invoke(function, args);
			}
		};
	}

	private Varargs invoke(JavaFunction function, Varargs args) {
		int caller = base;
		base = stack.size();
		try {
			for (int i = 1; i <= args.narg(); i++) {
				push(args.arg(i));
			}
			int count;
			try {
				count = function.invoke(this);
			} catch (LuaError e) {
				throw e;
			} catch (RuntimeException e) {
				throw new LuaError(e);
			}
			// The top count values are returned; where the frame holds fewer, nils stand below them.
			LuaValue[] results = new LuaValue[count];
			for (int i = 0; i < count; i++) {
				int at = stack.size() - count + i;
				results[i] = at >= base ? stack.get(at) : LuaValue.NIL;
			}
			return LuaValue.varargsOf(results);
		} finally {
			stack.subList(base, stack.size()).clear();
			base = caller;
		}
	}
}
