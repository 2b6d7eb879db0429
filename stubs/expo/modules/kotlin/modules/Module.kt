/*
 * Stand-in for the Expo Modules API (expo-modules-core): Module, the ModuleDefinition builder with
 * Name, Function and AsyncFunction in the forms the modules use, and what a host needs to drive a
 * module: set its appContext, then call(name, args) to get a function's return value, or the value
 * its promise resolves with; an error inside a function is thrown to the caller.
 */
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Built once, as a host registers the module. */
  val definitionData by lazy { definition() }

  fun call(name: String, vararg args: Any?): Any? {
    val function = requireNotNull(definitionData.functions[name]) { "No function $name" }
    return function.call(args)
  }
}

class ModuleFunction(private val body: (Array<out Any?>, Promise) -> Unit) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues): ModuleFunction = apply { this.queue = queue }

  fun call(args: Array<out Any?>): Any? {
    val promise = Promise()
    val run = Runnable {
      try {
        body(args, promise)
      } catch (error: Throwable) {
        promise.reject(error)
      }
    }
    val mainLooper = Looper.getMainLooper()
    if (queue == Queues.MAIN && Looper.myLooper() != mainLooper) Handler(mainLooper).post(run) else run.run()
    return promise.await()
  }
}

class ModuleDefinitionData(val name: String, val functions: Map<String, ModuleFunction>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  private fun add(name: String, body: (Array<out Any?>, Promise) -> Unit) =
    ModuleFunction(body).also { functions[name] = it }

  fun Function(name: String, body: () -> Any?) = add(name) { _, promise -> promise.resolve(body()) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name) { _, promise -> promise.resolve(body()) }

  /** The body settles the promise itself; the type parameter keeps the no-argument form unambiguous. */
  @Suppress("FINAL_UPPER_BOUND", "UNCHECKED_CAST")
  fun <P0 : Promise> AsyncFunction(name: String, body: (P0) -> Unit) = add(name) { _, promise -> body(promise as P0) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) =
    add(name) { args, promise -> promise.resolve(body(args[0] as P0, args[1] as P1, args[2] as P2)) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) =
    add(name) { args, promise ->
      promise.resolve(body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3))
    }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
