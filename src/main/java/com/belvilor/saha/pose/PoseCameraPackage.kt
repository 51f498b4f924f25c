/*
 * Registers the pose feature with React Native: each React context gets the development report,
 * local review and roster text native modules and the pose camera and local review player view
 * managers.
 */
package com.belvilor.saha.pose

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PoseCameraPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            DevelopmentReportModule(reactContext),
            LocalReviewModule(reactContext),
            RosterTextModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(PoseCameraViewManager(), LocalReviewPlayerManager())
    }
}
