/*
 * Checks that leaving the app drops the runtime's Lua listeners, so an event dispatched afterwards
 * by hand to listener reference 1 never reaches record.
 */
package app;

import static org.junit.Assert.assertEquals;

import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
	@Test
	public void exitReleasesListenersAndLaterEventsReachNoOne() {
		Lua.start();
		// The listener's reference is the first of this runtime: 1.
		Lua.run("require('plugin.bytebrew').init({listener = record})");
		Lua.eval("require('plugin.moreInfo').getAppSetId(record)");
		Lua.exit();
		LuaState L = Lua.state();
		CoronaLua.newEvent(L, "late");
		CoronaLua.dispatchEvent(L, 1, 0);
		// A count of 1 leaves room only for what came before exit; neither getAppSetId's queued
		// result nor the late event may add to it.
		assertEquals("1", Lua.eval("return tostring(#events)"));
	}
}
