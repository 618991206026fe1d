package plugin.google_ump;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Lua interface for the Google UMP plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/** Lua registry ID to the Lua function to be called when plugin events are dispatched. */
	private int fListener;

	/**
	 * Name of the events dispatched to the Lua listener.
	 */
	private static final String EVENT_NAME = "plugingoogle_umpevent";
	private static final String EVENT_TAG = "Corona_Google_UMP";
	private Boolean isDebug = false;

	/**
	 * Every wrapper overwrites this field with the instance fetched for the current application
	 * context.
	 */
	private ConsentInformation consentInformation;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Initialize member variables.
		fListener = CoronaLua.REFNIL;

		// Set up this plugin to listen for when the Corona runtime comes and goes.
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
			new ResetConsentWrapper(),
			new CanRequestAdsWrapper()
		};
		// The first argument passed to the loader by require() is the module name, and the library
		// table is registered under it.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1, indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * Called when the Corona runtime has been loaded.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	/**
	 * Called when the Corona runtime has been started.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {}

	/**
	 * Called when the Corona runtime has been suspended.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {}

	/**
	 * Called when the Corona runtime has been resumed after a suspend.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {}

	/**
	 * Called when the Corona runtime terminates.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		//Cleanup Lua Functions
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Resetting to REFNIL keeps the deleted registry reference from being used by a later
		// dispatch.
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Dispatches an event to the corresponding Lua listener.
	 * @param phase
	 * @param data
	 * @param isError
	 */
	@SuppressWarnings({ "UnusedDeclaration" })
	public void dispatchEvent(final String phase, final String data, final Boolean isError ){

		// With no activity the event is dropped and the listener is never called.
		if ( CoronaEnvironment.getCoronaActivity() != null ) {

			// The event is built on the Corona runtime thread through this dispatcher, because the
			// Lua state is touched only there.
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L = runtime.getLuaState();

					// newEvent pushes the event table; each value pushed next sits at -1, so
					// setField(-2, ...) stores it into that table.
					CoronaLua.newEvent(L, EVENT_NAME);

					//Add the Phase
					L.pushString(phase);
					L.setField(-2, "phase");

					//Add the isError bool
					L.pushBoolean(isError);
					L.setField(-2, "isError");

					//Add the data field
					L.pushString(data);
					L.setField(-2, "data");

					try {
						// Any exception raised while dispatching to the Lua listener is discarded
						// inside this task.
						CoronaLua.dispatchEvent( L, fListener, 0 );
					} catch (Exception ignored) {}
				}
			});
		}
	}

	public void printMessage(final String data){

		// isDebug stays false unless init received a boolean debug option; the log calls with
		// EVENT_TAG elsewhere print regardless.
		if(isDebug){
			Log.d(EVENT_TAG, data);
		}

	}

	private class CanRequestAdsWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "canRequestAds";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(EVENT_TAG, "google_ump canRequestAds lua -> java called");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// Returning 0 gives the Lua caller nil instead of a boolean when no activity exists.
			if (activity == null) {
				return 0;
			}

			Context context = activity.getApplicationContext();

			printMessage("activity found - google_ump call canRequestAds now");

			consentInformation = UserMessagingPlatform.getConsentInformation(context);

			// The returned boolean reflects consent already stored on the device; no network
			// request is made here.
			L.pushBoolean(consentInformation.canRequestAds());
			return 1;
		}
	}

	private class ResetConsentWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "resetConsent";
		}

		@Override
		public int invoke(LuaState L) {
			Log.d(EVENT_TAG, "google_ump reset lua -> java called");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			
			Context context = activity.getApplicationContext();

			printMessage("activity found - google_ump call reset now");

			consentInformation = UserMessagingPlatform.getConsentInformation(context);

			// This clears the consent stored on the device, so the next init can show the form
			// again.
			consentInformation.reset();

			JSONObject response = new JSONObject();
			try{
				response.put("message", "success");
				String jsonResult = response.toString();
				dispatchEvent("resetConsent", jsonResult, false);
			}catch (JSONException e){
				Log.d("Error", e.toString());
			}

			printMessage("google_ump resetConsent was called");

			return 0;
		}
	}

	/** Implements the init() Lua function. */
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			Log.d(EVENT_TAG, "google_ump init lua -> java called");

			// If an options table was passed, read the listener and debug flag from it.
			if (L.isTable(-1)) {
				// An earlier listener is released first.
				CoronaLua.deleteRef( L, fListener );
				// getField pushes the value on top of the stack, so the options table moves to -2
				// until the pop below restores it to -1 for the next lookup.
				L.getField(-1, "listener");
				// Only a value that CoronaLua.isListener accepts is stored as a registry
				// reference; anything else leaves fListener at REFNIL.
				if(CoronaLua.isListener( L, -1, EVENT_NAME )){
					fListener = CoronaLua.newRef( L, -1 );
				} else {
					fListener = CoronaLua.REFNIL;
				}
				L.pop(1);

				L.getField(-1, "debug");
				// A non-boolean or missing debug value keeps the previous isDebug setting.
				if(L.isBoolean( -1 )){
					isDebug = L.checkBoolean( -1 );
				}
				L.pop(1);
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			Context context = activity.getApplicationContext();

			printMessage("activity found - google_ump call init now");

			// Create a ConsentRequestParameters object.
			ConsentRequestParameters params = new ConsentRequestParameters
					.Builder()
					.setTagForUnderAgeOfConsent(false)
					.build();

			consentInformation = UserMessagingPlatform.getConsentInformation(context);

			// The update runs asynchronously, so its onConsentInfoUpdate event is dispatched later
			// than the init event sent below, never in place of it.
			consentInformation.requestConsentInfoUpdate(
					CoronaEnvironment.getCoronaActivity(),
					params,
					() -> {
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								CoronaEnvironment.getCoronaActivity(),
								loadAndShowError -> {
									String errorMessage = "";
									int errorCode  = 0;
									boolean isError  = false;

									// A null error means the form was shown and closed, or was not
									// required; only a non-null error sets isError.
									if (loadAndShowError != null) {
										// Consent gathering failed.
										errorMessage = loadAndShowError.getMessage();
										errorCode = loadAndShowError.getErrorCode();
										isError = true;
									}
									printMessage("google_ump consent gathered - call listener and init ads");

									// Define JSON object of data to be send via Event
									JSONObject response = new JSONObject();
									try{
										// This stays true on every path; isError, errorCode and
										// errorMessage carry any failure.
										response.put("canInitialiseAds", true);
										response.put("errorMessage", errorMessage);
										response.put("errorCode", errorCode);
										String jsonResult = response.toString();
										dispatchEvent("onConsentInfoUpdate", jsonResult, isError);
									}catch (JSONException e){
										Log.d("Error", e.toString());
									}
								});
					},
					requestConsentError -> {
						// Consent gathering failed.
						try {
							printMessage("google_ump consent gathering failed - call listener and init ads");
							// Process the error.
							JSONObject response = new JSONObject();
							response.put("canInitialiseAds", true);
							response.put("errorMessage", requestConsentError.getMessage());
							response.put("errorCode", requestConsentError.getErrorCode());
							String jsonResult = response.toString();
							// A failed update is reported under the same phase as the form
							// callback, always with isError true.
							dispatchEvent("onConsentInfoUpdate", jsonResult, true);
						}catch (JSONException e){
							Log.d("Error", e.toString());
						}
					});

			// Check if you can initialize the Google Mobile Ads SDK in parallel
			// while checking for new consent information. Consent obtained in
			// the previous session can be used to request ads.
			boolean canInitialiseAds = consentInformation.canRequestAds();

			// Define JSON object of data to be send via Event
			JSONObject response = new JSONObject();
			try{
				printMessage("google_ump check if prev sessions allowed ad consent" + canInitialiseAds);
				// On first launch with no stored consent, this is false until the user answers the
				// form.
				response.put("canInitialiseAds", canInitialiseAds);
				response.put("message", "success");
				String jsonResult = response.toString();
				dispatchEvent("init", jsonResult, false);
			}catch (JSONException e){
				Log.d("Error", e.toString());
			}



			printMessage("google_ump init was called");

			return 0;
		}
	}
}
