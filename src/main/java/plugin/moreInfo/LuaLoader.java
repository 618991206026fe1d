/*
 * Exposes device and environment queries to Lua as a library that invoke registers when the plugin
 * is required. Most functions read an Android service, the Java runtime or OpenGL synchronously
 * and push one to three values, returning that count so Lua receives them as multiple results.
 * init must run before getKeyboardSize, because it copies the Corona display's actual content size
 * into static fields that scale the keyboard measurement from pixels to content units. getAppSetId
 * is the one asynchronous call: it keeps a reference to a Lua listener and later dispatches a
 * "moreInfo" event carrying the id and scope. getNetworkStatus combines the active network info
 * with the host-lookup helper isInternetAvailable.
 */
package plugin.moreInfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only the "invoke" method will be called by Java.
 * All other methods in this class will be called from Lua.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	/**
	 * Event name given to the table that getAppSetId dispatches to its listener.
	 */
	private static final String EVENT_NAME = "moreInfo";

	/**
	 * Hold the most recent result of getKeyboardSize in content units; they are overwritten on
	 * every call and read nowhere else.
	 */
	private double keyWidth = 0;
	private double keyHeight = 0;

	/**
	 * Static, so they are shared by every instance; they stay 0 until the Lua init function has
	 * run, and while they are 0 getKeyboardSize reports 0 for both sizes.
	 */
	private static double actualHeight = 0;
	private static double actualWidth = 0;

	/**
	 * Registry reference to a Lua listener; it starts as REFNIL and onExiting releases it and
	 * resets it to REFNIL.
	 */
	private int fListener;

	/**
	 * Constructor
	 */
	public LuaLoader() {
		fListener = CoronaLua.REFNIL;
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 *
	 * @param L The Lua state of the Corona app that was launched.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new getBatteryLevel(),
				new getBatteryState(),
				new getTotalSpace(),
				new getTotalFreeSpace(),
				new getNetworkStatus(),
				new getPlatform(),
				new isHeadsetPluggedIn(),
				new getMaxTextureMemoryUnits(),
				new getMaxTextureMemorySize(),
				new isMuted(),
				new isMusicPlaying(),
				new isBluetoothEnabled(),
				new getKeyboardSize(),
				new getSettingFontSize(),
				new getColorMode(),
				new getMemoryStats(),
				new getTimeZone(),
				new getAppSetId()
		};

		// Argument 1 is the library name that require passes in; register builds a table of that
		// name from the functions above and leaves it on the stack for the return.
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
     * Resolves a host name as a reachability probe; a failed lookup throws and yields false,
     * otherwise the method returns true. The lookup may go to the network, so its time depends on
     * DNS.
     */
    public boolean isInternetAvailable(){
        boolean isOnline = false;
        String checkURL = "google.com";
        try{
            InetAddress inetAddress = InetAddress.getByName(checkURL);
            isOnline = inetAddress.equals("");
        }catch (Exception e) {
            return false;
        }
        return !isOnline;
    }

	private class getAppSetId implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getAppSetId";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( L );
			// The listener at argument 1 is stored in the registry so it survives until the task
			// completes; it is released after its single dispatch, so each call delivers at most
			// one event.
			final int listener = CoronaLua.newRef( L, 1 );
			AppSetIdClient appSetIdClient = AppSet.getClient(CoronaEnvironment.getApplicationContext());
			Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();
			// Only success is handled here; the callback copies the id and scope into finals and
			// hands the Lua work to the dispatcher, so the Lua state is touched on the Corona
			// runtime's own thread.
			task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
				@Override
				public void onSuccess(AppSetIdInfo info) {
					final int scope = info.getScope();
					final String id = info.getId();
					dispatcher.send( new CoronaRuntimeTask() {
						public void executeUsing( CoronaRuntime runtime ) {
							LuaState L = runtime.getLuaState();
							// The event table gets the fields name, id and scope before it is
							// passed to the stored listener.
							CoronaLua.newEvent( L, EVENT_NAME );
							L.pushString(id);
							L.setField(-2, "id");
							L.pushInteger(scope);
							L.setField(-2, "scope");
							try {
								CoronaLua.dispatchEvent( L, listener, 0 );
							}
							catch( Exception ex ) {
								ex.printStackTrace();
							}
							// Deleted after dispatch, even when the listener threw, because the
							// reference is used only once.
							CoronaLua.deleteRef( L, listener );
						}
					});
				}
			});
			return 0;
		}
	}

	private class getTimeZone implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getTimeZone";
		}

		@Override
		public int invoke(LuaState L) {
			// Returns three strings: the zone ID, the short name and the long name.
			Calendar calendar = Calendar.getInstance();
			TimeZone tz = calendar.getTimeZone();

			String timeZoneID = tz.getID();
			// The daylight-saving form of the name is used only while daylight time is in effect.
			boolean daylight = tz.inDaylightTime(calendar.getTime());
			String timeZoneDisplayName = tz.getDisplayName(daylight, TimeZone.SHORT);
			String timeZoneLongDisplayName = tz.getDisplayName(daylight, TimeZone.LONG);

			L.pushString(timeZoneID);
			L.pushString(timeZoneDisplayName);
			L.pushString(timeZoneLongDisplayName);

			return 3;
		}
	}
	
	private class getMemoryStats implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getMemoryStats";
		}

		@Override
		public int invoke(LuaState L) {

			// Get app's memory usage
			long runtimeMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

			// declare total memory
			long totalMemory = Runtime.getRuntime().totalMemory();

			// declare free memory
			long freeMemory = Runtime.getRuntime().freeMemory();

			L.pushNumber(runtimeMemory);
			L.pushNumber(totalMemory);
			L.pushNumber(freeMemory);

			return 3;
		}
	}
	
	private class getColorMode implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getColorMode";
		}

		@Override
		public int invoke(LuaState L) {

			Configuration config = CoronaEnvironment.getCoronaActivity().getResources().getConfiguration();

			// uiMode packs several flags, so only the night bits are compared; both "night no" and
			// "undefined" report "light".
			if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
				L.pushString("dark");
			} else {
				L.pushString("light");
			}
			return 1;
		}
	}

	private class getKeyboardSize implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getKeyboardSize";
		}

		@Override
		public int invoke(LuaState L) {

			Rect r = new Rect();
			View view = CoronaEnvironment.getCoronaActivity().getWindow().getDecorView().getRootView();
			view.getWindowVisibleDisplayFrame(r);

			Display display = CoronaEnvironment.getCoronaActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			final int screenHeight = dm.heightPixels;
			final int screenWidth = dm.widthPixels;

			view = CoronaEnvironment.getCoronaActivity().getWindow().getDecorView();

			Rect visibleBounds = new Rect();
			view.getWindowVisibleDisplayFrame(visibleBounds);

			// The keyboard size is the part of the screen outside the visible frame: with a 2000
			// px tall screen and a visible frame 1200 px tall it is 800 px.
			double keyboardHeight = screenHeight - (visibleBounds.bottom - visibleBounds.top);
			double keyboardWidth = screenWidth - (visibleBounds.right - visibleBounds.left);

			// SCALE
			keyWidth = (actualWidth / screenWidth) * keyboardWidth;
			keyHeight = (actualHeight / screenHeight) * keyboardHeight;

			//SET RETURN VALUE
			L.pushNumber(keyWidth);
			L.pushNumber(keyHeight);
			
			return 2;
		}
	}
	
	private class getSettingFontSize implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getSettingFontSize";
		}

		@Override
		public int invoke(LuaState L) {
			// fontScale is the user's text size setting as a multiplier, 1.0 being the default
			// size.
			L.pushNumber(CoronaEnvironment.getCoronaActivity().getResources().getConfiguration().fontScale);
			return 1;
		}
	}
	
	private class isBluetoothEnabled implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isBluetoothEnabled";
		}

		@Override
		public int invoke(LuaState L) {
			// getDefaultAdapter returns null on devices without Bluetooth, which is reported as
			// disabled.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				L.pushBoolean(true);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}
	
	private class isMusicPlaying implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isMusicPlaying";
		}

		@Override
		public int invoke(LuaState L) {
			AudioManager manager = (AudioManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			L.pushBoolean(manager.isMusicActive());
			return 1;
		}
	}
	
	private class isHeadsetPluggedIn implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isHeadsetPluggedIn";
		}

		@Override
		public int invoke(LuaState L) {
			AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			L.pushBoolean(audioManager.isWiredHeadsetOn());
			return 1;
		}
	}

	private class getMaxTextureMemoryUnits implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getMaxTextureMemoryUnits";
		}

		@Override
		public int invoke(LuaState L) {
			// glGetIntegerv writes its result into an array, so a one-element array receives the
			// value that is pushed.
			int[] v = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, v, 0);
			L.pushInteger(v[0]);
			return 1;
		}
	}
	
	private class getMaxTextureMemorySize implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getMaxTextureMemorySize";
		}

		@Override
		public int invoke(LuaState L) {
			int[] v = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, v, 0);
			L.pushInteger(v[0]);
			return 1;
		}
	}
	                
	private class isMuted implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isMuted";
		}

		@Override
		public int invoke(LuaState L) {
			// Always reports false; nothing is queried.
			L.pushBoolean(false);
			return 1;
		}
	}

	private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
			// Initalizes plugin by getting actual content height / width, needed for getKeyboardSize()
			
			L.getGlobal( "display" );
			L.pushString( "actualContentHeight" );
			L.getTable( -2 ); // the value, display.actualContentHeight
			LuaLoader.actualHeight = L.toNumber( -1 );

			L.getGlobal( "display" );
			L.pushString( "actualContentWidth" );
			L.getTable( -2 ); // the value, display.actualContentWidth
			LuaLoader.actualWidth = L.toNumber( -1 );

            return 0;
        }
    }
	
	private class getPlatform implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getPlatform";
		}

		@Override
		public int invoke(LuaState L) {
			L.pushString("android");
			return 1;
		}
	}

	private class getNetworkStatus implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getNetworkStatus";
		}

		@Override
		public int invoke(LuaState L) {
			String networkStatus = "";
			ConnectivityManager connManager = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			// Wi-Fi or mobile is reported only when the network is connected and the lookup
			// succeeds; a connected network of any other type leaves the empty string.
			if(networkInfo != null && networkInfo.isConnected() && isInternetAvailable()){
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkStatus = "wifi";
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && isInternetAvailable()) {
					networkStatus = "celluar";
				}
			}else{
				networkStatus = "no internet";
			}

			L.pushString(networkStatus);
			return 1;
		}
	}

	private class getTotalFreeSpace implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getTotalFreeSpace";
        }

        @Override
        public int invoke(LuaState L) {
			// Measures the internal data partition rather than external storage.
			File pathDir = Environment.getDataDirectory();
			StatFs statFs = new StatFs(pathDir.getPath());
			long availableBlocks = statFs.getAvailableBlocks();
			long blockSize = statFs.getBlockSize();
			// Bytes are turned into whole megabytes by integer division: 4096-byte blocks times
			// 262144 available blocks is 1073741824 bytes, which gives 1024.
			long free = (blockSize * availableBlocks) / (1024 * 1024);
			L.pushNumber(free);
			return 1;
        }
    }
	
	private class getTotalSpace implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getTotalSpace";
        }

        @Override
        public int invoke(LuaState L) {
			File pathDir = Environment.getDataDirectory();
			StatFs statFs = new StatFs(pathDir.getPath());
			long blockCount = statFs.getBlockCount();
			long blockSize = statFs.getBlockSize();
			long total = (blockSize * blockCount) / (1024 * 1024);
			L.pushNumber(total);
			return 1;
        }
    }
	
	private class getBatteryState implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getBatteryState";
        }

        @Override
        public int invoke(LuaState L) {

			// Passing a null receiver registers nothing; the call returns the sticky battery
			// broadcast, which holds the latest status and level.
			Intent batteryStatus=CoronaEnvironment.getApplicationContext().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			//POSSIBLE RETURNS
			//BATTERY_STATUS_CHARGING = charging
			//BATTERY_STATUS_FULL = full
			//anything else = unplugged
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
			// A missing status extra defaults to -1 and, like discharging or not charging, falls
			// through to "unplugged".
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				L.pushString("charging");
			} 
			else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				L.pushString("full");
			} else {
				L.pushString("unplugged");
			}
			return 1;
        }
    }
	
	private class getBatteryLevel implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getBatteryLevel";
        }

        @Override
        public int invoke(LuaState L) {
			Intent batteryStatus=CoronaEnvironment.getApplicationContext().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            float batteryLevel = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            float batteryScale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
            // Level is divided by scale to get a fraction and then multiplied by 100: a level of
            // 45 on a scale of 100 gives 45.0, and the floats keep the division from truncating.
            double batteryFinal = (batteryLevel/batteryScale) * 100.0;
			L.pushNumber(batteryFinal);
			return 1;
        }
    }

}
