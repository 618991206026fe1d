/*
 * Tests the Google UMP consent plugin: each init reports an init event followed by a
 * consent-update event, and canRequestAds follows the consent state through init and reset.
 */
package plugin.google_ump;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class GoogleUmpTest {
	/**
	 * The consent-update event each init delivers after its init event.
	 */
	private static final String UPDATED = "data={\"canInitialiseAds\":true,\"errorMessage\":\"\",\"errorCode\":0} isError=false"
			+ " name=plugingoogle_umpevent phase=onConsentInfoUpdate";

	@Before
	public void start() {
		Lua.start();
		Lua.run("ump = require 'plugin.google_ump'");
	}

	@Test
	public void initGathersConsentOnceAndAdsMayBeRequested() {
		assertEquals("false", Lua.run("return tostring(ump.canRequestAds())"));
		Lua.run("ump.init({listener = record})");
		assertEquals("true", Lua.run("return tostring(ump.canRequestAds())"));
		// A second init finds consent already gathered and reports canInitialiseAds true.
		Lua.run("ump.init({listener = record})");
		assertEquals("data={\"canInitialiseAds\":false,\"message\":\"success\"} isError=false name=plugingoogle_umpevent phase=init\n"
				+ UPDATED + "\ndata={\"canInitialiseAds\":true,\"message\":\"success\"} isError=false name=plugingoogle_umpevent"
				+ " phase=init\n" + UPDATED, Lua.run("return table.concat(events, '\\n')"));
	}

	@Test
	public void resetConsent() {
		Lua.run("ump.init({listener = record})");
		// init delivered two events, so events[3] is resetConsent's; show('', ...) supplies the
		// space between the two results.
		assertEquals("false data={\"message\":\"success\"} isError=false name=plugingoogle_umpevent phase=resetConsent",
				Lua.run("ump.resetConsent() return tostring(ump.canRequestAds())") + Lua.run("return show('', events[3])"));
	}
}
