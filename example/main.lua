-- The example app: requires each plugin and makes a few calls, printing results and events.

local vibrator = require "plugin.vibrator"
print("vibrator.hasVibrator", vibrator.hasVibrator())
vibrator.vibrate(200)
vibrator.vibrate({100, 50, 100, 50}, 1)
vibrator.cancel()
vibrator.newHaptic()

local moreInfo = require "plugin.moreInfo"
moreInfo.init()
print("moreInfo.getPlatform", moreInfo.getPlatform())
print("moreInfo.getBatteryLevel", moreInfo.getBatteryLevel(), moreInfo.getBatteryState())
print("moreInfo.getTotalSpace", moreInfo.getTotalSpace(), moreInfo.getTotalFreeSpace())
print("moreInfo.getNetworkStatus", moreInfo.getNetworkStatus())
print("moreInfo.isBluetoothEnabled", moreInfo.isBluetoothEnabled())
print("moreInfo.getKeyboardSize", moreInfo.getKeyboardSize())
print("moreInfo.getColorMode", moreInfo.getColorMode(), moreInfo.getSettingFontSize())
print("moreInfo.getTimeZone", moreInfo.getTimeZone())
print("moreInfo.getMemoryStats", moreInfo.getMemoryStats())
moreInfo.getAppSetId(function(event)
	print("moreInfo.getAppSetId event", event.name, event.id, event.scope)
end)
