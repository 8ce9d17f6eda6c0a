/*
 * Account screens shown after sign-in. Most of them fetch straight from ApiClient through load and
 * render the result with Loaded. Screens that submit something launch ApiClient.call in their own
 * coroutine scope and show the failure message in ErrorText. KYC and complaints bump a version
 * counter after a successful submit and hand it to load with their request. Only a few screens
 * read the shared view model, for the referral code, branding contacts or notifications.
 */
package com.business.goter.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Payment
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun DmtScreen(onBack: () -> Unit) {
    var account by remember { mutableStateOf("") }
    var ifsc by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Empty input gives 0, which keeps the send button disabled; the six-digit cap means the
    // amount never exceeds 999999 and always fits an Int.
    val amt = amount.toIntOrNull() ?: 0
    Page("Money transfer", onBack) {
        LabeledField("Account number", account, { account = it.filter(Char::isDigit).take(18) }, Icons.Default.AccountBalance, KeyboardType.Number)
        // Letters are upper-cased and everything but letters and digits is dropped, capped at the
        // 11 characters of an IFSC code.
        LabeledField("IFSC", ifsc, { ifsc = it.uppercase().filter(Char::isLetterOrDigit).take(11) }, Icons.Default.AccountBalance)
        LabeledField("Beneficiary name", name, { name = it }, Icons.Default.Person)
        LabeledField("Amount", amount, { amount = it.filter(Char::isDigit).take(6) }, Icons.Default.CurrencyRupee, KeyboardType.Number)
        result?.let { InfoRow("Transfer sent", it) }
        ErrorText(error)
        PrimaryButton("Send money", !sending && account.isNotEmpty() && ifsc.isNotEmpty() && name.isNotBlank() && amt > 0) {
            // sending disables the button until the call ends, so one tap sends one transfer.
            sending = true
            error = null
            scope.launch {
                // The transfer goes through the generic pay endpoint with service "dmt", and extra
                // joins the IFSC and the trimmed name with a middle dot. AppViewModel is not
                // involved, so vm.user's balance is not updated here.
                ApiClient.call { pay(Payment("dmt", account, amt, "$ifsc \u00b7 ${name.trim()}")) }
                    .onSuccess { result = "${it.txn_id} \u00b7 balance ${rupees(it.balance)}" }
                    .onFailure { error = it.message }
                // Reached after success and failure alike, since ApiClient.call returns a Result
                // instead of throwing.
                sending = false
            }
        }
    }
}

@Composable
fun HistoryScreen(onBack: () -> Unit) {
    Page("Transaction history", onBack) {
        Loaded(load { history() }) { txns ->
            if (txns.isEmpty()) Text("No transactions yet", color = Color(0xFF64748B))
            // Each row puts the service and number above the transaction id and time, with the
            // amount as the row's value.
            txns.forEach { InfoRow("${it.service} \u00b7 ${it.number}\n${it.txn_id} \u00b7 ${it.time}", rupees(it.amount)) }
        }
    }
}

@Composable
fun EarningsScreen(onBack: () -> Unit) {
    Page("My earnings", onBack) {
        Loaded(load { history() }) { txns ->
            InfoRow("Total commission", rupees(txns.sumOf { it.commission }))
            txns.forEach { InfoRow("${it.txn_id} \u00b7 ${it.service} ${rupees(it.amount)}", rupees(it.commission)) }
        }
    }
}

@Composable
fun CommissionScreen(onBack: () -> Unit) {
    Page("Commission rates", onBack) {
        // percent is a Double, so 1.5 shows as "1.5%" and 2 as "2.0%".
        Loaded(load { commission() }) { rates -> rates.forEach { InfoRow(it.service, "${it.percent}%") } }
    }
}

@Composable
fun DownlineScreen(vm: AppViewModel, onBack: () -> Unit) {
    Page("My downline", onBack) {
        // Until the profile is loaded, the code reads as empty.
        Text("Members who joined with your code ${vm.user?.referral_code ?: ""}", color = Color(0xFF64748B), fontSize = 13.sp)
        Loaded(load { downline() }) { members ->
            if (members.isEmpty()) Text("No members yet", color = Color(0xFF64748B))
            members.forEach { InfoRow(it.name, it.mobile) }
        }
    }
}

@Composable
fun NotificationsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Runs once each time this screen enters composition; until the fetch returns, and after a
    // failed one, the previously loaded list stays on screen.
    LaunchedEffect(Unit) { vm.loadNotifications() }
    Page("Notifications", onBack) {
        vm.notifications.forEach { InfoRow("${it.title}\n${it.text}", it.time) }
    }
}

@Composable
fun ReferralScreen(vm: AppViewModel, appName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val code = vm.user?.referral_code ?: ""
    Page("Refer and earn", onBack) {
        InfoRow("Your referral code", code)
        // Disabled while the code is empty, so a share never goes out without one.
        PrimaryButton("Share code", code.isNotEmpty()) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Join me on $appName: sign up with my referral code $code")
            context.startActivity(Intent.createChooser(send, "Share code"))
        }
    }
}

@Composable
fun ContactUsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenLegal: (String) -> Unit) {
    Page("Contact us", onBack) {
        InfoRow("Phone", vm.branding?.support_phone ?: "")
        InfoRow("E-mail", vm.branding?.support_email ?: "")
        // The argument is a whole route matching MainActivity's "legal/{doc}", giving doc the
        // value "terms".
        LinkText("Terms of use") { onOpenLegal("legal/terms") }
        LinkText("Privacy policy") { onOpenLegal("legal/privacy") }
    }
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(text, color = Color(0xFF2563EB), fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onClick() }.padding(vertical = 12.dp))
}

@Composable
fun LegalScreen(doc: String, onBack: () -> Unit) {
    val legal = load(doc) { legal(doc) }
    // The title stays empty while legal is null or holds a failure.
    Page(legal?.getOrNull()?.title ?: "", onBack) {
        Loaded(legal) { Text(it.text, color = Color(0xFF0F172A), fontSize = 14.sp) }
    }
}

@Composable
fun ProfileScreen(onBack: () -> Unit, onEdit: (String) -> Unit, onLogout: () -> Unit) {
    Page("Profile", onBack) {
        // Fetches the profile fresh from the server each time instead of showing vm.user.
        Loaded(load { me() }) { user ->
            InfoRow("Name", user.name)
            InfoRow("Mobile", user.mobile)
            InfoRow("Referral code", user.referral_code)
            InfoRow("Balance", rupees(user.balance))
        }
        LinkText("KYC details") { onEdit("kyc") }
        // Changing the password reuses the reset-by-OTP route.
        LinkText("Change password") { onEdit("forgot") }
        PrimaryButton("Logout", true, onLogout)
    }
}

@Composable
fun KycScreen(onBack: () -> Unit) {
    var pan by remember { mutableStateOf("") }
    var aadhaar by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped after each successful submit and handed to load together with the kyc() request.
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    Page("KYC verification", onBack) {
        Loaded(load(version) { kyc() }) { InfoRow("Status", it.status) }
        // PAN keeps upper-cased letters and digits, at most ten; the submit button needs only
        // non-empty fields, not full length.
        LabeledField("PAN", pan, { pan = it.uppercase().filter(Char::isLetterOrDigit).take(10) }, Icons.Default.Badge)
        LabeledField("Aadhaar number", aadhaar, { aadhaar = it.filter(Char::isDigit).take(12) }, Icons.Default.Badge, KeyboardType.Number)
        ErrorText(error)
        PrimaryButton("Submit", pan.isNotEmpty() && aadhaar.isNotEmpty()) {
            error = null
            scope.launch {
                ApiClient.call { submitKyc(mapOf("pan" to pan, "aadhaar" to aadhaar)) }
                    .onSuccess { version++ }.onFailure { error = it.message }
            }
        }
    }
}

@Composable
fun ComplaintsScreen(onBack: () -> Unit) {
    var txn by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    Page("My complaints", onBack) {
        Loaded(load(version) { complaints() }) { list ->
            list.forEach { InfoRow("${it.id} \u00b7 ${it.txn_id}\n${it.message}", it.status) }
        }
        // Trimmed and upper-cased on every keystroke, so spaces cannot be typed into the id.
        LabeledField("Transaction ID", txn, { txn = it.trim().uppercase() }, Icons.Default.Receipt)
        LabeledField("What went wrong", message, { message = it }, Icons.Default.Edit)
        ErrorText(error)
        PrimaryButton("Raise complaint", txn.isNotEmpty() && message.isNotBlank()) {
            error = null
            scope.launch {
                // The message is trimmed only here, at sending time.
                ApiClient.call { raiseComplaint(mapOf("txn_id" to txn, "message" to message.trim())) }
                    .onSuccess { txn = ""; message = ""; version++ }.onFailure { error = it.message }
            }
        }
    }
}
