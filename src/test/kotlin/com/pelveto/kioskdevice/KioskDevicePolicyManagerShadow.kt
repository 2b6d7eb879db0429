/*
 * The device's stand-in for the DevicePolicyManager steps that Robolectric leaves unshadowed: it
 * keeps the keyguard and status bar flags and clears the device owner. robolectric.properties
 * installs it for the tests and the host example.
 */
package com.pelveto.kioskdevice

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class KioskDevicePolicyManagerShadow : ShadowDevicePolicyManager() {
  var keyguardDisabled = false
  var statusBarDisabled = false

  @Implementation
  protected fun setKeyguardDisabled(admin: ComponentName, disabled: Boolean): Boolean {
    keyguardDisabled = disabled
    return true
  }

  @Implementation
  protected fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean): Boolean {
    statusBarDisabled = disabled
    return true
  }

  @Implementation
  protected fun clearDeviceOwnerApp(packageName: String) {
    val owner = deviceOwnerComponentOnAnyUser ?: return
    if (owner.packageName != packageName) throw SecurityException("$packageName is not the device owner")
    // setDeviceOwner also lists its argument as an active admin, so the null is taken off again.
    setDeviceOwner(null)
    removeActiveAdmin(null)
  }
}
