/*
 * Stand-in for the Rive runtime's worker queue (app.rive:rive-android). The stand-in does all its
 * work on the caller's thread, so the queue carries nothing.
 */
package app.rive.core

/** The queue Rive objects are built on; a plain token in the stand-in. */
class CommandQueue
