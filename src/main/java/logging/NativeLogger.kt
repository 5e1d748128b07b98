/*
 * Sends one record, with its level already mapped, to android.util.Log through a single shared
 * instance.
 */
package logging

import android.util.Log

/**
 * Writes log records to the Android log: the logger name is the tag, the level an android.util.Log
 * priority, and a throwable's stack trace follows the message.
 */
class NativeLogger private constructor() {

    fun log(name: String?, level: Int, message: String?, thrown: Throwable?) {
        // A null or empty logger name uses the tag "java.util.logging".
        val tag = name?.takeIf { it.isNotEmpty() } ?: "java.util.logging"
        // A null message becomes empty, so a throwable on its own still logs its stack trace after
        // a newline.
        val text = if (thrown != null) "${message ?: ""}\n${Log.getStackTraceString(thrown)}" else message ?: ""
        Log.println(level, tag, text)
    }

    companion object {
        @JvmStatic
        val instance: NativeLogger = NativeLogger()
    }
}
