/*
 * Holds the session and the state every screen shares. It persists the device id, token, mobile,
 * logo and biometric choice in SharedPreferences. init points ApiClient at the configured server
 * with the stored token and fetches branding. Every sign-in path ends in signedIn, which keeps the
 * view model's token and ApiClient.token in step, while dropToken clears both. Network actions run
 * through request, which raises loading for their duration, and report back through onDone
 * callbacks carrying Results or Booleans.
 */
package com.business.goter.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.business.goter.R
import com.business.goter.data.ApiClient
import com.business.goter.data.ApiError
import com.business.goter.data.Branding
import com.business.goter.data.Note
import com.business.goter.data.PayResult
import com.business.goter.data.Payment
import com.business.goter.data.User
import com.business.goter.data.WalletAdd
import kotlinx.coroutines.launch
import java.util.UUID

/** An OTP challenge answered to a sign-in from a device the server has not verified yet. */
data class PendingOtp(
    val token: String, val message: String?, val masked: String?, val testMode: Boolean,
    val mobile: String, val keep: Boolean,
)

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("goter", Context.MODE_PRIVATE)
    /**
     * Created once per install, stored, and sent with every login.
     */
    private val device = prefs.getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }
    /**
     * Mirrors ApiClient.token; the two are changed together only in init, signedIn and dropToken.
     */
    private var token by mutableStateOf(prefs.getString("token", null))

    val appName: String = app.getString(R.string.app_name)
    var branding by mutableStateOf<Branding?>(null); private set
    var logoUrl by mutableStateOf(prefs.getString("logo", "") ?: ""); private set
    var loggedIn by mutableStateOf(false); private set
    var savedMobile by mutableStateOf(prefs.getString("mobile", "") ?: ""); private set
    val lastMobile: String get() = savedMobile
    /**
     * True whenever a token is held in memory, so after a sign-in without keep it stays true until
     * dropToken, even though nothing was stored.
     */
    val hasSavedSession: Boolean get() = token != null
    var biometricEnabled by mutableStateOf(prefs.getBoolean("biometric", false)); private set
    var loading by mutableStateOf(false); private set
    private var loginErrorText by mutableStateOf<String?>(null)
    val loginError: String? get() = loginErrorText
    var otpError by mutableStateOf<String?>(null); private set
    var pendingLoginOtp by mutableStateOf<PendingOtp?>(null); private set
    var user by mutableStateOf<User?>(null); private set
    /** The payment that the "pay" route shows and sends. */
    var pendingPayment by mutableStateOf<Payment?>(null)
    var notifications by mutableStateOf<List<Note>>(emptyList()); private set

    init {
        // A stored "api_base_url" overrides the built-in resource, and it is set before the
        // branding request so that request already goes to the chosen server.
        ApiClient.baseUrl = prefs.getString("api_base_url", null) ?: app.getString(R.string.api_base_url)
        ApiClient.token = token
        viewModelScope.launch {
            ApiClient.call { branding() }.onSuccess { b ->
                branding = b
                // Caching the logo lets the next start show it before branding arrives; a failed
                // fetch leaves branding null and the cached logo in place.
                b.logo?.let { logoUrl = it; prefs.edit().putString("logo", it).apply() }
            }
        }
    }

    private fun request(block: suspend () -> Unit) {
        viewModelScope.launch {
            loading = true
            // finally clears loading even when the coroutine is cancelled; apart from
            // cancellation, ApiClient.call does not throw.
            try { block() } finally { loading = false }
        }
    }

    /** The token is stored for the next start only when [keep] is set ("Keep me signed in"). */
    private fun signedIn(newToken: String, mobile: String, keep: Boolean = true) {
        token = newToken
        ApiClient.token = newToken
        savedMobile = mobile
        loggedIn = true
        // Removing the stored token when keep is off also discards a token left from an earlier
        // kept session.
        val edit = prefs.edit().putString("mobile", mobile)
        (if (keep) edit.putString("token", newToken) else edit.remove("token")).apply()
    }

    private fun dropToken() {
        token = null
        ApiClient.token = null
        prefs.edit().remove("token").apply()
    }

    fun clearLoginError() { loginErrorText = null }
    fun setLoginError(msg: String) { loginErrorText = msg }

    fun setBiometric(on: Boolean) {
        biometricEnabled = on
        prefs.edit().putBoolean("biometric", on).apply()
    }

    fun login(mobile: String, secret: String, usePin: Boolean = false, keep: Boolean = true, onDone: (Boolean) -> Unit) = request {
        loginErrorText = null
        ApiClient.call { login(mapOf("mobile" to mobile, "secret" to secret, "pin" to usePin, "device" to device)) }
            .onSuccess { r ->
                if (r.token != null) {
                    signedIn(r.token, mobile, keep)
                } else {
                    otpError = null
                    pendingLoginOtp = PendingOtp(r.otp_token ?: "", r.message, r.masked, r.test_mode, mobile, keep)
                }
                // onDone(false) follows both a refusal and an OTP challenge, and callers tell them
                // apart by pendingLoginOtp, which this call sets only for the challenge.
                onDone(r.token != null)
            }
            .onFailure { loginErrorText = it.message; onDone(false) }
    }

    fun loginPin(mobile: String, pin: String, onDone: (Boolean) -> Unit) = login(mobile, pin, true, onDone = onDone)

    fun verifyLoginOtp(code: String, onDone: (Boolean) -> Unit) {
        // With no challenge pending, onDone(false) is called at once and nothing is sent.
        val pending = pendingLoginOtp ?: return onDone(false)
        request {
            ApiClient.call { loginOtp(mapOf("otp_token" to pending.token, "code" to code)) }
                .onSuccess { pendingLoginOtp = null; signedIn(it.token ?: "", pending.mobile, pending.keep); onDone(true) }
                .onFailure { otpError = it.message; onDone(false) }
        }
    }

    fun cancelLoginOtp() {
        pendingLoginOtp = null
        otpError = null
    }

    /** Signs in with the stored session token once the server accepts it; a refused token is dropped. */
    fun loginWithToken(onDone: (Boolean) -> Unit) {
        if (token == null) return onDone(false)
        request {
            // Only a 401 forgets the token; a network failure has code 0 and keeps it, so a later
            // start can try again.
            ApiClient.call { me() }
                .onSuccess { user = it; loggedIn = true; onDone(true) }
                .onFailure { if ((it as? ApiError)?.code == 401) dropToken(); onDone(false) }
        }
    }

    /**
     * onDone runs only on success; a refused or unreachable session produces no callback.
     */
    fun unlockWithBiometric(onDone: () -> Unit) = loginWithToken { if (it) onDone() }

    fun logout() {
        // The sign-out request is fire-and-forget and its result is ignored; local state is
        // cleared at once whether or not the request reaches the server.
        token?.let { t -> viewModelScope.launch { ApiClient.call { logout("Bearer $t") } } }
        dropToken()
        loggedIn = false
        user = null
    }

    fun register(name: String, mobile: String, password: String, pin: String, referral: String, onDone: (Result<Unit>) -> Unit) = request {
        val body = mapOf("name" to name, "mobile" to mobile, "password" to password, "pin" to pin, "referral" to referral)
        // A successful registration signs in with keep left at true, so the token is stored; map
        // turns the response into Result<Unit>.
        onDone(ApiClient.call { register(body) }.map { signedIn(it.token ?: "", mobile) })
    }

    fun sendResetOtp(mobile: String, onDone: (Result<String?>) -> Unit) = request {
        onDone(ApiClient.call { passwordOtp(mapOf("mobile" to mobile)) }.map { it.message })
    }

    fun resetPassword(mobile: String, code: String, password: String, onDone: (Result<Unit>) -> Unit) = request {
        onDone(ApiClient.call { passwordReset(mapOf("mobile" to mobile, "code" to code, "password" to password)) }.map { })
    }

    fun refreshUser() {
        viewModelScope.launch { ApiClient.call { me() }.onSuccess { user = it } }
    }

    fun addMoney(amount: Int, onDone: (Result<WalletAdd>) -> Unit) = request {
        // Only the balance of the cached user changes; if no user is loaded, user stays null.
        onDone(ApiClient.call { addMoney(mapOf("amount" to amount)) }.onSuccess { user = user?.copy(balance = it.balance) })
    }

    fun pay(onDone: (Result<PayResult>) -> Unit) {
        // Without a pending payment, this returns at once and onDone is never called.
        val payment = pendingPayment ?: return
        request { onDone(ApiClient.call { pay(payment) }.onSuccess { user = user?.copy(balance = it.balance) }) }
    }

    fun loadNotifications() {
        viewModelScope.launch { ApiClient.call { notifications() }.onSuccess { notifications = it } }
    }
}
