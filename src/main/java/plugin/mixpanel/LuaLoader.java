package plugin.mixpanel;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corona SDK - Mixpanel plugin
 */

/**
 * Implements the Lua interface for the Mixpanel Plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private Boolean isDebug = false;

	private static final String EVENT_NAME = "pluginmixpanelevent";
	private static final String EVENT_TAG = "CoronaMixpanel";

	private int fListener;
	private MixpanelAPI mixpanel;

	/**
	 * Constructor
	 */
	public LuaLoader() {
		fListener = CoronaLua.REFNIL;
		// Set up this plugin to listen for Corona runtime events to be received by methods
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 */ 
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new SetUserIdWrapper(),
				new SetUserPropertyWrapper(),
				new IncrementUserPropertyWrapper(),
				new SetUserSuperPropertyWrapper(),
				new LogEventWrapper(),
				new LogRevenueWrapper(),
				new DisableSDKCollectionWrapper(),
				new EnableSDKCollectionWrapper()
		};

		// Argument 1 is the module name that require() passes in, so the library is registered
		// under whatever name the plugin was required as.
		String libName = L.toString( 1 );

		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Note that this method will not be called the first time a Corona activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment until after
		// this plugin has been required-in by Lua, which occurs after the onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has been created.
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Dispatches an event to Lua with a message property.
	 * @param message is a string message.
	 */
	public void dispatchEvent(final String message) {
		// With no activity there is no dispatcher, so the message is dropped. The task runs on the
		// Corona runtime thread, which is the only thread that may touch the Lua state.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if( activity != null ) {
			activity.getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
				@Override
				public void executeUsing( CoronaRuntime runtime ) {
					// Create the Lua table to be dispatched to the event listener.
					final LuaState L = runtime.getLuaState(); 
					CoronaLua.newEvent( L, EVENT_NAME );

					// Push the message onto the Lua stack.
					L.pushString( message );

					// Insert the message into the table which is currently on the top of the Lua stack.
					L.setField( -2, "message" );

					// Dispatch the Lua event stored in the Lua table that's located on the top of this Lua stack.
					try {
						// Exceptions thrown while dispatching to the listener are swallowed so
						// they cannot escape the runtime task.
						CoronaLua.dispatchEvent( L, fListener, 0 );
					}
					catch (Exception ignored) {

					}
				}
			} );
		}
	}

	public void printMessage(String value) {
		if (isDebug) {
			Log.d(EVENT_TAG, value);
		}
	}

	/** This is the wrapper for the init() method */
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

	// [Lua] library.init(options) --init mixpanel SDK
	public int init(LuaState L) {
		Log.d(EVENT_TAG, "init lua -> java called");

		String appID = null;
		String projectToken = null;

		// Options are read from the top of the stack, so the options table has to be the last
		// argument. Each getField pushes one value and each pop(1) removes it, which keeps the
		// table at -1 for the next lookup.
		if (L.isTable(-1)) {
			// appID
			L.getField(-1, "appID");
			if (L.isString(-1)) {
				appID = L.checkString(-1);
			} else {
				System.out.println("Error: appID string expected, got " + L.typeName(-1));
			}
			L.pop(1);

			// projectToken
			L.getField(-1, "projectToken");
			if (L.isString(-1)) {
				projectToken = L.checkString(-1);
			} else {
				System.out.println("Error: projectToken string expected, got " + L.typeName(-1));
			}
			L.pop(1);

			// Init Params
			L.getField(-1, "isDebug");
			if (L.isBoolean(-1)) {
				// isDebug changes only when a boolean is given. It gates printMessage only; the
				// init log line and the System.out errors are written regardless.
				this.isDebug = L.checkBoolean(-1);
			}
			L.pop(1);

			// listener; an earlier one is released first
			CoronaLua.deleteRef( L, fListener );
			L.getField(-1, "listener");
			if ( CoronaLua.isListener( L, -1, EVENT_NAME ) ) {
				// The reference keeps the Lua listener alive across calls; onExiting releases it,
				// and REFNIL marks that no listener is set.
				fListener = CoronaLua.newRef( L, -1 );
			} else {
				fListener = CoronaLua.REFNIL;
			}
			L.pop( 1 );
		}

		// Both appID and projectToken must be strings. If either is missing, mixpanel stays null
		// and every other call in this library does nothing. appID is only checked for presence;
		// only the token reaches Mixpanel.
		if(appID != null && projectToken != null) 
		{
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if( activity == null ) {
				return 0;
			}

			// The instance is fetched per token against the application context, so it does not
			// hold on to the activity.
			this.mixpanel = MixpanelAPI.getInstance(activity.getApplicationContext(), projectToken);
		};

		return 0;
	}


	private class SetUserIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setUserID";
		}

		@Override
		public int invoke(LuaState L) {
			return setUserId(L);
		}
	}

	// [Lua] setUserId
	public int setUserId(LuaState L) {
		printMessage("setUserId lua -> java called");

		// checkString raises a Lua error unless argument 1 is a string or a number. An empty
		// string reaches no Mixpanel call.
		String userId = L.checkString(1);
		if(userId == null){
			return 0;
		}

		if (userId != null) {
			if(!userId.isEmpty()) {
				if(this.mixpanel != null){
					// The same id goes to both the People profile and the event identity, so
					// profile updates and tracked events refer to one user.
					mixpanel.getPeople().identify(userId);
					mixpanel.identify(userId);
				}
			}
		}


		printMessage("mixpanel setUserId was called");

		return 0;
	}

	private class SetUserPropertyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setUserProperty";
		}

		@Override
		public int invoke(LuaState L) {
			return setUserProperty(L);
		}
	}

	// [Lua] setUserProperty
	public int setUserProperty(LuaState L) {
		printMessage("setUserProperty called");
		String userId = L.checkString(1);
		String properties = L.checkString(2);

		if(userId != null && !userId.isEmpty()) {
			if(properties != null && !properties.isEmpty()) {
				if(this.mixpanel != null) {
					JSONObject jsonObject = null;
					try {
						// The JSON is parsed before identify, so a malformed string leaves both
						// the identity and the profile untouched. Example: '{"plan":"pro"}' sets
						// the profile property plan to "pro".
						jsonObject = new JSONObject(properties);
						mixpanel.getPeople().identify(userId);
						mixpanel.getPeople().set(jsonObject);
					} catch (JSONException err) {
						Log.d("Error", err.toString());
					}
				}
			}
		}

		printMessage("mixpanel setUserProperty call end");

		return 0;
	}

	private class IncrementUserPropertyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "incrementUserProperty";
		}

		@Override
		public int invoke(LuaState L) {
			return incrementUserProperty(L);
		}
	}

	// [Lua] incrementUserProperty
	public int incrementUserProperty(LuaState L) {
		printMessage("setUserProperty called");
		String userId = L.checkString(1);
		String propertyName = L.checkString(2);
		// checkNumber raises a Lua error if argument 3 is not numeric. Example: ("u1", "coins", 5)
		// identifies u1 and adds 5 to coins.
		double incrementValue = L.checkNumber(3);

		if(userId != null && !userId.isEmpty()) {
			if(propertyName != null && !propertyName.isEmpty()) {
				if(this.mixpanel != null) {
					mixpanel.getPeople().identify(userId);
					mixpanel.getPeople().increment(propertyName, incrementValue);
				}
			}
		}

		printMessage("mixpanel setUserProperty call end");

		return 0;
	}

	private class SetUserSuperPropertyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setUserSuperProperty";
		}

		@Override
		public int invoke(LuaState L) {
			return setUserSuperProperty(L);
		}
	}

	// [Lua] setUserSuperProperty
	public int setUserSuperProperty(LuaState L) {
		printMessage("setUserSuperProperty called");
		String userId = L.checkString(1);
		String properties = L.checkString(2);

		if(userId != null && !userId.isEmpty()) {
			if(properties != null && !properties.isEmpty()) {
				if(this.mixpanel != null) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(properties);
						mixpanel.getPeople().identify(userId);
						// Super properties are attached to every event tracked later through this
						// instance; the user id only changes the People identity.
						mixpanel.registerSuperProperties(jsonObject);
					} catch (JSONException err) {
						Log.d("Error", err.toString());
					}
				}
			}
		}

		printMessage("mixpanel setUserSuperProperty call end");

		return 0;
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

	// [Lua] logEvent
	public int logEvent(LuaState L) {
		printMessage("logEvent lua -> java called");
		printMessage("mixpanel calling logEvent now ");
		String eventName = "";
		String paramsString = null;
		// Check for an event name.
		if (L.isTable(-1)) {
			// Fetch the event name.
			L.getField(-1, "eventName");
			if (L.isString(-1)) {
				eventName = L.checkString(-1);
			} else {
				System.out.println("Error: eventName string expected, got " + L.typeName(-1));
			}
			// Remove the event name from the stack.
			L.pop(1);
			// params must be a JSON-encoded string; a Lua table here is ignored and the event is
			// tracked without properties.
			L.getField(-1, "params");
			if (L.isString(-1)) {
				paramsString = L.checkString(-1);
			} 
			L.pop(1);

			// A string userID is sent to identify before the event is tracked, even when eventName
			// is missing and no event is sent.
			L.getField(-1, "userID");
			if (L.isString(-1)) {
				if(this.mixpanel != null){
					String userID = L.checkString(-1);
					mixpanel.getPeople().identify(userID);
					mixpanel.identify(userID);
				}
			} 
			L.pop(1);
		}

		// Send the event to Mixpanel.
		if ((eventName != null) && !eventName.isEmpty() && this.mixpanel != null) {
			if ((paramsString != null)) {
				JSONObject jsonObject = null;
				try {
					// If params does not parse, the JSONException is logged and the event is not
					// tracked at all.
					jsonObject = new JSONObject(paramsString);
					mixpanel.track(eventName, jsonObject);
					printMessage("mixpanel logEvent with properties was called for: " + eventName);
				} catch (JSONException err) {
					Log.d("Error", err.toString());
				}
			} else {
				printMessage("mixpanel logEvent was called with: " + eventName);
				mixpanel.track(eventName);
			}
		}

		printMessage("mixpanel logEvent was called");

		return 0;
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

	// [Lua] logRevenue
	@SuppressWarnings("unused")
	public int logRevenue(LuaState L) {
		printMessage("logRevenue lua -> java called");
		String identifier = "";
		double price = 0;
		String purchaseData = "";
		String purchaseSignature = "";
		printMessage("mixpanel calling logRevenue now ");

		// The fields are read and validated but not forwarded to Mixpanel.
		if (L.isTable(-1)) {

			L.getField(-1, "identifier");
			if (L.isString(-1)) {
				identifier =  L.checkString(-1);
			} else {
				System.out.println("Error: identifier string expected, got " + L.typeName(-1));
			}

			L.pop(1);

			L.getField(-1, "price");
			if (L.isString(-1)) {
				price = L.checkNumber(-1);
			} else {
				System.out.println("Error: price number expected, got " + L.typeName(-1));
			}
			L.pop(1);

			L.getField(-1, "purchaseData");
			if (L.isString(-1)) {
				purchaseData = L.checkString(-1);
			} else {
				System.out.println("Error: purchaseData string expected, got " + L.typeName(-1));
			}
			L.pop(1);

			L.getField(-1, "purchaseSignature");
			if (L.isString(-1)) {
				purchaseSignature = L.checkString(-1);
			} else {
				System.out.println("Error: purchaseSignature string expected, got " + L.typeName(-1));
			}
			L.pop(1);
		}
		printMessage("mixpanel logRevenueV2 was called");

		return 0;
	}

	private class DisableSDKCollectionWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "disableSDKCollection";
		}

		@Override
		public int invoke(LuaState L) {
			return disableSDKCollection(L);
		}
	}

	// [Lua] disableSDKCollection
	public int disableSDKCollection(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if( activity == null ) {
			return 0;
		}
		
		printMessage("mixpanel disableSDKCollection called");
		if(this.mixpanel != null) {
			// Opting out stops Mixpanel from tracking on this instance until enableSDKCollection
			// opts back in.
			mixpanel.optOutTracking();
		}
		
		return 0;
	}

	private class EnableSDKCollectionWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "enableSDKCollection";
		}

		@Override
		public int invoke(LuaState L) {
			return enableSDKCollection(L);
		}
	}

	// [Lua] enableSDKCollection
	public int enableSDKCollection(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if( activity == null ) {
			return 0;
		}
		
		printMessage("mixpanel enableSDKCollection called");
		if(this.mixpanel != null) {
			// checkString raises a Lua error when argument 1 is absent. An empty string opts in
			// without a distinct id.
			String userId = L.checkString(1);
			if(userId != null && !userId.isEmpty()) {
				mixpanel.optInTracking(userId);
			} else {
				mixpanel.optInTracking();
			}
		}

		return 0;

	}
}
