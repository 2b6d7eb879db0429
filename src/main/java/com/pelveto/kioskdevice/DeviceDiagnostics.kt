/*
 * Gathers device and management state for a kiosk app into nested maps of strings, numbers,
 * booleans and nulls. capabilities returns a short report of what the app is allowed to do, while
 * collect adds battery, storage, memory, thermal, network, WebView, lock task, brightness and
 * volume readings. Both resolve the device and profile owner by scanning the active device admins.
 * Every call queries the system services again, so no call order is needed, and the only stored
 * state is the fixed restriction table.
 */
package com.pelveto.kioskdevice

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.webkit.WebView

object DeviceDiagnostics {
    /**
     * The mode strings and the owner lookup repeat collect's management section, so a change to
     * one should be made in the other or the two reports disagree.
     */
    fun capabilities(context: Context): Map<String, Any?> {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val deviceOwnerPackage = findDeviceOwnerPackage(context, devicePolicyManager)
        val profileOwnerPackage = findProfileOwnerPackage(devicePolicyManager)
        // A null owner compares unequal to the package name, so no device owner gives false.
        val isDeviceOwner = deviceOwnerPackage == context.packageName
        // Any exception from the lock task query is reported as false rather than failing the
        // whole report.
        val lockTaskPermitted = runCatching {
            devicePolicyManager.isLockTaskPermitted(context.packageName)
        }.getOrDefault(false)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return mapOf(
            "platform" to "android",
            "apiLevel" to Build.VERSION.SDK_INT,
            "managementMode" to when {
                // Order matters here: this app is checked first, then any other owner. For
                // example, owner "a.b" with own package "c.d" gives other_device_owner.
                isDeviceOwner -> "own_device_owner"
                deviceOwnerPackage != null -> "other_device_owner"
                else -> "none"
            },
            "isDeviceOwner" to isDeviceOwner,
            "isDeviceAdmin" to devicePolicyManager.isAdminActive(ComponentName(context, KioskDeviceAdminReceiver::class.java)),
            "deviceOwnerPackage" to deviceOwnerPackage,
            "profileOwnerPackage" to profileOwnerPackage,
            "platformServices" to platformServices(context),
            "canWriteSettings" to Settings.System.canWrite(context),
            "volumeFixed" to audioManager.isVolumeFixed,
            "lockTaskPermitted" to lockTaskPermitted,
        )
    }

    /**
     * activity may be null, and then windowBrightness is reported as null; every other value comes
     * from system services reachable through context.
     */
    fun collect(context: Context, activity: Activity?): Map<String, Any?> {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deviceOwnerPackage = findDeviceOwnerPackage(context, devicePolicyManager)
        val profileOwnerPackage = findProfileOwnerPackage(devicePolicyManager)
        val isDeviceOwner = deviceOwnerPackage == context.packageName
        val lockTaskPermitted = runCatching {
            devicePolicyManager.isLockTaskPermitted(context.packageName)
        }.getOrDefault(false)
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a registration; it may be null, which the defaults below absorb.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Missing extras fall back to -1 (or 0 for plugged), which later gives a null level,
        // charging false and plugged "none".
        val batteryLevel = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val batteryScale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val batteryState = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Battery temperature is reported in tenths of a degree Celsius
        val temperatureTenths = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
        // The fraction is computed only with a usable level and a positive scale: level 57 over
        // scale 100 gives 0.57, and the clamp caps a level above its scale at 1.
        val batteryFraction = if (batteryLevel >= 0 && batteryScale > 0) {
            (batteryLevel / batteryScale.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
        // Figures are for the data partition only; freeBytes uses availableBytes, the space usable
        // by apps.
        val dataDir = StatFs(Environment.getDataDirectory().absolutePath)
        // getMemoryInfo fills the new MemoryInfo in place, which also returns for use below.
        val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val network = network(context)
        // The current WebView package query needs API 26; older devices and a null result both
        // leave both webView fields null.
        val webViewPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebView.getCurrentWebViewPackage()
        } else {
            null
        }
        // A missing brightness setting throws, which is turned into null.
        val systemBrightness = runCatching {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull()
        // A negative window brightness means the window follows the system level, so it is
        // reported as null.
        val windowBrightness = activity?.window?.attributes?.screenBrightness?.takeUnless { it < 0 }
        val mediaCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val mediaMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val lockTaskMode = when (activityManager.lockTaskModeState) {
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
            ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            else -> "none"
        }
        val restrictions = restrictions(context.getSystemService(Context.USER_SERVICE) as UserManager)
        // temperatureC divides tenths by 10.0, so 312 becomes 31.2; a full battery also counts as
        // charging.
        return mapOf(
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "apiLevel" to Build.VERSION.SDK_INT,
            "device" to mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
            ),
            "platformServices" to platformServices(context),
            "battery" to mapOf(
                "level" to batteryFraction,
                "charging" to (
                    batteryState == BatteryManager.BATTERY_STATUS_CHARGING ||
                        batteryState == BatteryManager.BATTERY_STATUS_FULL
                    ),
                "plugged" to pluggedType(plugged),
                "temperatureC" to temperatureTenths?.div(10.0),
            ),
            "storage" to mapOf(
                "freeBytes" to dataDir.availableBytes,
                "totalBytes" to dataDir.totalBytes,
            ),
            "memory" to mapOf(
                "availBytes" to memory.availMem,
                "totalBytes" to memory.totalMem,
                "lowMemory" to memory.lowMemory,
            ),
            "thermalStatus" to when {
                // The thermal status query needs API 29, so older devices report null.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> thermalStatus(powerManager.currentThermalStatus)
                else -> null
            },
            "uptimeMs" to SystemClock.elapsedRealtime(),
            "network" to network,
            "webView" to mapOf(
                "packageName" to webViewPackage?.packageName,
                "version" to webViewPackage?.versionName,
            ),
            "management" to mapOf(
                "mode" to when {
                    isDeviceOwner -> "own_device_owner"
                    deviceOwnerPackage != null -> "other_device_owner"
                    else -> "none"
                },
                "isDeviceOwner" to isDeviceOwner,
                "deviceOwnerPackage" to deviceOwnerPackage,
                "profileOwnerPackage" to profileOwnerPackage,
                "lockTaskMode" to lockTaskMode,
                "lockTaskPermitted" to lockTaskPermitted,
                "userRestrictions" to restrictions,
            ),
            "display" to mapOf(
                "windowBrightness" to windowBrightness,
                "systemBrightness" to systemBrightness,
                "mediaVolume" to mapOf(
                    "current" to mediaCurrent,
                    "max" to mediaMax,
                ),
            ),
        )
    }

    /**
     * Owners are found by asking about each active admin's package. No admins returns null.
     * distinct avoids asking twice about a package with several admin components, a throwing check
     * counts as false, and the first match wins.
     */
    private fun findDeviceOwnerPackage(
        context: Context,
        devicePolicyManager: DevicePolicyManager,
    ): String? {
        val activeAdmins = devicePolicyManager.activeAdmins ?: return null
        return activeAdmins
            .asSequence()
            .map { it.packageName }
            .distinct()
            .firstOrNull { packageName ->
                runCatching { devicePolicyManager.isDeviceOwnerApp(packageName) }.getOrDefault(false)
            }
    }

    /**
     * Works the same way as the device owner search, but tests each package for profile ownership.
     */
    private fun findProfileOwnerPackage(devicePolicyManager: DevicePolicyManager): String? {
        val activeAdmins = devicePolicyManager.activeAdmins ?: return null
        return activeAdmins
            .asSequence()
            .map { it.packageName }
            .distinct()
            .firstOrNull { packageName ->
                runCatching { devicePolicyManager.isProfileOwnerApp(packageName) }.getOrDefault(false)
            }
    }

    /**
     * Always reports the same two packages under fixed keys, whether or not they are installed.
     */
    private fun platformServices(context: Context): Map<String, Any?> = mapOf(
        "gms" to packageStatus(context, "com.google.android.gms"),
        "playStore" to packageStatus(context, "com.android.vending"),
    )

    /**
     * The not-installed branch returns the same four keys as the installed one, so consumers
     * always see one shape. enabled falls back to false when applicationInfo is null.
     */
    private fun packageStatus(context: Context, packageName: String): Map<String, Any?> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            mapOf(
                "installed" to true,
                "enabled" to (packageInfo.applicationInfo?.enabled ?: false),
                "versionName" to packageInfo.versionName,
                "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 the long version code includes the major version bits.
                    packageInfo.longVersionCode
                } else {
                    // Before API 28 only the int code exists; it is widened so both branches yield
                    // a Long.
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                },
            )
        } catch (e: PackageManager.NameNotFoundException) {
            mapOf(
                "installed" to false,
                "enabled" to false,
                "versionName" to null,
                "versionCode" to null,
            )
        }
    }

    /**
     * The result keeps the insertion order of restrictionNames and lists only keys set to true;
     * absent keys read as false and are left out.
     */
    private fun restrictions(userManager: UserManager): List<String> {
        val bundle = userManager.userRestrictions
        return restrictionNames
            .mapNotNull { (constant, display) -> if (bundle.getBoolean(constant)) display else null }
    }

    /**
     * Describes only the active default network; with no active network everything reports as
     * none, false or null.
     */
    private fun network(context: Context): Map<String, Any?> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
        // The checks run in order, so a network with both Wi-Fi and cellular transports is
        // reported as wifi.
        val transport = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        // Signal strength needs API 29 and is read for whichever transport is active, not only
        // Wi-Fi; Int.MIN_VALUE marks it as unspecified and becomes null.
        val signalStrength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && capabilities != null) {
            capabilities.signalStrength.takeIf { it != Int.MIN_VALUE }
        } else {
            null
        }
        // metered is false without querying when there is no active network.
        return mapOf(
            "transport" to transport,
            "validated" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false),
            "metered" to (network != null && connectivityManager.isActiveNetworkMetered),
            "downstreamKbps" to capabilities?.linkDownstreamBandwidthKbps,
            "signalStrength" to signalStrength,
        )
    }

    /**
     * Any value not listed, including 0 for unplugged, maps to "none". A combined bit value also
     * falls through to "none".
     */
    private fun pluggedType(value: Int): String = when (value) {
        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
        else -> "none"
    }

    /**
     * Unrecognised status values map to "unknown" rather than failing.
     */
    private fun thermalStatus(value: Int): String = when (value) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> "unknown"
    }

    // User restriction keys mapped to the names reported in diagnostics
    private val restrictionNames = linkedMapOf(
        UserManager.DISALLOW_SAFE_BOOT to "DISALLOW_SAFE_BOOT",
        UserManager.DISALLOW_FACTORY_RESET to "DISALLOW_FACTORY_RESET",
        UserManager.DISALLOW_DEBUGGING_FEATURES to "DISALLOW_DEBUGGING_FEATURES",
        UserManager.DISALLOW_USB_FILE_TRANSFER to "DISALLOW_USB_FILE_TRANSFER",
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA to "DISALLOW_MOUNT_PHYSICAL_MEDIA",
        UserManager.DISALLOW_ADD_USER to "DISALLOW_ADD_USER",
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES to "DISALLOW_INSTALL_UNKNOWN_SOURCES",
        UserManager.DISALLOW_ADJUST_VOLUME to "DISALLOW_ADJUST_VOLUME",
    )
}
