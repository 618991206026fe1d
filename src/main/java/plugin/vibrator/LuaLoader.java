package plugin.vibrator;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the vibrator plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction {
	/** Creates a new Lua interface to this plugin. */
	@SuppressWarnings("WeakerAccess")
	public LuaLoader() {
	}

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new HasVibratorWrapper(),
            new VibrateWrapper(),
            new CancelWrapper(),
            new NewHapticWrapper(),
        };
        // require() passes the module name as argument 1, and the library is registered under that
        // name.
        String libName = L.toString( 1 );
        L.register( libName, luaFunctions );

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    @SuppressWarnings("unused")
    private class HasVibratorWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hasVibrator";
        }

        @Override
        public int invoke(LuaState L) {
            return hasVibrator(L);
        }
    }

    @SuppressWarnings("unused")
    private class VibrateWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "vibrate";
        }

        @Override
        public int invoke(LuaState L) {
            return vibrate(L);
        }
    }

    @SuppressWarnings("unused")
    private class CancelWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cancel";
        }

        @Override
        public int invoke(LuaState L) {
            return cancel(L);
        }
    }

    @SuppressWarnings("unused")
    private class NewHapticWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "newHaptic";
        }

        @Override
        public int invoke(LuaState L) {
            return newHaptic(L);
        }
    }

    /** Pushes true to Lua if the device has a vibrator, false otherwise. */
    private int hasVibrator(LuaState L) {
        // Without an activity nothing is pushed, so Lua receives no value rather than false.
        if (CoronaEnvironment.getCoronaActivity() == null) {
            return 0;
        }
        Vibrator v = (Vibrator)CoronaEnvironment.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            L.pushBoolean(false);
        }
        else {
            L.pushBoolean(v.hasVibrator());
        }
        return 1;
    }
    
	/**
	 * Vibrates the device.
	 * @param L Reference to the Lua state.
	 *          <p>
	 *          Parameter #1: Can be a number or an array of numbers.
	 *          <p>
	 *          If given 1 number, then the device will vibrate for the given number of milliseconds.
	 *          <p>
	 *          If given an array of numbers, then each number will represent a vibration in milliseconds.
	 *          Index #1 must be for a vibration time, index #2 is for a sleep time, index #3 is for a vibration
	 *          time again, and so forth.
	 *          <p>
	 *          Parameter #2 (Optional): Defines the array index to loop back to. The pattern loops until
	 *          cancel() is called. If omitted, the vibration array is not looped.
	 *          <p>
	 *          Ignored if parameter #1 is a number.
	 * @return Returns 0.
	 */
	private int vibrate(LuaState L)
	{
		if (CoronaEnvironment.getCoronaActivity() == null) {
			return 0;
		}

		// Get the vibrator APIs for this device.
		Vibrator v = (Vibrator)CoronaEnvironment.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		// No vibrator service means the call is a silent no-op.
		if (v == null) {
			return 0;
		}
		
		// Vibrate the device accordingly.
		if (L.isNumber(1)){
			// Vibrate the device for the given number of milliseconds.
            v.vibrate(VibrationEffect.createOneShot(L.checkInteger(1), VibrationEffect.DEFAULT_AMPLITUDE));
        }
		else if (L.isTable(1)) {
			// Fetch the vibration/sleep sequence pattern.
			// When comparing arrays, indexes start at 0. (Index #1 in Lua is actually 0 in Java.)
            long[] pattern = L.checkJavaObject(1, long[].class);
			
			// Validate the parameter array. It must contain at least 1 vibration pair.
			if (pattern.length <= 0 || (pattern.length) % 2 != 0) {
				// The pattern must be non-empty with an even length. {100, 200} is accepted, while
				// {} or {100, 200, 300} returns without vibrating.
				return 0;
			}
			
			// Fetch the repeat index argument.
            int repeatIndex = -1;
            // Without argument 2, repeatIndex stays -1 and the pattern plays once.
            if(L.isNumber(2)){
				// Use the given index. 
				repeatIndex = L.checkInteger(2);
				if (repeatIndex < 0) {
					// Negative Lua indexes are treated as index 0.
					repeatIndex = 0;
				}

				// Since we're converting Lua indexes to Java, subtract the repeat index by 1 if above 0.
				if (repeatIndex > 0) {
					// Converts the 1-based Lua index to 0-based. Lua 3 becomes 2, while Lua 1 and
					// Lua 0 both become 0.
					repeatIndex = repeatIndex - 1;
				}

				// Index may not go past the start of the last vibration/sleep pair.
				if (repeatIndex > pattern.length - 2) {
					// Clamps the index to the last pair's start. With a 4-element pattern, Lua
					// index 10 becomes 9 and is then clamped to 2.
					repeatIndex = pattern.length - 2;
				}
			}

            // Convert the given arguments to a VibrationEffect then use it to vibrate the device.
            // Even indexes vibrate and odd indexes sleep, so the pattern starts with a vibration.
            int[] amplitudes = new int[pattern.length];
            for (int i = 0; i < amplitudes.length; i += 2) {
                amplitudes[i] = VibrationEffect.DEFAULT_AMPLITUDE;
            }
            VibrationEffect pat = VibrationEffect.createWaveform(pattern, amplitudes, repeatIndex);
            // A pattern with repeatIndex >= 0 keeps looping until cancel() is called.
            v.vibrate(pat);
        }
		
		// Returning 0 indicates that this Lua API function doesn't return any values.
		return 0;
	}

	/**
	 * Cancels any current vibration.
	 * @param L Reference to the Lua state. Should be empty.
	 * @return Returns 0.
	 */
	private int cancel(LuaState L) {
		// Without an activity, cancel does nothing and any vibration already running continues.
		if (CoronaEnvironment.getCoronaActivity() == null) {
			return 0;
		}

		// Fetch the vibrator APIs for this device.
		Vibrator v = (Vibrator)CoronaEnvironment.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (v == null) {
            return 0;
        }

		// Cancel any vibrating.
        v.cancel();

		// Returning 0 indicates that this function doesn't return any values to Lua.
		return 0;
	}

    /**
     * Not supported on Android; only logs a message.
     * @param L Reference to the Lua state.
     * @return Returns 0.
     */
    private int newHaptic(LuaState L) {
        // Currently ignoring "newHaptic()" calls on Android. The app will just silently fail if accessed.
        Log.d("plugin.vibrator", "vibrator.newHaptic() is not supported on Android.");

        // Return 0 to indicate this function doesn't return anything to Lua.
        return 0;
    }
}
