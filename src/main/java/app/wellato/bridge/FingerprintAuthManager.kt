/*
 * Exposes biometric and device-credential checks to Lua callers through a singleton that also
 * listens to activity lifecycle events. Callers can query getAuthenticationStatus or
 * checkFeatureAvailability, then call authenticate. authenticate checks its arguments, builds a
 * BiometricPrompt.PromptInfo from a Lua table, stores the callback in pendingCallback and shows
 * the prompt on the main thread. AuthCallback receives the outcome and passes it to
 * dispatchResult, which clears authInProgress and posts the code, message and callback to the
 * current thread handler. onCreate rebuilds the executor and prompt so they follow the newest
 * activity.
 */
package app.wellato.bridge

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.konylabs.android.KonyApplication
import com.konylabs.android.KonyMain
import com.konylabs.api.util.CommonUtil
import com.konylabs.ffi.KonyActivityLifeCycleListener
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaNil
import com.konylabs.vm.LuaTable
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor

object FingerprintAuthManager : KonyActivityLifeCycleListener() {

    const val TAG = "KonyFingerPrintManager"
    private const val MODE_DEFAULT = 0
    private const val MODE_DEVICE_CREDENTIAL = 1
    private const val FACE_FEATURE = "face"
    private const val IRIS_FEATURE = "iris"
    private const val FINGERPRINT_FEATURE = "fingerprint"
    /**
     * checkFeatureAvailability stores one of these three Doubles per requested feature: 1.0 when
     * present, 2.0 when absent, and 3.0 when the API level is too low to ask.
     */
    private const val FEATURE_AVAILABLE = 1.0
    private const val FEATURE_UNAVAILABLE = 2.0
    /**
     * DEVICE_SECURED and AUTHENTICATION_SUCCESS both hold 5000. The first passes through
     * errorCodeMapper in getAuthenticationStatus, while the second is dispatched to the callback
     * unmapped.
     */
    private const val DEVICE_SECURED = 5000
    private const val DEVICE_NOT_SECURED = 5005
    private const val AUTHENTICATION_SUCCESS = 5000
    private const val FEATURE_STATE_UNKNOWN = 3.0

    /**
     * The keyguard and biometric managers are bound to the application context once, on first
     * access of the object.
     */
    private val keyguardManager = KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val biometricManager: BiometricManager = BiometricManager.from(KonyMain.getAppContext())
    /**
     * The executor and prompt are bound to the activity context. The cast throws
     * ClassCastException if that context is not a FragmentActivity.
     */
    private var executor: Executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
    private var biometricPrompt =
        BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, AuthCallback)
    /**
     * pendingCallback holds the Lua function for the current prompt. It is not cleared after a
     * dispatch, so AuthCallback reads whatever function was stored last.
     */
    private var pendingCallback: Function? = null
    private var authInProgress: Boolean = false

    /**
     * The listener is registered when the object is first accessed, so onCreate fires only for
     * activities created after that point.
     */
    init {
        KonyMain.addActivityLifeCycleListener(this)
    }

    /**
     * Turns raw statuses into the values returned to Lua. It is applied to canAuthenticate
     * results, to the keyguard codes and to AuthCallback error codes, but not to the success,
     * failure or busy codes.
     */
    private val errorCodeMapper: (Int) -> Int = FingerPrintConstants.StatusCodeMapper

    /**
     * The prompt keeps the FragmentActivity it was built with, so both the executor and the prompt
     * are rebuilt for each newly created activity.
     */
    override fun onCreate(bundle: Bundle?) {
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
        biometricPrompt =
            BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, AuthCallback)
    }

    /**
     * On API 23 and later this asks whether a PIN, pattern or password is set. Earlier versions
     * fall back to isKeyguardSecure.
     */
    private fun isDeviceSecured(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            keyguardManager.isDeviceSecure
        else
            keyguardManager.isKeyguardSecure
    }

    /**
     * AuthCallback uses this accessor to map error codes.
     */
    fun getErrorCodeMapper(): (Int) -> Int = errorCodeMapper

    /**
     * Returns a one-element array holding the mapped status. Mode 0 asks
     * BiometricManager.canAuthenticate(), mode 1 yields 5000 or 5005 from the keyguard state, and
     * any other mode throws LuaError. For example, [1.0] on a device with a PIN gives
     * errorCodeMapper(5000).
     */
    fun getAuthenticationStatus(params: Array<Any?>?): Array<Any?> {
        //0-Biometrics and 1-device secured PIN/Pattern/Pass-wort
        if (params == null || params.isEmpty()) throw LuaError(
            0,
            FingerprintAuthManager.TAG,
            "Invalid arguments for getStatusForAuthenticationMode()"
        )
        // The first argument must be a Double, or the cast throws. The fraction is truncated, so
        // 1.9 selects mode 1.
        val authenticationMode = (params[0] as Double).toInt()
        val status = when (authenticationMode) {
            MODE_DEFAULT -> biometricManager.canAuthenticate()
            MODE_DEVICE_CREDENTIAL -> {
                if (isDeviceSecured()) DEVICE_SECURED
                else DEVICE_NOT_SECURED
            }
            else -> throw LuaError(
                0,
                FingerprintAuthManager.TAG,
                "Invalid param for getStatusForAuthenticationMode()"
            )
        }
        return arrayOf(errorCodeMapper(status))
    }

    /**
     * authenticate, cancelAuthentication, startAuthentication and dispatchResult all lock the
     * object's monitor, so their reads and writes of authInProgress do not interleave.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {
        // Expects at least three arguments, and any extras are ignored.
        if (params == null || params.size < 3) throw LuaError(
            0,
            FingerprintAuthManager.TAG,
            "Invalid arguments for authenticate()"
        )
        // The arguments are a Double mode, a Function callback and a LuaTable of prompt options,
        // in that order.
        if (params[0] !is Double || params[1] !is Function || params[2] !is LuaTable) throw LuaError(
            0,
            FingerprintAuthManager.TAG,
            "Invalid arguments for authenticate()"
        )
        // Only MODE_DEFAULT is accepted here. Device credentials are enabled through the
        // deviceCredentialAllowed option instead.
        if (((params[0]) as Double).toInt() != MODE_DEFAULT) throw LuaError(
            0,
            FingerprintAuthManager.TAG,
            "Invalid authenticationMode"
        )

        // While a prompt is active, a second call gets 5004 on its own callback, and
        // pendingCallback keeps the first caller's function.
        if (authInProgress) {
            dispatchResult(5004, "", params[1] as Function)
            authInProgress = true
            return
        }

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
        val promptParams = params[2] as LuaTable
        // promptMessage is required and becomes the title. A missing or LuaNil value fails the
        // String check and throws before any state changes.
        val promptMessage = promptParams.getTable("promptMessage")
        if (promptMessage !is String) {
            throw LuaError(0, FingerprintAuthManager.TAG, "Invalid prompt Message")
        }
        promptInfo.setTitle(promptMessage)

        // The subtitle and description are optional, and values that are not strings are silently
        // ignored.
        promptParams.getTable("subTitle")?.let { promptSubTitle ->
            if (!(promptSubTitle == LuaNil.nil) && promptSubTitle is String) {
                promptInfo.setSubtitle(promptSubTitle)
            }
        }

        promptParams.getTable("description")?.let { promptDescription ->
            if (!(promptDescription == LuaNil.nil) && promptDescription is String) {
                promptInfo.setDescription(promptDescription)
            }
        }


        // Credential fallback is enabled only when the option is strictly true and the device has
        // a lock credential. In every other case the prompt needs a negative button.
        var doAllowDeviceCredentials = false
        promptParams.getTable("deviceCredentialAllowed")?.let {
            if (!(it == LuaNil.nil)) {
                val deviceCredentialAllowed = CommonUtil.getStrictBooleanValue(it)
                if (deviceCredentialAllowed is Boolean && deviceCredentialAllowed && isDeviceSecured()) {
                    doAllowDeviceCredentials = true
                    promptInfo.setDeviceCredentialAllowed(deviceCredentialAllowed)
                }
            }
        }
        // BiometricPrompt rejects a PromptInfo that has neither credential fallback nor negative
        // text. If the option is missing or not a string, the text defaults to "Negative Button".
        if (!doAllowDeviceCredentials) {
            //setNegativeButtonText can't be used if setDeviceCredentialAllowed is true
            val promptNegativeButton = promptParams.getTable("negativeButtonText")?.let { negText ->
                if (!(negText == LuaNil.nil) && negText is String) {
                    negText
                } else "Negative Button"
            } ?: "Negative Button"
            promptInfo.setNegativeButtonText(promptNegativeButton)
        }

        // confirmationRequired is applied only when it resolves to a strict Boolean; otherwise the
        // library default stays.
        promptParams.getTable("confirmationRequired")?.let {
            if (!(it == LuaNil.nil)) {
                val confirmationRequired = CommonUtil.getStrictBooleanValue(it)
                if (confirmationRequired is Boolean)
                    promptInfo.setConfirmationRequired(confirmationRequired)
            }
        }

        // The callback is stored only after every option has passed its checks, so a throwing
        // option leaves the earlier pendingCallback in place.
        pendingCallback = params[1] as Function

        // The prompt is posted to the main thread, so the flag is set before the prompt actually
        // appears.
        startAuthentication(promptInfo.build())
        authInProgress = true
    }

    /**
     * Cancels the current prompt and clears the flag, so the next authenticate call is accepted.
     */
    @Synchronized
    fun cancelAuthentication() {
        biometricPrompt.cancelAuthentication()
        authInProgress = false
    }


    @Synchronized
    private fun startAuthentication(promptInfo: BiometricPrompt.PromptInfo) {
        // Posts the prompt to the main thread, because authenticate may be called from the Lua
        // thread.
        KonyMain.runOnMainThread(Runnable {
            authenticateOnMainThread(promptInfo)
        })
    }

    /**
     * Clears the flag first, so every result, including errors, frees the manager for a new
     * prompt. With a null callback nothing is posted.
     */
    @Synchronized
    private fun dispatchResult(
        errorCode: Int,
        errorMessage: String,
        pendingCallback: Function?
    ) {
        authInProgress = false
        pendingCallback?.let {
            // The code goes under key0 and the message under key1. The message has what = 1 and
            // carries the callback as obj for the handler to invoke.
            val data = Bundle(2)
            data.putSerializable("key0", errorCode)
            data.putSerializable("key1", errorMessage)
            val msg: Message = Message.obtain()
            msg.what = 1
            msg.obj = pendingCallback
            msg.data = data
            KonyMain.getCurrentThreadHandler().О041EО041E041EО041E041E(msg)
        }
    }

    /**
     * The first argument must be a LuaTable of feature names, or LuaError is thrown. Each
     * recognized name gets an entry, unknown names are skipped, and repeated names overwrite the
     * same key. For example, {"face","retina"} on API 29 without face hardware gives {face=2.0}.
     */
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {

        var result: Double
        val featureMap = LuaTable()
        if (params?.get(0) is LuaTable) {
            for (value in (params!![0] as LuaTable).list) {
                when (value) {
                    FACE_FEATURE -> {
                        // Face and iris checks need an API level above 28, while fingerprint needs
                        // one above 22.
                        result = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            val appContext = KonyMain.getAppContext()
                            // Loads a class and method whose names are built at runtime, invokes
                            // the method with no arguments on the application context and casts
                            // the result to PackageManager.
                            val method = Class.forName(
                                ReflectionNameBuilder.buildFromThree(
                                    "",
                                    (CharKeySourceAlpha.alphaKey() xor 0x4ef71da8).toChar(),
                                    (CharKeySourceBeta.betaKey() xor 0x8ddd97aa.toInt()).toChar(),
                                    (CharKeySourceAlpha.alphaKey() xor 0x4ef71d97).toChar()
                                )
                            ).getMethod(
                                ReflectionNameBuilder.buildFromTwo(
                                    "",
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c62d).toChar(),
                                    (CharKeySourceGamma.gammaKey() xor 0x1311a35f).toChar()
                                )
                            )
                            val packageManager = (try {
                                method.invoke(appContext)
                            } catch (e: InvocationTargetException) {
                                // Unwraps InvocationTargetException so the underlying exception
                                // reaches the caller instead of the reflective wrapper.
                                throw e.cause!!
                            }) as PackageManager
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE))
                                FEATURE_AVAILABLE
                            else
                                FEATURE_UNAVAILABLE
                        } else {
                            FEATURE_STATE_UNKNOWN
                        }
                        featureMap.setTable(value, result)
                    }
                    IRIS_FEATURE -> {
                        result = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            val appContext = KonyMain.getAppContext()
                            // Follows the same reflective lookup as the face branch, then checks
                            // FEATURE_IRIS.
                            val method = Class.forName(
                                ReflectionNameBuilder.buildFromThree(
                                    "",
                                    (CharKeySourceGamma.gammaKey() xor 0x1311a303).toChar(),
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c689).toChar(),
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c6e4).toChar()
                                )
                            ).getMethod(
                                ReflectionNameBuilder.buildFromTwo(
                                    "",
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c63e).toChar(),
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c6e0).toChar()
                                )
                            )
                            val packageManager = (try {
                                method.invoke(appContext)
                            } catch (e: InvocationTargetException) {
                                throw e.cause!!
                            }) as PackageManager
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS))
                                FEATURE_AVAILABLE
                            else
                                FEATURE_UNAVAILABLE
                        } else {
                            FEATURE_STATE_UNKNOWN
                        }
                        featureMap.setTable(value, result)
                    }
                    FINGERPRINT_FEATURE -> {
                        result = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            val appContext = KonyMain.getAppContext()
                            // Follows the same reflective lookup, then checks FEATURE_FINGERPRINT.
                            val method = Class.forName(
                                ReflectionNameBuilder.buildFromThree(
                                    "",
                                    (CharKeySourceBeta.betaKey() xor 0x8ddd971e.toInt()).toChar(),
                                    (CharKeySourceDelta.deltaKey() xor 0x5d60c64d).toChar(),
                                    (CharKeySourceAlpha.alphaKey() xor 0x4ef71d97).toChar()
                                )
                            ).getMethod(
                                ReflectionNameBuilder.buildFromThree(
                                    "",
                                    (CharKeySourceGamma.gammaKey() xor 0x1311a369).toChar(),
                                    (CharKeySourceBeta.betaKey() xor 0x8ddd9758.toInt()).toChar(),
                                    (CharKeySourceAlpha.alphaKey() xor 0x4ef71d94).toChar()
                                )
                            )
                            val packageManager = (try {
                                method.invoke(appContext)
                            } catch (e: InvocationTargetException) {
                                throw e.cause!!
                            }) as PackageManager
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
                                FEATURE_AVAILABLE
                            else
                                FEATURE_UNAVAILABLE
                        } else {
                            FEATURE_STATE_UNKNOWN
                        }
                        featureMap.setTable(value, result)
                    }
                }
            }
        } else {
            throw LuaError(
                0,
                FingerprintAuthManager.TAG,
                "Invalid arguments for checkFeatureAvailability()"
            )
        }
        return featureMap
    }

    /**
     * Reached only through the Runnable posted by startAuthentication.
     */
    private fun authenticateOnMainThread(promptInfo: BiometricPrompt.PromptInfo) {
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * A single callback object serves every prompt instance. It reads pendingCallback when an
     * event arrives, not when the prompt was created.
     */
    object AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance()
                .ь044C044C044C044Cь044Cь(0, TAG, " onAuthenticationSucceeded() ")
            // Success is dispatched as 5000 without mapping.
            FingerprintAuthManager.dispatchResult(
                AUTHENTICATION_SUCCESS,
                "Authentication Success",
                FingerprintAuthManager.pendingCallback
            )
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(
                0,
                TAG,
                " onAuthenticationError() " + errorCode + " -- " + errString
            )
            // The platform error code is mapped, and its message is passed through as text.
            FingerprintAuthManager.dispatchResult(
                FingerprintAuthManager.getErrorCodeMapper()(errorCode),
                errString.toString(),
                FingerprintAuthManager.pendingCallback
            )
        }

        /**
         * A biometric that is read but not recognized leaves the prompt open for another try.
         * dispatchResult reports 5001 and clears the flag.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            FingerprintAuthManager.dispatchResult(
                5001,
                "Authentication Failed",
                FingerprintAuthManager.pendingCallback
            )
            // The flag is set again because the prompt is still showing after dispatchResult
            // cleared it.
            FingerprintAuthManager.authInProgress = true
        }
    }

}
