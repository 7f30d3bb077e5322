package com.lanlaren.eizo.downloadpreview

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is registered before super.onCreate so it is attached before the activity
    // sets up its own content.
    SplashScreenManager.registerOnActivity(this)
    // Passing null means saved instance state is never restored, so the React view tree is always
    // rebuilt from scratch.
    super.onCreate(null)
  }
  /**
   * Must match the component name the JavaScript bundle registers.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * The wrapper lets Expo modules receive this activity's lifecycle events.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

  // On Android 11 and lower, Back on the root moves the task to the background
  // instead of finishing it; if that fails, the default handling runs.
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
