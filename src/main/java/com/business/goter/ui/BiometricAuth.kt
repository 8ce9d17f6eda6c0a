/*
 * Checks for a usable biometric sensor and runs a single prompt, whose outcome arrives through two
 * callbacks on the main thread.
 */
package com.business.goter.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** The fingerprint prompt, on androidx.biometric. */
object BiometricAuth {
    /**
     * Both biometric classes count. Device credentials are not included, and that is why the
     * prompt must set a negative button.
     */
    private const val ALLOWED = BIOMETRIC_STRONG or BIOMETRIC_WEAK

    /**
     * False unless a sensor of these classes is present and has something enrolled.
     */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(ALLOWED) == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        subtitle: String = "Confirm it's you to continue",
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            // Cancelling, a lockout or tapping "Use password" all arrive here; a single
            // unrecognised attempt does not, and the prompt stays open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Use password")
            .setAllowedAuthenticators(ALLOWED)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
