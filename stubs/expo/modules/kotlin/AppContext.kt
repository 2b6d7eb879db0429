/*
 * Stand-in for the Expo Modules API (expo-modules-core), which no registry here serves in a form
 * that builds: the AppContext that a host hands to each module, with the members the modules call.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
  /** React Native gives each native view its tag as its id, so the tag is looked up as an id. */
  inline fun <reified T : View> findView(viewTag: Int): T? =
    currentActivity?.findViewById<View>(viewTag) as? T
}
