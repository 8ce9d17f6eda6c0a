/*
 * Renders a mobile-number login screen with Jetpack Compose and hands every sign-in decision to
 * AppViewModel. The four-callback LoginScreen keeps the typed mobile, password, PIN and toggles in
 * local state and reads the view model's loading, error, branding and pending-OTP state on each
 * recomposition. It calls login, loginWithToken or verifyLoginOtp, and it calls onLoggedIn only
 * when the view model's callback reports true. When the view model exposes a pending OTP, a
 * verification dialog is drawn over the form. SegTab, Label, Field and BasicField are small styled
 * building blocks that both the form and other screens in the package can use.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import coil.compose.AsyncImage
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.BiometricAuth

/**
 * Login form with a password/PIN switch, an optional fingerprint shortcut and an OTP dialog.
 * Navigation goes out only through the three callbacks, and onLoggedIn fires only after a
 * view-model call reports success.
 */
@Composable
fun LoginScreen(
    vm: AppViewModel, onLoggedIn: () -> Unit,
    onForgot: () -> Unit, onRegister: () -> Unit,
) {
    // Seeded once from vm.savedMobile; because remember has no key, a later change to savedMobile
    // does not overwrite what the user typed.
    var mobile by remember { mutableStateOf(vm.savedMobile) }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var usePin by remember { mutableStateOf(false) }
    // One visibility flag serves both the password and the PIN field, so "Show" stays on after
    // switching modes.
    var show by remember { mutableStateOf(false) }
    // Defaults to true and is passed to vm.login as the keep-session flag on every submit.
    var keep by remember { mutableStateOf(true) }

    val context = LocalContext.current
    // The safe cast yields null when the context is not a FragmentActivity, and runBiometric then
    // returns without prompting.
    val activity = context as? FragmentActivity
    // Checked once when the screen enters composition; recompositions reuse the cached answer.
    val canBio = remember { BiometricAuth.isAvailable(context) }

    val primary = MaterialTheme.colorScheme.primary
    // Blends the theme primary 28% toward black; the primary-to-dark gradient colours the hero and
    // the enabled sign-in button.
    val primaryDark = lerp(primary, Color.Black, 0.28f)
    val hero = Brush.verticalGradient(listOf(primary, primaryDark))

    // Falls back to vm.appName when branding is null or has no app_name; the name feeds the logo
    // fallback, the prompt title and the footer.
    val appName = vm.branding?.app_name ?: vm.appName
    val logo = vm.branding?.logo

    // On a successful fingerprint, the stored session is reused through loginWithToken rather than
    // a typed secret. The error callback ignores its argument, so a cancelled or failed prompt
    // leaves the form as it was.
    fun runBiometric() {
        val act = activity ?: return
        BiometricAuth.authenticate(act, appName, {
            vm.loginWithToken { if (it) onLoggedIn() }
        }, { _ -> })
    }

    // The mobile filter caps input at 10 digits, so ">= 10" means exactly 10. For example, mobile
    // "9876543210" in PIN mode with pin "123" gives false, and pin "1234" gives true. The !loading
    // term blocks a second submit while a request is running.
    val canSubmit = !vm.loading && mobile.length >= 10 &&
        (if (usePin) pin.length == 4 else password.isNotBlank())

    // Gated by canSubmit, for the button and the Done keys alike. The flags tell the view model
    // whether the secret is a PIN or a password, and whether to keep the session. Navigation
    // happens only when the callback reports true.
    fun submit() {
        if (!canSubmit) return
        vm.login(mobile, if (usePin) pin else password, usePin, keep) { if (it) onLoggedIn() }
    }

    // Auto-prompt fingerprint on open for a returning user
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, not on recomposition, so the
        // prompt appears automatically only on first display; the card below lets the user retry.
        if (vm.hasSavedSession && vm.biometricEnabled && canBio) runBiometric()
    }

    // The whole page scrolls so the form stays reachable when the keyboard or a small screen cuts
    // the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(Color(0xFFF4F6FB)),
    ) {
        // ── Gradient hero ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(hero)
                .padding(start = 24.dp, end = 24.dp, top = 40.dp, bottom = 26.dp),
        ) {
            // Brand row: a tinted square with the logo or an initial, then the name and tagline.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // With a null or blank logo URL, the first character of appName is shown
                    // uppercased instead, so "pay" becomes "P".
                    if (!logo.isNullOrBlank()) {
                        AsyncImage(
                            model = logo, contentDescription = appName,
                            modifier = Modifier.size(34.dp),
                        )
                    } else {
                        Text(
                            appName.take(1).uppercase(), color = Color.White,
                            fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.width(11.dp))
                Column {
                    Text(appName, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The branding tagline wins; the fixed text appears only when branding or its
                    // tagline is null.
                    Text(
                        text = vm.branding?.tagline ?: "Recharge · Bills · Payout",
                        color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            Text("Welcome back", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text(
                "Sign in to your account",
                color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp,
            )
        }

        // ── Floating sheet ──
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-18).dp),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = Color.White,
        ) {
            Column(modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 26.dp, bottom = 22.dp)) {

                // fingerprint quick card
                if (vm.hasSavedSession && canBio && vm.biometricEnabled) {
                    // Shown under the same three conditions as the auto-prompt, so a user who
                    // dismissed the first prompt can start it again by tapping the card.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(13.dp))
                            .border(1.5.dp, primary.copy(alpha = 0.35f), RoundedCornerShape(13.dp))
                            .clickable { runBiometric() }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Fingerprint, null, modifier = Modifier.size(24.dp), tint = primary)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Unlock with fingerprint", color = Color(0xFF0F172A),
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Text("Fastest way back in", color = Color(0xFF94A3B8), fontSize = 11.sp)
                        }
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = primary)
                    }
                    // The "or sign in" divider exists only alongside the fingerprint card,
                    // separating it from the typed form.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(Modifier.weight(1f), color = Color(0xFFE2E8F0))
                        Text("  or sign in  ", color = Color(0xFF94A3B8), fontSize = 11.sp)
                        HorizontalDivider(Modifier.weight(1f), color = Color(0xFFE2E8F0))
                    }
                }

                // segmented control
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF1F5F9))
                        .padding(4.dp),
                ) {
                    // Switching tabs clears any login error but keeps both the password and the
                    // PIN text, so switching back restores what was typed.
                    SegTab("Password", !usePin, primary, Modifier.weight(1f)) {
                        usePin = false; vm.clearLoginError()
                    }
                    SegTab("PIN", usePin, primary, Modifier.weight(1f)) {
                        usePin = true; vm.clearLoginError()
                    }
                }

                Spacer(Modifier.height(18.dp))
                Label("MOBILE NUMBER")
                // The mobile field turns red only when a login error exists and the number is
                // short. A server error with a full 10-digit number highlights only the secret
                // field.
                Field(
                    Icons.Default.Phone, primary, error = vm.loginError != null && mobile.length < 10,
                    leadingText = "+91",
                    trailing = {
                        Text("${mobile.length}/10", color = Color(0xFF94A3B8), fontSize = 11.sp)
                    },
                ) {
                    // Non-digits are stripped before truncating. Pasting "+91 98765 43210" keeps
                    // "919876543210" and stores "9198765432". Any edit also clears the login
                    // error.
                    BasicField(
                        mobile, { mobile = it.filter(Char::isDigit).take(10); vm.clearLoginError() },
                        "10-digit number", KeyboardType.Phone,
                        imeAction = ImeAction.Next,
                    )
                }

                Spacer(Modifier.height(16.dp))
                // Password mode; both branches put a "Forgot?" link beside the label that calls
                // onForgot.
                if (!usePin) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Label("PASSWORD")
                        Spacer(Modifier.weight(1f))
                        Text(
                            "Forgot?", color = primary, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(bottom = 6.dp).clickable { onForgot() },
                        )
                    }
                    // Unlike the mobile field, this field is marked red whenever any login error
                    // is present.
                    Field(Icons.Default.Lock, primary, vm.loginError != null, trailing = {
                        Text(
                            if (show) "Hide" else "Show", color = primary,
                            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { show = !show },
                        )
                    }) {
                        // "Show" switches both the keyboard type and the masking. Passing null
                        // here is turned into VisualTransformation.None inside BasicField.
                        BasicField(
                            password, { password = it; vm.clearLoginError() }, "Password",
                            if (show) KeyboardType.Text else KeyboardType.Password,
                            if (show) null else PasswordVisualTransformation(),
                            imeAction = ImeAction.Done, onDone = { submit() },
                        )
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Label("4-DIGIT PIN")
                        Spacer(Modifier.weight(1f))
                        Text(
                            "Forgot?", color = primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(bottom = 6.dp).clickable { onForgot() },
                        )
                    }
                    // PIN mode uses the same error rule and Show/Hide toggle as the password
                    // field.
                    Field(Icons.Default.Password, primary, vm.loginError != null, trailing = {
                        Text(
                            if (show) "Hide" else "Show", color = primary,
                            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { show = !show },
                        )
                    }) {
                        // Digits only, truncated to 4, which matches the exact length canSubmit
                        // requires. The numeric password keyboard is used whether or not the PIN
                        // is visible.
                        BasicField(
                            pin, { pin = it.filter(Char::isDigit).take(4); vm.clearLoginError() }, "••••",
                            KeyboardType.NumberPassword,
                            if (show) null else PasswordVisualTransformation(),
                            imeAction = ImeAction.Done, onDone = { submit() },
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))
                // The checkbox is drawn from two icons rather than a Checkbox widget; tapping
                // anywhere on the row flips keep.
                Row(
                    modifier = Modifier.clickable { keep = !keep },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (keep) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                        null, modifier = Modifier.size(20.dp),
                        tint = if (keep) primary else Color(0xFFCBD5E1),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Keep me signed in", color = Color(0xFF64748B), fontSize = 12.sp)
                }

                // This toggle writes straight to the view model through setBiometric when tapped,
                // independent of submitting the form; it is hidden when the device has no usable
                // biometrics.
                if (canBio) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.clickable { vm.setBiometric(!vm.biometricEnabled) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (vm.biometricEnabled) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                            null, modifier = Modifier.size(20.dp),
                            tint = if (vm.biometricEnabled) primary else Color(0xFFCBD5E1),
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Default.Fingerprint, null, modifier = Modifier.size(16.dp), tint = Color(0xFF64748B))
                        Spacer(Modifier.width(4.dp))
                        Text("Enable fingerprint unlock", color = Color(0xFF64748B), fontSize = 12.sp)
                    }
                }

                // The banner appears whenever the view model holds a login error and shows its
                // text verbatim.
                vm.loginError?.let {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFFEECEC))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(16.dp), tint = Color(0xFFDC2626))
                        Spacer(Modifier.width(6.dp))
                        Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(20.dp))
                // A clickable Box stands in for a Button so it can use the gradient background.
                // When canSubmit is false, the row is greyed and clickable(enabled = false)
                // ignores taps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (canSubmit) hero else Brush.verticalGradient(
                            listOf(Color(0xFFCBD5E1), Color(0xFFB6C0CE)),
                        ))
                        .clickable(enabled = canSubmit) { submit() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While loading, a spinner replaces the label. The same flag already disables
                    // the tap through canSubmit.
                    if (vm.loading) CircularProgressIndicator(
                        modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp,
                    ) else Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label follows the mode, so PIN mode reads "Sign in with PIN".
                        Text(
                            if (usePin) "Sign in with PIN" else "Sign in",
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, null,
                            modifier = Modifier.size(18.dp), tint = Color.White)
                    }
                }

                Spacer(Modifier.height(14.dp))
                // The registration link hands navigation to onRegister.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("New user? ", color = Color(0xFF64748B), fontSize = 13.sp)
                    Text(
                        "Create an account", color = primary, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onRegister() },
                    )
                }

                Spacer(Modifier.height(16.dp))
                // A centred badge row with an icon and a caption.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                Icon(Icons.Default.VerifiedUser, null, modifier = Modifier.size(14.dp), tint = Color(0xFF16A34A))
                Spacer(Modifier.width(5.dp))
                Text("256-bit secured", color = Color(0xFF94A3B8), fontSize = 11.sp)
                }

                // Version footer
                Spacer(Modifier.height(6.dp))
                // The version text is fixed in the string; only the app name comes from branding.
                Text(
                    "v1.2 · powered by $appName",
                    color = Color(0xFFB6C0CE),
                    fontSize = 10.5.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                )
            }
        }
    }

    // ── Login OTP dialog ──
    vm.pendingLoginOtp?.let { pending ->
        var code by remember(pending.token) { mutableStateOf("") }
        // Dismissing by tapping outside, pressing back or tapping Cancel all go through
        // cancelLoginOtp, which is how the dialog leaves. It is shown only while pendingLoginOtp
        // is non-null.
        AlertDialog(
            onDismissRequest = { vm.cancelLoginOtp() },
            title = { Text("Phone verification") },
            text = {
                Column {
                    // The server message is used when present. Otherwise a generic line names the
                    // masked number, or "your number" when masked is also null.
                    Text(
                        pending.message
                            ?: "OTP sent to ${pending.masked ?: "your number"}",
                        color = Color(0xFF64748B), fontSize = 13.sp,
                    )
                    // The test-mode hint is shown only when the pending challenge carries
                    // testMode.
                    if (pending.testMode) {
                        Spacer(Modifier.height(4.dp))
                        Text("Test mode — use 123456", color = primary,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Input is limited to 6 digits, while Verify accepts 4 or more, so shorter
                    // codes can still be sent.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        singleLine = true,
                        label = { Text("OTP") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    )
                    // The OTP error is separate from loginError, so the form banner behind the
                    // dialog does not change.
                    vm.otpError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Color(0xFFDC2626), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { vm.verifyLoginOtp(code) { ok -> if (ok) onLoggedIn() } },
                    enabled = !vm.loading && code.length >= 4,
                ) {
                    // The Verify button shows a spinner while loading; loading also disables the
                    // button, which blocks repeat taps.
                    if (vm.loading) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                    ) else Text("Verify")
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.cancelLoginOtp() }) {
                    Text("Cancel")
                }
            },
            shape = RoundedCornerShape(18.dp),
        )
    }
}

/**
 * Two-argument variant that seeds the mobile from vm.lastMobile, defaults keep-signed-in to false
 * and reads the app name from the package label instead of branding. Its local submit calls
 * separate view-model methods for PIN and password.
 */
@Composable
fun LoginScreen(vm: AppViewModel, onLoggedIn: () -> Unit) {
    var mobile by remember { mutableStateOf(vm.lastMobile) }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var usePin by remember { mutableStateOf(false) }
    var show by remember { mutableStateOf(false) }
    var keepSignedIn by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // loadLabel resolves the application's label through the package manager, giving the name used
    // in the prompt title.
    val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

    // PIN mode needs a 10+ digit mobile and a 4-digit PIN; password mode needs a non-blank password.
    fun submit() {
        // Any previous error is cleared before validating, so a stale message disappears even when
        // the input is rejected and nothing is sent.
        vm.clearLoginError()
        if (usePin) {
            // PIN mode goes to loginPin, not to the flagged login used by the four-callback
            // screen; a failed length check sends nothing and shows no message.
            if (mobile.length >= 10 && pin.length == 4) vm.loginPin(mobile, pin) { if (it) onLoggedIn() }
        } else {
            if (mobile.length >= 10 && password.isNotBlank()) vm.login(mobile, password) { if (it) onLoggedIn() }
        }
    }

    /** Launch the biometric prompt; on success unlock through the view model,
     *  on error show the message as the login error. */
    fun runBiometric() {
        // Without a FragmentActivity the prompt cannot be hosted, so the call is skipped.
        if (activity == null) return
        // Here onLoggedIn is handed to unlockWithBiometric directly, so the view model decides
        // when navigation happens. Prompt errors, unlike in the other overload, are shown through
        // setLoginError.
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

/**
 * One half of the Password/PIN switch. The active tab gets a white pill and bold primary text; an
 * inactive tab is transparent, so the parent row's grey track shows through. The caller's
 * modifier, such as weight(1f), is applied before the clip and background.
 */
@Composable
internal fun SegTab(text: String, active: Boolean, primary: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(9.dp)).background(if (active) Color.White else Color.Transparent).clickable { onClick() }.padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (active) primary else Color(0xFF94A3B8), fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}

@Composable
internal fun Label(text: String) {
    // The 6dp bottom padding is the only gap between a caption and the field below it.
    Text(text, color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 6.dp))
}

// Draws an input field: a bordered, rounded row with an icon, optional leading text,
// the field content and an optional trailing element.
@Composable
internal fun Field(
    icon: ImageVector,
    primary: Color,
    error: Boolean = false,
    leadingText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // An error gives the border a red tint and 1.5dp width instead of 1dp; the icon tint follows
    // the same flag.
    val borderColor = if (error) Color(0xFFDC2626) else Color(0xFFE7ECF3)
    // The end padding drops to 2dp when a trailing element exists, so a trailing text such as
    // "Show" or "5/10" sits near the edge.
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(13.dp))
        .background(Color(0xFFF7F9FC))
        .border(if (error) 1.5.dp else 1.dp, borderColor, RoundedCornerShape(13.dp))
        .padding(start = 14.dp, end = if (trailing != null) 2.dp else 14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (error) Color(0xFFDC2626) else primary)
        Spacer(Modifier.width(10.dp))
        if (leadingText != null) {
            Text(leadingText, color = Color(0xFF475569), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the input all remaining width between the leading and trailing parts,
        // and its 14dp vertical padding sets the field's height.
        Box(modifier = Modifier.weight(1f).padding(vertical = 14.dp)) { content() }
        if (trailing != null) trailing()
    }
}

// Single-line text field that shows the hint while the value is empty.
// The done and go keyboard actions both call onDone.
@Composable
internal fun BasicField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    visual: VisualTransformation? = VisualTransformation.None,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // A controlled field: it shows only value, and each keystroke goes to onChange. Callers that
    // filter inside onChange, such as digits only, therefore decide exactly what appears.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(fontSize = 15.sp, color = Color(0xFF0F172A)),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboard,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onDone() },
            onGo = { onDone() },
        ),
        singleLine = true,
        visualTransformation = visual ?: VisualTransformation.None,
        decorationBox = { inner ->
            Box {
                // The hint is drawn under the inner field in the same Box and disappears once any
                // character is entered, including masked ones.
                if (value.isEmpty()) Text(hint, fontSize = 15.sp, color = Color(0xFFA0AAB8))
                inner()
            }
        },
    )
}
