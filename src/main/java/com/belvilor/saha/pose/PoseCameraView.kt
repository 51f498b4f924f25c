/*
 * Hosts a CameraX preview, binds preview and image analysis to the current activity's lifecycle,
 * runs ML Kit pose detection on analysis frames on one background thread, and sends each result to
 * React Native as a topPoseUpdate event. Bind requests are posted to the main thread by
 * scheduleCameraBind and handled by bindCamera, which retries with growing delays and switches the
 * preview to PERFORMANCE mode once if streaming does not start. Each frame is tagged with the
 * CaptureSession current when it arrived, and every setter or lifecycle step that replaces that
 * session makes emit drop results still in flight. For field-test exercises, preview and analysis
 * share the PreviewView's ViewPort, and landmark coordinates are shifted into the cropped, upright
 * frame.
 */
package com.belvilor.saha.pose

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belvilor.saha.BuildConfig
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.Executors

/**
 * Props from React arrive through the public setters. onDetachedFromWindow only unbinds the
 * camera; the detector, the analyzer executor and the diagnostics recorder are released only in
 * dispose.
 */
class PoseCameraView(context: Context) : FrameLayout(context) {
  private val previewView = PreviewView(context)
  /**
   * A single thread analyzes frames one at a time in arrival order. Together with the processing
   * flag, this keeps at most one detection in flight.
   */
  private val analyzerExecutor = Executors.newSingleThreadExecutor()
  private val counter = PoseCounter(BuildConfig.FULL_SIT_UP_RULE)
  private val metronome = HeelRiseMetronome()
  /**
   * The callback gets a countdown value and reports it to JS as topCountdownAudioError with
   * failed=true and the sessionKey read at call time. Nothing is sent when the context is not a
   * ReactContext.
   */
  private val countdownAudio = ReadyCountdownAudio(context) { countdown ->
    val reactContext = context as? ReactContext
    if (reactContext != null) {
      val payload = Arguments.createMap().apply {
        putBoolean("failed", true)
        putInt("countdown", countdown)
        putInt("sessionKey", sessionKey)
      }
      val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
        ?.dispatchEvent(CountdownAudioErrorEvent(surfaceId, id, payload))
    }
  }
  /**
   * This and readyCountdown only take effect when applyCountdown is called; setting them alone
   * starts no audio.
   */
  var countdownLanguage = ""
  /**
   * The recorder exists only when CAMERA_DIAGNOSTICS is on, and every use goes through ?., so with
   * it off those calls do nothing.
   */
  private val diagnosticsRecorder = if (BuildConfig.CAMERA_DIAGNOSTICS) PoseDiagnosticsRecorder(context) else null
  private val detector = PoseDetection.getClient(
    PoseDetectorOptions.Builder()
      .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
      .build(),
  )
  private val displayManager =
    context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  /**
   * Rotation changes on other displays are ignored; only the display this view is on updates the
   * analysis rotation.
   */
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
      if (displayId == display?.displayId) {
        syncAnalysisRotation()
      }
    }
  }
  private var cameraProvider: ProcessCameraProvider? = null
  private var cameraBound = false
  private var analysisUseCase: ImageAnalysis? = null
  private var lifecycleOwner: LifecycleOwner? = null
  private var sessionKey = 0
  /**
   * active and processing are read on the analyzer thread and written on the main thread, so they
   * are volatile.
   */
  @Volatile private var active = false
  @Volatile private var processing = false
  /**
   * Last emit time used for the 100 ms throttle. It is reset to 0 with every new session, so a new
   * session's first result is never throttled.
   */
  private var lastEventAt = 0L
  /**
   * 0 means no earlier diagnostic log, which makes emit report intervalMs as 0.
   */
  private var lastDiagnosticAt = 0L
  @Volatile private var diagnosticsEnabled = false
  private var exercise = "push-up-camera"
  private var facing = "back"
  var readyCountdown = 0
  private var metronomeEnabled = false
  /**
   * Counts consecutive failed binds. It is reset to 0 after a successful bind and capped at 6 by
   * retryCameraBind.
   */
  private var bindAttempt = 0
  /**
   * Set while the provider future is pending, so a second posted bindCamera returns instead of
   * binding twice.
   */
  private var binding = false
  private var previewStreaming = false
  /**
   * Becomes true only after a bind that uses the ViewPort group. Until then, field frames are
   * emitted without a crop and calibrationReady stays false.
   */
  @Volatile private var fieldViewportReady = false
  /**
   * The PERFORMANCE fallback is tried once per facing; setFacing clears this flag so the fallback
   * can be tried again.
   */
  private var usingPerformanceMode = false
  private var analysisRotation = Surface.ROTATION_0
  /**
   * Compared by identity (===) everywhere. A freshly built session with the same key, exercise and
   * facing still counts as a new session.
   */
  @Volatile private var captureSession = CaptureSession(sessionKey, exercise, facing)
  /**
   * ON_START and ON_RESUME both schedule a bind; the duplicate is skipped by the binding and
   * cameraBound checks in bindCamera.
   */
  private val lifecycleObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START,
      Lifecycle.Event.ON_RESUME -> {
        scheduleCameraBind()
        updateMetronome()
      }

      Lifecycle.Event.ON_PAUSE -> {
        countdownAudio.silence()
        metronome.stop()
      }

      // Clearing cameraBound and previewStreaming here lets the next ON_START bind again, because
      // bindCamera returns early while cameraBound is true.
      Lifecycle.Event.ON_STOP -> {
        countdownAudio.silence()
        invalidateCaptureSession()
        metronome.stop()
        cameraProvider?.unbindAll()
        fieldViewportReady = false
        cameraBound = false
        previewStreaming = false
      }

      else -> Unit
    }
  }

  init {
    previewView.layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT,
    )
    // The preview starts in COMPATIBLE mode; verifyPreviewStream may switch it to PERFORMANCE mode
    // later.
    previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
    addView(previewView)
  }

  /**
   * Resets the counter and session for any new exercise. A rebind is forced only when the
   * field-test status flips, because field tests bind through a UseCaseGroup with a ViewPort. For
   * example, push-up-camera to cmj-camera rebinds, while plank-camera to sit-up-camera does not.
   */
  fun setExercise(value: String) {
    if (exercise == value) return
    val fieldModeChanged = isFieldTest(exercise) != isFieldTest(value)
    exercise = value
    counter.reset(exercise)
    invalidateCaptureSession()
    updateMetronome()
    if (fieldModeChanged) scheduleCameraBind(force = true)
  }

  private fun isFieldTest(exercise: String) = exercise == "standing-long-jump-camera" ||
    exercise == "cmj-camera" ||
    exercise == "sideways-jump-camera" ||
    exercise == "posture-camera" ||
    exercise == "squat-jump-camera"

  /**
   * Switching cameras drops the current bind and returns the preview to COMPATIBLE mode. The
   * rebind is scheduled only while attached; otherwise onAttachedToWindow schedules it.
   */
  fun setFacing(value: String) {
    if (facing == value) return
    facing = value
    invalidateCaptureSession()
    cameraBound = false
    previewStreaming = false
    usingPerformanceMode = false
    previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    if (isAttachedToWindow) scheduleCameraBind(force = true)
  }

  /**
   * Diagnostics reset when active goes from false to true and flush when it goes false. The
   * session is replaced on any change, so frames from before the switch are dropped.
   */
  fun setActive(value: Boolean) {
    if (value && !active) diagnosticsRecorder?.reset(SystemClock.elapsedRealtime())
    if (active != value) invalidateCaptureSession()
    active = value
    if (!value) diagnosticsRecorder?.flush()
    updateMetronome()
    // Aktifleşince kamera bağlı değilse ya da canlı akış yoksa yeniden bağla.
    if (value && (!cameraBound || !previewStreaming)) {
      scheduleCameraBind(force = true)
    }
  }

  fun setDiagnosticsEnabled(value: Boolean) {
    diagnosticsEnabled = value
    // Zero makes the next logged frame report intervalMs 0 instead of a gap measured from an older
    // log.
    lastDiagnosticAt = 0
  }

  fun setMetronomeEnabled(value: Boolean) {
    metronomeEnabled = value
    updateMetronome()
  }

  /**
   * Countdown audio plays only while active, attached and in a RESUMED lifecycle; in every other
   * case it is silenced.
   */
  fun applyCountdown() {
    val resumed = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(
      Lifecycle.State.RESUMED,
    ) == true
    if (active && isAttachedToWindow && resumed) {
      countdownAudio.update(countdownLanguage, readyCountdown)
    } else {
      countdownAudio.silence()
    }
  }

  private fun updateMetronome() {
    val resumed = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(
      Lifecycle.State.RESUMED,
    ) == true
    // The metronome runs only for single-leg-heel-rise, and only when it is enabled, active,
    // attached and resumed.
    if (active && metronomeEnabled && exercise == "single-leg-heel-rise" && isAttachedToWindow && resumed) {
      metronome.start()
    } else {
      metronome.stop()
    }
  }

  /**
   * Builds a new object even when nothing changed, so every identity check against the old session
   * fails from this point on.
   */
  private fun invalidateCaptureSession() {
    captureSession = CaptureSession(sessionKey, exercise, facing)
    lastEventAt = 0
  }

  fun setSessionKey(value: Int) {
    if (sessionKey == value) return
    sessionKey = value
    counter.reset(exercise)
    invalidateCaptureSession()
    // Stopping first and then calling updateMetronome restarts the metronome for the new session
    // when it should still run.
    metronome.stop()
    updateMetronome()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val reactContext = context as? ReactContext
    val attachedOwner = reactContext?.currentActivity as? LifecycleOwner
    val currentOwner = lifecycleOwner
    // When the activity has changed, the observer moves from the old lifecycle to the new one, so
    // events from both are never observed at once.
    if (currentOwner !== attachedOwner) {
      currentOwner?.lifecycle?.removeObserver(lifecycleObserver)
      lifecycleOwner = attachedOwner
      attachedOwner?.lifecycle?.addObserver(lifecycleObserver)
    }
    // With a null handler, display callbacks run on the looper of the calling thread, here the
    // main thread.
    displayManager.registerDisplayListener(displayListener, null)
    scheduleCameraBind()
    updateMetronome()
  }

  /**
   * Falls back to ROTATION_0 while the view has no display, for example before it is attached.
   */
  private fun currentRotation() = display?.rotation ?: Surface.ROTATION_0

  private fun syncAnalysisRotation() {
    val rotation = currentRotation()
    // analysisRotation is updated for every exercise, but a bound field test keeps its original
    // target rotation; a size change triggers its rebind instead.
    if (rotation == analysisRotation) return
    analysisRotation = rotation
    // Saha testleri dışında analiz hedef döndürmesi yeniden bağlamadan güncellenir.
    if (!isFieldTest(exercise)) analysisUseCase?.targetRotation = rotation
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // The PreviewView is measured and laid out by hand at the new size, so its surface matches
    // this view even when the parent does not lay out native children.
    if (width > 0 && height > 0) {
      previewView.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      previewView.layout(0, 0, width, height)
      // A field test whose view size changes mid-measurement is aborted with an error phase and
      // rebound. For example, 1080x1920 becoming 1920x1080 after a rotation triggers this; the
      // first size (old 0x0) does not.
      if (isFieldTest(exercise) && oldWidth > 0 && oldHeight > 0 && (
          width != oldWidth || height != oldHeight
        )
      ) {
        invalidateCaptureSession()
        emit(
          PoseCounterResult(
            detected = false,
            repetitions = 0,
            holdValid = false,
            feedback =
              "Ölçüm sırasında kamera yönü değişti. Telefonu sabitleyip denemeyi yeniden başlat.",
            confidence = 0.0,
            phase = "error",
          ),
        )
        scheduleCameraBind(force = true)
      }
      // bindCamera returns while the size is zero, so the first non-zero size starts the bind
      // here.
      if (!cameraBound) scheduleCameraBind()
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (measuredWidth > 0 && measuredHeight > 0) {
      previewView.measure(
        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
      )
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    previewView.layout(0, 0, right - left, bottom - top)
  }

  /**
   * The posted pass re-measures and re-lays out this view at its current size on the next
   * main-loop turn, so layout requests from inside it still take effect.
   */
  override fun requestLayout() {
    super.requestLayout()
    post {
      if (width > 0 && height > 0) {
        measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
      }
    }
  }

  /**
   * Unlike dispose, this keeps the detector and executor, so the view can be attached and bound
   * again later.
   */
  override fun onDetachedFromWindow() {
    countdownAudio.release()
    invalidateCaptureSession()
    metronome.stop()
    cameraProvider?.unbindAll()
    fieldViewportReady = false
    cameraBound = false
    previewStreaming = false
    binding = false
    displayManager.unregisterDisplayListener(displayListener)
    lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    lifecycleOwner = null
    super.onDetachedFromWindow()
  }

  /**
   * Sets active to false before replacing the session, so analyzer frames in flight are dropped.
   * The executor is shut down after this, so the view must not bind again.
   */
  fun dispose() {
    countdownAudio.release()
    active = false
    invalidateCaptureSession()
    metronome.stop()
    cameraProvider?.unbindAll()
    fieldViewportReady = false
    cameraBound = false
    previewStreaming = false
    displayManager.unregisterDisplayListener(displayListener)
    lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    lifecycleOwner = null
    detector.close()
    analyzerExecutor.shutdown()
    diagnosticsRecorder?.dispose()
  }

  /**
   * force clears cameraBound because bindCamera returns while it is true. The bind runs on a later
   * main-loop turn, after the current setter has finished.
   */
  private fun scheduleCameraBind(force: Boolean = false) {
    if (force) {
      cameraBound = false
      fieldViewportReady = false
    }
    post { bindCamera() }
  }

  private fun verifyPreviewStream() {
    // Akış 1,5 sn içinde başlamazsa önizleme bir kez PERFORMANCE moduyla yeniden bağlanır.
    postDelayed({
      // Skips the check if the view was detached or the bind was dropped in the meantime.
      if (!isAttachedToWindow || !cameraBound) return@postDelayed
      val streamReady = previewView.previewStreamState.value == PreviewView.StreamState.STREAMING
      // After usingPerformanceMode is set, a second stall causes no further rebind.
      if (!streamReady && !usingPerformanceMode) {
        usingPerformanceMode = true
        previewView.implementationMode = PreviewView.ImplementationMode.PERFORMANCE
        cameraBound = false
        previewStreaming = false
        emit(
          PoseCounterResult(
            detected = false,
            repetitions = 0,
            holdValid = false,
            feedback = "Kamera uyumluluk modu deneniyor",
            confidence = 0.0,
            phase = "waiting",
          ),
        )
        scheduleCameraBind(force = true)
      }
    }, 1500)
  }

  /**
   * Each attempt waits 250 ms times the attempt number: 250, 500, and so on up to 1500 ms, or 5250
   * ms over six attempts. The waiting feedback is still emitted after the last attempt, but no
   * more binds are posted.
   */
  private fun retryCameraBind(feedback: String) {
    binding = false
    cameraBound = false
    previewStreaming = false
    emit(
      PoseCounterResult(
        detected = false,
        repetitions = 0,
        holdValid = false,
        feedback = feedback,
        confidence = 0.0,
        phase = "waiting",
      ),
    )
    if (!isAttachedToWindow || bindAttempt >= 6) return
    bindAttempt += 1
    postDelayed({ bindCamera() }, 250L * bindAttempt)
  }

  private fun bindCamera() {
    // Requires an attached, sized view with no bind running or finished; a forced schedule clears
    // cameraBound first.
    if (!isAttachedToWindow || width <= 0 || height <= 0 || binding || cameraBound) return
    val reactContext = context as? ReactContext ?: return
    val owner = reactContext.currentActivity as? LifecycleOwner
    if (owner == null) {
      retryCameraBind("Kamera ekranı hazırlanıyor")
      return
    }
    // Binding to a lifecycle below STARTED is deferred through the retry path.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      retryCameraBind("Kamera yaşam döngüsü hazırlanıyor")
      return
    }
    binding = true
    val providerFuture = ProcessCameraProvider.getInstance(context)

    // The listener runs on the main executor, so view state and bind flags are changed on the main
    // thread.
    providerFuture.addListener({
      try {
        val provider = providerFuture.get()
        cameraProvider = provider
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        analysisRotation = currentRotation()
        // Analiz çözünürlüğü ekran yönüne göre seçilir.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Portrait requests 480x640 and landscape 640x480, so the analysis frame matches the
        // screen's aspect.
        val targetResolution = if (isPortrait) Size(480, 640) else Size(640, 480)
        val analysis = ImageAnalysis.Builder()
          .setTargetResolution(targetResolution)
          .setTargetRotation(analysisRotation)
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        analysisUseCase = analysis
        analysis.setAnalyzer(analyzerExecutor) { imageProxy ->
          val mediaImage = imageProxy.image
          // Each skipped frame must still be closed; an unclosed ImageProxy stops CameraX from
          // delivering further frames.
          if (!active || processing || mediaImage == null) {
            imageProxy.close()
            return@setAnalyzer
          }
          processing = true
          // The session is captured before detection so the listeners can tell whether it changed
          // while the frame was processed.
          val analyzedSession = captureSession
          // Converts the frame timestamp from nanoseconds to milliseconds; for example,
          // 2_500_000_000 ns becomes 2500.0 ms.
          val timestampMs = imageProxy.imageInfo.timestamp / 1_000_000.0
          val rotation = imageProxy.imageInfo.rotationDegrees
          val sensorWidth = mediaImage.width
          val sensorHeight = mediaImage.height
          // The crop comes from the analysis frame's cropRect, which matches the preview only
          // after the ViewPort bind has finished.
          val fieldViewPort = if (isFieldTest(analyzedSession.exercise) && fieldViewportReady) {
            imageProxy.cropRect.let {
              FieldPoseCrop.upright(
                it.left,
                it.top,
                it.right,
                it.bottom,
                sensorWidth,
                sensorHeight,
                rotation,
              )
            }
          } else {
            null
          }
          val image = InputImage.fromMediaImage(mediaImage, rotation)

          detector.process(image)
            .addOnSuccessListener { pose ->
              if (active && captureSession === analyzedSession) {
                val result = when (analyzedSession.exercise) {
                  "plank-camera",
                  "sit-up-camera",
                  "push-up-camera" -> counter.analyze(pose)

                  "sideways-jump-camera",
                  "cmj-camera",
                  "posture-camera",
                  "squat-jump-camera",
                  "standing-long-jump-camera",
                  "single-leg-balance-eyes",
                  "single-leg-heel-rise" -> bilateralTrackingResult(pose)

                  else -> PoseCounterResult(
                    detected = false,
                    repetitions = 0,
                    holdValid = false,
                    feedback = "Bu test için kamera ölçümü desteklenmiyor",
                    confidence = 0.0,
                    phase = "unsupported",
                  )
                }
                if (diagnosticsEnabled) {
                  // At 90 or 270 degrees the sensor sides swap; for example, a 640x480 sensor
                  // frame is recorded as 480x640.
                  val rotated = rotation == 90 || rotation == 270
                  diagnosticsRecorder?.record(
                    result = result,
                    exercise = analyzedSession.exercise,
                    facing = analyzedSession.facing,
                    now = SystemClock.elapsedRealtime(),
                    pose = pose,
                    frameWidth = if (rotated) sensorHeight else sensorWidth,
                    frameHeight = if (rotated) sensorWidth else sensorHeight,
                  )
                }
                val now = System.currentTimeMillis()
                // Saha testleri dışında olaylar en fazla 100 ms'de bir gönderilir.
                if (isFieldTest(analyzedSession.exercise) || now - lastEventAt >= 100) {
                  lastEventAt = now
                  emit(result, pose, sensorWidth, sensorHeight, rotation, timestampMs, analyzedSession, fieldViewPort)
                }
              }
            }
            .addOnFailureListener {
              if (active && captureSession === analyzedSession) {
                emit(
                  PoseCounterResult(
                    detected = false,
                    repetitions = 0,
                    holdValid = false,
                    feedback = "Kamera analizi yeniden deneniyor",
                    confidence = 0.0,
                    phase = "waiting",
                  ),
                  captureTimestampMs = timestampMs,
                  capturedSession = analyzedSession,
                )
              }
            }
            .addOnCompleteListener {
              // Runs on success and on failure, so the next frame is accepted and the proxy is
              // closed in both cases.
              processing = false
              imageProxy.close()
            }
        }

        val selector = if (facing == "front") {
          CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
          CameraSelector.DEFAULT_BACK_CAMERA
        }
        // Old bindings and old stream-state observers are removed first, so repeated binds do not
        // stack observers or use cases.
        provider.unbindAll()
        previewView.previewStreamState.removeObservers(owner)
        previewView.previewStreamState.observe(owner) { state ->
          previewStreaming = state == PreviewView.StreamState.STREAMING
          if (previewStreaming) {
            emit(
              PoseCounterResult(
                detected = false,
                repetitions = 0,
                holdValid = false,
                feedback = "Kamera görüntüsü hazır; tüm vücudu yandan kadraja al",
                confidence = 0.0,
                phase = "camera-streaming",
              ),
            )
          }
        }
        // The exercise is read here, at bind time, while the analyzer reads each frame's session.
        // This is why setExercise forces a rebind when field status changes.
        if (isFieldTest(exercise)) {
          val viewPort = previewView.viewPort
          if (viewPort == null) {
            // Saha ölçümü ViewPort olmadan bağlanmaz; bağlama yeniden denenir.
            retryCameraBind("Kamera ekranı hazırlanıyor")
            return@addListener
          }
          val group = UseCaseGroup.Builder()
            .setViewPort(viewPort)
            .addUseCase(preview)
            .addUseCase(analysis)
            .build()
          // Replacing the session right before binding drops any frame analyzed under the previous
          // framing.
          invalidateCaptureSession()
          provider.bindToLifecycle(owner, selector, group)
          fieldViewportReady = true
        } else {
          provider.bindToLifecycle(owner, selector, preview, analysis)
        }
        binding = false
        // bindAttempt returns to 0 here, so a later failure starts again at the shortest delay.
        cameraBound = true
        bindAttempt = 0
        emit(
          PoseCounterResult(
            detected = false,
            repetitions = 0,
            holdValid = false,
            feedback = "Kamera bağlandı; canlı görüntü bekleniyor",
            confidence = 0.0,
            phase = "camera-bound",
          ),
        )
        verifyPreviewStream()
      } catch (error: Exception) {
        // Bağlama hatasında sınırlı sayıda yeniden denenir.
        retryCameraBind("Kamera yeniden bağlanıyor: ${error.javaClass.simpleName}")
      }
    }, ContextCompat.getMainExecutor(context))
  }

  /**
   * Confidence is the smallest in-frame likelihood of hips, knees and ankles, and a missing
   * landmark counts as 0. For example, a minimum of 0.44 gives waiting, and 0.45 gives tracking.
   */
  private fun bilateralTrackingResult(pose: Pose): PoseCounterResult {
    val confidence = listOf(
      PoseLandmark.LEFT_HIP,
      PoseLandmark.RIGHT_HIP,
      PoseLandmark.LEFT_KNEE,
      PoseLandmark.RIGHT_KNEE,
      PoseLandmark.LEFT_ANKLE,
      PoseLandmark.RIGHT_ANKLE,
    ).minOf { pose.getPoseLandmark(it)?.inFrameLikelihood?.toDouble() ?: 0.0 }
    val detected = confidence >= 0.45
    return PoseCounterResult(
      detected = detected,
      repetitions = 0,
      holdValid = false,
      feedback = if (detected) "Poz izleniyor; test duruşunu koru" else "İki bacağı ve ayakları kadraja al",
      confidence = confidence,
      phase = if (detected) "tracking" else "waiting",
    )
  }

  /**
   * Logging runs on the calling thread, while the payload is built and sent on the main thread.
   * The post drops results whose session has changed. A frame result (with a timestamp) is also
   * dropped once inactive, but status messages without a timestamp are still sent.
   */
  private fun emit(
    result: PoseCounterResult,
    pose: Pose? = null,
    sourceWidth: Int = 0,
    sourceHeight: Int = 0,
    rotationDegrees: Int = 0,
    captureTimestampMs: Double? = null,
    capturedSession: CaptureSession = captureSession,
    fieldCrop: FieldPoseCrop? = null,
  ) {
    // Tanılama açıksa ölçüm ayrıntıları loglanır.
    val now = SystemClock.elapsedRealtime()
    // The interval is taken before lastDiagnosticAt is updated, so it measures the gap to the
    // previous log.
    val intervalMs = if (lastDiagnosticAt == 0L) 0L else now - lastDiagnosticAt
    if (diagnosticsEnabled) {
      lastDiagnosticAt = now
      val diagnostics = result.diagnostics
      Log.i(
        "HareketPose",
        "test=$exercise facing=$facing reps=${result.repetitions} phase=${result.phase} " +
          "observed=${diagnostics?.observedPhase} angle=${diagnostics?.jointAngle} " +
          "body=${diagnostics?.bodyAngle} confidence=${result.confidence} " +
          "frames=${diagnostics?.stableFrames} side=${diagnostics?.side} " +
          "reason=${diagnostics?.reason} intervalMs=$intervalMs streaming=$previewStreaming " +
          "rotation=$rotationDegrees",
      )
    }
    post {
      if (captureSession !== capturedSession ||
        (captureTimestampMs != null && !active)
      ) return@post
      val reactContext = context as? ReactContext ?: return@post
      val payload = Arguments.createMap().apply {
        putInt("sessionKey", capturedSession.key)
        captureTimestampMs?.let { putDouble("captureTimestampMs", it) }
        putBoolean("detected", result.detected)
        putInt("repetitions", result.repetitions)
        putBoolean("holdValid", result.holdValid)
        putString("feedback", result.feedback)
        putDouble("confidence", result.confidence)
        putString("phase", result.phase)
        if (pose != null && sourceWidth > 0 && sourceHeight > 0) {
          val rotated = rotationDegrees == 90 || rotationDegrees == 270
          // The frame size is the upright crop when one exists; otherwise it is the sensor size,
          // swapped for 90 or 270 degrees.
          val frameWidth = fieldCrop?.width ?: if (rotated) sourceHeight.toDouble() else sourceWidth.toDouble()
          val frameHeight = fieldCrop?.height ?: if (rotated) sourceWidth.toDouble() else sourceHeight.toDouble()
          val cropLeft = fieldCrop?.left ?: 0.0
          val cropTop = fieldCrop?.top ?: 0.0
          // Ön kamerada x ekseni çerçeve genişliğine göre aynalanır.
          val mirrorFrontFrame = capturedSession.facing == "front"
          // The side comes from the counter's diagnostics and defaults to left, for example for
          // bilateral results, which carry no diagnostics.
          val side = result.diagnostics?.side ?: "left"
          val sideSpecificPoints = if (side == "left") {
            mapOf(
              "shoulder" to PoseLandmark.LEFT_SHOULDER,
              "elbow" to PoseLandmark.LEFT_ELBOW,
              "wrist" to PoseLandmark.LEFT_WRIST,
              "hip" to PoseLandmark.LEFT_HIP,
              "knee" to PoseLandmark.LEFT_KNEE,
              "ankle" to PoseLandmark.LEFT_ANKLE,
            )
          } else {
            mapOf(
              "shoulder" to PoseLandmark.RIGHT_SHOULDER,
              "elbow" to PoseLandmark.RIGHT_ELBOW,
              "wrist" to PoseLandmark.RIGHT_WRIST,
              "hip" to PoseLandmark.RIGHT_HIP,
              "knee" to PoseLandmark.RIGHT_KNEE,
              "ankle" to PoseLandmark.RIGHT_ANKLE,
            )
          }
          val tracking = Arguments.createMap().apply {
            val points = Arguments.createMap()
            // Side points below 0.35 likelihood, and missing points, are left out of points.
            sideSpecificPoints.forEach { (name, type) ->
              pose.getPoseLandmark(type)?.takeIf { it.inFrameLikelihood >= 0.35f }?.let { landmark ->
                points.putMap(
                  name,
                  Arguments.createMap().apply {
                    var rawX = landmark.position.x.toDouble() - cropLeft
                    // Mirrors x inside the frame. For example, with a frame width of 480, x 100
                    // becomes 380.
                    if (mirrorFrontFrame) rawX = frameWidth - rawX
                    putDouble("x", rawX)
                    putDouble("y", landmark.position.y.toDouble() - cropTop)
                    putDouble("confidence", landmark.inFrameLikelihood.toDouble())
                  },
                )
              }
            }
            // Vücut noktaları iki taraf için de güven eşiği uygulanmadan gönderilir.
            val bodyPoints = Arguments.createMap()
            mapOf(
              "leftEar" to PoseLandmark.LEFT_EAR,
              "rightEar" to PoseLandmark.RIGHT_EAR,
              "leftShoulder" to PoseLandmark.LEFT_SHOULDER,
              "rightShoulder" to PoseLandmark.RIGHT_SHOULDER,
              "leftElbow" to PoseLandmark.LEFT_ELBOW,
              "rightElbow" to PoseLandmark.RIGHT_ELBOW,
              "leftWrist" to PoseLandmark.LEFT_WRIST,
              "rightWrist" to PoseLandmark.RIGHT_WRIST,
              "leftHip" to PoseLandmark.LEFT_HIP,
              "rightHip" to PoseLandmark.RIGHT_HIP,
              "leftKnee" to PoseLandmark.LEFT_KNEE,
              "rightKnee" to PoseLandmark.RIGHT_KNEE,
              "leftAnkle" to PoseLandmark.LEFT_ANKLE,
              "rightAnkle" to PoseLandmark.RIGHT_ANKLE,
              "leftHeel" to PoseLandmark.LEFT_HEEL,
              "rightHeel" to PoseLandmark.RIGHT_HEEL,
              "leftFootIndex" to PoseLandmark.LEFT_FOOT_INDEX,
              "rightFootIndex" to PoseLandmark.RIGHT_FOOT_INDEX,
            ).forEach { (name, type) ->
              pose.getPoseLandmark(type)?.let { landmark ->
                bodyPoints.putMap(
                  name,
                  Arguments.createMap().apply {
                    var rawX = landmark.position.x.toDouble() - cropLeft
                    if (mirrorFrontFrame) rawX = frameWidth - rawX
                    putDouble("x", rawX)
                    putDouble("y", landmark.position.y.toDouble() - cropTop)
                    putDouble("confidence", landmark.inFrameLikelihood.toDouble())
                  },
                )
              }
            }
            putDouble("width", frameWidth)
            putDouble("height", frameHeight)
            if (isFieldTest(capturedSession.exercise)) {
              // Saha testlerinde kalibrasyon durumu ve görünüm geometrisinin anahtarı da gönderilir.
              putBoolean("calibrationReady", fieldCrop != null && frameWidth > 0 && frameHeight > 0)
              putString(
                "geometryKey",
                "${capturedSession.facing}:$rotationDegrees:$cropLeft:$cropTop:$frameWidth:$frameHeight:$width:$height",
              )
            }
            putMap("points", points)
            putMap("bodyPoints", bodyPoints)
          }
          putMap("tracking", tracking)
        }
        // Diagnostic values go into the payload only while diagnostics are enabled and the result
        // carries them.
        if (diagnosticsEnabled) result.diagnostics?.let { diagnostics ->
          val values = Arguments.createMap().apply {
            diagnostics.jointAngle?.let { putDouble("jointAngle", it) }
            diagnostics.bodyAngle?.let { putDouble("bodyAngle", it) }
            putString("observedPhase", diagnostics.observedPhase)
            putInt("stableFrames", diagnostics.stableFrames)
            putString("side", diagnostics.side)
            putString("reason", diagnostics.reason)
            putDouble("intervalMs", intervalMs.toDouble())
          }
          putMap("diagnostics", values)
        }
      }
      val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
        ?.dispatchEvent(PoseUpdateEvent(surfaceId, id, payload))
    }
  }

  /**
   * Snapshot of the settings a frame was captured under. Comparisons use identity, so a session
   * that has the same values but was built later still counts as a different session.
   */
  private data class CaptureSession(
    val key: Int,
    val exercise: String,
    val facing: String,
  )

  private class CountdownAudioErrorEvent(
    surfaceId: Int,
    viewId: Int,
    private val payload: WritableMap,
  ) : Event<CountdownAudioErrorEvent>(surfaceId, viewId) {
    override fun getEventName() = "topCountdownAudioError"

    override fun getEventData(): WritableMap = payload

    /**
     * Coalescing is off so every audio error reaches JS; PoseUpdateEvent does not override this
     * and keeps Event's default.
     */
    override fun canCoalesce() = false
  }

  private class PoseUpdateEvent(
    surfaceId: Int,
    viewId: Int,
    private val payload: WritableMap,
  ) : Event<PoseUpdateEvent>(surfaceId, viewId) {
    override fun getEventName() = "topPoseUpdate"

    override fun getEventData(): WritableMap = payload
  }
}
