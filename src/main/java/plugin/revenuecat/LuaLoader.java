/*
 * Exposes a Lua library that configures the Purchases SDK in observer mode, logs in a user ID,
 * syncs purchases and reports the plugin version. invoke registers the four nested
 * NamedJavaFunction classes under the name that require() passes in. Results go back to Lua
 * asynchronously: dispatchEvent queues a task on the runtime thread that builds an event table
 * with phase, isError and a JSON data string, then sends it to the listener that init stored in
 * fListener. setUserID and syncPurchases use the shared Purchases instance that init configures
 * when it has an appKey, and onExiting releases the listener reference.
 */
package plugin.revenuecat;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	// our constants
	private static final String EVENT_NAME = "pluginrevenuecatevent";
	private static final String EVENT_TAG = "CoronaRevenuecat";

	// custom variables
	private String pluginVersion = "7.00.00";

	/**
	 * Set only by init's debug option; gates every printMessage call, so debug logging is off
	 * until init turns it on.
	 */
	private Boolean isDebug=false;
	/**
	 * Lua registry reference to the init listener; REFNIL means no listener is stored.
	 */
	private int fListener = CoronaLua.REFNIL;

	@SuppressWarnings("UnusedDeclaration")
	public LuaLoader() {
		// Registering here means onExiting runs when the runtime ends, which is where the stored
		// listener reference is released.
		CoronaEnvironment.addRuntimeListener(this);
	}
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(), new setUserID(), new syncPurchases(), new getPluginVersion()
		};
		// Argument 1 is the module name given to require(); register builds a table of the
		// functions under that name and leaves it on the stack, which is the one value returned.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		// returning 1 indicates that the Lua require() function will return the above Lua library
		return 1;
	}
	@Override
	public void onLoaded(CoronaRuntime runtime) { }
	@Override
	public void onStarted(CoronaRuntime runtime) { }
	@Override
	public void onSuspended(CoronaRuntime runtime) { }
	@Override
	public void onResumed(CoronaRuntime runtime) { }
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// destroy the runtime level listener
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Resetting to REFNIL keeps later dispatches or a later init from using a reference that
		// was already deleted.
		fListener = CoronaLua.REFNIL;
	}
	public void dispatchEvent(final String phase, final String data, final Boolean isError) {
		if (CoronaEnvironment.getCoronaActivity() != null) {
			// dispatchEvent is also called from SDK callbacks, so the Lua work is deferred to a
			// runtime task that runs on the runtime's own thread; with no activity the event is
			// dropped silently.
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					final LuaState L = runtime.getLuaState();
					// newEvent pushes a table carrying the event name; each setField(-2, ...)
					// stores the value just pushed into that table and pops it, leaving the table
					// on top for dispatch.
					CoronaLua.newEvent(L, EVENT_NAME);
					L.pushString(phase);
					L.setField(-2, "phase");
					L.pushBoolean(isError);
					L.setField(-2, "isError");
					L.pushString(data);
					L.setField(-2, "data");
					try {
						// When fListener is REFNIL there is no listener to call; exceptions thrown
						// while dispatching are discarded.
						CoronaLua.dispatchEvent(L, fListener, 0);
					} catch (Exception ignored) {
					}
				}
			});
		}
	}

	public void printMessage(String message) {
		if (isDebug) {
			Log.d(EVENT_TAG, message);
		}
	}

	public boolean hasValue(String str) {
		// Both null and "" count as no value.
		if (str == null || str.isEmpty()) { return false; }
		return true;
	}

	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(final LuaState L) {

			// Both stay null unless the options table supplies strings, so a missing or non-string
			// appKey leads to the failure event below.
			String appKey = null;
			String userId = null;

			// Options are read from the table at the top of the stack, so it must be the last
			// argument. Calling init again replaces the stored listener and releases the old one.
			if (L.isTable(-1)) {
				// The previous listener is released before the new field is read; if listener is
				// not a valid listener the reference becomes REFNIL and later events reach no one.
				CoronaLua.deleteRef(L, fListener);
				L.getField(-1, "listener");
				if (CoronaLua.isListener(L, -1, EVENT_NAME)) { fListener = CoronaLua.newRef(L, -1); }
				else { fListener = CoronaLua.REFNIL; }
				L.pop(1);

				L.getField(-1, "debug");
				// A non-boolean debug field leaves the previous setting in place.
				if (L.isBoolean(-1)) { isDebug = L.checkBoolean(-1); }
				L.pop(1);

				L.getField(-1, "appKey");
				if (L.isString(-1)) { appKey = L.checkString(-1); }
				L.pop(1);

				L.getField(-1, "userID");
				if (L.isString(-1)) { userId = L.checkString(-1); }
				L.pop(1);
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				// Without an activity neither branch runs, so no event at all is dispatched.
				return 0;
			}
			Context context = activity.getApplicationContext();

			// Example: {appKey="k", listener=f} configures the SDK and sends phase "init" with
			// isError false; {appKey=""} sends the "args missing" message with isError true.
			if (appKey != null && hasValue(appKey)) {
				PurchasesConfiguration purchasesConfiguration = new PurchasesConfiguration.Builder(context, appKey).
					observerMode(true).appUserID(userId).build();
				Purchases.configure(purchasesConfiguration);
				Purchases.getSharedInstance().collectDeviceIdentifiers();
				JSONObject returnValue;
				try {
					// The success event is queued right after configure returns; it does not wait
					// for any network result.
					returnValue = new JSONObject().put("message", "revenuecat init success");
					String jsonOutput = returnValue.toString();
					dispatchEvent("init", jsonOutput, false);
				} catch (JSONException e) {
					Log.d("Error", e.toString());
				}
			} else {
				printMessage("revenuecat init failed: args missing");
				JSONObject returnValue;
				try {
					returnValue = new JSONObject().put("message", "revenuecat init failed: args missing");
					String jsonOutput = returnValue.toString();
					dispatchEvent("init", jsonOutput, true);
				} catch (JSONException e) {
					Log.d("Error", e.toString());
				}
			}
			return 0;
		}
	}

	private class setUserID implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setUserID";
		}
		@Override
		public int invoke(final LuaState L) {
			printMessage("revcat setUserID called");
			// The user ID is read from the last argument; an empty string skips logIn and
			// dispatches nothing.
			String userID = L.checkString(-1);
			if (hasValue(userID)) {
				// The outcome arrives later in one of the two callbacks below, and both dispatch
				// phase "setUserID".
				Purchases.getSharedInstance().logIn(userID, new LogInCallback() {
					@Override
					public void onReceived(CustomerInfo customerInfo, boolean created) {
						printMessage("onReceived revcat info");
						try {
							JSONObject message = new JSONObject();
							message.put("message", "user ID set");
							// created is sent as the string "true" or "false", not as a JSON
							// boolean.
							message.put("created", created ? "true" : "false");
							String jsonOutput = message.toString();

							dispatchEvent("setUserID", jsonOutput, false);
						} catch (JSONException e) {
							Log.d("Error", e.toString());
						}
					}
					@Override
					public void onError(PurchasesError error) {
						printMessage("onError revcat info");
						try {
							JSONObject message;
							message = new JSONObject().put("message", "error when setting ID");
							String jsonOutput = message.toString();
							dispatchEvent("setUserID", jsonOutput, true);
						} catch (JSONException e) {
							Log.d("Error", e.toString());
						}
					}
				});
			}
			// Returns at once with no Lua values; Lua learns the result only through the event.
			return 0;
		}
	}

	private class syncPurchases implements NamedJavaFunction {
		@Override
		public String getName() {
			return "syncPurchases";
		}
		@Override
		public int invoke(final LuaState L) {
			// No event is dispatched and nothing is returned to Lua.
			Purchases.getSharedInstance().syncPurchases();
			return 0;
		}
	}

	private class getPluginVersion implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getPluginVersion";
		}
		@Override
		public int invoke(final LuaState L) {
			// Returns one string value to Lua.
			L.pushString(pluginVersion);
			return 1;
		}
	}


} // end class
