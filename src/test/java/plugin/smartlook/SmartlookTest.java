/*
 * Robolectric tests that load the Smartlook plugin into Lua and drive it with scripts run through
 * Lua.run. They check the events passed to the `record` listener, the recording flag, the plugin
 * version and the lines logged under the Smartlook tag.
 */
package plugin.smartlook;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class SmartlookTest {
	/**
	 * Runs before each test: starts Lua and binds the plugin to the global `smartlook` that the
	 * test scripts call.
	 */
	@Before
	public void start() {
		Lua.start();
		Lua.run("smartlook = require 'plugin.smartlook'");
	}

	@Test
	public void init() {
		// The first init has no appKey, so it reports an error event. The second passes key-1 with
		// fpsRate 5.7, and the log shows it set up at 5 fps.
		Lua.run("smartlook.init({listener = record}) smartlook.init({listener = record, appKey = 'key-1', fpsRate = 5.7})");
		assertEquals("data={\"message\":\"smartlook init failed: args missing\"} isError=true name=pluginsmartlookevent phase=init "
				+ "data={\"message\":\"success\"} isError=false name=pluginsmartlookevent phase=init",
				Lua.run("return show(events[1], events[2])"));
		assertEquals("setup with key key-1, 5 fps\n", Lua.log("Smartlook"));
	}

	@Test
	public void recording() {
		Lua.run("smartlook.init({appKey = 'key-2'})");
		// After startRecording the flag reads true, and after stopRecording it reads false, so
		// show gives "true false".
		assertEquals("true false", Lua.run("smartlook.startRecording() local on = smartlook.isRecording()"
				+ " smartlook.stopRecording() return show(on, smartlook.isRecording())"));
	}

	@Test
	public void eventsUserAndVersion() {
		assertEquals("1.00.01", Lua.run("smartlook.setUserID('u1') smartlook.logEvent({eventName = 'open'})"
				+ " smartlook.logEvent({eventName = 'buy', params = '{\"item\": \"gems\"}'})"
				+ " smartlook.logEvent({eventName = 'bad', params = '{item'}) return smartlook.getPluginVersion()"));
		// Each event line carries the user set before it. The event with malformed params '{item'
		// leaves no line.
		assertEquals("user u1\nevent open user u1\nevent buy {\"item\":\"gems\"} user u1\n", Lua.log("Smartlook"));
	}
}
