/*
 * Tests the ByteBrew plugin: init and logEvent report failures to the listener as events with
 * isError=true and the phase of the call, while successful calls are logged under the ByteBrew
 * tag.
 */
package plugin.bytebrew;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class ByteBrewTest {
	@Before
	public void start() {
		Lua.start();
		Lua.run("bytebrew = require 'plugin.bytebrew'");
	}

	@Test
	public void init() {
		// Without gameKey, init fails with an args-missing event and logs nothing.
		Lua.run("bytebrew.init({listener = record, gameID = 'game-1'})");
		Lua.run("bytebrew.init({listener = record, gameID = 'game-1', gameKey = 'key-1'})");
		assertEquals("data={\"message\":\"bytebrew init failed: args missing\"} isError=true name=pluginbytebrewevent phase=init "
				+ "data={\"message\":\"success\"} isError=false name=pluginbytebrewevent phase=init",
				Lua.run("return show(events[1], events[2])"));
		assertEquals("initialised game game-1 (Android)\n", Lua.log("ByteBrew"));
	}

	@Test
	public void logEvent() {
		Lua.run("bytebrew.init({listener = record, gameID = 'game-2', gameKey = 'key-2'})");
		// events[1] is the successful init, so events[2] is the failure of the second logEvent,
		// which lacks eventData; only the first call reaches the log.
		Lua.run("bytebrew.logEvent({eventName = 'levelUp', eventData = 'level=2'}) bytebrew.logEvent({eventName = 'levelUp'})");
		assertEquals("data={\"message\":\"bytebrew logEvent failed: args missing\"} isError=true name=pluginbytebrewevent phase=logEvent",
				Lua.run("return events[2]"));
		assertEquals("initialised game game-2 (Android)\ncustom event levelUp level=2 for game game-2\n", Lua.log("ByteBrew"));
	}
}
