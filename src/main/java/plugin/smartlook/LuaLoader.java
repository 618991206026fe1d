package plugin.smartlook;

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
import com.smartlook.sdk.smartlook.Smartlook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lua plugin entry point. The constructor registers it as a runtime listener so onExiting() can
 * release the listener reference that init() stores in fListener.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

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

	private class IsRecordingWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isRecording";
		}

		@Override
		public int invoke(LuaState L) {
			return isRecording(L);
		}
	}

	private class StartRecordingWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "startRecording";
		}

		@Override
		public int invoke(LuaState L) {
			return startRecording(L);
		}
	}

	private class StopRecordingWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "stopRecording";
		}

		@Override
		public int invoke(LuaState L) {
			return stopRecording(L);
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

	// This corresponds to the event name, e.g. [Lua] event.name
	private static final String EVENT_NAME = "pluginsmartlookevent";
	private final String pluginVersion = "1.00.01";

	private Boolean isDebug = false;

	private static final String EVENT_TAG = "CoronaSmartlook";
	/**
	 * Lua registry reference to the init listener, or REFNIL when none is set. It is written by
	 * init() and reset in onExiting().
	 */
	private int fListener = CoronaLua.REFNIL;

	/** Creates a new Lua interface to this plugin. */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new IsRecordingWrapper(),
			new StartRecordingWrapper(),
			new StopRecordingWrapper(),
			new LogEventWrapper(),
			new SetUserIDWrapper(),
			new GetPluginVersionWrapper()
		};
		// require() passes the module name as argument 1, and the library is registered under that
		// name.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	// Reads the options table (listener, debug, appKey, fpsRate) and sets up Smartlook.
	public int init(LuaState L){
		String  appKey = null;
		// Default frame rate. It is truncated to an int below, so 3.9 becomes 3.
		double  fpsRate = 3.0f;
		
		// The options table is read from the top of the stack, so it must be the last argument.
		// Without a table, appKey stays null and init reports failure.
		if (L.isTable(-1)) {
			// An earlier listener is released first.
			CoronaLua.deleteRef(L, fListener);
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_NAME)) {
				// Stored as a registry reference because the listener must outlive this call.
				// dispatchEvent() uses it later from a queued task.
				fListener = CoronaLua.newRef(L, -1);
			}
			else 
				fListener = CoronaLua.REFNIL;
			// Each getField pushes one value. Popping it puts the options table back at -1 for the
			// next field.
			L.pop(1);

			L.getField(-1, "debug");
			if (L.isBoolean(-1))
				isDebug =  L.checkBoolean(-1);
			L.pop(1);
			
			L.getField(-1, "appKey");
			if (L.isString(-1))
				appKey = L.checkString(-1);		
			L.pop(1);

			L.getField(-1, "fpsRate");
			if (L.isNumber(-1))
				fpsRate = L.checkNumber(-1);
			L.pop(1);
		}
		
		int  fps = (int)fpsRate;
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Without an activity, init returns without setting up Smartlook and without dispatching
		// any event.
		if(activity == null){
			return 0;
		}
		// Setup happens only when appKey is a string. Otherwise an "init" event with isError true
		// is sent instead.
		if(appKey!=null){
			Smartlook.SetupOptions options = new Smartlook.SetupOptionsBuilder(appKey).
					setActivity(activity).
					setFps(fps).
					setExperimental(true).build();
			Smartlook.setup(options);
			final String message = "success";
			try {
				JSONObject json = new JSONObject();
				json.put("message", message);
				final String event = json.toString();
				// On success the listener gets phase "init" with data {"message":"success"}.
				dispatchEvent("init", event, false);
			}
			catch(JSONException err){
				Log.d("Error", err.toString());
			}
			
			printMessage("smartlook init was called");
		}
		else{
			final String message = "smartlook init failed: args missing";
			printMessage(message);
			try {
				JSONObject json = new JSONObject();
				json.put("message", message);
				final String event = json.toString();
				dispatchEvent( "init", event,true);
			}
			catch(JSONException err){
				Log.d("Error", err.toString());
			}
		}
		return 0;
	}
	
	public int isRecording(LuaState L){
		L.pushBoolean(Smartlook.isRecording());
		return 1;
	}
	
	public int startRecording(LuaState L){
		printMessage("smartlook startRecording");
		Smartlook.startRecording();
		return 0;
	}
	
	public int stopRecording(LuaState L){
		printMessage("smartlook stopRecording");
		Smartlook.stopRecording();
		return 0;
	}
	
	public int logEvent(LuaState L){
		printMessage("smartlook logEvent called");
		
		// An empty name is the "nothing to track" marker. A missing or non-string eventName leaves
		// it empty, and no event is tracked.
		String eventName = "";
		String params = null;
		
		if (L.isTable(-1)) {

			L.getField(-1, "eventName");
			if ( L.isString( -1 ) ){
				eventName = L.checkString(-1);
			} 
			else 
				System.out.println("Error: eventName string expected, got " + L.typeName(-1));
			L.pop(1);
			
			L.getField(-1, "params");
			if (L.isString(-1))
				params = L.checkString(-1);
			L.pop(1);
		}
		
		if(eventName != null && !eventName.isEmpty()) {
			// params must be a JSON object string. If it fails to parse, the error is logged and
			// the event is not tracked at all, not even without parameters.
			if (params != null) {
				try{
					printMessage("smartlook logEvent called with args:" + eventName);
					JSONObject parameters = new JSONObject(params);
					Smartlook.trackCustomEvent(eventName, parameters);
				}
				catch(JSONException err){
					Log.d("Error", err.toString());
				}
			}
			else{
				printMessage("smartlook logEvent called without args:" +  eventName);
				Smartlook.trackCustomEvent(eventName);
			}
		}
		printMessage("smartlook logEvent end");
		return 0;
	}
	
	public int setUserID(LuaState L){
		printMessage("smartlook setUserID called");
		// Reads the last argument. checkString raises a Lua error if it cannot be read as a
		// string. An empty string is ignored.
		String userID = L.checkString(-1);
		if(userID != null && !userID.isEmpty())
		    Smartlook.setUserIdentifier(userID);
		return 0;
	}
	
	/**
	* Our implementation of a "getPluginVersion()" API 
	*/
	public int getPluginVersion(LuaState L)
	{
		L.pushString(pluginVersion);
		return 1;
	}
	
	public void printMessage(final String theMessage)
	{
		// isDebug is false until init() passes debug = true, so messages logged before that are
		// dropped.
		if(isDebug) 
			Log.d(EVENT_TAG, theMessage);
	}

	/**
	 * Dispatches a Lua event to the registered Lua listener.
	 * @param phase The event's phase, e.g. "init".
	 * @param data JSON string stored in the event's "data" field.
	 * @param isError Set true if the event is to be an error event.
	 */
	public void dispatchEvent(final String phase, final String data, final Boolean isError) {
		// With no activity, the event is dropped silently.
		if ( CoronaEnvironment.getCoronaActivity() != null ) {
			// Queued onto the runtime's task dispatcher so the Lua state is used from the
			// runtime's side, not from the calling thread.
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					// Create the event's data table.
					LuaState L = runtime.getLuaState();

					// Create the event
					CoronaLua.newEvent(L, EVENT_NAME);

					// Store the phase string to the "phase" field of the event table.
					L.pushString(phase);
					// The value is at -1 and the event table at -2.
					L.setField(-2, "phase");

					// Set the event's "isError" field.
					L.pushBoolean(isError);
					L.setField(-2, "isError");

					// Store the data string to the "data" field of the event table.
					L.pushString(data);
					L.setField(-2, "data");

					// Dispatch the Lua event.
					try {
						// Reads fListener when the task runs, not when it was queued. Any
						// exception from dispatching is swallowed.
						CoronaLua.dispatchEvent(L, fListener, 0);
					}
					catch (Exception ignored) {
					}
				}
			} );
		}
	}

	// Corona runtime
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Dispatched when the plugin is loaded into the runtime.
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		// Dispatched when the runtime has started.
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		// Dispatched when the app is suspended.
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		// Dispatched when the app resumes from a suspended state.
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Dispatched when the runtime is exiting.

		// Reset the Lua listener
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Cleared so later dispatches do not use a reference that has just been deleted.
		fListener = CoronaLua.REFNIL;
	}
}
