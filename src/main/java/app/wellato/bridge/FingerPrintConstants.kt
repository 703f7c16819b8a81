/*
 * Maps Android biometric result and error codes to the runtime's 5000-range status codes through
 * one function object.
 */
package app.wellato.bridge

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

object FingerPrintConstants {
    // Turns Android's BiometricManager / BiometricPrompt codes into the runtime's status codes
    object StatusCodeMapper : (Int) -> Int {
        /**
         * Unlisted codes pass through when already 5000 or above, so 5003 stays 5003; any other,
         * such as 7, becomes 5001.
         */
        override fun invoke(code: Int): Int = when (code) {
            BiometricManager.BIOMETRIC_SUCCESS -> 5000
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> 5002
            BiometricPrompt.ERROR_CANCELED -> 5004
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> 5005
            BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_HW_NOT_PRESENT -> 5006
            BiometricPrompt.ERROR_NO_BIOMETRICS -> 5007
            else -> if (code >= 5000) code else 5001
        }
    }
}
