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

local function listener(event)
	print("event", event.name, event.phase, event.isError, event.data or event.message)
end

local bugsnag = require "plugin.bugsnag"
bugsnag.init(listener, {id = "user-1", email = "ann@example.com", name = "Ann"})
bugsnag.addMetadata({key = "level", value = "3"})
bugsnag.leaveBreadcrumb("opened the shop")
bugsnag.crash()

local bytebrew = require "plugin.bytebrew"
bytebrew.init({listener = listener, gameID = "game-1", gameKey = "key-1"})
bytebrew.logEvent({eventName = "levelUp", eventData = "level=2"})

local mixpanel = require "plugin.mixpanel"
mixpanel.init({appID = "app-1", projectToken = "token-1", listener = listener})
mixpanel.setUserID("user-1")
mixpanel.setUserSuperProperty("user-1", '{"version": "1.0"}')
mixpanel.incrementUserProperty("user-1", "coins", 10)
mixpanel.logEvent({eventName = "shopOpened", params = '{"shop": "main"}'})

local singular = require "plugin.singular"
singular.init({listener = listener, appKey = "key-1", secret = "secret-1"})
singular.setUserID("user-1")
singular.logEvent({eventName = "tutorialDone", params = '{"step": 5}'})
singular.logCustomRevenue({currency = "USD", revenue = 1.99, sku = "gems_100"})
print("singular.getPluginVersion", singular.getPluginVersion(), singular.isTrackingStopped())

local smartlook = require "plugin.smartlook"
smartlook.init({listener = listener, appKey = "key-1", fpsRate = 2})
smartlook.startRecording()
smartlook.logEvent({eventName = "shopOpened"})
print("smartlook.isRecording", smartlook.isRecording(), smartlook.getPluginVersion())

local google_ump = require "plugin.google_ump"
google_ump.init({listener = listener, debug = false})
print("google_ump.canRequestAds", google_ump.canRequestAds())

local revenuecat = require "plugin.revenuecat"
revenuecat.init({listener = listener, appKey = "key-1", userID = "user-1"})
revenuecat.setUserID("user-2")
revenuecat.syncPurchases()
print("revenuecat.getPluginVersion", revenuecat.getPluginVersion())

local firebaseAuth = require "plugin.firebaseAuth"
firebaseAuth.init()
firebaseAuth.createAccount("ann@example.com", "secret-1", function(event)
	print("firebaseAuth.createAccount", event.isError, event.error)
	firebaseAuth.signOut(function()
		print("firebaseAuth.signOut", firebaseAuth.isSignedIn())
		firebaseAuth.signIn("ann@example.com", "secret-1", function(event)
			print("firebaseAuth.signIn", event.isError, firebaseAuth.getEmail(), firebaseAuth.getUID())
		end)
	end)
end)
