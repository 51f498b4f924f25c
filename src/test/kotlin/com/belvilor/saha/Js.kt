/*
 * Plays the JavaScript side in tests. The constructor sets MainActivity up and takes the host's
 * current React context. It installs a full-size FrameLayout as the content view so created views
 * get laid out, and it records every dispatched event in order. Tests call view() and then props()
 * as JavaScript would, then read events() or await() one. waitUntil and JsPromise.await poll
 * against a wall-clock deadline, advancing Robolectric's paused main looper between polls so
 * posted work and frame callbacks get to run.
 */
package com.belvilor.saha

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays JavaScript's part: starts MainActivity, finds modules and views by name, sets props, reads events. */
class Js(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
  val activity: MainActivity = controller.get()
  val host = (activity.application as MainApplication).reactHost
  /**
   * The `!!` makes construction fail at once if setup() leaves the host without a React context.
   */
  val context = host.currentReactContext!!
  private val root = FrameLayout(activity).also { activity.setContentView(it) }
  /**
   * A copy-on-write list lets events() filter a snapshot while the dispatcher listener keeps
   * adding to it.
   */
  private val events = CopyOnWriteArrayList<Pair<String, WritableMap>>()
  /**
   * Tags start at 11 and rise by one per view() call, so every view created through one Js gets a
   * distinct tag.
   */
  private var nextTag = 11

  init {
    // eventData is forced non-null, so an event dispatched without data throws inside this
    // listener.
    context.eventDispatcher.addListener { events += it.eventName to it.eventData!! }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String) = host.nativeModule(name) as T

  @Suppress("UNCHECKED_CAST")
  fun <T : View> view(name: String, props: Map<String, Any?>): T {
    val manager = host.viewManager(name) as ViewManager<T, *>
    val view = manager.createView(nextTag++, ThemedReactContext(context, activity))
    // Both -1 values are MATCH_PARENT, so the view takes the root's size; tests derive their
    // expected geometry from view.width and view.height.
    root.addView(view, FrameLayout.LayoutParams(-1, -1))
    // Props are applied only after the view is attached, so the manager already sees it in the
    // hierarchy.
    manager.updateProperties(view, props)
    return view
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : View> props(name: String, view: T, props: Map<String, Any?>) =
    (host.viewManager(name) as ViewManager<T, *>).updateProperties(view, props)

  fun events(name: String): List<WritableMap> = events.filter { it.first == name }.map { it.second }

  fun clearEvents() = events.clear()

  /**
   * idleFor advances the paused main looper's clock by ms and runs everything due in that span,
   * which is how tests make timers and frame callbacks fire.
   */
  fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Runs the main looper, frame by frame, until [name] brings an event that [match]es. */
  fun await(name: String, seconds: Long = 10, match: (WritableMap) -> Boolean): WritableMap {
    var found: WritableMap? = null
    // Each poll advances the looper 33 ms, about one frame at 30 fps. lastOrNull keeps the most
    // recent matching event, not the first.
    waitUntil(this, seconds, 33) { events(name).lastOrNull(match).also { found = it } != null }
    return found ?: throw AssertionError("No $name event matched; last: ${events(name).takeLast(3)}")
  }
}

/**
 * Waits, running the main looper [step] ms at a time when [js] is given, until [done] or [seconds]
 * have passed; tells whether [done].
 */
fun waitUntil(js: Js? = null, seconds: Long = 5, step: Long = 10, done: () -> Boolean): Boolean {
  // The deadline uses real time from nanoTime, not looper time. With js null the loop only sleeps,
  // which suits work done on other threads.
  val end = System.nanoTime() + seconds * 1_000_000_000
  while (!done()) {
    if (System.nanoTime() >= end) return false
    js?.idle(step)
    // The short real sleep gives background threads time to progress between checks.
    Thread.sleep(3)
  }
  return true
}

/** Copies the test resource at [path] into [into]. */
fun resource(path: String, into: File): File {
  into.parentFile!!.mkdirs()
  Js::class.java.getResourceAsStream(path)!!.use { input -> into.outputStream().use { input.copyTo(it) } }
  return into
}

/** A promise answered as JavaScript would receive it. */
class JsPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) = settle(value, null)

  /**
   * A rejection stores the message or throwable in value and the code in code, while resolve
   * leaves code null; tests tell success from failure by that code.
   */
  override fun reject(code: String, message: String?) = settle(message, code)

  override fun reject(code: String, throwable: Throwable?) = settle(throwable, code)

  private fun settle(value: Any?, code: String?) {
    this.value = value
    this.code = code
    settled = true
  }

  fun await(js: Js? = null): JsPromise {
    // Waits up to 20 seconds, and fails the test if neither resolve nor reject has been called by
    // then.
    if (!waitUntil(js, 20) { settled }) fail("Promise not settled")
    return this
  }
}
