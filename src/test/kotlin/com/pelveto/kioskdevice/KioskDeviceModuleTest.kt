/*
 * Drives the KioskDevice module through the host's own registration and checks its device-owner,
 * lock-task, WebView and key-derivation results against Robolectric shadows. Before each test,
 * registerModule builds a fresh activity holding a WebView under KioskHost.WEB_VIEW_TAG and a
 * freshly registered module. Owner state and the keyguard and status bar flags live on
 * KioskDevicePolicyManagerShadow. Every call goes through Module.call, which returns the
 * function's result or throws its error.
 */
package com.pelveto.kioskdevice

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class KioskDeviceModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * The cast fails with ClassCastException unless KioskDevicePolicyManagerShadow is the installed
   * DevicePolicyManager shadow.
   */
  private val devicePolicy = KioskHost.devicePolicyShadow(context)
  private val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)!!
  private val activityManager = context.getSystemService(ActivityManager::class.java)!!
  private lateinit var activity: Activity
  private lateinit var module: Module

  @Before
  fun registerModule() {
    activity = KioskHost.startActivity()
    module = KioskHost.registerModules(AppContext(context, activity)).getValue("KioskDevice")
  }

  private fun makeDeviceOwner() = devicePolicy.setDeviceOwner(KioskHost.adminComponent(context))

  @Suppress("UNCHECKED_CAST")
  private fun state() = module.call("getState") as Map<String, Any?>

  @Test
  fun getStateReportsOwnerFullLockOnlyAndWebViewVersion() {
    makeDeviceOwner()
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "131.0.6778.39" })
    // Pinned lock task must report isLockTaskActive false; only the LOCKED state set below counts
    // as active.
    shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
    assertEquals(
      mapOf(
        "platform" to "android",
        "isDeviceOwner" to true,
        "isLockTaskActive" to false,
        "isGuidedAccessEnabled" to false,
        "webViewVersion" to "131.0.6778.39",
      ),
      state(),
    )
    shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
    assertEquals(true, state()["isLockTaskActive"])
  }

  @Test
  fun enterKioskModeAsDeviceOwnerLocksAndHidesSystemUi() {
    makeDeviceOwner()
    // True here comes with this package as the only lock-task package, both shadow flags set and
    // the activity fully locked.
    assertEquals(true, module.call("enterKioskMode"))
    assertArrayEquals(
      arrayOf(context.packageName),
      devicePolicyManager.getLockTaskPackages(KioskHost.adminComponent(context)),
    )
    assertTrue(devicePolicy.keyguardDisabled)
    assertTrue(devicePolicy.statusBarDisabled)
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
  }

  @Test
  fun enterKioskModeWithoutActivityChangesNothing() {
    makeDeviceOwner()
    // Swaps in a context with no current activity after registration; kiosk mode must then report
    // false and change no policy.
    module.appContext = AppContext(context, null)
    assertEquals(false, module.call("enterKioskMode"))
    assertFalse(devicePolicyManager.isLockTaskPermitted(context.packageName))
    assertFalse(devicePolicy.keyguardDisabled)
    assertFalse(devicePolicy.statusBarDisabled)
  }

  @Test
  fun exitKioskModeUnlocksAndRestoresSystemUi() {
    makeDeviceOwner()
    module.call("enterKioskMode")
    module.call("exitKioskMode")
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
    assertFalse(devicePolicy.keyguardDisabled)
    assertFalse(devicePolicy.statusBarDisabled)
  }

  @Test
  @Config(shadows = [CacheClearingWebViewShadow::class])
  fun clearWebViewDataRemovesCookiesAndDestroysItsWebView() {
    val cookies = CookieManager.getInstance()
    cookies.setCookie("https://kiosk.example", "session=1")
    module.call("clearWebViewData")
    assertNull(cookies.getCookie("https://kiosk.example"))
    // single() also requires that exactly one WebView had its cache cleared.
    assertTrue(CacheClearingWebViewShadow.cleared.single().wasDestroyCalled())
  }

  @Test
  fun releaseDeviceOwnerClearsOwnership() {
    makeDeviceOwner()
    // The shadow clears the owner only for a matching package name, so false here means the module
    // named its own package.
    module.call("releaseDeviceOwner")
    assertEquals(false, state()["isDeviceOwner"])
  }

  @Test
  fun pbkdf2Sha256MatchesRfc7914VectorAndRejectsBadSalt() {
    // The expected 88 base64 characters, with two padding signs, encode 64 bytes, matching the
    // last argument; the salt goes in as base64.
    assertEquals(
      "VawEblbjCJ/sFpHCJUS2BflBhSFt3gRl5oudV8INrLxJypzM8Xm2RZkWZLOdd+8xfHG4RbHjC9UJESBB06GXgw==",
      module.call("pbkdf2Sha256", "passwd", "c2FsdA==", 1, 64),
    )
    // The rejection inside the function reaches the test because Promise.await rethrows it.
    assertThrows(IllegalArgumentException::class.java) {
      module.call("pbkdf2Sha256", "passwd", "not base64!", 1, 32)
    }
  }

  @Test
  fun setDocumentStartScriptReplacesPreviousScriptAndMapsErrors() {
    val webView = activity.findViewById<WebView>(KioskHost.WEB_VIEW_TAG)!!
    val tag = KioskHost.WEB_VIEW_TAG
    assertEquals("document_start", module.call("setDocumentStartScript", tag, "first()", "https://kiosk.example"))
    // The second call on the same tag must leave only its own script; a wildcard subdomain with a
    // port passes the stub's http rule.
    assertEquals("document_start", module.call("setDocumentStartScript", tag, "second()", "https://*.kiosk.example:8443"))
    assertEquals(listOf("second()"), WebViewCompat.getDocumentStartScripts(webView))

    // tag + 1 is 4243, which no view has, so the lookup reports not_found.
    assertEquals("not_found", module.call("setDocumentStartScript", tag + 1, "third()", "*"))
    // A rule with a path fails the stub's origin check, which throws IllegalArgumentException; the
    // module reports it as invalid_origin.
    assertEquals("invalid_origin", module.call("setDocumentStartScript", tag, "third()", "https://kiosk.example/app"))
    // The refused call still leaves no script, so the earlier script is gone even though the new
    // one was rejected.
    assertEquals(emptyList<String>(), WebViewCompat.getDocumentStartScripts(webView))
  }
}

/** Keeps each WebView whose cache is cleared, so a test can see that it is destroyed afterwards. */
@Implements(WebView::class)
class CacheClearingWebViewShadow : ShadowWebView() {
  @Implementation
  override fun clearCache(includeDiskFiles: Boolean) {
    super.clearCache(includeDiskFiles)
    // Recorded after the real clear, so the test can later ask this same shadow whether destroy
    // was called.
    cleared += this
  }

  companion object {
    val cleared = mutableListOf<ShadowWebView>()
  }
}
