/*
 * Hosts the React Native UI in a single activity that applies the app theme, creates the
 * JavaScript component "main" through an Expo-wrapped delegate, and on Android 11 and below sends
 * the task to the background on Back.
 */
package com.belvilor.saha

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it is in effect when the activity builds its
    // window.
    setTheme(R.style.AppTheme)
    // Passing null instead of savedInstanceState means the activity never restores saved view
    // state after being recreated.
    super.onCreate(null)
  }

  /**
   * This name must match the component registered on the JavaScript side, or no screen is
   * rendered.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The Expo wrapper wraps the default delegate, whose last argument decides whether the Fabric
    // renderer is used.
    return ReactActivityDelegateWrapper(
          this,
          BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    On Android 11 and below, move the task to the background instead of
    finishing the root activity when Back is pressed.
  */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack(false) moves the task only when this activity is the task's root; when
          // it returns false, the default Back handling runs.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      super.invokeDefaultOnBackPressed()
  }
}
