package com.evsaro.logger

import android.content.Context
import android.util.Log

/** The app's log: an info line under the tag, or under the caller's class name when the tag is empty. */
object Logger {
    @JvmStatic
    fun logInfo(context: Context, tag: String, message: String) {
        Log.i(tag.ifEmpty { context.javaClass.simpleName }, message)
    }
}
