/*
 * Exposes a Lua library over the Singular SDK: init with an app key and secret plus a link
 * handler, event and revenue logging, stopping or querying tracking, a custom user ID and global
 * properties. invoke registers twelve wrapper classes; each reports its Lua name and forwards to
 * the public method of the same name on this object, so all of them share fListener and isDebug.
 * dispatchEvent queues a Lua event with phase, isError and JSON data on the runtime thread, and is
 * used for the init result and for resolved links ("deepLinkData"). Most methods read an options
 * table passed as the last argument, fall back to defaults for missing fields, and skip the SDK
 * call when required values are absent.
 */
package plugin.singular;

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
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "DanglingJavadoc", "UnusedReturnValue"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	// our constants
	private static final String EVENT_NAME = "pluginsingularevent";
	private static final String EVENT_TAG = "CoronaSingular";

	// custom variables
	private String pluginVersion = "1.00.00";

	// Set only by init's debug option; while false, every printMessage call is silent.
	private Boolean isDebug = false;
	// Lua registry reference to the init listener; REFNIL means no listener is stored.
	private int fListener = CoronaLua.REFNIL;

	@SuppressWarnings("UnusedDeclaration")
	public LuaLoader() {
		// Registering as a runtime listener lets onExiting release the stored listener reference.
		CoronaEnvironment.addRuntimeListener(this);
	}
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(), new IsTrackingStoppedWrapper(), new LogEventWrapper(),
				new LogAdRevenueWrapper(), new LogCustomRevenueWrapper(), new LogRevenueWrapper(),
				new LogRevenueManualWrapper(), new StopAllTrackingWrapper(), new SetUserIDWrapper(),
				new SetGlobalPropertyWrapper(), new GetPluginVersionWrapper(), new GetLaunchArgsWrapper()
		};
		// Argument 1 is the module name from require(); the registered table left on the stack is
		// the single return value.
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
		// Resetting to REFNIL keeps later dispatches or a later init from using a deleted
		// reference.
		fListener = CoronaLua.REFNIL;
	}
	public void dispatchEvent(final String phase, final String data, final Boolean isError) {
		if (CoronaEnvironment.getCoronaActivity() != null) {
			// Link callbacks can call this outside a Lua call, so building and sending the event
			// is deferred to a task run by the runtime; with no activity the event is dropped.
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					final LuaState L = runtime.getLuaState();
					// Each setField(-2, ...) moves the value just pushed into the event table,
					// leaving the table on top for dispatchEvent.
					CoronaLua.newEvent(L, EVENT_NAME);
					L.pushString(phase);
					L.setField(-2, "phase");
					L.pushBoolean(isError);
					L.setField(-2, "isError");
					L.pushString(data);
					L.setField(-2, "data");
					try {
						// With fListener at REFNIL there is no one to notify; exceptions thrown
						// while dispatching are discarded.
						CoronaLua.dispatchEvent(L, fListener, 0);
					} catch (Exception ignored) {
					}
				}
			});
		}
	}

	public void printMessage(final String message) {
		if (isDebug) {
			Log.d(EVENT_TAG, message);
		}
	}

	public int init(LuaState L) {

		String appKey = null;
		String secret = null;

		if (L.isTable(-1)) {
			// A repeated init releases the old listener first; a listener field that is not a
			// valid listener leaves fListener at REFNIL.
			CoronaLua.deleteRef(L, fListener);
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_NAME)) { fListener = CoronaLua.newRef(L, -1); }
			else { fListener = CoronaLua.REFNIL; }
			L.pop(1);

			L.getField(-1, "debug");
			if (L.isBoolean(-1)) { isDebug = L.checkBoolean(-1); }
			L.pop(1);

			L.getField(-1, "appKey");
			if (L.isString(-1)) { appKey = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "secret");
			if (L.isString(-1)) { secret = L.checkString(-1); }
			L.pop(1);
		}

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		// Without an activity the method returns before any event, so Lua hears nothing.
		if (activity == null) {
			return 0;
		}
		Context context = activity.getApplicationContext();

		// Both fields must be strings; for example {appKey="k"} alone leaves secret null and sends
		// the "args missing" event with isError true.
		if (appKey != null && secret != null) {
			printMessage("activity found - singular call init now");

			SingularConfig config = new SingularConfig(appKey, secret);
			// The launching intent is passed so the SDK can resolve the link that opened the app;
			// onResolved may run separately from the init event and sends deeplink, passthrough
			// and isDeferred under phase "deepLinkData".
			config.withSingularLink(activity.getIntent(), new SingularLinkHandler() {
				@Override
				public void onResolved(SingularLinkParams params) {
					String deeplink = params.getDeeplink();
					printMessage("singular deeplink resolved:" + deeplink);

					String passth = params.getPassthrough();
					printMessage("singular passthrough resolved:" + passth);

					boolean isDef = params.isDeferred();
					printMessage("singular isDeferred resolved:" + isDef);

					JSONObject returnValue;
					try {
						returnValue = new JSONObject();
						returnValue.put("deeplink", deeplink);
						returnValue.put("passthrough", passth);
						returnValue.put("isDeferred", isDef);
						String jsonOutput = returnValue.toString();
						dispatchEvent("deepLinkData", jsonOutput, false);
					} catch (JSONException e) {
						Log.d("Error", e.toString());
					}
				}
			});
			// The config, link handler included, must be complete before this call, since init
			// receives it as built.
			Singular.init(context, config);

			JSONObject returnValue;
			try {
				returnValue = new JSONObject();
				returnValue.put("message", "success");
				String jsonOutput = returnValue.toString();
				// Success is reported as soon as Singular.init returns, not after any server
				// response.
				dispatchEvent("init", jsonOutput, false);
			} catch (JSONException e) {
				Log.d("Error", e.toString());
			}
			printMessage("singular init was called");
		} else {
			printMessage("singular init failed: args missing");
			JSONObject returnValue;
			try {
				returnValue = new JSONObject();
				returnValue.put("message", "singular init failed: args missing");
				String jsonOutput = returnValue.toString();
				dispatchEvent("init", jsonOutput, true);
			} catch (JSONException e) {
				Log.d("Error", e.toString());
			}
		}
		return 0;
	}

	public int isTrackingStopped(LuaState L)
	{
		// Pushes one boolean for Lua.
		boolean isStopped = Singular.isAllTrackingStopped();
		L.pushBoolean(isStopped);
		return 1;
	}

	/**
	 * sends event, with JSON parameters if given
	 * @param L - the Lua State
	 * @return - 0, no Lua return values
	 */
	public int logEvent(LuaState L)
	{
		printMessage("singular logEvent called");

		// eventName starts as "", so a missing or non-string name skips the SDK call; the type
		// error goes to standard output even when debug is off.
		String eventName = "";
		String arguments = null;

		if (L.isTable(-1)) {
			L.getField(-1, "eventName");
			if (L.isString(-1)) { eventName = L.checkString(-1); } else { System.out.println( "Error: eventName string expected, got " + L.typeName( -1 ) ); }
			L.pop(1);

			L.getField(-1, "params");
			// params must be a JSON-encoded string, not a Lua table: params='{"level":3}' goes
			// through eventJSON, and text that fails to parse is logged and the event is not sent.
			if (L.isString(-1)) { arguments = L.checkString(-1); }
			L.pop(1);
		}

		if (eventName != null && !eventName.isEmpty()) {
			if (arguments != null) {
				try {
					JSONObject json = new JSONObject(arguments);
					printMessage("singular logEvent called with args:" + eventName);
					Singular.eventJSON(eventName, json);
				} catch (JSONException e) {
					Log.d("Error", e.toString());
				}
			} else {
				printMessage("singular logEvent called without args:" + eventName);
				Singular.event(eventName);
			}
		}
		printMessage("singular logEvent end");
		return 0;
	}
	/**
	 * sends AdRevenueEvent with parameters
	 * @param L - the Lua State
	 * @return - 0, no Lua return values
	 */
	public int logAdRevenue(LuaState L)
	{
		printMessage("singular logAdRevenue called");

		// Optional fields default to "" and are passed to the ad data builder even when not
		// supplied.
		String platformName = "";
		String currency = "";
		String adUnitID = "";
		String adUnitName = "";
		String impressionID = "";
		String networkName = "";
		String placementName = "";
		String adFormatName = "";
		String adUnitPriority = "";

		// Revenue defaults to 0, and the check below needs it above 0, so a missing, zero or
		// negative value means nothing is sent.
		double revenue = 0;
		if (L.isTable(-1)) {
			L.getField(-1, "platformName");
			if (L.isString(-1)) { platformName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "currency");
			if (L.isString(-1)) { currency = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "revenue");
			if (L.isNumber(-1)) { revenue = L.checkNumber(-1); }
			L.pop(1);

			L.getField(-1, "adUnitID");
			if (L.isString(-1)) { adUnitID = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "adUnitName");
			if (L.isString(-1)) { adUnitName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "impressionID");
			if (L.isString(-1)) { impressionID = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "networkName");
			if (L.isString(-1)) { networkName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "placementName");
			if (L.isString(-1)) { placementName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "adFormatName");
			if (L.isString(-1)) { adFormatName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "adUnitPriority");
			if (L.isString(-1)) { adUnitPriority = L.checkString(-1); }
			L.pop(1);
		}

		// Example: {platformName="p", currency="USD", revenue=0.02} is sent; the same table with
		// revenue=0 only produces debug output.
		if (platformName != null && !platformName.isEmpty() && currency != null && !currency.isEmpty() && revenue > 0) {
			SingularAdData adData = new SingularAdData(platformName, currency, revenue);
			adData.withAdUnitId(adUnitID).withAdUnitName(adUnitName);
			adData.withImpressionId(impressionID).withNetworkName(networkName);
			adData.withAdPlacementName(placementName).withAdType(adFormatName);

			// The priority is attached only when non-empty; the other optional fields are always
			// attached.
			if (adUnitPriority != null && !adUnitPriority.isEmpty()) {
				printMessage("added adUnitPriority");
				adData.withAdGroupPriority(adUnitPriority);
			}

			Singular.adRevenue(adData);

			printMessage("singular logAdRevenue end");
		} else {
			printMessage("singular logAdRevenue missing params");
			printMessage("platformName = " + platformName);
			printMessage("currency = " + currency);
			printMessage("revenue = " + revenue);
		}
		return 0;
	}
	/**
	 * sends CustomRevenue with parameters
	 * @param L - the Lua State
	 * @return - 0, no Lua return values
	 */
	public int logCustomRevenue(LuaState L)
	{
		printMessage("singular logCustomRevenue called");
		String currency = "";
		String skuID = "";
		String purchaseName = "";
		String category = "";

		// As with ad revenue, the sku and currency must be non-empty and revenue above 0 before
		// anything is sent.
		double revenue = 0;
		if (L.isTable(-1)) {
			L.getField(-1, "currency");
			if (L.isString(-1)) { currency = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "revenue");
			if (L.isNumber(-1)) { revenue = L.checkNumber(-1); }
			L.pop(1);

			L.getField(-1, "sku");
			if (L.isString(-1)) { skuID = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "productName");
			if (L.isString(-1)) { purchaseName = L.checkString(-1); }
			L.pop(1);

			L.getField(-1, "category");
			if (L.isString(-1)) { category = L.checkString(-1); }
			L.pop(1);
		}

		if (skuID != null && !skuID.isEmpty() && currency != null && !currency.isEmpty() && revenue > 0) {
			// Sends a quantity of 1 and passes revenue both as the total and as the product price.
			Singular.revenue(currency, revenue, skuID, purchaseName, category, 1, revenue);

			printMessage("singular logCustomRevenue end");
		} else {
			printMessage("singular logCustomRevenue missing params");
			printMessage("platformName = " + skuID);
			printMessage("currency = " + currency);
			printMessage("revenue = " + revenue);
		}
		return 0;
	}

	public int logRevenue(LuaState L)
	{
		printMessage("singular logRevenue called");
		return 0;
	}

	public boolean hasValue(String str) {
		if (str == null || str.isEmpty()) { return false; }
		return true;
	}

	public int logRevenueManual(LuaState L)
	{
		printMessage("singular logRevenueManual called");

		String currency = null;
		String purchaseName = null;
		String skuID = null;
		String category = null;

		double price = 0;

		// Unlike the other loggers, these fields are read with check calls without a type test
		// first, so each must be present with a usable type or the call raises a Lua error.
		if (L.isTable(-1)) {
			L.getField(-1, "currency");
			currency = L.checkString(-1);
			L.pop(1);

			L.getField(-1, "purchaseName");
			purchaseName = L.checkString(-1);
			L.pop(1);

			L.getField(-1, "sku");
			skuID = L.checkString(-1);
			L.pop(1);

			L.getField(-1, "category");
			category = L.checkString(-1);
			L.pop(1);

			L.getField(-1, "price");
			price = L.checkNumber(-1);
			L.pop(1);
		}

		// All four strings must be non-empty and price above 0; otherwise only a debug message is
		// written.
		if (hasValue(currency) && hasValue(purchaseName) && hasValue(skuID) && hasValue(category) && price > 0) {
			printMessage("singular all params found");
			// Same shape as logCustomRevenue: quantity 1, with price used as both the amount and
			// the product price.
			Singular.revenue(currency, price, skuID, purchaseName, category, 1, price);
		} else {
			printMessage("singular missing params");
		}

		printMessage("singular logRevenueManual end");
		return 0;
	}

	public int stopAllTracking(LuaState L)
	{
		printMessage("singular stopAllTracking called");

		// Takes no arguments and returns no Lua values.
		Singular.stopAllTracking();

		return 0;
	}

	public int setUserID(LuaState L)
	{
		printMessage("singular setUserID called");

		// The user ID is the last argument; an empty string makes no SDK call.
		String userID = L.checkString(-1);

		if (userID != null && !userID.isEmpty()) {
			Singular.setCustomUserId(userID);
		}

		return 0;
	}

	public int setGlobalProperty(LuaState L)
	{
		// Argument 1 is the key and argument 2 the value; true lets the value replace an existing
		// one for that key, and the SDK's boolean result is returned to Lua.
		boolean successfulSet = Singular.setGlobalProperty(L.checkString(1), L.checkString(2), true);
		L.pushBoolean(successfulSet);
		return 1;
	}

	public int getPluginVersion(LuaState L)
	{
		// Returns one string value to Lua.
		L.pushString(pluginVersion);
		return 1;
	}

	public int getLaunchArgs(LuaState L)
	{
		printMessage("singular getLaunchArgs called");

		return 0;
	}

	// getName gives the name Lua calls, and invoke returns the outer method's result as the count
	// of Lua return values.
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
	private class IsTrackingStoppedWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isTrackingStopped";
		}
		@Override
		public int invoke(LuaState L) {
			return isTrackingStopped(L);
		}
	}
	private class LogEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logEvent";
		}
		@Override
		public int invoke(LuaState L) {
			return logEvent(L);
		}
	}
	private class LogAdRevenueWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logAdRevenue";
		}
		@Override
		public int invoke(LuaState L) {
			return logAdRevenue(L);
		}
	}
	private class LogCustomRevenueWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logCustomRevenue";
		}
		@Override
		public int invoke(LuaState L) {
			return logCustomRevenue(L);
		}
	}
	private class LogRevenueWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logRevenue";
		}
		@Override
		public int invoke(LuaState L) {
			return logRevenue(L);
		}
	}
	private class LogRevenueManualWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logRevenueManual";
		}
		@Override
		public int invoke(LuaState L) {
			return logRevenueManual(L);
		}
	}
	private class StopAllTrackingWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "stopAllTracking";
		}
		@Override
		public int invoke(LuaState L) {
			return stopAllTracking(L);
		}
	}
	private class SetUserIDWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setUserID";
		}
		@Override
		public int invoke(LuaState L) {
			return setUserID(L);
		}
	}
	private class SetGlobalPropertyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setGlobalProperty";
		}
		@Override
		public int invoke(LuaState L) {
			return setGlobalProperty(L);
		}
	}
	private class GetPluginVersionWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getPluginVersion";
		}
		@Override
		public int invoke(LuaState L) {
			return getPluginVersion(L);
		}
	}
	private class GetLaunchArgsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getLaunchArgs";
		}
		@Override
		public int invoke(LuaState L) {
			return getLaunchArgs(L);
		}
	}
} // end class
