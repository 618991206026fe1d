/*
 * Tests the Mixpanel plugin by what it logs under the Mixpanel tag: tracked events with their
 * properties and distinct id, people profile updates, the revenue checks, and opting out and back
 * in.
 */
package plugin.mixpanel;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class MixpanelTest {
	@Before
	public void start() {
		Lua.start();
		Lua.run("mixpanel = require 'plugin.mixpanel'");
	}

	@Test
	public void eventsCarryTheUserAndSuperProperties() {
		Lua.run("mixpanel.init({appID = 'app', projectToken = 'token-a', listener = record})"
				+ " mixpanel.setUserID('u1') mixpanel.logEvent({eventName = 'open'})"
				+ " mixpanel.setUserSuperProperty('u1', '{\"version\": \"2\"}')"
				+ " mixpanel.logEvent({eventName = 'play', params = '{\"level\": 3}'})"
				+ " mixpanel.logEvent({eventName = 'broken', params = '{level'})"
				+ " mixpanel.logEvent({eventName = 'shop', userID = 'u2'})");
		// The super property set after open joins later events ahead of their own params; broken,
		// whose params are not valid JSON, is not tracked; a userID on the event replaces the
		// distinct id for that event only.
		assertEquals("track open {} distinct_id u1 token token-a\n"
				+ "track play {\"version\":\"2\",\"level\":3} distinct_id u1 token token-a\n"
				+ "track shop {\"version\":\"2\"} distinct_id u2 token token-a\n", Lua.log("Mixpanel"));
	}

	@Test
	public void peopleProfile() {
		Lua.run("mixpanel.init({appID = 'app', projectToken = 'token-b'})"
				+ " mixpanel.setUserProperty('u3', '{\"plan\": \"gold\"}')"
				+ " mixpanel.incrementUserProperty('u3', 'coins', 5) mixpanel.incrementUserProperty('u3', 'coins', 2.5)");
		// Each update logs the whole profile; increments add up, 5 then 2.5 giving 7.5.
		assertEquals("profile of u3 {\"plan\":\"gold\"}\nprofile of u3 {\"plan\":\"gold\",\"coins\":5}\n"
				+ "profile of u3 {\"plan\":\"gold\",\"coins\":7.5}\n", Lua.log("Mixpanel"));
	}

	@Test
	public void logRevenueChecksTheFieldsAndForwardsNothing() {
		Lua.run("mixpanel.init({appID = 'app', projectToken = 'token-c'})");
		// The full revenue call succeeds and the one with only price 'free' raises; the
		// parentheses keep only the second pcall's status.
		assertEquals("true false", Lua.run("return show(pcall(mixpanel.logRevenue, {identifier = 'gems', price = '1.99',"
				+ " purchaseData = 'data', purchaseSignature = 'sig'}), (pcall(mixpanel.logRevenue, {price = 'free'})))"));
		// Neither revenue call logs anything.
		assertEquals("", Lua.log("Mixpanel"));
	}

	@Test
	public void optOutStopsTrackingUntilOptIn() {
		Lua.run("mixpanel.init({appID = 'app', projectToken = 'token-d'}) mixpanel.disableSDKCollection()"
				+ " mixpanel.logEvent({eventName = 'hidden'}) mixpanel.enableSDKCollection('u5')"
				+ " mixpanel.logEvent({eventName = 'seen'})");
		// An event sent while opted out is logged as not tracked; enableSDKCollection with u5
		// makes u5 the distinct id.
		assertEquals("not tracked, opted out: hidden\ntrack seen {} distinct_id u5 token token-d\n", Lua.log("Mixpanel"));
	}
}
