/*
 * Tests the moreInfo plugin's device queries against the phone Start.phone sets up and the shadows
 * each test changes: keyboard size, battery, storage, network, audio, Bluetooth, font scale, color
 * mode, memory, time zone and the app set id. Each test starts its own app, and settings that must
 * hold from the start, such as font scale and time zone, are applied before startApp.
 */
package plugin.moreInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.TimeZone;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (another instrumentation), so that the keyboard shadow is the one its views get.
@Config(shadows = MoreInfoTest.ShadowKeyboard.class, instrumentedPackages = "plugin.moreInfo")
public class MoreInfoTest {
	/**
	 * The test application, whose system services and broadcasts the tests change.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void startApp() {
		Lua.start();
		Lua.run("moreInfo = require 'plugin.moreInfo'");
	}

	/**
	 * Calls a moreInfo function with no arguments and returns its results joined by spaces.
	 */
	private String call(String function) {
		return Lua.run("return show(moreInfo." + function + "())");
	}

	/** A keyboard that takes the lower 235 pixels of the 320 x 470 pixel screen. */
	@Implements(ViewGroup.class)
	public static class ShadowKeyboard extends ShadowViewGroup {
		@Implementation
		protected void getWindowVisibleDisplayFrame(Rect frame) {
			// The full frame is filled in first, so the 235 pixels come off the real visible area.
			super.getWindowVisibleDisplayFrame(frame);
			frame.bottom -= 235;
		}
	}

	@Test
	public void keyboardSizeScaledToContent() {
		startApp();
		// An actualContentHeight of 940 on the 470-pixel-high screen makes 2 content units a
		// pixel, so the 235-pixel keyboard reports as 470.
		Lua.run("display.actualContentHeight = 940 moreInfo.init()");
		assertEquals("0 470", call("getKeyboardSize"));
	}

	@Test
	public void battery() {
		startApp();
		// The level is rounded because 45 of 100 may come back as a fraction; Start.phone set 45
		// and charging.
		assertEquals("45 charging", Lua.run("return show(math.floor(moreInfo.getBatteryLevel() + 0.5), moreInfo.getBatteryState())"));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1)
				.putExtra(BatteryManager.EXTRA_SCALE, 4).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		// A level of 1 on a scale of 4 gives 25.
		assertEquals("25 full", Lua.run("return show(moreInfo.getBatteryLevel(), moreInfo.getBatteryState())"));
		// A broadcast with only a discharging status reads as unplugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals("unplugged", call("getBatteryState"));
	}

	@Test
	public void storageInMiB() {
		startApp();
		// Start.phone registered 4194304 blocks of 4096 bytes, 16 GiB or 16384 MiB, with 2621440
		// of them free, 10 GiB or 10240 MiB.
		assertEquals("16384 10240", Lua.run("return show(moreInfo.getTotalSpace(), moreInfo.getTotalFreeSpace())"));
	}

	@Test
	public void networkStatus() {
		startApp();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// google.com resolves to this machine by the test hosts file.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", call("getNetworkStatus"));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("celluar", call("getNetworkStatus"));
		// With no active network the status is no internet.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("no internet", call("getNetworkStatus"));
	}

	@Test
	public void platform() {
		startApp();
		assertEquals("android", call("getPlatform"));
	}

	@Test
	public void audio() {
		startApp();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Headset, music and mute are all off on the default phone.
		assertEquals("false false false", Lua.run("return show(moreInfo.isHeadsetPluggedIn(), moreInfo.isMusicPlaying(), moreInfo.isMuted())"));
		audio.setWiredHeadsetOn(true);
		shadowOf(audio).setIsMusicActive(true);
		// Mute stays false, since only the headset and music were changed.
		assertEquals("true true false", Lua.run("return show(moreInfo.isHeadsetPluggedIn(), moreInfo.isMusicPlaying(), moreInfo.isMuted())"));
	}

	@Test
	public void textureMemory() {
		startApp();
		// Only the types of the two results are checked.
		assertEquals("number number", Lua.run("return show(type(moreInfo.getMaxTextureMemoryUnits()), type(moreInfo.getMaxTextureMemorySize()))"));
	}

	@Test
	public void bluetooth() {
		startApp();
		// Start.phone enabled the adapter; turning it off, or marking Bluetooth unsupported, both
		// read as false.
		assertEquals("true", call("isBluetoothEnabled"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals("false", call("isBluetoothEnabled"));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("false", call("isBluetoothEnabled"));
	}

	@Test
	@Config(qualifiers = "night")
	public void fontSizeAndColorMode() {
		// The font scale is set before the app starts; the night qualifier makes the color mode
		// dark.
		RuntimeEnvironment.setFontScale(1.5f);
		startApp();
		assertEquals("1.5 dark", Lua.run("return show(moreInfo.getSettingFontSize(), moreInfo.getColorMode())"));
	}

	@Test
	@Config(qualifiers = "notnight")
	public void lightMode() {
		startApp();
		assertEquals("light", call("getColorMode"));
	}

	@Test
	public void memoryStats() {
		startApp();
		// Used and free must add up to a positive total.
		assertEquals("true", Lua.run("local used, total, free = moreInfo.getMemoryStats() return tostring(used + free == total and total > 0)"));
	}

	@Test
	public void timeZoneNamesOfTheTimeInEffect() {
		// Japan keeps standard time all year.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		startApp();
		assertEquals("Asia/Tokyo JST Japan Standard Time", call("getTimeZone"));
	}

	@Test
	public void appSetIdKeptOnTheDevice() {
		startApp();
		Lua.run("moreInfo.getAppSetId(record) moreInfo.getAppSetId(record)");
		String event = Lua.run("return events[1]");
		// The id has the form of a UUID, 36 characters of hex digits and dashes, with scope 1.
		assertTrue(event.matches("id=[0-9a-f-]{36} name=moreInfo scope=1"));
		// A second call returns the same id.
		assertEquals(event, Lua.run("return events[2]"));
	}
}
