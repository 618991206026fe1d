package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the example app: the stand-in CoronaActivity under Robolectric runs main.lua from the app's assets
 * (example/), or the file named by -Dmain=path, with the link of -Dlink=uri in its launch intent; runs the queued tasks until none are left, then exits.
 * It also plays the phone: what a device always has and the plugins read.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Gives Android what a device has: the app's assets, a battery, storage, a Bluetooth adapter. */
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		app.getAssets().addAssetPath(System.getProperty("assets.zip"));
		ShadowLog.stream = System.out;
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// 16 GiB of 4096-byte blocks, 10 GiB of them available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4194304, 2621440, 2621440);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Starts the app with the given launch intent. */
	public static ActivityController<CoronaActivity> start(Intent intent) {
		phone();
		return Robolectric.buildActivity(CoronaActivity.class, intent).setup();
	}

	/** Runs the queued tasks, and those they queue, until none are left. */
	public static void runTasks() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void app() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("link") != null) {
			intent.setData(Uri.parse(System.getProperty("link")));
		}
		if (System.getProperty("main") != null) {
			intent.putExtra("main", System.getProperty("main"));
		}
		ActivityController<CoronaActivity> app = start(intent);
		runTasks();
		app.pause().stop().destroy();
		runTasks();
	}
}
