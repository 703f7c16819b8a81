/*
 * Runs one status query and one successful authentication from start to finish, printing each step
 * instead of asserting. Activity setup gives KonyMain its contexts before the library is used. The
 * main looper is drained after authenticate so the prompt exists before the shadow reports
 * success, and drained again so the callback prints.
 */
package app.wellato.bridge

import android.os.Looper
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import com.konylabs.vm.LuaTable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

/** The start: does the runtime's part, with Robolectric as the device and its ShadowBiometricPrompt as the sensor. */
@RunWith(RobolectricTestRunner::class)
class RuntimeExample {
    @Test
    fun run() {
        // Sends the library's log lines to the console alongside the printlns.
        ShadowLog.stream = System.out
        Robolectric.buildActivity(KonyMain::class.java).setup()
        val library = KonyBridgeLibrary()
        println("namespace: " + library.getNameSpace())
        val callback = Function { args -> println("callback: " + args.toList()); null }
        val config = LuaTable().apply { setTable("promptMessage", "Sign in") }

        val status = library.execute(statusApi, arrayOf(0.0))
        println("status for biometrics: " + status?.toList())
        library.execute(authenticateApi, arrayOf(0.0, callback, config))
        shadowOf(Looper.getMainLooper()).idle()
        println("sensor: success")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
