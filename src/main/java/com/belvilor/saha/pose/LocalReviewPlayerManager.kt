/*
 * Registers LocalReviewPlayer with React Native under the name "HareketLocalReviewPlayer" and
 * passes each prop to the matching view setter. The native topReviewProgress event reaches
 * JavaScript as the onProgress prop, and a view is disposed when React drops it.
 */
package com.belvilor.saha.pose

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class LocalReviewPlayerManager : SimpleViewManager<LocalReviewPlayer>() {
    override fun getName(): String = "HareketLocalReviewPlayer"
    override fun createViewInstance(context: ThemedReactContext): LocalReviewPlayer = LocalReviewPlayer(context)

    @ReactProp(name = "clipId")
    fun clip(view: LocalReviewPlayer, value: String?) = view.setClip(value)
    @ReactProp(name = "positionMs", defaultDouble = 0.0)
    fun position(view: LocalReviewPlayer, value: Double) = view.seek(if (value.isFinite()) value else 0.0)
    @ReactProp(name = "playing", defaultBoolean = false)
    fun playing(view: LocalReviewPlayer, value: Boolean) = view.setPlaying(value)
    @ReactProp(name = "rate", defaultFloat = 1f)
    fun rate(view: LocalReviewPlayer, value: Float) = view.setRate(value)

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        // Declares a direct event, so it reaches only the view's own onProgress handler.
        return MapBuilder.of("topReviewProgress", MapBuilder.of("registrationName", "onProgress"))
    }

    override fun onDropViewInstance(view: LocalReviewPlayer) {
        // Disposing first stops the tick loop and worker before the base class releases the view.
        view.dispose()
        super.onDropViewInstance(view)
    }
}
