/*
 * Lists the focus move directions and the integer code each one carries for the native runtime.
 */
package app.rive

/** Direction of a focus move. */
enum class RiveFocusDirection(
    /** Value used for this direction by the native runtime. */
    internal val nativeMapping: Int,
) {
    Next(0),
    Previous(1),
    Left(2),
    Right(3),
    Up(4),
    Down(5),
}
