/*
 * Stand-in for the Rive runtime's file, artboard and fit types (app.rive:rive-android), whose
 * native renderer only loads on Android devices. Its .riv is a small JSON text, not Rive's binary
 * format: {"artboard": name, "stateMachine": name, "viewModel": {property: default}}, where a
 * default is a "#RRGGBB" colour, a number or a boolean.
 */
package app.rive

import app.rive.core.CommandQueue
import org.json.JSONObject

/** Where a file's bytes come from. */
sealed interface RiveFileSource {
    class Bytes(val bytes: ByteArray) : RiveFileSource
}

/** A parsed placeholder file: the names it holds and its view model's defaults. */
class RiveFile private constructor(json: JSONObject) {
    internal val artboard: String = json.getString("artboard")
    internal val stateMachine: String = json.getString("stateMachine")
    internal val viewModel: JSONObject = json.optJSONObject("viewModel") ?: JSONObject()

    companion object {
        /** Parses [source]; throws when it is not a placeholder file. */
        fun load(source: RiveFileSource, queue: CommandQueue): RiveFile = when (source) {
            is RiveFileSource.Bytes -> RiveFile(JSONObject(String(source.bytes)))
        }
    }
}

/** An artboard of a [RiveFile]. */
class Artboard private constructor(internal val file: RiveFile) : AutoCloseable {
    override fun close() {}

    companion object {
        fun create(file: RiveFile, name: String): Artboard {
            require(name == file.artboard) { "no artboard named $name" }
            return Artboard(file)
        }
    }
}

/** How the artboard fits its region; the stand-in always fills the region it is given. */
sealed class Fit {
    class Contain : Fit()
}

/** Thrown when a closed Rive object is used. */
class RiveResourceClosedException(what: String) : IllegalStateException("$what is closed")
