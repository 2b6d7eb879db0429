/*
 * Exposes an Expo native module that lets JavaScript read and toggle Android lock task (kiosk)
 * mode, wipe shared WebView storage, derive PBKDF2 keys and inject document-start scripts into a
 * WebView. Device owner status is re-read from DevicePolicyManager on every call and gates the
 * policy steps. enterKioskMode allows the package to lock and hides the keyguard and status bar
 * before starting lock task, and exitKioskMode reverses both. Script handlers are kept per
 * WebView, so a new script replaces the previous one.
 */
package com.pelveto.kioskdevice

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.WeakHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class KioskDeviceModule : Module() {

  /**
   * Each getter re-reads appContext, so every call sees the current context, and requireNotNull
   * throws once the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  private val devicePolicyManager: DevicePolicyManager
    get() =
      context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  private val adminComponent: ComponentName
    get() = ComponentName(context, KioskDeviceAdminReceiver::class.java)

  private val isDeviceOwner: Boolean
    get() = devicePolicyManager.isDeviceOwnerApp(context.packageName)

  private val currentActivity: Activity?
    get() = appContext.currentActivity

  /**
   * Weak keys let a discarded WebView and its handler be collected, and the map holds at most one
   * handler per WebView.
   */
  private val documentStartScripts = WeakHashMap<WebView, ScriptHandler>()

  private val isLockTaskActive: Boolean
    get() {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Only the fully locked state counts, so screen pinning (LOCK_TASK_MODE_PINNED) reports
      // false.
      return am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
    }

  /** Recursively search the view tree for a WebView with a depth-first pre-order walk. */
  private fun findWebView(view: View): WebView? {
    // The root itself is checked first, then each child subtree in index order, so the first match
    // wins.
    if (view is WebView) return view
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val found = findWebView(view.getChildAt(i))
        if (found != null) return found
      }
    }
    return null
  }

  override fun definition() = ModuleDefinition {
    Name("KioskDevice")

    Function("getState") {
      // getCurrentWebViewPackage needs API 26, so older devices report a null version.
      val webViewVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WebView.getCurrentWebViewPackage()?.versionName
      } else null

      mapOf<String, Any?>(
        "platform" to "android",
        "isDeviceOwner" to isDeviceOwner,
        "isLockTaskActive" to isLockTaskActive,
        "isGuidedAccessEnabled" to false,
        "webViewVersion" to webViewVersion,
      )
    }

    AsyncFunction("enterKioskMode") {
      // With no foreground activity nothing changes, not even the device policies, and JavaScript
      // receives false.
      val activity = currentActivity ?: return@AsyncFunction false

      // If device owner, configure to allow lock task without user prompt
      if (isDeviceOwner) {
        // Listing our own package is what makes isLockTaskPermitted true below, so startLockTask
        // locks without the screen-pinning prompt.
        devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(context.packageName))
        devicePolicyManager.setKeyguardDisabled(adminComponent, true)
        devicePolicyManager.setStatusBarDisabled(adminComponent, true)
      }

      // Any exception thrown while starting lock task becomes false instead of a rejected promise.
      return@AsyncFunction runCatching {
        if (devicePolicyManager.isLockTaskPermitted(context.packageName)) {
          activity.startLockTask()
          true
        } else {
          false
        }
      }.getOrDefault(false)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("exitKioskMode") { promise: Promise ->
      if (isLockTaskActive) {
        currentActivity?.stopLockTask()
      }

      // The keyguard and status bar flags are restored even when no activity was available to stop
      // lock task.
      if (isDeviceOwner) {
        devicePolicyManager.setKeyguardDisabled(adminComponent, false)
        devicePolicyManager.setStatusBarDisabled(adminComponent, false)
      }

      promise.resolve()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearWebViewData") { promise: Promise ->
      val activity = currentActivity
      if (activity != null) {
        // These WebView APIs are called on the UI thread, and the promise resolves only after they
        // return.
        activity.runOnUiThread {
          WebStorage.getInstance().deleteAllData()
          CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
          }
          // A throwaway WebView is created because clearCache is an instance method, and passing
          // true also clears the app-wide disk cache. It is destroyed at once to free its renderer.
          WebView(context).apply { clearCache(true) }.destroy()
          promise.resolve()
        }
      } else {
        promise.resolve()
      }
    }

    AsyncFunction("releaseDeviceOwner") { promise: Promise ->
      if (isDeviceOwner) {
        // Once ownership is cleared, isDeviceOwner reads false, so later enter and exit calls skip
        // the policy steps.
        @Suppress("DEPRECATION")
        devicePolicyManager.clearDeviceOwnerApp(context.packageName)
      }
      promise.resolve()
    }

    AsyncFunction("pbkdf2Sha256") { password: String, salt: String, iterations: Int, lengthBytes: Int ->
      val saltBytes = android.util.Base64.decode(salt, android.util.Base64.NO_WRAP)
      // The key length is given in bits. For example, lengthBytes 32 becomes 256, and the 32-byte
      // result is returned as 44 Base64 characters.
      val spec = PBEKeySpec(
        password.toCharArray(),
        saltBytes,
        iterations,
        lengthBytes * 8
      )
      val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      val hash = factory.generateSecret(spec).encoded
      android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP)
    }

    AsyncFunction("setDocumentStartScript") { viewTag: Int, script: String, origin: String ->
      val root = appContext.findView<View>(viewTag) ?: return@AsyncFunction "not_found"
      val webView = findWebView(root) ?: return@AsyncFunction "not_found"
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        return@AsyncFunction "unsupported"
      }
      // The previous handler is removed first so that scripts do not pile up on repeated calls.
      documentStartScripts.remove(webView)?.remove()
      try {
        // A malformed origin rule throws IllegalArgumentException, which maps to "invalid_origin".
        // The earlier script has already been removed by then.
        documentStartScripts[webView] =
          WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(origin))
      } catch (e: IllegalArgumentException) {
        return@AsyncFunction "invalid_origin"
      }
      "document_start"
    }.runOnQueue(Queues.MAIN)
  }
}
