/*
 * Lists four modes, Hidden, Wander, Arrive and Leave, with no data or behaviour.
 */
package com.galtevex.miso

enum class Mode { Hidden, Wander, Arrive, Leave }
