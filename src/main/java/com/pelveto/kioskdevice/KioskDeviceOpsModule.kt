/*
 * Exposes an Expo native module whose two JavaScript calls return device capability and diagnostic
 * data from DeviceDiagnostics. Each result is a map with an "ok" flag: success adds "data",
 * failure adds "reason" and "message". Errors thrown inside either call are caught and reported as
 * a failure map. A SecurityException maps to "permission_denied" and anything else to "failed".
 */
package com.pelveto.kioskdevice

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KioskDeviceOpsModule : Module() {
    /**
     * Throws IllegalArgumentException when the React context is null, and because it is read
     * inside each try block, that surfaces as a "failed" result.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    override fun definition() =
        ModuleDefinition {
            Name("KioskDeviceOps")

            Function("getDeviceCapabilities") {
                try {
                    success(DeviceDiagnostics.capabilities(context))
                } catch (error: Throwable) {
                    failure(
                        reason = if (error is SecurityException) "permission_denied" else "failed",
                        message = "${error::class.java.simpleName}: ${error.message.orEmpty()}"
                    )
                }
            }

            // Passes the current activity, which may be null, along with the context.
            AsyncFunction("getDeviceDiagnostics") {
                try {
                    success(
                        DeviceDiagnostics.collect(
                            context,
                            appContext.currentActivity
                        )
                    )
                } catch (error: Throwable) {
                    failure(
                        reason = if (error is SecurityException) "permission_denied" else "failed",
                        message = "${error::class.java.simpleName}: ${error.message.orEmpty()}"
                    )
                }
            }
        }

    private fun success(data: Any? = null): Map<String, Any?> {
        // With null data the map is just {"ok": true}, with no "data" key.
        return if (data == null) mapOf("ok" to true) else mapOf("ok" to true, "data" to data)
    }

    private fun failure(reason: String, message: String? = null): Map<String, Any?> {
        return buildMap {
            put("ok", false)
            put("reason", reason)
            // The message key is left out when null; the handlers here always supply one, such as
            // "IllegalStateException: " for an error with no message.
            if (message != null) {
                put("message", message)
            }
        }
    }

    private fun guarded(operation: () -> Map<String, Any?>): Map<String, Any?> {
        return try {
            operation()
        } catch (error: Throwable) {
            failure(
                reason = if (error is SecurityException) "permission_denied" else "failed",
                message = "${error::class.java.simpleName}: ${error.message.orEmpty()}"
            )
        }
    }
}
