/*
 * Checks that the host registers exactly the two modules its config names, with the ops module's
 * own class. It also checks that the manifest's receiver parses as a device admin.
 */
package com.pelveto.kioskdevice

import android.app.admin.DeviceAdminInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun hostRegistersBothModulesNamedInConfig() {
    val modules = KioskHost.registerModules(AppContext(context, null))
    assertEquals(setOf("KioskDevice", "KioskDeviceOps"), modules.keys)
    assertEquals(KioskDeviceOpsModule::class.java, modules.getValue("KioskDeviceOps").javaClass)
  }

  @Test
  fun receiverIsAcceptedAsDeviceAdmin() {
    val receiver = context.packageManager.getReceiverInfo(KioskHost.adminComponent(context), PackageManager.GET_META_DATA)
    // DeviceAdminInfo parses the receiver's device-admin meta-data and throws if that is missing
    // or malformed, so building it is the check.
    val admin = DeviceAdminInfo(context, ResolveInfo().apply { activityInfo = receiver })
    assertEquals(KioskHost.adminComponent(context), admin.component)
  }
}
