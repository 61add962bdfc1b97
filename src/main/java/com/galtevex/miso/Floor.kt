/*
 * Four edges; quarter turns, with right and left opposite in sign.
 */
package com.galtevex.miso

/**
 * Which screen edge is the floor, with its rotation in degrees.
 */
enum class Floor(val degrees: Float) {
    Bottom(0f), Right(-90f), Top(180f), Left(90f),
}
