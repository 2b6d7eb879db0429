/*
 * The device admin that device-owner provisioning names and both modules use as the admin
 * component. The policies live in DevicePolicyManager, so it handles no callbacks of its own.
 */
package com.pelveto.kioskdevice

import android.app.admin.DeviceAdminReceiver

class KioskDeviceAdminReceiver : DeviceAdminReceiver()
