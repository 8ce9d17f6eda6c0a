package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.BiometricAuth

@Composable
fun LoginScreen(vm: AppViewModel, onLoggedIn: () -> Unit) {
    // Read once when first composed; later changes to lastMobile do not refill the field.
    var mobile by remember { mutableStateOf(vm.lastMobile) }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var usePin by remember { mutableStateOf(false) }
    var show by remember { mutableStateOf(false) }
    var keepSignedIn by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // The manifest label names the app in the biometric prompt title.
    val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

    // PIN mode needs a 10+ digit mobile and a 4-digit PIN; password mode needs a non-blank password.
    fun submit() {
        // Cleared before validation, so an old error disappears even when the inputs fail the
        // checks and no login call is made.
        vm.clearLoginError()
        if (usePin) {
            // onLoggedIn runs only when the callback reports true; on failure the screen stays.
            if (mobile.length >= 10 && pin.length == 4) vm.loginPin(mobile, pin) { if (it) onLoggedIn() }
        } else {
            if (mobile.length >= 10 && password.isNotBlank()) vm.login(mobile, password) { if (it) onLoggedIn() }
        }
    }

    /** Launch the biometric prompt; on success unlock through the view model,
     *  on error show the message as the login error. */
    fun runBiometric() {
        // Without a FragmentActivity there is no host for the prompt, so the tap does nothing and
        // sets no error.
        if (activity == null) return
        BiometricAuth.authenticate(
            activity,
            title = "Unlock ${appName}",
            subtitle = "Confirm it's you to continue",
            onSuccess = {
                vm.unlockWithBiometric(onLoggedIn)
            },
            onError = { msg -> vm.setLoginError(msg) },
        )
    }
}

@Composable
private fun SegTab(text: String, active: Boolean, primary: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(9.dp)).background(if (active) Color.White else Color.Transparent).clickable { onClick() }.padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (active) primary else Color(0xFF94A3B8), fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}

@Composable
private fun Label(text: String) {
    Text(text, color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 6.dp))
}
