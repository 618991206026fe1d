/*
 * Tests the Bugsnag plugin from Lua: init with a user table, the user, metadata and breadcrumb
 * calls, and a test crash, each checked against what the plugin logs under the Bugsnag tag. Each
 * test starts a fresh app and loads the plugin as the global bugsnag.
 */
package plugin.bugsnag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class BugsnagTest {
	@Before
	public void start() {
		Lua.start();
		Lua.run("bugsnag = require 'plugin.bugsnag'");
	}

	@Test
	public void initSetsTheUserOnlyWhenAllThreeAreStrings() {
		// A number name is taken as text, as Lua turns numbers into strings where one is wanted,
		// so the second call logs 7; the third, with no name, logs a null user.
		Lua.run("bugsnag.init(record, {id = 'u1', email = 'ann@example.com', name = 'Ann'})");
		Lua.run("bugsnag.init(record, {id = 'u2', email = 'bob@example.com', name = 7})");
		Lua.run("bugsnag.init(record, {id = 'u3', email = 'cy@example.com'})");
		assertEquals("started, user [u1, ann@example.com, Ann]\nstarted, user [u2, bob@example.com, 7]\n"
				+ "started, user null\n", Lua.log("Bugsnag"));
	}

	@Test
	public void crashReportsUserMetadataAndBreadcrumbsAndTheAppGoesOn() {
		Lua.run("bugsnag.init(record, {})");
		// The crash is reported without raising an error into Lua, so the chunk reaches its
		// return.
		String after = Lua.run("bugsnag.setUser({id = 'u4', email = 'dee@example.com', name = 'Dee'})"
				+ " bugsnag.addMetadata({key = 'level', value = '3'})"
				+ " bugsnag.addMetadata({section = 'shop', key = 'item', value = 'gems'})"
				+ " bugsnag.leaveBreadcrumb('opened the shop') bugsnag.crash() return 'running'");
		assertEquals("running", after);
		// Metadata added without a section is logged under status.
		assertTrue(Lua.log("Bugsnag").endsWith("report: java.lang.RuntimeException: Test error; user [u4, dee@example.com, Dee];"
				+ " metadata {shop={item=gems}, status={level=3}}; breadcrumbs [opened the shop]\n"));
	}

	@Test
	public void breadcrumbMustBeAString() {
		assertEquals("false bad argument #1 (string expected, got table)",
				Lua.run("local ok, err = pcall(bugsnag.leaveBreadcrumb, {}) return show(ok, err:match('bad argument.*'))"));
	}
}
