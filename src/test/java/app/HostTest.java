package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
	@Test
	public void eventsAfterExitReachNoOne() {
		Lua.start();
		Lua.eval("require('plugin.moreInfo').getAppSetId(record)");
		Lua.exit();
		assertEquals("0", Lua.eval("return tostring(#events)"));
	}
}
