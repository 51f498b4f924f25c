/*
 * Counts exercise repetitions and judges plank holds from ML Kit pose landmarks, one frame at a
 * time. A caller sets the exercise with reset and then passes each detected Pose to analyze, which
 * routes it to a push-up, sit-up, full sit-up or plank analyzer that turns joint angles or
 * positions into an observed phase. Push-ups and sit-ups pass that phase to acceptStablePhase,
 * which needs three matching frames before accepting it and counts a repetition on a down-to-up
 * change. The plank relies on a frame gate instead. Phases, counters and per-arm reach history
 * live in the instance, so one instance has to receive one stream of frames in time order.
 */
package com.belvilor.saha.pose

import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * With fullSitUpRule true, sit-ups are judged by torso tilt from shoulder and hip midpoints plus a
 * feet-on-floor check, instead of the hip angle on one side.
 */
class PoseCounter(private val fullSitUpRule: Boolean = false) {
    companion object {
        private const val MINIMUM_CONFIDENCE = 0.45f

        /**
         * Each arm keeps at most 15 recent reaches, taken only when its elbow angle is at least
         * 150°, and the reach estimate needs 5 of them before it is used.
         */
        const val REACH_REFERENCE_FRAMES = 15
        const val REACH_REFERENCE_MIN = 150.0
        const val REACH_MINIMUM_REFERENCES = 5
        const val REACH_TOP_ANGLE = 160.0
        /**
         * Full sit-up torso tilt in degrees: 15 or less reads as lying and 60 or more as upright.
         * Feet count as raised when the ankles sit above the hip by more than 0.8 torso lengths.
         */
        const val FULL_SIT_UP_DOWN_MAX = 15.0
        const val FULL_SIT_UP_UP_MIN = 60.0
        const val FULL_SIT_UP_FEET_RAISE = 0.8
        const val PLANK_HORIZONTAL_RATIO = 0.75f
    }
    /**
     * Any value other than the sit-up or plank names is analyzed as a push-up.
     */
    private var exercise = "push-up-camera"
    private var repetitions = 0
    /**
     * acceptedPhase changes only after three matching frames, or directly in plank mode.
     * candidatePhase and candidateFrames track the run of frames building toward that change.
     */
    private var acceptedPhase = "waiting"
    private var candidatePhase = "waiting"
    private var candidateFrames = 0
    /**
     * Time of the last counted repetition; it stays 0 until one is counted.
     */
    private var lastCountAt = 0L
    /**
     * Raised when the feet lift during a full sit-up that left the accepted lying phase; it
     * cancels the count that ends that cycle.
     */
    private var cycleInvalid = false
    private val plankGate = ConsecutiveFrameGate(3)
    /**
     * Recent extended-arm shoulder–wrist distances for each side, which reachAngle uses as its
     * reference.
     */
    private val armReach = mapOf(
        "left" to ArrayDeque<Double>(),
        "right" to ArrayDeque(),
    )

    /**
     * Resets every counter, phase and history, so the first repetition can only count after a new
     * down phase is accepted.
     */
    fun reset(nextExercise: String) {
        exercise = nextExercise
        repetitions = 0
        acceptedPhase = "waiting"
        candidatePhase = "waiting"
        candidateFrames = 0
        lastCountAt = 0L
        cycleInvalid = false
        armReach.values.forEach { it.clear() }
        plankGate.reset()
    }

    fun analyze(pose: Pose, now: Long = System.currentTimeMillis()): PoseCounterResult {
        // Picks the side with more confident landmarks. Push-ups still examine both arms and use
        // this side only in diagnostics.
        val side = selectSide(pose)
        if (fullSitUpRule && exercise == "sit-up-camera") {
            return analyzeFullSitUp(pose, side, now)
        }
        if (exercise == "sit-up-camera" || exercise == "plank-camera") {
            val points = sidePoints(pose, side)
            val required = when (exercise) {
                "sit-up-camera" -> listOf("shoulder", "hip", "knee")
                "plank-camera" -> listOf("shoulder", "elbow", "hip", "ankle")
                else -> listOf("shoulder", "elbow", "wrist", "hip", "ankle")
            }
            val values = required.mapNotNull { points[it] }
            val confidence = values.minOfOrNull { it.inFrameLikelihood.toDouble() } ?: 0.0
            // A missing landmark, or one below 0.45 likelihood, breaks the current run of frames
            // and resets the plank gate. The accepted phase and the count are kept.
            if (values.size != required.size || confidence < 0.45) {
                candidateFrames = 0
                plankGate.reset()
                return PoseCounterResult(false, repetitions, false, "Tüm vücudu yandan kadraja al", confidence, acceptedPhase, diagnostics = PoseDiagnostics(observedPhase = "waiting", stableFrames = 0, side = side, reason = "landmark-confidence"))
            }
            val analyzed = if (exercise == "sit-up-camera") analyzeSitUp(points, confidence, now) else analyzePlank(points, confidence)
            // The sit-up and plank analyzers leave side unset, so it is filled in here.
            return analyzed.copy(diagnostics = analyzed.diagnostics?.copy(side = side))
        }
        return analyzePushUp(pose, side, now)
    }

    private fun analyzePushUp(pose: Pose, side: String, now: Long): PoseCounterResult {
        val armLandmarkNames = listOf("shoulder", "elbow", "wrist", "hip", "ankle")
        val sides = listOf("left", "right")
        val perSide = sides.map { sidePoints(pose, it) }
        // An arm takes part only when all five of its landmarks exist with at least 0.45
        // likelihood. Its bend is the smaller of the joint angle and the reach estimate, so a
        // foreshortened arm can still read as bent.
        val arms = sides.zip(perSide).mapNotNull { (armSide, points) ->
            val selected = armLandmarkNames.mapNotNull { points[it] }
            if (selected.size != armLandmarkNames.size || selected.any { it.inFrameLikelihood < MINIMUM_CONFIDENCE }) {
                return@mapNotNull null
            }
            val elbow = angle(
                points.getValue("shoulder"),
                points.getValue("elbow"),
                points.getValue("wrist"),
            )
            val reach = reachAngle(
                armSide,
                points.getValue("shoulder"),
                points.getValue("wrist"),
                elbow,
            )
            PushUpArm(
                elbow = elbow,
                bend = minOf(elbow, reach),
                body = angle(
                    points.getValue("shoulder"),
                    points.getValue("hip"),
                    points.getValue("ankle"),
                ),
                confidence = selected.minOf { it.inFrameLikelihood.toDouble() },
            )
        }
        if (arms.isEmpty()) {
            candidateFrames = 0
            // Reports the best side's weakest landmark likelihood, counting a missing landmark as
            // 0.
            val confidence = perSide.maxOf { points ->
                armLandmarkNames.minOf { points[it]?.inFrameLikelihood?.toDouble() ?: 0.0 }
            }
            return PoseCounterResult(false, repetitions, false, "Tüm vücudu yandan kadraja al", confidence, acceptedPhase, diagnostics = PoseDiagnostics(observedPhase = "waiting", stableFrames = 0, side = side, reason = "landmark-confidence"))
        }
        // The most bent arm decides down, while both arms must be open for up. The straighter body
        // line is the one judged, and the better arm's confidence is reported.
        val bend = arms.minOf { it.bend }
        val topAngle = arms.maxOf { it.elbow }
        val lowestArmAngle = arms.minOf { it.elbow }
        val body = arms.maxOf { it.body }
        val confidence = arms.maxOf { it.confidence }
        // A body line under 145° at the hip resets the frame run without changing the accepted
        // phase.
        if (body < 145.0) {
            candidateFrames = 0
            return PoseCounterResult(true, repetitions, false, "Gövdeni düz tut", confidence, acceptedPhase, diagnostics = PoseDiagnostics(bend, body, "adjust", 0, side, "body-alignment"))
        }

        // For example, a bend of 95° reads down. Elbows of 160° and 140° with a bend of 140° read
        // up. Elbows of 160° and 120° read moving.
        val observed = when {
            bend <= 100.0 -> "down"
            topAngle >= 155.0 && lowestArmAngle >= 130.0 -> "up"
            else -> "moving"
        }
        acceptStablePhase(observed, now, "down", "up")
        val guidance = when {
            observed == "down" -> "İniş tamam — yukarı it"
            // An accepted up phase means the top has held for three frames. Before that, the user
            // is told to open the arms.
            observed == "up" && acceptedPhase == "up" -> "Hazır — kontrollü in"
            observed == "up" -> "Kollarını aç"
            else -> "Hareketi kontrollü tamamla"
        }
        return PoseCounterResult(true, repetitions, true, guidance, confidence, acceptedPhase, diagnostics = PoseDiagnostics(bend, body, observed, candidateFrames, side))
    }

    private fun analyzeSitUp(points: Map<String, PoseLandmark>, confidence: Double, now: Long): PoseCounterResult {
        // Hip angle between shoulder and knee: 130° or more is lying back and 85° or less is
        // curled up. Values in between keep the last accepted phase.
        val torsoAngle = angle(points.getValue("shoulder"), points.getValue("hip"), points.getValue("knee"))
        val observed = when {
            torsoAngle >= 130.0 -> "down"
            torsoAngle <= 85.0 -> "up"
            else -> "moving"
        }
        acceptStablePhase(observed, now, "down", "up")
        val guidance = when {
            observed == "down" -> "Başlangıç pozisyonu — doğrul"
            observed == "up" -> "Tekrar tamam — kontrollü uzan"
            else -> "Gövde hareketini tamamla"
        }
        return PoseCounterResult(true, repetitions, true, guidance, confidence, acceptedPhase, diagnostics = PoseDiagnostics(torsoAngle, null, observed, candidateFrames))
    }

    /**
     * Averages whichever landmarks of the pair reach 0.45 likelihood, so one visible side alone
     * still gives a point. The confidence is the lower of the kept landmarks, and null means
     * neither qualified.
     */
    private fun midpoint(pose: Pose, leftId: Int, rightId: Int): Point? {
        val values = listOfNotNull(pose.getPoseLandmark(leftId), pose.getPoseLandmark(rightId))
            .filter { it.inFrameLikelihood >= MINIMUM_CONFIDENCE }
        if (values.isEmpty()) return null
        return Point(values.map { it.position.x.toDouble() }.average(), values.map { it.position.y.toDouble() }.average(), values.minOf { it.inFrameLikelihood.toDouble() })
    }

    private fun analyzeFullSitUp(pose: Pose, side: String, now: Long): PoseCounterResult {
        val shoulder = midpoint(pose, PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER)
        val hip = midpoint(pose, PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP)
        if (shoulder == null || hip == null) {
            candidateFrames = 0
            return PoseCounterResult(false, repetitions, false, "Tüm vücudu yandan kadraja al", 0.0, acceptedPhase, diagnostics = PoseDiagnostics(observedPhase = "waiting", stableFrames = 0, side = side, reason = "landmark-confidence"))
        }
        // Ankles are optional and only feed the feet check.
        val ankle = midpoint(pose, PoseLandmark.LEFT_ANKLE, PoseLandmark.RIGHT_ANKLE)
        val horizontal = abs(shoulder.x - hip.x)
        val vertical = hip.y - shoulder.y
        // Image y grows downward, so a shoulder above the hip makes vertical positive. Shoulder
        // (100,300) with hip (200,300) gives 0°, which is down. Shoulder (200,200) with hip
        // (200,300) gives 90°, which is up.
        val torsoAngle = Math.toDegrees(atan2(vertical, horizontal))
        // With a torso length of 100 and hip.y at 300, the feet count as raised only when ankle.y
        // is below 220.
        val feetRaised = ankle != null && ankle.y < hip.y - hypot(horizontal, vertical) * FULL_SIT_UP_FEET_RAISE
        val observed = when {
            torsoAngle <= FULL_SIT_UP_DOWN_MAX -> "down"
            torsoAngle >= FULL_SIT_UP_UP_MIN -> "up"
            else -> "moving"
        }
        // This can hold for the whole rise, because moving frames are never accepted and the phase
        // stays down until up is accepted.
        if (acceptedPhase == "down" && observed != "down" && feetRaised) cycleInvalid = true
        // These snapshots let a count made by acceptStablePhase in this call be taken back if the
        // cycle was invalid.
        val previousPhase = acceptedPhase
        val previousRepetitions = repetitions
        acceptStablePhase(observed, now, "down", "up")
        if (repetitions > previousRepetitions && cycleInvalid) repetitions = previousRepetitions
        // A newly accepted lying phase starts a fresh, valid cycle.
        if (acceptedPhase == "down" && previousPhase != "down") cycleInvalid = false
        val guidance = when {
            feetRaised && observed != "down" -> "Ayaklarını yerde tut"
            observed == "down" -> "Başlangıç pozisyonu — doğrul"
            observed == "up" -> "Tekrar tamam — kontrollü uzan"
            else -> "Gövdeni tam doğrult"
        }
        // Confidence leaves out the ankles because they are optional.
        return PoseCounterResult(true, repetitions, true, guidance, minOf(shoulder.confidence, hip.confidence), acceptedPhase, diagnostics = PoseDiagnostics(torsoAngle, null, observed, candidateFrames, side, if (feetRaised && observed != "down") "feet-raised" else ""))
    }

    private fun analyzePlank(points: Map<String, PoseLandmark>, confidence: Double): PoseCounterResult {
        val bodyAngle = angle(points.getValue("shoulder"), points.getValue("hip"), points.getValue("ankle"))
        val shoulder = points.getValue("shoulder").position
        val elbow = points.getValue("elbow").position
        val ankle = points.getValue("ankle").position
        // The body counts as near horizontal when the vertical spread from shoulder to ankle is at
        // most 0.75 of the horizontal spread. For example, a 200 px horizontal spread allows up to
        // 150 px of vertical spread.
        val bodyStraight = abs(ankle.y - shoulder.y) <= abs(ankle.x - shoulder.x) * PLANK_HORIZONTAL_RATIO
        // The elbow must be lower than the shoulder and no further sideways than it is down, which
        // keeps it within 45° of straight below the shoulder.
        val elbowBelow = elbow.y > shoulder.y && abs(elbow.x - shoulder.x) <= (elbow.y - shoulder.y)
        val observed = bodyAngle >= 155.0 && bodyStraight && elbowBelow
        // Only the gate's answer makes the phase holding. Frames that pass but are not yet
        // confirmed by the gate show as stabilizing.
        val hasStablePlank = plankGate.update(observed)
        // The plank never goes through acceptStablePhase, so the repetition count is returned
        // unchanged.
        acceptedPhase = if (hasStablePlank) "holding" else if (observed) "stabilizing" else "adjust"
        val guidance = when {
            hasStablePlank -> "Duruş doğru — süre sayılıyor"
            observed -> "Duruş doğrulanıyor — sabit kal"
            bodyAngle < 155 -> "Kalçanı omuz ve topuk hizasına getir"
            else -> "Dirsekleri omuz altına koy; gövden yere paralel olsun"
        }
        return PoseCounterResult(true, repetitions, hasStablePlank, guidance, confidence, acceptedPhase, diagnostics = PoseDiagnostics(null, bodyAngle, if (observed) "holding" else "adjust", plankGate.stableFrames, reason = if (hasStablePlank) "" else if (observed) "pose-stability" else if (bodyAngle < 155) "body-alignment" else "plank-position"))
    }

    // Estimates the arm bend from the shoulder–wrist distance relative to the median reach of extended arms.
    private fun reachAngle(side: String, shoulder: PoseLandmark, wrist: PoseLandmark, elbowAngle: Double): Double {
        // The median is taken before this frame's reach is stored, so a frame is never compared
        // against itself.
        val values = armReach.getValue(side)
        val reach = hypot(
            (shoulder.position.x - wrist.position.x).toDouble(),
            (shoulder.position.y - wrist.position.y).toDouble(),
        )
        // Needs at least five samples. With an even count, this picks the upper of the two middle
        // values.
        val median = if (values.size >= REACH_MINIMUM_REFERENCES) values.sorted()[values.size / 2] else 0.0
        val estimatedAngle = if (median > 0.0) {
            // Treats the arm as two equal segments and assumes the median reach matches a 160°
            // elbow, since the chord equals 2L·sin(θ/2). A reach equal to the median gives 160°,
            // half the median gives about 59°, and anything past median/sin 80° is clamped to
            // 180°.
            val chordRatio = (reach / median) * sin(Math.toRadians(80.0))
            Math.toDegrees(2.0 * asin(chordRatio.coerceAtMost(1.0)))
        } else {
            // Without a reference the estimate is infinite, so minOf in analyzePushUp falls back
            // to the joint angle.
            Double.POSITIVE_INFINITY
        }
        // Only frames with an elbow angle of 150° or more feed the reference, which is trimmed to
        // the 15 newest.
        if (elbowAngle >= REACH_REFERENCE_MIN) {
            values.addLast(reach)
            while (values.size > REACH_REFERENCE_FRAMES) {
                values.removeFirst()
            }
        }
        return estimatedAngle
    }

    private fun acceptStablePhase(observed: String, now: Long, countFrom: String, countTo: String) {
        // A moving frame breaks the run but keeps candidatePhase, so down, down, moving, down
        // restarts at one frame of down.
        if (observed == "moving") {
            candidateFrames = 0
            return
        }
        if (candidatePhase == observed) {
            candidateFrames += 1
        } else {
            candidatePhase = observed
            candidateFrames = 1
        }
        // Three matching frames are needed, and seeing the already accepted phase again changes
        // nothing.
        if (candidateFrames < 3 || acceptedPhase == observed) return

        val previous = acceptedPhase
        acceptedPhase = observed
        candidateFrames = 0
        // Only a down-to-up change counts, and at least 650 ms must pass since the previous count.
        // With lastCountAt at 10000, an up accepted at 10500 changes the phase but adds no
        // repetition.
        if (previous == countFrom && observed == countTo && now - lastCountAt >= 650L) {
            repetitions += 1
            lastCountAt = now
        }
    }

    private fun selectSide(pose: Pose): String {
        // Sums the in-frame likelihood of six landmarks per side, with missing landmarks scoring
        // 0. A tie selects left.
        fun score(ids: List<Int>) = ids.sumOf { pose.getPoseLandmark(it)?.inFrameLikelihood?.toDouble() ?: 0.0 }
        val left = score(listOf(PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_ELBOW, PoseLandmark.LEFT_WRIST, PoseLandmark.LEFT_HIP, PoseLandmark.LEFT_KNEE, PoseLandmark.LEFT_ANKLE))
        val right = score(listOf(PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_ELBOW, PoseLandmark.RIGHT_WRIST, PoseLandmark.RIGHT_HIP, PoseLandmark.RIGHT_KNEE, PoseLandmark.RIGHT_ANKLE))
        return if (left >= right) "left" else "right"
    }

    private fun sidePoints(pose: Pose, side: String): Map<String, PoseLandmark> {
        val ids = if (side == "left") mapOf("shoulder" to PoseLandmark.LEFT_SHOULDER, "elbow" to PoseLandmark.LEFT_ELBOW, "wrist" to PoseLandmark.LEFT_WRIST, "hip" to PoseLandmark.LEFT_HIP, "knee" to PoseLandmark.LEFT_KNEE, "ankle" to PoseLandmark.LEFT_ANKLE) else mapOf("shoulder" to PoseLandmark.RIGHT_SHOULDER, "elbow" to PoseLandmark.RIGHT_ELBOW, "wrist" to PoseLandmark.RIGHT_WRIST, "hip" to PoseLandmark.RIGHT_HIP, "knee" to PoseLandmark.RIGHT_KNEE, "ankle" to PoseLandmark.RIGHT_ANKLE)
        // Landmarks the pose lacks are left out of the map, so callers detect them by a missing
        // key.
        return ids.mapNotNull { (name, id) -> pose.getPoseLandmark(id)?.let { name to it } }.toMap()
    }

    private class Point(val x: Double, val y: Double, val confidence: Double)

    /**
     * Per-arm push-up measurements: the joint angle, the bend after the reach estimate, the
     * shoulder–hip–ankle angle and the weakest landmark likelihood.
     */
    private data class PushUpArm(
        val elbow: Double,
        val bend: Double,
        val body: Double,
        val confidence: Double,
    )

    private fun angle(first: PoseLandmark, center: PoseLandmark, last: PoseLandmark): Double {
        val arm1x = first.position.x - center.position.x
        val arm1y = first.position.y - center.position.y
        val arm2x = last.position.x - center.position.x
        val arm2y = last.position.y - center.position.y
        /**
         * Returns the angle at center, from 0 to 180°, using the dot product of the two arms
         * divided by their lengths.
         */
        val lengthProduct = sqrt((arm1x * arm1x + arm1y * arm1y) * (arm2x * arm2x + arm2y * arm2y)).toDouble()
        /**
         * Coincident points give no direction, so 0 is returned instead of dividing by zero.
         */
        if (lengthProduct <= 0.0001) return 0.0
        /**
         * Clamping keeps rounding error from pushing acos outside its domain. Points (0,0), (1,0),
         * (2,0) give a cosine of −1 and an angle of 180°.
         */
        val cosine = ((arm1x * arm2x + arm1y * arm2y) / lengthProduct).coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cosine))
    }
}
