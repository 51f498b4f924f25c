// Stand-in for Expo's ApplicationLifecycleDispatcher: it tells the application lifecycle
// listeners of the linked Expo modules, of which none are linked here.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
