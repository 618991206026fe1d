/*
 * Tests the Singular plugin: init with a launch intent that carries a link, events and revenue
 * logged under the Singular tag with the user and global properties, the checks on revenue calls,
 * stopping tracking, and calls that only print. Each test starts its own app with the intent it
 * needs.
 */
package plugin.singular;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class SingularTest {
	/**
	 * Starts the app with the given launch intent and loads the plugin as the global singular.
	 */
	private void start(Intent intent) {
		Lua.start(intent);
		Lua.run("singular = require 'plugin.singular'");
	}

	private void startAndInit() {
		start(new Intent(Intent.ACTION_MAIN));
		// A full init with appKey and secret, which the later tests rely on.
		Lua.run("singular.init({listener = record, debug = true, appKey = 'key-1', secret = 'secret-1'})");
	}

	@Test
	public void initResolvesTheLaunchLink() {
		// The launch intent carries a link whose _p parameter becomes the passthrough.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop?_p=promo")));
		// Without secret, init fails with args missing.
		Lua.run("singular.init({listener = record, appKey = 'key-1'})");
		Lua.run("singular.init({listener = record, appKey = 'key-1', secret = 'secret-1'})");
		// After the successful init, the launch link arrives as a non-deferred deepLinkData event,
		// with its slashes escaped by the JSON.
		assertEquals("data={\"message\":\"singular init failed: args missing\"} isError=true name=pluginsingularevent phase=init\n"
				+ "data={\"message\":\"success\"} isError=false name=pluginsingularevent phase=init\n"
				+ "data={\"deeplink\":\"myapp:\\/\\/shop?_p=promo\",\"passthrough\":\"promo\",\"isDeferred\":false} isError=false"
				+ " name=pluginsingularevent phase=deepLinkData", Lua.run("return table.concat(events, '\\n')"));
	}

	@Test
	public void eventsAndRevenueAreRecordedWithTheUser() {
		startAndInit();
		// setGlobalProperty with an empty key returns false.
		assertEquals("true false 1.00.00", Lua.run("singular.setUserID('u1') return show("
				+ "singular.setGlobalProperty('shop', 'main'), singular.setGlobalProperty('', 'none'), singular.getPluginVersion())"));
		Lua.run("singular.logEvent({eventName = 'open'}) singular.logEvent({eventName = 'play', params = '{\"level\": 3}'})"
				+ " singular.logAdRevenue({platformName = 'AdMob', currency = 'USD', revenue = 0.5, adUnitID = 'unit-1'})"
				+ " singular.logAdRevenue({platformName = 'AdMob', currency = 'USD', revenue = 0})"
				+ " singular.logCustomRevenue({currency = 'USD', revenue = 2, sku = 'gems', productName = 'Gems'})"
				+ " singular.logCustomRevenue({currency = 'USD', revenue = 2})"
				+ " singular.logRevenueManual({currency = 'EUR', purchaseName = 'Coins', sku = 'coins', category = 'iap', price = 3})");
		// Every logged line ends with the user and the one global property that was set.
		String user = " user u1 global {shop=main}\n";
		// The ad revenue of 0 and the custom revenue without sku and product name log nothing;
		// missing ad fields show as empty, and custom revenue takes quantity 1 with its revenue as
		// the price.
		assertEquals("init with key key-1\nevent open" + user + "event play {\"level\":3}" + user
				+ "ad revenue {ad_currency=USD, ad_mediation_platform=, ad_placement_name=, ad_platform=AdMob, ad_revenue=0.5,"
				+ " ad_type=, ad_unit_id=unit-1, ad_unit_name=, impression_id=}" + user
				+ "revenue 2.0 USD sku gems name Gems category  quantity 1 price 2.0" + user
				+ "revenue 3.0 EUR sku coins name Coins category iap quantity 1 price 3.0" + user, Lua.log("Singular"));
	}

	@Test
	public void revenueManualNeedsEveryField() {
		startAndInit();
		// Manual revenue with only currency and price raises.
		assertEquals("false", Lua.run("return tostring(pcall(singular.logRevenueManual, {currency = 'EUR', price = 3}))"));
	}

	@Test
	public void stopAllTracking() {
		startAndInit();
		assertEquals("false true", Lua.run("local before = singular.isTrackingStopped() singular.stopAllTracking()"
				+ " singular.logEvent({eventName = 'late'}) return show(before, singular.isTrackingStopped())"));
		// Skips the init line; an event sent after stopAllTracking is logged as not recorded.
		assertEquals("not recorded, tracking is stopped: event late\n", Lua.log("Singular").split("\n", 2)[1]);
	}

	@Test
	public void logRevenueAndLaunchArgsOnlyPrint() {
		startAndInit();
		Lua.run("singular.logRevenue() singular.getLaunchArgs()");
		// Removes everything through the init line, leaving the two calls that only print.
		assertEquals("singular logRevenue called\nsingular getLaunchArgs called\n",
				Lua.log("CoronaSingular").replaceAll("(?s).*init was called\n", ""));
	}
}
