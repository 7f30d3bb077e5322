// Stand-in for Expo's Kotlin module API and the host side of it (no JavaScript engine runs here):
// a module's definition is built once; the app context creates the linked modules and lets a
// caller call their functions by name with JS-like arguments, listen to their events and destroy
// them, which runs OnDestroy.
package expo.modules.kotlin.modules

import android.content.Context

abstract class Module {
  lateinit var appContext: AppContext
  val definition by lazy { definition() }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.listeners.forEach { it(definition.name, name, body) }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, (Array<out Any?>) -> Any?>()
  var onDestroy: () -> Unit = {}

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <R, P0> Function(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }
  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) { functions[name] = { body(it[0] as P0, it[1] as P1) } }
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
}

class AppContext(val reactContext: Context?, moduleClasses: List<Class<out Module>>) {
  val listeners = mutableListOf<(module: String, event: String, body: Map<String, Any?>) -> Unit>()
  val modules = moduleClasses.map { it.getDeclaredConstructor().newInstance().also { module -> module.appContext = this } }

  fun module(name: String) = modules.single { it.definition.name == name }

  /** Calls a module's function as JS does; a thrown error reaches the caller as the promise's rejection would. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    module(module).definition.functions.getValue(function)(args)

  fun destroy() = modules.forEach { it.definition.onDestroy() }
}
