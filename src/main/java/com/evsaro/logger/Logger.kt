/*
 * Writes info lines to logcat, tagged by the caller's class name when no tag is given.
 */
package com.evsaro.logger

import android.util.Log

/** The app's log: an info line under the tag, or under the caller's class name when the tag is empty. */
object Logger {
    @JvmStatic
    fun logInfo(caller: Any, tag: String, message: String) {
        Log.i(tag.ifEmpty { caller.javaClass.simpleName }, message)
    }
}
