// Stand-in for the app runtime's main activity: it keeps the activity and application contexts, tells the
// registered life-cycle listeners of each new activity, runs work on the main thread, and hands callback
// messages to the JavaScript functions they name.
package com.konylabs.android

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.fragment.app.FragmentActivity
import com.konylabs.ffi.KonyActivityLifeCycleListener
import com.konylabs.vm.Function

open class KonyMain : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actContext = this
        appContext = applicationContext
        listeners.forEach { it.onCreate(savedInstanceState) }
    }

    /** The runtime's JavaScript thread handler; message 1 calls the Function in obj with key0 and key1. */
    class RuntimeHandler : Handler(Looper.getMainLooper()) {
        fun О041EО041E041EО041E041E(msg: Message) {
            sendMessage(msg)
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                (msg.obj as Function).execute(arrayOf(msg.data.get("key0"), msg.data.get("key1")))
            }
        }
    }

    companion object {
        private lateinit var appContext: Context
        private lateinit var actContext: Context
        private val listeners = ArrayList<KonyActivityLifeCycleListener>()

        @JvmStatic
        fun getAppContext(): Context = appContext

        @JvmStatic
        fun getActContext(): Context = actContext

        @JvmStatic
        fun addActivityLifeCycleListener(listener: KonyActivityLifeCycleListener) {
            listeners.add(listener)
        }

        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }

        @JvmStatic
        fun getCurrentThreadHandler(): RuntimeHandler = RuntimeHandler()
    }
}
