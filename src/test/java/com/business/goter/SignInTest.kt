/*
 * Covers the way in: the splash, password and PIN sign-in, the new-device OTP, fingerprint unlock
 * of a stored session, the keep-signed-in choice, registration, password reset and logout. Each
 * test launches the app itself and drives the login screen by its visible texts. Where a step
 * changes a field, the next step finds that field by the value it now shows. Stored state is
 * checked through the same "goter" preferences AppTest writes.
 */
package com.business.goter

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class SignInTest : AppTest() {
    @Test fun startShowsSplashThenLogin() {
        // The held clock keeps the splash showing, which proves login is not drawn yet.
        rule.mainClock.autoAdvance = false
        launch()
        until { has("Goter") }
        assertFalse(has("Welcome back"))
        rule.mainClock.autoAdvance = true
        waitFor("Welcome back")
    }

    @Test fun wrongPasswordIsRefusedAndNewDeviceAsksForOtp() {
        launch()
        waitFor("Welcome back")
        type("10-digit number", "9876543210")
        type("Password", "nope")
        click("Sign in")
        waitFor("Wrong password")
        // Show reveals the password, so its text "nope" becomes findable and serves as the hint
        // for retyping.
        click("Show")
        type("nope", "retail@123")
        click("Sign in")
        waitFor("Phone verification")
        // Only the last four digits of 9876543210 are shown.
        waitFor("OTP sent to ******3210")
        assertTrue(has("Test mode — use 123456"))
        // A wrong code leaves the pending sign-in open, so the right code still works afterwards.
        type("OTP", "111111")
        click("Verify")
        waitFor("Wrong OTP, try again")
        type("OTP", "123456")
        click("Verify")
        waitFor("Wallet balance")
        // The verified device signs in directly next time.
        click("Logout")
        signIn()
    }

    @Test fun pinTabSignsIn() {
        launch()
        waitFor("Welcome back")
        type("10-digit number", "9876543210")
        click("PIN")
        // The PIN field's hint.
        type("••••", "9999")
        click("Sign in with PIN")
        waitFor("Wrong PIN")
        click("Show")
        type("9999", "1234")
        click("Sign in with PIN")
        // The right PIN still asks for an OTP, because this device is new.
        waitFor("Phone verification")
    }

    @Test fun fingerprintUnlocksWithTheStoredSession() {
        launch()
        // Chosen on the login screen before signing in.
        click("Enable fingerprint unlock")
        signIn()
        // Relaunching with a stored session shows the fingerprint unlock instead of the login
        // form.
        launch()
        waitFor("Unlock with fingerprint")
        // The prompt appears a little later, so the test waits for Robolectric to record it before
        // answering it.
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Wallet balance")
    }

    @Test fun untickedKeepSignedInStoresNoSession() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("goter", Context.MODE_PRIVATE)
        launch()
        click("Enable fingerprint unlock")
        // The click unticks the box, which the test name shows starts ticked.
        click("Keep me signed in")
        signIn()
        assertNull(prefs.getString("token", null))
        launch()
        waitFor("Welcome back")
        assertFalse(has("Unlock with fingerprint"))
    }

    @Test fun registerSignsInAndRefusesATakenMobile() {
        launch()
        click("Create an account")
        type("Full name", "Ravi Stores")
        type("Mobile number", "9876543210")
        type("Password", "ravi@123")
        type("4-digit PIN", "4321")
        click("Create account")
        waitFor("This mobile number is already registered")
        // The field now shows the taken number, so that number serves as the hint.
        type("9876543210", "9123456780")
        click("Create account")
        waitFor("Hello, Ravi Stores")
    }

    @Test fun forgotPasswordResetsIt() {
        launch()
        click("Forgot?")
        type("Mobile number", "9876543210")
        click("Send OTP")
        waitFor("(test mode: use 123456)", substring = true)
        type("OTP", "123456")
        type("New password", "fresh@123")
        click("Reset password")
        waitFor("Welcome back")
        type("10-digit number", "9876543210")
        type("Password", "retail@123")
        click("Sign in")
        // The old password no longer works after the reset.
        waitFor("Wrong password")
        click("Show")
        type("retail@123", "fresh@123")
        click("Sign in")
        waitFor("Phone verification")
    }

    @Test fun logoutFromHomeAndProfileDropsTheSession() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("goter", Context.MODE_PRIVATE)
        launch()
        signIn()
        click("Logout")
        waitFor("Welcome back")
        assertNull(prefs.getString("token", null))
        // Back from login closes the app, so home does not remain underneath it.
        assertTrue(back())
        launch()
        signIn()
        click("Profile")
        waitFor("Referral code")
        click("Logout")
        waitFor("Welcome back")
        assertNull(prefs.getString("token", null))
        assertTrue(back())
    }
}
