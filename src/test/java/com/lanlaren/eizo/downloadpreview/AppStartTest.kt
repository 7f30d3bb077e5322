/*
 * Starts the app from its manifest launcher intent under Robolectric. The tests check the
 * application's package, the React Native entry point, the release level, the splash screen's
 * activity, the single main surface, the EizoDownloads module and how back press behaves. Both
 * tests go through launch.
 */
package com.lanlaren.eizo.downloadpreview

import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.kotlin.modules.AppContext
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // The launcher intent must name MainActivity. setup() takes the activity through create,
    // start, post-create, resume and visible before the test acts on it.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
  }

  @Test
  fun startsThroughTheManifest() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals("com.example.eizo.downloadpreview", app.packageName)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val activity = launch()
    assertEquals(activity, SplashScreenManager.activity)
    assertEquals(listOf("main"), app.reactHost.surfaces)
    assertEquals("EizoDownloads", app.reactHost.modules.filterIsInstance<AppContext>().single().module("EizoDownloads").definition.name)
    // At the default SDK level, back press finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnAndroid11MovesTheTaskBack() {
    val activity = launch()
    // SDK_INT is set to Android 11 only for this press. The finally block sets it back to 35 even
    // if the press throws, so later tests do not run as Android 11.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(activity.isFinishing)
    // Under Android 11, back press moves the task back instead of finishing the activity.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }
}
