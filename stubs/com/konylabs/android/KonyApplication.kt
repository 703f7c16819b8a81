// Stand-in for the app runtime's KonyApplication: here only its logger, which writes to android.util.Log.
package com.konylabs.android

import android.util.Log

object KonyApplication {
    class Logger {
        /** Level 0 is a debug line, any other an info line. */
        fun ь044C044C044C044Cь044Cь(level: Int, tag: String, text: String) {
            Log.println(if (level == 0) Log.DEBUG else Log.INFO, tag, text)
        }
    }

    private val logger = Logger()

    @JvmStatic
    fun getKonyLoggerInstance(): Logger = logger
}
