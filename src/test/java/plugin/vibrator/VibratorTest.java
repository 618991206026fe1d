/*
 * Robolectric tests that call the vibrator plugin from Lua and read back, through Robolectric's
 * ShadowVibrator, what reached Android's Vibrator service. They cover the hasVibrator answer,
 * one-shot durations, patterns with their repeat index, cancel, and the log line for the
 * unsupported newHaptic.
 */
package plugin.vibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class VibratorTest {
	/**
	 * Shadow of the application's Vibrator service, taken in start so each test can read what the
	 * plugin's calls reached.
	 */
	private ShadowVibrator vibrator;

	@Before
	public void start() {
		Lua.start();
		Lua.run("vibrator = require 'plugin.vibrator'");
		vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void hasVibrator() {
		assertEquals("true", Lua.run("return tostring(vibrator.hasVibrator())"));
		// Turning the shadow's vibrator off changes the plugin's answer, so that answer comes from
		// the system service.
		vibrator.setHasVibrator(false);
		assertEquals("false", Lua.run("return tostring(vibrator.hasVibrator())"));
	}

	@Test
	public void vibrateOneShot() {
		Lua.run("vibrator.vibrate(300)");
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());
	}

	@Test
	public void vibratePattern() {
		Lua.run("vibrator.vibrate({})");
		Lua.run("vibrator.vibrate({100, 200, 300})");
		// Neither an empty pattern nor one of odd length, here three values, starts a vibration.
		assertFalse(vibrator.isVibrating());
		Lua.run("vibrator.vibrate({100, 200, 300, 400})");
		assertArrayEquals(new long[] {100, 200, 300, 400}, vibrator.getPattern());
		// The first of each pair vibrates, the second is still.
		List<StepSegment> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
		assertTrue(segments.get(0).getAmplitude() != 0 && segments.get(1).getAmplitude() == 0);
		// With no second argument the pattern plays once, which is repeat -1.
		assertEquals(-1, vibrator.getRepeat());
		Lua.run("vibrator.vibrate({100, 200, 300, 400}, 10)");
		// The Lua repeat value is kept inside the pattern: 10 on four values gives index 2, 2
		// gives index 1, and -3 on two values gives index 0.
		assertEquals(2, vibrator.getRepeat());
		Lua.run("vibrator.vibrate({100, 200, 300, 400}, 2)");
		assertEquals(1, vibrator.getRepeat());
		Lua.run("vibrator.vibrate({100, 200}, -3)");
		assertEquals(0, vibrator.getRepeat());
	}

	@Test
	public void cancel() {
		Lua.run("vibrator.vibrate(1000)");
		Lua.run("vibrator.cancel()");
		assertFalse(vibrator.isVibrating());
		// The one-second vibration is stopped and marked cancelled, not just left to run out.
		assertTrue(vibrator.isCancelled());
	}

	@Test
	public void newHapticIsNotSupported() {
		Lua.run("vibrator.newHaptic()");
		// The plugin does nothing on Android but log this message under the tag plugin.vibrator.
		assertEquals("vibrator.newHaptic() is not supported on Android.",
				ShadowLog.getLogsForTag("plugin.vibrator").get(0).msg);
	}
}
