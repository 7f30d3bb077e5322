/*
 * Boots the application and launches whatever activity the launcher intent names. It prints the
 * class, package, React Native status, surfaces, and each Expo module's functions and events
 * instead of asserting them, so it fails only if a step throws.
 */
package com.lanlaren.eizo.downloadpreview

import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does, with Robolectric as the device, and prints what happened. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    println("application: ${app.javaClass.name} for package ${app.packageName}, React Native loaded: ${ReactNativeApplicationEntryPoint.loaded}")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup().get()
    val host = (app as MainApplication).reactHost
    println("launched: ${activity.javaClass.name}, React surfaces: ${host.surfaces}")
    // flatMap gathers the modules of every AppContext, where AppStartTest expects exactly one
    // context.
    host.modules.filterIsInstance<AppContext>().flatMap { it.modules }.forEach {
      println("native module ${it.definition.name}: ${it.definition.functions.keys.joinToString()}; events ${it.definition.events}")
    }
  }
}
