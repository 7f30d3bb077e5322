/*
 * Boots the React Native runtime and forwards application lifecycle events to Expo modules. The
 * React host is built lazily from the autolinked package list on first access. onCreate sets the
 * new-architecture release level before loading React Native and only then notifies the Expo
 * dispatcher.
 */
package com.lanlaren.eizo.downloadpreview

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packageList = 
          PackageList(this).packages
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packageList
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The string uppercases to a ReleaseLevel constant name; if no constant matches, valueOf
    // throws and STABLE is used instead.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
