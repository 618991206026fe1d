package plugin.bugsnag;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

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
    // This corresponds to the event name, e.g. [Lua] event.name
    private static final String EVENT_NAME = "pluginBugSnagEvent";

    public LuaLoader() {

		// REFNIL means no Lua listener is registered.
		fListener = CoronaLua.REFNIL;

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
	        new SetUserWrapper(),
	        new AddMetadataWrapper(),
	        new CrashWrapper(),
	        new LeaveBreadcrumbWrapper()
		};
        // Argument 1 is the module name given to require(). The library is registered under that
        // name and returned by the return 1 below.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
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
        // Resetting to REFNIL marks that no listener is held once the runtime has exited.
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Dispatch event to CoronaRuntime.
     *
     * @param message Error or success message to be sent, if any.  
     */
    public void dispatchEvent(final String message) {
		// The task is queued to the runtime's dispatcher so the Lua state is touched only from the
		// runtime thread. It is never run on the caller's thread.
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

                // [Lua] event.message
                L.pushString(message);
                // Index -2 is the event table from newEvent, just below the pushed message string.
                L.setField(-2, "message");

            
                 // Any exception from delivering the event is discarded, so a failing or unset
                 // listener never breaks the runtime task.
                 try{
                    // Dispatch the 'event' table (listener) that was initialized with CoronaLua.newEvent().                
                    CoronaLua.dispatchEvent(L, fListener, 0);
                } 
                catch (Exception ex) {
                    
                }
            }
        });

        
    }

    // Corona SDK entry points:

    /**
     * Called after the Corona runtime has been created and just before executing the "main.lua" file.
     * <p>
     * Warning! This method is not called on the main thread.
     *
     * @param runtime   Reference to the CoronaRuntime object that has just been loaded/initialized.
     *                  Provides a LuaState object that allows the application to extend the Lua API.
     */
    @Override
    public void onLoaded(com.ansca.corona.CoronaRuntime runtime) {
        // Note that this method will not be called the first time a Corona activity has been
        // launched.
        // This is because this listener cannot be added to the CoronaEnvironment until after
        // this plugin has been required-in by Lua, which occurs after the onLoaded() event.
        // However, this method will be called when a 2nd Corona activity has been created.
    }

    /**
     * Called just after the Corona runtime has executed the "main.lua" file.
     * <p>
     * Warning! This method is not called on the main thread.
     *
     * @param runtime   Reference to the CoronaRuntime object that has just been started.
     */
    @Override
    public void onStarted(com.ansca.corona.CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
     * and other Corona related operations. This can happen when another Android activity (ie: window) has
     * been displayed, when the screen has been powered off, or when the screen lock is shown.
     * <p>
     * Warning! This method is not called on the main thread.
     *
     * @param runtime   Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(com.ansca.corona.CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been resumed after a suspend.
     * <p>
     * Warning! This method is not called on the main thread.
     *
     * @param runtime   Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(com.ansca.corona.CoronaRuntime runtime) {
    }


    // Each wrapper exposes one method to Lua under the name returned by getName. The Lua name and
    // the Java method must stay paired.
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

	private class SetUserWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setUser";
        }

        @Override
        public int invoke(LuaState L) {
			return setUser(L);
        }
    }

	private class AddMetadataWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "addMetadata";
        }

        @Override
        public int invoke(LuaState L) {
			return addMetadata(L);
        }
    }

	private class LeaveBreadcrumbWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "leaveBreadcrumb";
        }

        @Override
        public int invoke(LuaState L) {
			return leaveBreadcrumb(L);
        }
    }

    private class CrashWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "crash";
        }

        @Override
        public int invoke(LuaState L) {
			return crash(L);
        }
    }
	
	// The listener, if any, is argument 1. The config table must be the last argument (-1), e.g.
	// init(listener, {id=..., email=..., name=...}).
	public int init(LuaState L) {
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
		
			// The listener is stored only when argument 1 is a listener for EVENT_NAME, in place of
			// an earlier one. Otherwise fListener keeps its current value.
			CoronaLua.deleteRef(L, fListener);
			fListener = CoronaLua.newRef(L, 1);	
		}

		String id = null;
		String email = null;
		String name = null;

		// PUSH CONFIGURATION TABLE, MUST BE JUST ABOVE FUNCTION CALL
		// Now attempt to configure the plugin. Configure table should be -1
		if (L.isTable(-1)) {
			// gets id string from config.id
			L.getField(-1, "id");
			if ( L.isString( -1 ) )
			{
				id = L.toString(-1);
			}
			// Popping the field puts the config table back at -1 for the next getField. Each read
			// below relies on this.
			L.pop(1);

			// gets email string from config.email
			L.getField(-1, "email");
			if ( L.isString( -1 ) )
			{
				email = L.toString(-1);
			}
			L.pop(1);

			// gets name string from config.name
			L.getField(-1, "name");
			if ( L.isString( -1 ) )
			{
				name = L.toString(-1);
			}
			L.pop(1);

		}
		else {
			// A missing table is only logged. Bugsnag still starts below with no user set.
			Log.e("Solar2d-ironSourceSDK","^^^^^Not a table");
		}
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The loaded configuration comes from the app's manifest metadata. Only the user is added
		// from Lua.
		Configuration config = Configuration.load(activity);
		// The user is all-or-nothing. If any of id, email or name is missing or not a string, no
		// user is set.
		if ((id != null) && (email != null) && (name != null)) {
			config.setUser(id, email, name);
		}

		// This runs on every init call, including when no table was passed. Returning 0 gives Lua
		// no values.
		Bugsnag.start(activity, config);
		return 0;
	}

	// This uses the same table layout and all-or-nothing rule as init, but applies the user to the
	// already-started client.
	public int setUser(LuaState L) {

		String id = null;
		String email = null;
		String name = null;

		// PUSH CONFIGURATION TABLE, MUST BE JUST ABOVE FUNCTION CALL
		// Now attempt to configure the plugin. Configure table should be -1
		if (L.isTable(-1)) {
			// gets id string from config.id
			L.getField(-1, "id");
			if ( L.isString( -1 ) )
			{
				id = L.toString(-1);
			}
			L.pop(1);

			// gets email string from config.email
			L.getField(-1, "email");
			if ( L.isString( -1 ) )
			{
				email = L.toString(-1);
			}
			L.pop(1);

			// gets name string from config.name
			L.getField(-1, "name");
			if ( L.isString( -1 ) )
			{
				name = L.toString(-1);
			}
			L.pop(1);

		}
		else {
			Log.e("Solar2d-Bugsnag","^^^^^Not a table");
		}

		if ((id != null) && (email != null) && (name != null)) {
			Bugsnag.setUser(id, email, name);
		}
		return 0;
	}

	public int addMetadata(LuaState L) {
		// The section defaults to "status", so only key and value must be supplied. The section
		// check below cannot fail.
		String section = "status";
		String key = null;
		String value = null;

		// PUSH CONFIGURATION TABLE, MUST BE JUST ABOVE FUNCTION CALL
		// Now attempt to configure the plugin. Configure table should be -1
		if (L.isTable(-1)) {
			// gets section string from config.section
			L.getField(-1, "section");
			if ( L.isString( -1 ) )
			{
				section = L.toString(-1);
			}
			L.pop(1);

			// gets key string from config.key
			L.getField(-1, "key");
			if ( L.isString( -1 ) )
			{
				key = L.toString(-1);
			}
			L.pop(1);

			// gets value string from config.value
			L.getField(-1, "value");
			if ( L.isString( -1 ) )
			{
				value = L.toString(-1);
			}
			L.pop(1);
        }
		else {
			Log.e("Solar2d-Bugsnag","^^^^^Not a table");
		}
		if ((section != null) && (key != null) && (value != null)) {
			Bugsnag.addMetadata(section, key, value);
		}
		return 0;
	}

	// This reports a handled exception through notify. The app keeps running, and no Lua arguments
	// are read.
	public int crash(LuaState L) {
		Bugsnag.notify(new RuntimeException("Test error"));
		return 0;
	}

	
	public int leaveBreadcrumb(LuaState L) {
		// checkString raises a Lua argument error when argument 1 is not a string, so a bad call
		// fails in Lua and never reaches Bugsnag.
		String breadcrumb = L.checkString(1);
		if (breadcrumb != null) {
			Bugsnag.leaveBreadcrumb(breadcrumb);
		}
		return 0;
	 }


}
