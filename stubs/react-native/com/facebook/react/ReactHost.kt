// Stand-in for React Native's host, the part of it that this app relies on: when an activity
// starts, it creates the ReactApplicationContext and the native modules and view managers of
// every package it was given; it follows the activity for the context and hands results to the
// context's listeners. No JavaScript runs: a caller doing JavaScript's part finds a module or a
// view manager by its name.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var nativeModules: List<NativeModule> = emptyList()
    private set
  var viewManagers: List<ViewManager<*, *>> = emptyList()
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    currentReactContext = reactContext
    nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    viewManagers = packages.flatMap { it.createViewManagers(reactContext) }
  }

  fun nativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.name == name }

  fun viewManager(name: String): ViewManager<*, *>? = viewManagers.firstOrNull { it.name == name }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostDestroy(activity: Activity) {
    currentReactContext?.onHostDestroy(activity)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
