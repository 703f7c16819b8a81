/*
 * Runs KonyBridgeLibrary under Robolectric, with a KonyMain activity as host and the shadow
 * biometric prompt as the sensor. Every callback lands in calls as a list of its arguments, so
 * each test checks the exact order of (status, message) pairs. Posted work only runs when idle()
 * drains the main looper, so each execute that opens or ends a prompt is followed by idle() before
 * any check. @Before sets the static useNewEngine flag and builds the activity, and @After cancels
 * any prompt still open.
 */
package app.wellato.bridge

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.os.Looper
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaNil
import com.konylabs.vm.LuaTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KonyBridgeLibraryTest {
    /**
     * One entry per callback invocation, in arrival order; the callback returns null to the
     * runtime.
     */
    private val calls = mutableListOf<List<Any?>>()
    private val callback = Function { args -> calls.add(args.toList()); null }
    private val library = KonyBridgeLibrary()
    /**
     * Set in startRuntime; setup() runs onCreate, which stores the contexts that KonyMain hands
     * out.
     */
    private lateinit var activity: KonyMain

    @Before
    fun startRuntime() {
        // Companion flag shared across instances, reset here because
        // extendedCallAuthenticatesOnlyWithTheNewEngine turns it off.
        KonyBridgeLibrary.useNewEngine = true
        activity = Robolectric.buildActivity(KonyMain::class.java).setup().get()
    }

    @After
    fun endPrompt() {
        // Runs after every test, including those that never opened a prompt.
        library.execute(cancelApi, arrayOf())
        idle()
    }

    /**
     * Runs every queued message on the paused main looper: runOnMainThread posts there and
     * RuntimeHandler sends there, so neither a prompt nor a callback appears before this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fills only the keyed part of the table; its list part stays empty.
     */
    private fun config(vararg entries: Pair<String, Any>) =
        LuaTable().apply { entries.forEach { setTable(it.first, it.second) } }

    /**
     * Params are the mode as a Double, the callback and the config table.
     */
    private fun authenticate(api: String = authenticateApi, config: LuaTable = config("promptMessage" to "Sign in")) {
        library.execute(api, arrayOf(0.0, callback, config))
        idle()
    }

    private fun setDeviceSecure(secure: Boolean) =
        shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(secure)

    @Test
    fun unknownApiIsLoggedAndEndsInLuaError() {
        // An unknown name raises LuaError, and a log line ends with the name asked for.
        assertThrows(LuaError::class.java) { library.execute("noSuchApi", arrayOf()) }
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("noSuchApi") })
    }

    @Test
    fun statusForBiometricsAndDeviceCredential() {
        // The first element of the returned array is the status; mode 0.0 asks about biometrics.
        assertEquals(5000, library.execute(statusApi, arrayOf(0.0))!![0])
        Shadow.extract<ShadowBiometricManager>(
            activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(false)
        // Once the shadow manager cannot authenticate, the answer is 5006, the code
        // StatusCodeMapper gives for hardware errors.
        assertEquals(5006, library.execute(statusApi, arrayOf(0.0))!![0])
        setDeviceSecure(true)
        // Mode 1.0 follows only the keyguard: secure gives 5000, not secure 5005.
        assertEquals(5000, library.execute(statusApi, arrayOf(1.0))!![0])
        setDeviceSecure(false)
        assertEquals(5005, library.execute(statusApi, arrayOf(1.0))!![0])
    }

    @Test
    fun statusRejectsMissingArgumentsAndOtherModes() {
        // Both a missing mode and a mode other than 0.0 or 1.0 raise LuaError.
        assertThrows(LuaError::class.java) { library.execute(statusApi, arrayOf()) }
        assertThrows(LuaError::class.java) { library.execute(statusApi, arrayOf(2.0)) }
    }

    @Test
    fun authenticateCallsBackOnSuccess() {
        authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(listOf(listOf(5000, "Authentication Success")), calls)
    }

    @Test
    fun authenticateCallsBackOnFailedTryAndMappedError() {
        authenticate()
        // A failed try leaves the session open and calls back with 5001; the later error 11 maps
        // to 5007 and carries its own text.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(11, "No fingerprints")
        idle()
        assertEquals(listOf(listOf(5001, "Authentication Failed"), listOf(5007, "No fingerprints")), calls)
    }

    @Test
    fun cancelEndsTheRunningPrompt() {
        authenticate()
        library.execute(cancelApi, arrayOf())
        idle()
        assertEquals(listOf(listOf(5004, "Authentication canceled")), calls)
    }

    @Test
    fun secondAuthenticateWhileInProgressGets5004() {
        authenticate()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        // Second callback, kept apart from calls, to show which session each answer belongs to.
        val second = mutableListOf<List<Any?>>()
        repeat(2) {
            library.execute(authenticateApi, arrayOf(0.0, Function { second.add(it.toList()); null }, config("promptMessage" to "Again")))
            idle()
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // While the first prompt is open, each further authenticate is answered at once on its own
        // callback with 5004 and an empty message, and the first session still goes on to succeed.
        assertEquals(listOf(listOf(5004, ""), listOf(5004, "")), second)
        assertEquals(listOf(listOf(5001, "Authentication Failed"), listOf(5000, "Authentication Success")), calls)
    }

    @Test
    fun authenticateRejectsBadArguments() {
        val good = config("promptMessage" to "Sign in")
        // Cases in order: no config, string mode, non-Function callback, mode 1.0, and a config
        // without promptMessage.
        listOf(
            arrayOf<Any>(0.0, callback),
            arrayOf<Any>("0", callback, good),
            arrayOf<Any>(0.0, "callback", good),
            arrayOf<Any>(1.0, callback, good),
            arrayOf<Any>(0.0, callback, config("subTitle" to "no message")),
        ).forEach { params -> assertThrows(LuaError::class.java) { library.execute(authenticateApi, params) } }
    }

    @Test
    fun authenticateBuildsThePromptFromTheConfigTable() {
        authenticate(config = config("promptMessage" to "Sign in", "subTitle" to "Sub", "description" to "Desc",
            "deviceCredentialAllowed" to true, "confirmationRequired" to false))
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        // promptMessage becomes the title.
        assertEquals("Sign in", prompt.title)
        assertEquals("Sub", prompt.subtitle)
        assertEquals("Desc", prompt.description)
        assertEquals(false, prompt.isConfirmationRequired)
        // not secured: no device credential, the default negative button
        assertEquals("Negative Button", prompt.negativeButtonText)

        // Cancel and drain first, because an authenticate while this prompt is open would only get
        // 5004.
        library.execute(cancelApi, arrayOf())
        idle()
        setDeviceSecure(true)
        authenticate(config = config("promptMessage" to "Sign in", "deviceCredentialAllowed" to true))
        val secured = ShadowBiometricPrompt.getCurrentPrompt()!!
        // With the keyguard secure, deviceCredentialAllowed takes effect: no negative button, and
        // DEVICE_CREDENTIAL is among the allowed authenticators.
        assertNull(secured.negativeButtonText)
        assertTrue(secured.allowedAuthenticators and DEVICE_CREDENTIAL != 0)
    }

    @Test
    fun featureAvailabilityTakesOnlyATable() {
        // 'voice' goes in the list part; the result has no keyed entry for it, so getTable yields
        // LuaNil.nil.
        val features = LuaTable().apply { list.add("voice") }
        val result = library.execute(featureApi, arrayOf(features))!![0] as LuaTable
        assertEquals(LuaNil.nil, result.getTable("voice"))
        assertThrows(LuaError::class.java) { library.execute(featureApi, arrayOf("fingerprint")) }
    }

    @Test
    fun extendedCallAuthenticatesOnlyWithTheNewEngine() {
        // Same mode, callback and config as authenticateApi, sent under the extended name.
        authenticate(api = extendedApi)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(listOf(listOf(5000, "Authentication Success")), calls)

        KonyBridgeLibrary.useNewEngine = false
        authenticate(api = extendedApi)
        // With the flag off, the extended call opens no prompt at all.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun newActivityRebindsThePrompt() {
        library.execute(statusApi, arrayOf(0.0))
        // The status call comes first, then a second activity is created; after authenticate, that
        // activity's fragment manager holds a fragment, since androidx BiometricPrompt attaches
        // its fragment to the host activity.
        val recreated = Robolectric.buildActivity(KonyMain::class.java).setup().get()
        authenticate()
        assertTrue(recreated.supportFragmentManager.fragments.isNotEmpty())
    }

    @Test
    fun statusCodeMapperTable() {
        val mapper = FingerPrintConstants.StatusCodeMapper
        // Inputs line up with outputs: 0 success, 10 and 13 user cancel, 5 canceled, 14 no
        // credential, 1 and 12 hardware, 11 no biometrics, 5003 passes through, and 7, unlisted
        // and below 5000, falls to 5001.
        assertEquals(
            listOf(5000, 5002, 5002, 5004, 5005, 5006, 5006, 5007, 5003, 5001),
            listOf(0, 10, 13, 5, 14, 1, 12, 11, 5003, 7).map(mapper)
        )
    }
}
