// Stand-ins for React Native's application side (the JavaScript engine and native runtime do not
// run here): the host holds the native modules that its packages create, and the started surface.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, open val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.surfaces += mainComponentName!!
  }
}

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(context: Context): List<Any>
}

/** Autolinking's generated list of the app's packages; Expo's package is the one linked here. */
class PackageList(private val application: android.app.Application) {
  val packages: List<ReactPackage> get() = listOf(expo.modules.ExpoModulesPackage())
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val modules: List<Any> = packages.flatMap { it.createNativeModules(context) }
  val surfaces = mutableListOf<String>()
}

object ReactNativeApplicationEntryPoint {
  var loaded = false

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
