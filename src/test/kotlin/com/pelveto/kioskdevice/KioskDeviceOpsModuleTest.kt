/*
 * Checks the KioskDeviceOps reports against Robolectric shadows for device policy, battery
 * broadcasts, connectivity, storage, memory, user restrictions and window brightness. Each helper
 * call registers a new module instance through KioskHost with the given context, so it reads the
 * shadow state as it is at that moment. A successful call resolves to a map whose data entry holds
 * the report. A failure resolves to a map with ok false, a reason and a message. The last test
 * checks that the diagnostics management block repeats the capability fields.
 */
package com.pelveto.kioskdevice

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.Process
import android.os.UserManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class KioskDeviceOpsModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val devicePolicy = KioskHost.devicePolicyShadow(context)
  private val activity = KioskHost.startActivity()

  /**
   * A null or wrapped reactContext drives the failure paths; the activity is the same one for
   * every call.
   */
  private fun module(reactContext: Context? = context): Module =
    KioskHost.registerModules(AppContext(reactContext, activity)).getValue("KioskDeviceOps")

  /**
   * Casts the receiver to a map and reads the key; a null receiver fails the cast, so nested
   * lookups need every level present.
   */
  @Suppress("UNCHECKED_CAST")
  private fun Any?.map(key: String) = (this as Map<String, Any?>)[key]

  private fun capabilities() = module().call("getDeviceCapabilities").map("data")

  private fun diagnostics() = module().call("getDeviceDiagnostics").map("data")

  private fun makeDeviceOwnerWithLockTask() {
    val admin = KioskHost.adminComponent(context)
    devicePolicy.setDeviceOwner(admin)
    context.getSystemService(DevicePolicyManager::class.java)!!.setLockTaskPackages(admin, arrayOf(context.packageName))
  }

  private fun valuesOf(report: Any?, vararg keys: String) = keys.map { report.map(it) }

  @Test
  fun capabilitiesReportManagementMode() {
    val keys = arrayOf("managementMode", "isDeviceOwner", "isDeviceAdmin", "deviceOwnerPackage", "lockTaskPermitted")
    assertEquals(listOf("none", false, false, null, false), valuesOf(capabilities(), *keys))

    // With another package's admin as owner, this app is neither owner nor admin, and only that
    // owner's package is reported.
    devicePolicy.setDeviceOwner(ComponentName("com.vendor.mdm", "com.vendor.mdm.Admin"))
    assertEquals(listOf("other_device_owner", false, false, "com.vendor.mdm", false), valuesOf(capabilities(), *keys))

    // Replaces the other owner; isDeviceAdmin turns true because setDeviceOwner also lists the
    // owner as an active admin.
    makeDeviceOwnerWithLockTask()
    assertEquals(listOf("own_device_owner", true, true, context.packageName, true), valuesOf(capabilities(), *keys))
  }

  @Test
  fun errorsBecomeFailureMaps() {
    // The message is the exception's simple class name, a colon and its text; "Required value was
    // null." is requireNotNull's default text.
    assertEquals(
      mapOf("ok" to false, "reason" to "failed", "message" to "IllegalArgumentException: Required value was null."),
      module(reactContext = null).call("getDeviceCapabilities"),
    )
    // Only the device policy service lookup throws; every other service passes through to the real
    // context.
    val denied = object : ContextWrapper(context) {
      override fun getSystemService(name: String): Any? =
        if (name == Context.DEVICE_POLICY_SERVICE) throw SecurityException("no policy access") else super.getSystemService(name)
    }
    val expected = mapOf("ok" to false, "reason" to "permission_denied", "message" to "SecurityException: no policy access")
    // A SecurityException maps to permission_denied, and both functions map it the same way.
    assertEquals(expected, module(denied).call("getDeviceCapabilities"))
    assertEquals(expected, module(denied).call("getDeviceDiagnostics"))
  }

  @Test
  fun diagnosticsReadBatteryFromStickyIntent() {
    // With no sticky battery intent yet, battery is still a map, with level null.
    assertNull(diagnostics().map("battery").map("level"))

    fun battery(level: Int, status: Int, plugged: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, level)
      .putExtra(BatteryManager.EXTRA_SCALE, 100)
      .putExtra(BatteryManager.EXTRA_STATUS, status)
      .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
      .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
    // Level 57 on scale 100 gives 0.57f; temperature 312 is divided by ten to 31.2; AC power gives
    // plugged ac.
    @Suppress("DEPRECATION")
    context.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC))
    assertEquals(
      mapOf("level" to 0.57f, "charging" to true, "plugged" to "ac", "temperatureC" to 31.2),
      diagnostics().map("battery"),
    )
    // Level 120 on scale 100 comes back as 1f, so the fraction is capped at one; a full battery
    // still counts as charging.
    @Suppress("DEPRECATION")
    context.sendStickyBroadcast(battery(120, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_WIRELESS))
    assertEquals(listOf(1f, true, "wireless"), valuesOf(diagnostics().map("battery"), "level", "charging", "plugged"))
  }

  @Test
  fun diagnosticsNameTheNetworkTransport() {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    // With both cellular and wifi transports present, the report names wifi.
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    assertEquals("wifi", diagnostics().map("network").map("transport"))

    // Clearing the active network info leaves nothing to read: transport none, both flags false
    // and both strength figures null.
    shadowOf(connectivity).setActiveNetworkInfo(null)
    assertEquals(
      mapOf("transport" to "none", "validated" to false, "metered" to false, "downstreamKbps" to null, "signalStrength" to null),
      diagnostics().map("network"),
    )
  }

  @Test
  fun diagnosticsReadStorageMemoryDisplayAndManagement() {
    makeDeviceOwnerWithLockTask()
    // Sets 100 total, 30 free and 20 available blocks at 4096 bytes each; freeBytes is expected as
    // 20 blocks, so it counts available blocks.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 20)
    val activityManager = context.getSystemService(ActivityManager::class.java)!!
    shadowOf(activityManager).setMemoryInfo(
      ActivityManager.MemoryInfo().apply {
        availMem = 1L shl 30
        totalMem = 4L shl 30
        lowMemory = true
      },
    )
    shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
    val user = Process.myUserHandle()
    @Suppress("DEPRECATION")
    shadowOf(context.getSystemService(UserManager::class.java)).apply {
      // Set in one order and expected in another, so the report lists restrictions in its own
      // order, not the order they were set.
      setUserRestriction(user, UserManager.DISALLOW_ADJUST_VOLUME, true)
      setUserRestriction(user, UserManager.DISALLOW_SAFE_BOOT, true)
    }
    // Before any brightness override, windowBrightness is reported as null.
    assertNull(diagnostics().map("display").map("windowBrightness"))
    activity.window.attributes = activity.window.attributes.apply { screenBrightness = 0.4f }

    val data = diagnostics()
    val blockSize = 4096L
    assertEquals(mapOf("freeBytes" to 20 * blockSize, "totalBytes" to 100 * blockSize), data.map("storage"))
    assertEquals(mapOf("availBytes" to (1L shl 30), "totalBytes" to (4L shl 30), "lowMemory" to true), data.map("memory"))
    assertEquals(0.4f, data.map("display").map("windowBrightness"))
    val management = data.map("management")
    assertEquals("pinned", management.map("lockTaskMode"))
    assertEquals(listOf("DISALLOW_SAFE_BOOT", "DISALLOW_ADJUST_VOLUME"), management.map("userRestrictions"))
    val report = capabilities()
    // The management block repeats the capability fields under its own key names, managementMode
    // becoming mode.
    assertEquals(
      valuesOf(report, "managementMode", "isDeviceOwner", "deviceOwnerPackage", "profileOwnerPackage", "lockTaskPermitted"),
      valuesOf(management, "mode", "isDeviceOwner", "deviceOwnerPackage", "profileOwnerPackage", "lockTaskPermitted"),
    )
  }
}
