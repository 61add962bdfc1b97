/*
 * Stand-in for the Rive runtime's view model types (app.rive:rive-android), whose native renderer
 * only loads on Android devices. An instance keeps the values set on it, and the triggers fired,
 * in plain maps and a list.
 */
package app.rive

/** Which view model an instance is made from. */
sealed interface ViewModelSource {
    class DefaultForArtboard(val artboard: Artboard) : ViewModelSource {
        /** An instance holding the file's default values. */
        fun defaultInstance() = Instance(blank = false)

        /** An instance holding no values. */
        fun blankInstance() = Instance(blank = true)
    }

    class Instance(val blank: Boolean)
}

/** The properties the animation reads: colours, numbers, booleans and fired triggers. */
class ViewModelInstance private constructor() : AutoCloseable {
    val colors = mutableMapOf<String, Int>()
    val numbers = mutableMapOf<String, Float>()
    val booleans = mutableMapOf<String, Boolean>()
    val triggers = mutableListOf<String>()

    fun setColor(name: String, color: Int) { colors[name] = color }
    fun setNumber(name: String, value: Float) { numbers[name] = value }
    fun setBoolean(name: String, value: Boolean) { booleans[name] = value }
    fun fireTrigger(name: String) { triggers += name }

    override fun close() {}

    companion object {
        /** The instance made last, so tests can read back what the app sent. */
        internal var latest: ViewModelInstance? = null
            private set

        fun create(file: RiveFile, source: ViewModelSource.Instance): ViewModelInstance {
            val model = ViewModelInstance()
            if (!source.blank) for (name in file.viewModel.keys()) {
                when (val v = file.viewModel.get(name)) {
                    is String -> model.colors[name] = android.graphics.Color.parseColor(v)
                    is Boolean -> model.booleans[name] = v
                    is Number -> model.numbers[name] = v.toFloat()
                }
            }
            latest = model
            return model
        }
    }
}
