/*
 * Screens for getting into an account: the timed splash, registration and a two-step password
 * reset. Registration and reset go through AppViewModel, whose loading flag disables their buttons
 * while a request runs. Each screen keeps its form in remembered state and shows the server's
 * refusal in ErrorText. The reset screen shows its second step only after the OTP request has
 * succeeded for the mobile currently entered.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(appName: String, logoUrl: String?, onNavigate: () -> Unit) {
    // Keyed on Unit, the delay starts once when the splash enters composition; if the splash
    // leaves first, the effect is cancelled and onNavigate is never called.
    LaunchedEffect(Unit) {
        delay(1200)
        onNavigate()
    }
    val primary = MaterialTheme.colorScheme.primary
    // The background fades from the theme's primary colour to the same colour moved 28% of the way
    // towards black.
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(primary, lerp(primary, Color.Black, 0.28f)))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null URL leaves only the spacer and the name.
        if (logoUrl != null) AsyncImage(model = logoUrl, contentDescription = appName, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(14.dp))
        Text(appName, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun RegisterScreen(vm: AppViewModel, onBack: () -> Unit, onRegisterSuccess: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Page("Create account", onBack) {
        LabeledField("Full name", name, { name = it }, Icons.Default.Person)
        // Only digits are kept, at most ten, and the button below requires exactly ten.
        LabeledField("Mobile number", mobile, { mobile = it.filter(Char::isDigit).take(10) }, Icons.Default.Phone, KeyboardType.Phone)
        LabeledField("Password", password, { password = it }, Icons.Default.Lock, KeyboardType.Password, secret = true)
        LabeledField("4-digit PIN", pin, { pin = it.filter(Char::isDigit).take(4) }, Icons.Default.Password, KeyboardType.NumberPassword, secret = true)
        // Trimmed on every keystroke; the name is trimmed only when sent, and the password never.
        LabeledField("Referral code (optional)", referral, { referral = it.trim() }, Icons.Default.Person)
        ErrorText(error)
        // !vm.loading stops a second tap from sending another registration while the first is
        // still running.
        val ready = !vm.loading && name.isNotBlank() && mobile.length == 10 && password.isNotBlank() && pin.length == 4
        PrimaryButton("Create account", ready) {
            // On success the view model has already signed in and stored the token, so
            // onRegisterSuccess can go straight on.
            vm.register(name.trim(), mobile, password, pin, referral) { r ->
                r.onSuccess { onRegisterSuccess() }.onFailure { error = it.message }
            }
        }
    }
}

@Composable
fun ForgotPasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSuccess: () -> Unit) {
    // Starts from the mobile the view model last signed in with, which may be empty.
    var mobile by remember { mutableStateOf(vm.savedMobile) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The server's word once the OTP is sent; the second step shows only then.
    var sent by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Page("Reset password", onBack) {
        // Editing the number resets sent, so an OTP must be requested again for the new number.
        LabeledField("Mobile number", mobile, { mobile = it.filter(Char::isDigit).take(10); sent = null }, Icons.Default.Phone, KeyboardType.Phone)
        if (sent == null) {
            PrimaryButton("Send OTP", !vm.loading && mobile.length == 10) {
                error = null
                // A null server message becomes "", which still counts as sent and opens the
                // second step.
                vm.sendResetOtp(mobile) { r -> r.onSuccess { sent = it ?: "" }.onFailure { error = it.message } }
            }
        } else {
            Text(sent ?: "", color = Color(0xFF64748B), fontSize = 13.sp)
            LabeledField("OTP", code, { code = it.filter(Char::isDigit).take(6) }, Icons.Default.Sms, KeyboardType.NumberPassword)
            LabeledField("New password", password, { password = it }, Icons.Default.Lock, KeyboardType.Password, secret = true)
            // Codes of four to six digits are accepted, since the field keeps at most six.
            PrimaryButton("Reset password", !vm.loading && code.length >= 4 && password.isNotBlank()) {
                error = null
                vm.resetPassword(mobile, code, password) { r -> r.onSuccess { onSuccess() }.onFailure { error = it.message } }
            }
        }
        // Placed after both branches, so failures from either step show here.
        ErrorText(error)
    }
}
