/*
 * Two small float helpers the cat's motion and drawing share: clamping to 0..1 and linear mixing.
 */
package com.galtevex.miso

/** [v] limited to 0..1. */
internal fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

/** The point [t] of the way from [a] to [b]; t = 0 gives a, t = 1 gives b. */
internal fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t
