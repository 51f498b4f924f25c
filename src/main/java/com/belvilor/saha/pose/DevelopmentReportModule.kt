package com.belvilor.saha.pose

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Registered under the name JavaScript looks up; the source holds no method of it.
 */
class DevelopmentReportModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String = "HareketDevelopmentReport"
}
