/*
 * Checks app start-up under Robolectric through the Js harness. It covers the theme, the main
 * component and the current activity, and the names and order of the host's native modules and
 * view managers. It also covers back handling on either side of Android 11, and configuration
 * changes passed from the application to Expo's lifecycle listeners. Each test builds its own Js,
 * so each test starts from a fresh activity.
 */
package com.belvilor.saha

import android.content.res.Configuration
import android.os.Build
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.core.interfaces.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersModulesAndViewsThroughTheHost() {
    val js = Js()
    assertEquals(R.style.AppTheme, js.activity.themeResId)
    assertEquals("main", js.activity.mainComponentName)
    assertSame(js.activity, js.context.currentActivity)
    // Both lists are compared in order, so registering the same modules or view managers in a
    // different order also fails here.
    assertEquals(
      listOf("HareketDevelopmentReport", "HareketLocalReview", "HareketRosterText"),
      js.host.nativeModules.map { it.name },
    )
    assertEquals(listOf("HareketPoseCamera", "HareketLocalReviewPlayer"), js.host.viewManagers.map { it.name })
  }

  @Test
  fun backAboveAndroid11KeepsTheDefault() {
    val activity = Js().activity
    // Above Android 11 the default back handling runs and finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnAndroid11AndBelowMovesTheTaskBack() {
    val activity = Js().activity
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is static and shared with every later test in the process, so the finally block
    // restores the saved value even if onBackPressed throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun configurationChangesReachExpo() {
    var received: Configuration? = null
    val listener = object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        received = newConfig
      }
    }
    // The listener list is global, so the finally block removes this listener and later tests do
    // not see it.
    ApplicationLifecycleDispatcher.listeners += listener
    try {
      val application = Js().activity.application
      val configuration = Configuration(application.resources.configuration)
      application.onConfigurationChanged(configuration)
      assertNotNull(received)
      // assertSame requires the very Configuration object handed to the application to reach the
      // listener, not an equal copy.
      assertSame(configuration, received)
    } finally {
      ApplicationLifecycleDispatcher.listeners -= listener
    }
  }
}
