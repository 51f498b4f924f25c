/*
 * Exposes PoseCameraView to JavaScript as the HareketPoseCamera component. Each prop is forwarded
 * to the view, with null strings replaced by defaults. Countdown language and length are assigned
 * as properties, and applyCountdown runs once after each batch of prop updates, so both values are
 * in place when it runs. Pose updates and countdown audio errors reach JavaScript as direct
 * events, and the view is disposed when React drops it.
 */
package com.belvilor.saha.pose

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class PoseCameraViewManager : SimpleViewManager<PoseCameraView>() {
    override fun getName(): String = "HareketPoseCamera"

    override fun createViewInstance(context: ThemedReactContext): PoseCameraView =
        PoseCameraView(context)

    @ReactProp(name = "exercise")
    fun setExercise(view: PoseCameraView, value: String?) {
        // A cleared prop resets to push-up-camera rather than passing null to the view.
        view.setExercise(value ?: "push-up-camera")
    }

    @ReactProp(name = "facing")
    fun setFacing(view: PoseCameraView, value: String?) {
        // A cleared prop falls back to back.
        view.setFacing(value ?: "back")
    }

    @ReactProp(name = "active", defaultBoolean = false)
    fun setActive(view: PoseCameraView, value: Boolean) {
        view.setActive(value)
    }

    @ReactProp(name = "sessionKey", defaultInt = 0)
    fun setSessionKey(view: PoseCameraView, value: Int) {
        view.setSessionKey(value)
    }

    @ReactProp(name = "diagnosticsEnabled", defaultBoolean = false)
    fun setDiagnosticsEnabled(view: PoseCameraView, value: Boolean) {
        view.setDiagnosticsEnabled(value)
    }

    @ReactProp(name = "metronomeEnabled", defaultBoolean = false)
    fun setMetronomeEnabled(view: PoseCameraView, value: Boolean) {
        view.setMetronomeEnabled(value)
    }

    @ReactProp(name = "countdownLanguage")
    fun setCountdownLanguage(view: PoseCameraView, value: String?) {
        // A cleared prop becomes an empty string rather than null.
        view.countdownLanguage = value ?: ""
    }

    @ReactProp(name = "readyCountdown", defaultInt = 0)
    fun setReadyCountdown(view: PoseCameraView, value: Int) {
        view.readyCountdown = value
    }

    override fun onAfterUpdateTransaction(view: PoseCameraView) {
        super.onAfterUpdateTransaction(view)
        view.applyCountdown()
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        // Direct events go only to the emitting view's own callback, without bubbling through
        // parents.
        return MapBuilder.of(
            "topPoseUpdate",
            MapBuilder.of("registrationName", "onPoseUpdate"),
            "topCountdownAudioError",
            MapBuilder.of("registrationName", "onCountdownAudioError")
        )
    }

    override fun onDropViewInstance(view: PoseCameraView) {
        // dispose runs before the base class finishes dropping the view.
        view.dispose()
        super.onDropViewInstance(view)
    }
}
