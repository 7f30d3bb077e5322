// Stand-ins for React Native's default new-architecture entry point and activity delegate.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

open class DefaultReactActivityDelegate(activity: Activity, mainComponentName: String, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = true
  var releaseLevel = ReleaseLevel.STABLE
}
