/*
 * Simulates a cat's position, height, heading and roll along one floor line so a host can draw it
 * each frame. The host calls commands (show, arrive, enter, leave, call, poke, toss, grab, dragTo,
 * drop, reorient) that set the mode and motion fields. It then calls step(dt), which takes one of
 * three paths: held, clinging to a wall, or a walking target chosen by the mode, followed by
 * acceleration, edge clamping, gravity, roll and yaw easing. Height is kept in rig units and
 * multiplied by k for pixels, while x is in pixels. Cues are only recorded in lastCue and
 * cueCount, and step invokes the leave and perch callbacks.
 */
package com.galtevex.miso

import java.util.Random
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * The autonomous companion: a cat on the floor edge that walks on its own,
 * comes when called, can be grabbed, tossed and perched, and slides down
 * the side walls. `step(dt)` only moves the body and reports what it
 * played through [lastCue].
 */
class CompanionCat(sizePx: Float, edgeRight: Boolean) {

    /** Rendered body size in pixels per rig unit. */
    var sizePx: Float = sizePx

    /** The host's window width. */
    var w: Float = 1f

    /** Which edge is home: [arrive] and [enter] come in from it,
     *  [leave] exits through it. */
    var edgeRight: Boolean = edgeRight

    // Public motion state — the host draws from these.
    /** Distance from the floor. 0 = on it; > 0 = rising or falling. */
    var height: Float = 0f
    /**
     * Vertical velocity in rig units per second; gravity lowers it on every airborne step.
     */
    var vertical: Float = 0f
    /**
     * Facing sign, +1 or -1; steers yaw and becomes the wall side while clinging.
     */
    var direction: Float = 1f
    /**
     * Horizontal velocity in rig units per second; step multiplies by k to move x in pixels.
     */
    var speed: Float = 0f
    /**
     * Pixel position along the floor; stays far off screen until show, arrive, enter or reorient
     * places it.
     */
    var x: Float = -9999f
    /**
     * Eased toward ±0.92 when moving, ±0.22 when idle and ±0.5 while held.
     */
    var yaw: Float = 0.22f
    /**
     * Walk-cycle accumulator growing by abs(speed)*dt/190; leave reports its fractional part.
     */
    var phase: Float = 0f
    var mode: Mode = Mode.Hidden
    var goal: Float = Float.NaN
    /**
     * Countdown before a random wander goal is picked; call sets it to 99 so no goal is picked
     * before the call lands.
     */
    var timer: Float = 2f
    /**
     * Set by toss and cleared by a soft landing, by grab or by grabEdge.
     */
    var tumbling: Boolean = false
        private set
    /** Seconds of landing press remaining. */
    var landing: Float = 0f
    /** The last cue played: "Wave" / "Listen" / "Celebrate" /
     *  "Nod" / "Laugh" / "Gasp". */
    var lastCue: String? = null
        private set
    /** Bumps with every cue. */
    var cueCount: Int = 0
        private set
    /** Current roll in degrees: 180 = inverted. */
    var spin: Float = 0f
        private set
    /** Degrees per second. Reseeded by [toss]. */
    private var spinRate: Float = 0f
    /** 0 = on the floor, 1 = right wall, -1 = left wall. */
    var cling: Float = 0f
        private set
    /** Whether the cat stands upright; only then can it perch or grab a wall. */
    var upright: Boolean = true
    /** Highest point in pixels a flight may reach; 0 = no ceiling. */
    var ceiling: Float = 0f
    // Frame of the wall-slide animation.
    private var slideFrame: Float = 0f
    /**
     * Simulation time at which a pending call becomes the walking goal; NaN when no call is
     * pending.
     */
    private var callAt: Float = Float.NaN
    private var callX: Float = 0f
    /**
     * True from when the call's goal is set until it is reached; meanwhile the walk uses CROSS
     * pace and arrival plays a welcoming cue.
     */
    private var called: Boolean = false

    // Drag state.
    private var stillSince: Float = 0f
    /**
     * Anchor of the current still hold, in pixels; moves past 3*sizePx re-anchor it.
     */
    private var lastDragX: Float = 0f
    private var lastDragH: Float = 0f
    /** Height in pixels the cat is perched at; 0 when not perched. */
    var perch: Float = 0f
    // True once the held cat has been still long enough, high enough,
    // to perch where it is dropped.
    private var perchArmed: Boolean = false

    /** Notified when a still hold arms the perch. */
    var onPerchArmed: (() -> Unit)? = null

    /** Pixels per rig unit. */
    val k: Float get() = sizePx / 3.35f

    /**
     * Unseeded, so goals, cues and spin differ from run to run.
     */
    private val rng = Random()

    /** Simulation clock. */
    var time: Float = 0f

    /**
     * Leave counts as absent, so poke, hit, grab, toss and call are ignored while the cat walks
     * out.
     */
    val present: Boolean get() = mode == Mode.Wander || mode == Mode.Arrive

    /** Wander margin in pixels. */
    fun margin(): Float = 34 * sizePx

    /** Half the body width in pixels. */
    fun halfWidth(): Float = 30 * sizePx

    /**
     * Drops the cat mid-floor on the ground, wandering, with its first random goal 2 s later.
     */
    fun show() {
        grabbed = false
        cling = 0f
        mode = Mode.Wander
        x = w * 0.5f
        height = 0f
        vertical = 0f
        speed = 0f
        goal = Float.NaN
        timer = 2f
    }

    /**
     * Position is kept; step returns at once while Hidden.
     */
    fun hide() {
        grabbed = false
        cling = 0f
        mode = Mode.Hidden
        speed = 0f
    }

    /**
     * Walks in from the home edge with a hop, heading for its side of
     * the screen.
     */
    fun arrive() {
        grabbed = false
        perch = 0f
        cling = 0f
        // Points inward: -1 when entering from the right edge, +1 from the left.
        val sgn = if (edgeRight) -1f else 1f
        mode = Mode.Arrive
        direction = sgn
        height = 70f
        // Starts 70 units up with upward velocity 380, so the entry is a hop that must land before
        // Arrive can finish.
        vertical = 380f
        speed = 300f * sgn
        jumped = false
        yaw = 0.92f * sgn
        // One margin beyond the home edge, heading for 38% or 62% of the width; e.g. w=1000 from
        // the right gives goal 620.
        x = if (edgeRight) w + margin() else -margin()
        goal = w * (if (edgeRight) 0.62f else 0.38f)
    }

    // Set once the edge has been crossed on this entry or exit.
    var jumped: Boolean = false
    private var onCross: ((Float, Float) -> Unit)? = null
    private var onGone: (() -> Unit)? = null

    /**
     * Walks out through the home edge. [onCross] fires once as the cat
     * reaches the edge, with its speed and walk phase; [onGone] once it
     * is out of sight.
     */
    fun leave(onCross: ((Float, Float) -> Unit)?, onGone: (() -> Unit)? = null) {
        grabbed = false
        cling = 0f
        // Folds the perch height in pixels back into rig units, so the cat falls from where it
        // sat.
        if (perch > 0f) { height += perch / k; perch = 0f }
        // Already hidden: onGone fires at once and onCross never fires.
        if (mode == Mode.Hidden) { onGone?.invoke(); return }
        this.onCross = onCross
        this.onGone = onGone
        mode = Mode.Leave
        // Faces outward, toward the home edge.
        direction = if (edgeRight) 1f else -1f
        jumped = false
        goal = Float.NaN           // wander may have left a stale value
    }

    /**
     * Comes in from the home edge already walking at [crossSpeed] and
     * [crossPhase], placed as if it had been walking for [late] seconds.
     */
    fun enter(crossSpeed: Float, crossPhase: Float, late: Float) {
        grabbed = false
        perch = 0f
        cling = 0f
        val sgn = if (edgeRight) -1f else 1f
        val s = abs(crossSpeed)
        // Half a body beyond the edge, just out of sight.
        val p0 = if (edgeRight) w + halfWidth() else -halfWidth()
        mode = Mode.Arrive
        direction = sgn
        height = 0f
        vertical = 0f
        // The edge counts as already crossed.
        jumped = true
        speed = s * sgn
        phase = crossPhase
        yaw = 0.92f * sgn
        // Advances by the distance walked in late seconds; e.g. speed 260, k 1, late 0.1 puts it
        // 26 px past p0.
        x = p0 + speed * k * late
        goal = w * (if (edgeRight) 0.62f else 0.38f)
    }

    /** Re-places the cat on a new floor: its length, the position along
     *  it and the height above it in pixels. */
    fun reorient(length: Float, newX: Float, heightPx: Float) {
        w = length
        grabbed = false
        cling = 0f
        perch = 0f; perchArmed = false
        tumbling = false
        // The maxOf keeps the range from inverting on a floor narrower than one body width.
        x = newX.coerceIn(halfWidth(), maxOf(halfWidth(), w - halfWidth()))
        height = maxOf(0f, heightPx) / k
        vertical = 0f
        speed = 0f
        goal = Float.NaN
        timer = 2f
        // Above the floor it gasps and falls under gravity in the next step; on it, it gets a
        // landing press.
        if (height > 0f) play("Gasp", 1.0f) else landing = 0.22f
    }

    /**
     * Throws the cat: it tumbles with spin until it lands.
     */
    fun toss(along: Float, up: Float) {
        // Only a freely wandering cat can be thrown.
        if (!present || grabbed || mode != Mode.Wander) return
        cling = 0f
        if (perch > 0f) { height += perch / k; perch = 0f }
        if (!tumbling) play("Gasp", 1.0f)
        tumbling = true
        goal = Float.NaN
        // Keeps 30% of the current speed; the result is limited to ±1300.
        speed = (speed * 0.3f + along).coerceIn(-1300f, 1300f)
        if (abs(along) > 15f) direction = sign(along)
        // In the air it adds to 30% of the current rise plus 350. From the floor it launches at
        // 650 or more, growing with the throw; e.g. along 1000 gives max(up, 1100), limited to
        // 1500.
        vertical = if (height > 0f) (vertical * 0.3f + up + 350f).coerceIn(-900f, 1500f)
        else max(up, abs(along) * 0.45f + 650f).coerceIn(650f, 1500f)
        // A tiny positive height makes step treat the cat as airborne.
        height = maxOf(height, 0.01f)
        // Half the old rate plus 0.9·along plus a random ±120; e.g. along 200 from rest gives 300
        // or 60.
        spinRate = (spinRate * 0.5f + along * 0.9f + (if (rng.nextBoolean()) 1f else -1f) * 120f).coerceIn(-900f, 900f)
    }

    /** "Miso!" — walks over to the middle of the screen after a short
     *  pause; plays "Listen". Returns true if the call was heard
     *  (wandering, not held, on a wall or tumbling). */
    fun call(): Boolean {
        if (mode != Mode.Wander || grabbed || cling != 0f || tumbling) return false
        if (perch > 0f) { height += perch / k; perch = 0f }
        goal = Float.NaN
        timer = 99f
        callAt = time + 0.5f
        // Target lies within ±20*sizePx of the floor's middle.
        callX = w * 0.5f + (rng.nextFloat() - 0.5f) * 40 * sizePx
        play("Listen", 0.9f)
        return true
    }

    /** A tap: always a cue, and now and then a hop when on the floor. */
    fun poke() {
        if (!present) return
        // A hop happens only from the floor, on 35% of taps.
        if (height == 0f && rng.nextFloat() < 0.35f) jump(360f)
        // Wave appears twice in the list, so it is twice as likely as the others.
        play(listOf("Wave", "Laugh", "Celebrate", "Wave")[rng.nextInt(4)], 2.6f)
    }

    /** Tap-or-swipe landed; does the touch point hit her? */
    fun hit(px: Float, py: Float, catX: Float, floorY: Float): Boolean {
        if (!present) return false
        // Pixel y of the cat's feet; screen y grows downward, so height is subtracted.
        val surfaceNow = floorY - height * k
        if (cling == 0f) {
            // On the floor the hit box spans 24*sizePx either side and runs from 50*sizePx above
            // the feet to 2*sizePx below.
            return abs(px - catX) < 24 * sizePx && py > surfaceNow - 50 * sizePx && py < surfaceNow + 2 * sizePx
        }
        // Positive values point toward the wall, so the box reaches 22*sizePx into the wall side
        // and 10*sizePx away from it, 66*sizePx tall.
        val across = (px - catX) * cling
        return across > -10 * sizePx && across < 22 * sizePx && py > surfaceNow - 66 * sizePx && py < surfaceNow + 2 * sizePx
    }

    // Held by the user's finger.
    var grabbed: Boolean = false
        private set

    /**
     * Picks the cat up. A perched cat keeps its height.
     */
    fun grab() {
        if (!present) return
        grabbed = true
        speed = 0f
        vertical = 0f
        goal = Float.NaN
        cling = 0f
        tumbling = false
        callAt = Float.NaN
        called = false
        // A perched cat's pixel perch becomes rig-unit height, so it stays where it was held.
        if (perch > 0f) { height += perch / k; perch = 0f }
        // Starts the still-hold clock from the grab position.
        stillSince = time
        lastDragX = x
        lastDragH = height * k
        perchArmed = false
    }

    /** Follows the finger. Any real move restarts the still-hold clock. */
    fun dragTo(newX: Float, heightPx: Float) {
        if (!grabbed) return
        val nx = newX.coerceIn(halfWidth(), maxOf(halfWidth(), w - halfWidth()))
        // Moves of 1 px or less leave the facing unchanged.
        if (abs(nx - x) > 1f) direction = sign(nx - x)
        x = nx
        height = maxOf(0f, heightPx) / k
        // Manhattan distance from the anchor; more than 3*sizePx counts as a real move.
        if (abs(x - lastDragX) + abs(height * k - lastDragH) > 3 * sizePx) {
            lastDragX = x; lastDragH = height * k; stillSince = time
            perchArmed = false   // a move disarms the perch
        }
    }

    /**
     * Let go. An armed perch keeps her where she was held; dropped high
     * near a side, she grabs the wall; otherwise she falls.
     */
    fun drop() {
        if (!grabbed) return
        grabbed = false
        if (perchArmed) {
            perchArmed = false
            // Stores the pixel height as the perch and zeroes height, so step applies no gravity.
            // A positive perch also stops walking and toss, call and grab restore it.
            perch = height * k
            height = 0f
            vertical = 0f
            landing = 0.22f
            speed = 0f
            goal = Float.NaN
            play("Listen", 1.6f)
            return
        }
        // Needs more than 30*sizePx of height and a body within halfWidth+6*sizePx of a side.
        if (upright && height * k > 30 * sizePx) {
            // Dropped high beside a side edge: onto the wall.
            val distToSide = minOf(x, w - x)
            if (distToSide <= halfWidth() + 6 * sizePx) {
                grabEdge(if (x < w / 2) -1f else 1f)
                return
            }
        }
        // Height is kept, so the next step's flight branch makes her fall from there.
        vertical = 0f
        if (height <= 0f) { height = 0f; landing = 0.22f }
        timer = 3f
        play("Laugh", 1.8f)
    }

    // ── internals ───────────────────────────────────────────────────────
    private fun play(anim: String, hold: Float) {
        lastCue = anim
        cueCount += 1
    }

    private fun jump(powerPx: Float) {
        // Only from the floor; the tiny height starts the flight branch.
        if (height == 0f) {
            vertical = powerPx
            height = 0.01f
        }
    }

    /** Distance slid down the wall by animation frame [frame]. */
    private fun slideDistance(frame: Float): Float {
        // Smoothstep of f between a and b.
        fun slip(f: Float, a: Float, b: Float): Float {
            val t = clamp01((f - a) / (b - a))
            return t * t * (3 - 2 * t)
        }
        // Constant creep of 0.12 per frame plus two eased slips of 28 and 19 over frames 19–32 and
        // 53–66; a full 72-frame cycle covers 55.64 units.
        return 0.12f * frame + slip(frame, 19f, 32f) * 28f +
            slip(frame, 53f, 66f) * 19f
    }

    /** X of the wall grip on [side]. */
    private fun wallX(side: Float): Float {
        // Grip sits a fixed pixel offset inside either side.
        val gx = sizePx * 20.107527f
        return if (side < 0f) gx else w - gx
    }

    /** Takes the wall on [side]. */
    private fun grabEdge(side: Float) {
        cling = side
        slideFrame = 0f
        x = wallX(side)
        tumbling = false
        callAt = Float.NaN; called = false
        speed = 0f
        vertical = 0f
        direction = side
        goal = Float.NaN
        play("Gasp", 0.6f)
    }

    /**
     * On the wall: slides down at the animation's pace and lands at the
     * bottom.
     */
    private fun stepCling(dt: Float) {
        x = wallX(cling)
        direction = cling
        speed = 0f
        vertical = 0f
        // Animation runs at 60 frames per second and wraps every 72.
        val nf = slideFrame + 60f * dt
        val sf = nf % 72f
        // Drop is whole cycles completed times a full cycle plus the in-cycle difference. E.g.
        // slideFrame 70, dt 0.05: nf 73, sf 1, drop = 55.64 + 0.12 − 55.4 = 0.36.
        height -= (nf / 72f).toInt() * slideDistance(72f) +
            slideDistance(sf) - slideDistance(slideFrame)
        slideFrame = sf
        // Her yaw turns to face the wall she's on.
        yaw = mix(yaw, cling * 0.92f, 1f - exp(-dt * 10f))
        // Reaching the floor ends the cling, with a landing press and a laugh.
        if (height <= 0f) {
            height = 0f
            cling = 0f
            landing = 0.22f
            timer = 2.5f
            play("Laugh", 1.8f)
        }
    }

    /**
     * Advance one frame. Reads nothing of the host — pure state in,
     * `lastCue` out.
     */
    fun step(dt: Float) {
        time += dt
        // While held there is no walking, gravity or roll.
        if (grabbed) {
            // Held still and high enough: arm the perch.
            if (upright && !perchArmed && time - stillSince > 0.8f &&
                height * k > 40 * sizePx
            ) {
                perchArmed = true
                play("Nod", 1.2f)
                onPerchArmed?.invoke()
            }
            phase += dt * 0.6f
            yaw = mix(yaw, direction * 0.5f, 1f - exp(-dt * 7f))
            return
        }
        // Wall sliding applies only while wandering.
        if (cling != 0f && mode == Mode.Wander) {
            stepCling(dt)
            return
        }
        // Desired speed for this frame; Hidden returns before any physics.
        val target = when (mode) {
            Mode.Hidden -> return
            Mode.Wander -> {
                if (perch > 0f || tumbling) {
                    0f // perched or tumbling: no walking
                } else {
                    if (!callAt.isNaN() && time >= callAt) {
                        goal = callX                 // the call lands here
                        callAt = Float.NaN
                        called = true
                    }
                    timer -= dt
                    // Random goal between the margins; max(1f, …) keeps the range positive on
                    // narrow floors.
                    if (goal.isNaN() && timer <= 0f) {
                        val margin = margin()
                        goal = margin + rng.nextFloat() * max(1f, w - 2 * margin)
                    }
                    if (goal.isNaN()) {
                        0f
                    } else {
                        val d = goal - x
                        // Within 8 px counts as arrived; the next random goal comes after 4–12 s.
                        if (abs(d) < 8f) {
                            goal = Float.NaN
                            timer = 4f + rng.nextFloat() * 8f
                            if (called) {
                                called = false
                                play(listOf("Wave", "Celebrate", "Wave")[rng.nextInt(3)], 2.6f)
                            } else if (rng.nextFloat() < 0.35f) {
                                play(listOf("Wave", "Listen", "Nod", "Laugh")[rng.nextInt(4)], 2.8f)
                            }
                            0f
                        } else {
                            direction = sign(d)
                            val far = abs(d) > 220f
                            // A called walk uses CROSS; otherwise 190 beyond 220 px and 120
                            // nearer.
                            direction * (if (called) CROSS else if (far) 190f else 120f)
                        }
                    }
                }
            }
            Mode.Arrive -> {
                val d = goal - x
                // Finishes only on the ground within 12 px, so the entry hop must land first.
                if (abs(d) < 12f && height == 0f) {
                    mode = Mode.Wander; goal = Float.NaN; timer = 3f
                    play("Celebrate", 2.2f)
                    0f
                } else {
                    // Keeps the old facing when exactly on the goal.
                    direction = sign(d).let { if (it == 0f) direction else it }
                    // Off screen keep the entry speed; on screen, slow
                    // down into the goal.
                    val inside = x > halfWidth() && x < w - halfWidth()
                    // On screen it slows to abs(d)+40, capped at CROSS; e.g. 50 px from the goal
                    // gives 90.
                    direction * (if (inside) min(CROSS, abs(d) + 40f) else abs(speed))
                }
            }
            Mode.Leave -> {
                // Distance to the exit edge, negative once past it.
                val dist = if (direction > 0f) w - x else x
                val far = dist - halfWidth() > 160 * sizePx
                val pace = direction * (if (far) 700f else CROSS)
                // Fires only on the ground; the callback is cleared first so it can fire just
                // once.
                if (!jumped && dist <= halfWidth() && height == 0f) {
                    jumped = true
                    val cross = onCross
                    onCross = null
                    cross?.invoke(abs(speed), phase % 1f)
                }
                // Gone once fully past the edge by a body half-width plus 4 px.
                if (dist < -halfWidth() - 4f) {
                    mode = Mode.Hidden
                    speed = 0f
                    val gone = onGone
                    onGone = null
                    gone?.invoke()
                    return
                }
                pace
            }
        }
        // Speed moves toward the target by at most this per frame, faster when leaving.
        val accel = (if (mode == Mode.Leave) 1600f else 900f) * dt
        // Airborne tumbling keeps its thrown speed.
        if (!(tumbling && height > 0f)) {
            speed += (target - speed).coerceIn(-accel, accel)
        }
        x += speed * dt * k
        // Bounds bounce a tumbling cat; a fast, high, upright one grabs
        // the wall instead.
        if (mode == Mode.Wander) {
            // Wandering is kept 0.6 margin from each side; hitting that limit bounces a tumbling
            // cat or sends a fast, high, upright one onto the wall.
            val m = margin() * 0.6f
            val before = x
            x = before.coerceIn(m, maxOf(m, w - m))
            if (x != before) {
                if (tumbling && height > 0f) {
                    // Bounce reverses speed at 45% and spin at 60%.
                    speed = -speed * 0.45f
                    spinRate = -spinRate * 0.6f
                } else if (upright && height * k > 30 * sizePx && abs(speed) > 120f) {
                    grabEdge(if (before < m) -1f else 1f)
                }
            }
        }
        phase += abs(speed) * dt / 190f

        // Flight: gravity while airborne or launching. A ceiling bump
        // reverses the rise and the spin.
        if (vertical != 0f || height > 0f) {
            // A tumbling cat falls under 70% gravity.
            val g = if (tumbling) G * 0.7f else G
            // Constant-acceleration step, exact for a fixed g over dt.
            height += vertical * dt - g * 0.5f * dt * dt
            vertical -= g * dt
            // Ceiling is in pixels and applies only when positive.
            if (ceiling > 0f && height * k > ceiling) {
                height = ceiling / k
                if (vertical > 0f) vertical = -vertical * 0.35f
                spinRate = -spinRate * 0.6f
            }
            // Only a tumbling cat falling faster than 350 bounces; softer landings settle.
            if (height <= 0f && tumbling && vertical < -350f) {
                // A hard tumbling landing bounces.
                height = 0.01f
                vertical = -vertical * 0.45f
                speed *= 0.7f
                spinRate *= 0.7f
            } else if (height <= 0f) {
                height = 0f
                vertical = 0f
                landing = 0.22f
                // Landing ends the tumble with 40% of its speed and an earlier next goal.
                if (tumbling) {
                    tumbling = false
                    speed *= 0.4f
                    timer = 1.5f
                    play("Laugh", 1.8f)
                }
            }
        }

        // Barrel roll while tumbling; otherwise relax back to level.
        if (tumbling) {
            spin = (spin + spinRate * dt) % 360f
        } else if (spin != 0f) {
            // Shortest signed angle back to level, within (-180, 180]; e.g. spin 270 gives -270,
            // wrapped to 90, so it eases up to 360.
            var err = (-spin) % 360f
            if (err > 180f) err -= 360f
            if (err <= -180f) err += 360f
            // Snaps to 0 within 1°; otherwise closes the error exponentially.
            spin = if (abs(err) < 1f) 0f else spin + err * (1f - exp(-dt * 12f))
        }
        landing = max(0f, landing - dt)
        // Full turn toward the facing side when moving faster than 15, slight turn when idle.
        val head = direction * if (abs(speed) > 15f) 0.92f else 0.22f
        yaw = mix(yaw, head, 1f - exp(-dt * 7f))
    }

    companion object {
        /** Walking pace when crossing an edge. */
        const val CROSS = 260f
        /** Gravity. */
        private const val G = 1390f
    }
}
