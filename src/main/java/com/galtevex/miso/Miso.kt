/*
 * Holds app-wide state for the companion cat: a set of callbacks that frame() runs, the last touch
 * point, a tilt offset and the active color look. A look is kept both as its name, in Compose
 * state so readers recompose, and as colors parsed to ints. loadLook restores the saved look once
 * from SharedPreferences, and setLook changes, persists and announces it through frame().
 * lookVersion goes up on each change, so callers can tell when the colors were replaced.
 */
package com.galtevex.miso

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

object Miso {
  private val listeners = mutableSetOf<() -> Unit>()
  fun listen(l: () -> Unit) { listeners.add(l) }
  fun unlisten(l: () -> Unit) { listeners.remove(l) }
  /**
   * Runs over a copy, so a callback can call listen or unlisten while it runs without breaking the
   * loop.
   */
  fun frame() { listeners.toList().forEach { it() } }

  // The last point Miso touched.
  var feetX = 0f
  var feetY = 0f

  /** Companion cat state (null until one is set). */
  var cat: CompanionCat? = null

  /** Head-tilt offset. */
  var tilt = 0f

  // The cat's palettes, keyed by look name. Only hex values differ between
  // looks. Default look is `ginger`.
  val LOOKS: Map<String, Map<String, String>> = mapOf(
    "ginger" to mapOf(
      "fur" to "#FCBA6E", "stripe" to "#F3A25B", "coat" to "#FFFEFC",
      "shade" to "#B5D4DF", "shadeDeep" to "#93AFBF", "outline" to "#310B20",
      "eyes" to "#30051C",
    ),
    "black" to mapOf(
      "fur" to "#2A2730", "stripe" to "#1F1D25", "coat" to "#3A3642",
      "shade" to "#201E27", "shadeDeep" to "#18161D", "outline" to "#0C0B10",
      "eyes" to "#F2B33D",
    ),
    "white" to mapOf(
      "fur" to "#FAF9F6", "stripe" to "#E7E5EB", "coat" to "#FFFFFF",
      "shade" to "#D8DCE7", "shadeDeep" to "#B9C1D3", "outline" to "#534C60",
      "eyes" to "#356683",
    ),
    "grey" to mapOf(
      "fur" to "#9AA3AE", "stripe" to "#717B8A", "coat" to "#D8DDE4",
      "shade" to "#838E9F", "shadeDeep" to "#636F82", "outline" to "#303844",
      "eyes" to "#38563A",
    ),
    "cream" to mapOf(
      "fur" to "#F4D6A9", "stripe" to "#D2A878", "coat" to "#FFF6E6",
      "shade" to "#DCC1A5", "shadeDeep" to "#B99B83", "outline" to "#604332",
      "eyes" to "#325D6C",
    ),
    "chocolate" to mapOf(
      "fur" to "#805242", "stripe" to "#5D392F", "coat" to "#B5846B",
      "shade" to "#69463D", "shadeDeep" to "#4D322D", "outline" to "#2B1A19",
      "eyes" to "#EBC276",
    ),
  )

  // Observed state so Compose recomposes on changes.
  private val lookState = mutableStateOf("ginger")
  var look: String
    get() = lookState.value
    private set(v) { lookState.value = v }
  /**
   * Starts as the parsed ginger palette, so colors are usable before loadLook runs.
   */
  var lookColors: Map<String, Int> = parse(LOOKS["ginger"]!!)  // ints, updated on change
    private set
  /**
   * Increased by both loadLook and setLook. It is never reset.
   */
  var lookVersion = 0
    private set
  private var lookLoaded = false

  // Invalid hex values are skipped.
  internal fun parse(hex: Map<String, String>) = hex.mapNotNull { (k, v) ->
    runCatching { k to Color.parseColor(v) }.getOrNull()
  }.toMap()

  /// Loads the saved look once (falls back to ginger on bad data).
  fun loadLook(context: Context) {
    if (lookLoaded) return
    // Set before reading, so later calls return at once even if the stored data is bad.
    lookLoaded = true
    val prefs = context.getSharedPreferences("miso", Context.MODE_PRIVATE)
    val name = prefs.getString("look", "ginger") ?: "ginger"
    val hex = prefs.getString("lookColors", null)?.let { json ->
      runCatching {
        val obj = JSONObject(json)
        obj.keys().asSequence().associateWith { obj.getString(it) }
      }.getOrNull()
    }
    look = name
    // Order is saved colors, then the named look, then ginger. For example, name "tabby" with no
    // saved colors keeps look "tabby" but uses ginger colors.
    lookColors = parse(hex ?: LOOKS[name] ?: LOOKS["ginger"]!!)
    lookVersion++
  }

  /// Sets and persists the look (a named look or any given colors).
  fun setLook(context: Context, name: String, colors: Map<String, String>? = null) {
    // Given colors work with any name. An unknown name with no colors returns and changes nothing.
    val hex = colors ?: LOOKS[name] ?: return
    // Stops a later loadLook from replacing this choice with stored data.
    lookLoaded = true
    // Compares parsed values, so the same look with the same colors neither saves nor notifies.
    if (name == look && parse(hex) == lookColors) return
    look = name
    lookColors = parse(hex)
    lookVersion++
    context.getSharedPreferences("miso", Context.MODE_PRIVATE).edit()
      .putString("look", name)
      .putString("lookColors", JSONObject(hex).toString())
      .apply()
    // Listeners run only after the new colors are in place.
    frame()
  }
}
