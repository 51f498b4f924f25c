/*
 * Sets up the process-wide React Native host and forwards application lifecycle events to Expo
 * modules. The autolinked package list is extended with the local pose camera package. onCreate
 * fixes the release level, loads React Native and then notifies Expo, in that order. The host
 * itself is built only on first access.
 */
package com.belvilor.saha

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.belvilor.saha.pose.PoseCameraPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily, so the package list and host exist only once something first reads reactHost.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // The package is added by hand to the autolinked list; without this line, its native
          // modules are not visible to JavaScript.
          add(PoseCameraPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The build-config value is matched case-insensitively against the enum names, and any name
    // with no matching constant makes valueOf throw, which falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf(BuildConfig.REACT_NATIVE_RELEASE_LEVEL.uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is assigned before loadReactNative runs, so it is already set while React
    // Native loads.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules only see configuration changes through this forwarded call.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
