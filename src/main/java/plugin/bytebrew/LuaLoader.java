package plugin.bytebrew;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.bytebrew.bytebrewlibrary.ByteBrew;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Lua interface for a Solar2D plugin.
 * 
 * Only one instance of this class will be created by Solar2D for the lifetime of the application.
 * This instance will be re-used for every new Corona activity that gets created.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /** Lua registry ID to the Lua listener function that receives plugin events. */
    private int fListener;
	private Boolean isDebug;

    // This corresponds to the event name, e.g. [Lua] event.name
    private static final String EVENT_NAME = "pluginbytebrewevent";
	private static final String EVENT_TAG = "Corona_bytebrew";

    public LuaLoader() {

		this.isDebug = false;
		this.fListener = CoronaLua.REFNIL;

        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * Note that this method will be called every time a new CoronaActivity has been launched.
     * This means that you'll need to re-initialize this plugin here.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     *         <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
			new InitWrapper(),
			new LogEventWrapper()

        };
        // Register functions with library name.
        L.register(L.toString(1), luaFunctions);

        // Returning 1 hands the registered library table back to require().
        return 1;
    }

    /**
     * Called when this plugin is being unloaded (e.g. app gets shutdown)
     * 
     * @param runtime CoronaRuntime.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Dispatch event to CoronaRuntime.
     *
     * @param phase of the event.
     * @param data of the event.
     * @param isError if the event is an error or non-error event.
     */
    public void dispatchEvent(final String phase, final String data, final Boolean isError) {
		// Without an activity there is no dispatcher, so the event is dropped.
		if (CoronaEnvironment.getCoronaActivity() != null) {
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				/**
				 * Executes the Lua task.
				 * <p>
				 * This method is expected to be called by the CoronaRuntimeTaskDispatcher object
				 * this task was sent to.
				 *
				 * @param runtime Reference to the CoronaRuntime object that this task was sent to.
				 */
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					// Fetch the Lua state that this plugin's event will be dispatched to.
					LuaState L = runtime.getLuaState();

					// To call a Lua listener, first push the listener (we do this with another Lua function).
					CoronaLua.newEvent(L, EVENT_NAME);

					// [Lua] event.phase, event.isError, event.data
					L.pushString(phase);
					// Index -2 is the event table from newEvent, below each pushed value.
					L.setField(-2, "phase");
					L.pushBoolean(isError);
					L.setField(-2, "isError");
					L.pushString(data);
					L.setField(-2, "data");

					// Exceptions from the listener call are discarded so they never escape the
					// runtime task.
					try{
						// Dispatch the 'event' table (listener) that was initialized with CoronaLua.newEvent().
						CoronaLua.dispatchEvent(L, fListener, 0);
					} 
					catch (Exception ex) {
						
					}
				}
			});

		}
	
    }

	public void printMessage(final String message) {
	
		// Only an explicit debug = true passed to init enables these log lines.
		if (this.isDebug == true) {
			Log.d( EVENT_TAG, message);
		}
	}

    @Override
    public void onLoaded(com.ansca.corona.CoronaRuntime runtime) {}

    @Override
    public void onStarted(com.ansca.corona.CoronaRuntime runtime) {}

    @Override
    public void onSuspended(com.ansca.corona.CoronaRuntime runtime) {}

    @Override
    public void onResumed(com.ansca.corona.CoronaRuntime runtime) {}


    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            String gameKey = null;
            String gameID = null; 

			Log.d( EVENT_TAG, "bytebrew init lua -> java called");
			// The options table must be the last argument. Its keys are listener, debug, gameID
			// and gameKey, and non-string IDs are ignored.
			if (L.isTable(-1)) {
				//listener
				// An earlier listener is released first.
				CoronaLua.deleteRef(L, fListener);
				L.getField(-1, "listener");
				// The listener must be valid for EVENT_NAME. Anything else, including a missing
				// field, resets fListener to REFNIL.
				if (CoronaLua.isListener(L, -1, EVENT_NAME)) {
					fListener = CoronaLua.newRef(L, -1);
				} else {
					fListener = CoronaLua.REFNIL;
				}
				L.pop(1);
				//debugging
				L.getField(-1, "debug");
				if (L.isBoolean(-1)) {
					// debug changes only when it is a real boolean. Otherwise the previous setting
					// is kept.
					isDebug = L.checkBoolean(-1);
				}
				L.pop(1);
				//gameID
				L.getField(-1, "gameID");
				if ( L.isString( -1 ) )
				{
					gameID = L.checkString(-1);
				}
				L.pop(1);
				//gameKey
				L.getField(-1, "gameKey");
				if ( L.isString( -1 ) )
				{
					gameKey = L.checkString(-1);
				}
				L.pop(1);
			}

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// Final copies let the UI-thread Runnable capture the parsed values.
			final String finalGameID = gameID;
			final String finalGameKey = gameKey;

			// Without an activity, init returns before any SDK call or event, even when arguments
			// are missing.
			if (activity == null) {
				return 0;
			}

			if (finalGameID != null && finalGameKey != null){			
				printMessage("bytebrew call init now");				
				// The application context outlives the activity that is current at init time.
				final Context final_context = activity.getApplicationContext();
				// Initialization is posted to the UI thread and runs later. The "init" success
				// event below is dispatched right away, so it reports that the call was made, not
				// that the SDK finished.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						ByteBrew.InitializeByteBrew(finalGameID,finalGameKey,"Android",final_context);
					}
				});
				try {
					String action = new JSONObject()
					.put("message","success")
					.toString();
					dispatchEvent("init",action, false);
				}catch(JSONException ex)
				{
					Log.d("Error",ex.toString());
				}
				printMessage("bytebrew init was called");
			}
			else {
				// A missing gameID or gameKey is reported as an "init" event with isError true.
				printMessage("bytebrew init failed: args missing");
				try {
					String action = new JSONObject()
					.put("message","bytebrew init failed: args missing")
					.toString(); 
					dispatchEvent("init",action, true);	
				}catch(JSONException ex)
				{
					Log.d("Error",ex.toString());
				}				
			}
           

            return 0;
        }
    }
	
    private class LogEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {
            String eventName = null;
            String eventData = null; 

			Log.d( EVENT_TAG, "bytebrew logevent lua -> java called");
			if (L.isTable(-1)) {
				//eventName
				L.getField(-1, "eventName");
				if ( L.isString( -1 ) )
				{
					eventName = L.checkString(-1);
				}
				L.pop(1);
				L.getField(-1, "eventData");
				if ( L.isString( -1 ) )
				{
					eventData = L.checkString(-1);
				}
				L.pop(1);
			}

			// Without an activity, logEvent returns silently, with no SDK call and no error event.
			if (CoronaEnvironment.getCoronaActivity() == null) {
				return 0;
			}

			final String finalEventName = eventName;
			final String finalEventData = eventData;

			// Both eventName and eventData must be strings. A call with no data is treated as
			// failed.
			if (eventName != null && eventData != null){
				printMessage("activity found - bytebrew call logEvent now");
				// Logging is posted to the UI thread. Only failures produce a Lua event, and
				// success sends none.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						ByteBrew.NewCustomEvent(finalEventName, finalEventData);
					}
				});
				printMessage("bytebrew logEvent was called");
			}
			else {
				printMessage("bytebrew logEvent failed: args missing");	
				try {
					String action = new JSONObject()
					.put("message","bytebrew logEvent failed: args missing")
					.toString(); 
					dispatchEvent("logEvent",action, true);	
				}catch(JSONException ex)
				{
					Log.d("Error",ex.toString());
				}
			}
            return 0;
        }
    }
}
