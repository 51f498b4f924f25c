package com.belvilor.saha

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, its Android host here: MainApplication and MainActivity from
 * the manifest, the activity created and resumed, then prints what the React host registered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    println("theme: ${activity.resources.getResourceEntryName(activity.themeResId)}")
    println("main component: ${activity.mainComponentName}")
    println("native modules: ${host.nativeModules.joinToString { it.name }}")
    println("view managers: ${host.viewManagers.joinToString { it.name }}")
  }
}

fun main() {
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
