/*
 * Tests the RevenueCat plugin: init fails without appKey and otherwise logs its configuration
 * under the Purchases tag, setUserID reports whether the user is new, and syncPurchases and the
 * plugin version are checked.
 */
package plugin.revenuecat;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class RevenueCatTest {
	@Before
	public void start() {
		Lua.start();
		Lua.run("revenuecat = require 'plugin.revenuecat'");
	}

	@Test
	public void init() {
		// The first init lacks appKey and fails; the second configures and logs two lines.
		Lua.run("revenuecat.init({listener = record, userID = 'u1'}) revenuecat.init({listener = record, appKey = 'key-1', userID = 'u1'})");
		assertEquals("data={\"message\":\"revenuecat init failed: args missing\"} isError=true name=pluginrevenuecatevent phase=init "
				+ "data={\"message\":\"revenuecat init success\"} isError=false name=pluginrevenuecatevent phase=init",
				Lua.run("return show(events[1], events[2])"));
		assertEquals("configured with key key-1, user u1, observer mode true\ndevice identifiers collected\n", Lua.log("Purchases"));
	}

	@Test
	public void setUserIDTellsWhetherTheUserIsNew() {
		Lua.run("revenuecat.init({listener = record, appKey = 'key-1', userID = 'u1'})"
				+ " revenuecat.setUserID('u1') revenuecat.setUserID('u2') revenuecat.setUserID('u2')");
		// events[1] is init, so events 2 to 4 are the setUserID calls: same user, new user, then
		// u2 again. The escaped quotes become JSON's quotes in the Lua pattern.
		assertEquals("false true false", Lua.run("local created = {} for i = 2, 4 do"
				+ " created[#created + 1] = events[i]:match('created\\\":\\\"(%a+)') end return table.concat(created, ' ')"));
	}

	@Test
	public void syncPurchasesAndVersion() {
		assertEquals("7.00.00", Lua.run("revenuecat.init({appKey = 'key-1', userID = 'u3'}) revenuecat.syncPurchases()"
				+ " return revenuecat.getPluginVersion()"));
		// Skips the two lines init logs and keeps the rest.
		assertEquals("no purchases to sync for u3\n", Lua.log("Purchases").split("\n", 3)[2]);
	}
}
