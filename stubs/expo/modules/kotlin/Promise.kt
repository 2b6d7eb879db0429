/*
 * Stand-in for the Expo Modules API (expo-modules-core): the promise that an AsyncFunction settles.
 * await() hands the host the resolved value, or throws the error that rejected it.
 */
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch

class Promise {
  private val settled = CountDownLatch(1)
  private var value: Any? = null
  private var error: Throwable? = null

  fun resolve(value: Any? = null) {
    this.value = value
    settled.countDown()
  }

  fun reject(error: Throwable) {
    this.error = error
    settled.countDown()
  }

  fun await(): Any? {
    settled.await()
    error?.let { throw it }
    return value
  }
}
