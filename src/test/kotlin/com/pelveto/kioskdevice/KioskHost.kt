/*
 * The host's part, as an Expo app plays it, under Robolectric: it registers the modules that
 * expo-module.config.json names and gives them an activity whose content holds a WebView under a
 * view tag. KioskHostExample calls every function once and prints the results; it asserts nothing
 * and runs only when named: mvn -B test -Dtest=KioskHostExample
 */
package com.pelveto.kioskdevice

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object KioskHost {
  const val WEB_VIEW_TAG = 4242

  fun registerModules(appContext: AppContext): Map<String, Module> {
    val classNames = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules")
    return (0 until classNames.length()).associate { i ->
      val module = Class.forName(classNames.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.definitionData.name to module
    }
  }

  fun startActivity(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.setContentView(FrameLayout(activity).apply { addView(WebView(activity).apply { id = WEB_VIEW_TAG }) })
    return activity
  }

  fun devicePolicyShadow(context: Context): KioskDevicePolicyManagerShadow =
    shadowOf(context.getSystemService(DevicePolicyManager::class.java)) as KioskDevicePolicyManagerShadow

  fun adminComponent(context: Context) = ComponentName(context, KioskDeviceAdminReceiver::class.java)
}

@RunWith(RobolectricTestRunner::class)
class KioskHostExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    // A kiosk is provisioned with this app's admin as the device owner.
    KioskHost.devicePolicyShadow(context).setDeviceOwner(KioskHost.adminComponent(context))
    val modules = KioskHost.registerModules(AppContext(context, KioskHost.startActivity()))
    val calls = listOf(
      Triple("KioskDevice", "getState", emptyList()),
      Triple("KioskDevice", "enterKioskMode", emptyList()),
      Triple("KioskDevice", "getState", emptyList()),
      Triple("KioskDevice", "exitKioskMode", emptyList()),
      Triple("KioskDevice", "clearWebViewData", emptyList()),
      Triple("KioskDevice", "pbkdf2Sha256", listOf("passwd", "c2FsdA==", 1, 32)),
      Triple("KioskDevice", "setDocumentStartScript", listOf(KioskHost.WEB_VIEW_TAG, "window.kiosk = true", "*")),
      Triple("KioskDevice", "releaseDeviceOwner", emptyList()),
      Triple("KioskDeviceOps", "getDeviceCapabilities", emptyList()),
      Triple("KioskDeviceOps", "getDeviceDiagnostics", emptyList<Any?>()),
    )
    for ((moduleName, function, args) in calls) {
      val result = runCatching { modules.getValue(moduleName).call(function, *args.toTypedArray()) }
      println("$moduleName.$function(${args.joinToString()}) -> ${result.getOrElse { "rejected: $it" }}")
    }
  }
}
