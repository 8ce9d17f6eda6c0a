/*
 * Holds the home dashboard plus the wallet, recharge and confirm-payment screens that the bill
 * screens feed into. HomeScreen builds its tile grid from fixed routes and one bbps route per
 * loaded category. RechargeScreen and BbpsScreen store a Payment on the view model, which
 * PayScreen reads before calling vm.pay. AddMoneyScreen passes a typed amount to CheckoutScreen,
 * which calls vm.addMoney and then shows the outcome in place of its pay button.
 */
package com.business.goter.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Tv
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.PayResult
import com.business.goter.data.Payment
import com.business.goter.data.WalletAdd
import com.business.goter.ui.AppViewModel

@Composable
fun HomeScreen(vm: AppViewModel, onNavigate: (String) -> Unit, onLogout: () -> Unit) {
    // The user is refreshed each time the screen enters composition, so the balance shows changes
    // made on other screens.
    LaunchedEffect(Unit) { vm.refreshUser() }
    // Until the billers load, or if loading fails, the grid shows only the fixed tiles.
    val categories = load { billers() }?.getOrNull()?.categories ?: emptyList()
    // Category names are URI-encoded into the route, so a name with spaces or slashes stays one
    // segment; "Water / Gas" becomes "bbps/Water%20%2F%20Gas".
    val tiles = listOf("Mobile" to "recharge/Mobile", "DTH" to "recharge/DTH") +
        categories.map { it.name to "bbps/${Uri.encode(it.name)}" } +
        listOf(
            "DMT" to "dmt", "Wallet" to "wallet", "History" to "history", "Commission" to "commission",
            "Earnings" to "earnings", "Downline" to "downline", "Referral" to "referral", "KYC" to "kyc",
            "Complaints" to "complaints", "Notifications" to "notifications", "Contact" to "contact",
            "Profile" to "profile",
        )
    val primary = MaterialTheme.colorScheme.primary
    Page(vm.branding?.app_name ?: vm.appName, null) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(primary, lerp(primary, Color.Black, 0.28f)))).padding(18.dp),
        ) {
            Text("Hello, ${vm.user?.name ?: ""}", color = Color.White, fontSize = 15.sp)
            Text("Wallet balance", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            Text(rupees(vm.user?.balance ?: 0.0), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // Tiles are laid out three per row; 16 tiles, for example, give five full rows and a last
        // row holding one tile.
        tiles.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, route) -> Tile(label, primary, Modifier.weight(1f)) { onNavigate(route) } }
                // Weighted spacers fill a short last row, so its tiles keep the same width as
                // tiles in full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        PrimaryButton("Logout", true, onLogout)
    }
}

@Composable
private fun Tile(label: String, primary: Color, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
            .clickable { onClick() }.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon box shows only the first character of the label.
            Text(label.take(1), color = primary, fontWeight = FontWeight.Bold)
        }
        Text(label, color = Color(0xFF0F172A), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
fun WalletScreen(vm: AppViewModel, onBack: () -> Unit, onAddMoney: () -> Unit) {
    LaunchedEffect(Unit) { vm.refreshUser() }
    Page("My wallet", onBack) {
        InfoRow("Balance", rupees(vm.user?.balance ?: 0.0))
        PrimaryButton("Add money", true, onAddMoney)
    }
}

@Composable
fun AddMoneyScreen(vm: AppViewModel, onBack: () -> Unit, onCheckout: (Int) -> Unit) {
    var amount by remember { mutableStateOf("") }
    val amt = amount.toIntOrNull() ?: 0
    Page("Add money to wallet", onBack) {
        InfoRow("Balance", rupees(vm.user?.balance ?: 0.0))
        // Non-digits are dropped and at most six digits are kept, so the largest amount is 999999.
        LabeledField("Amount", amount, { amount = it.filter(Char::isDigit).take(6) }, Icons.Default.CurrencyRupee, KeyboardType.Number)
        PrimaryButton("Continue", amt > 0) { onCheckout(amt) }
    }
}

@Composable
fun CheckoutScreen(vm: AppViewModel, amount: Int, onBack: () -> Unit, onPopHome: () -> Unit) {
    // result stays null until addMoney calls back. Once it is set, the pay button is replaced by
    // the outcome and Done, so it cannot be pressed again on this screen.
    var result by remember { mutableStateOf<Result<WalletAdd>?>(null) }
    Page("Checkout", onBack) {
        InfoRow("Amount", rupees(amount))
        val r = result
        if (r == null) {
            PrimaryButton("Pay ${rupees(amount)}", !vm.loading && amount > 0) { vm.addMoney(amount) { result = it } }
        } else {
            // On failure onSuccess draws nothing, and the exception's message goes to ErrorText.
            // After a success ErrorText receives null.
            r.onSuccess { InfoRow(if (it.paid) "Payment successful" else "Payment not completed", "Balance ${rupees(it.balance)}") }
            ErrorText(r.exceptionOrNull()?.message)
            PrimaryButton("Done", true, onPopHome)
        }
    }
}

@Composable
fun RechargeScreen(vm: AppViewModel, type: String, onBack: () -> Unit, onPay: () -> Unit) {
    val dth = type == "DTH"
    val numLabel = if (dth) "Subscriber ID" else "Mobile number"
    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    val amt = amount.toIntOrNull() ?: 0
    Page("$type recharge", onBack) {
        // DTH subscriber IDs keep up to 12 digits, and mobile numbers up to 10.
        LabeledField(numLabel, number, { number = it.filter(Char::isDigit).take(if (dth) 12 else 10) },
            if (dth) Icons.Default.Tv else Icons.Default.Phone, KeyboardType.Number)
        LabeledField("Amount", amount, { amount = it.filter(Char::isDigit).take(5) }, Icons.Default.CurrencyRupee, KeyboardType.Number)
        // A mobile number must have exactly 10 digits, while a DTH ID only needs to be non-empty.
        PrimaryButton("Proceed", amt > 0 && (if (dth) number.isNotEmpty() else number.length == 10)) {
            // Only type, number, amount and the two summary rows are passed. The other Payment
            // parameters keep their defaults.
            vm.pendingPayment = Payment(type, number, amt, rows = listOf(listOf("Type", type), listOf(numLabel, number)))
            onPay()
        }
    }
}

@Composable
fun PayScreen(vm: AppViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // The payment is read on each composition. If nothing was stored, the pay button stays
    // disabled.
    val payment = vm.pendingPayment
    var result by remember { mutableStateOf<Result<PayResult>?>(null) }
    // receipt is non-null only after a successful pay. A failure leaves it null, so the pay button
    // stays for another try and the error shows above it.
    val receipt = result?.getOrNull()
    Page("Confirm payment", onBack) {
        // A row with fewer than two entries shows blanks instead of failing.
        payment?.rows?.forEach { InfoRow(it.getOrNull(0) ?: "", it.getOrNull(1) ?: "") }
        InfoRow("Amount", rupees(payment?.amount ?: 0))
        if (receipt != null) {
            Text("Payment successful", color = Color(0xFF16A34A), fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 10.dp))
            InfoRow("Transaction ID", receipt.txn_id)
            InfoRow("Balance", rupees(receipt.balance))
            PrimaryButton("Done", true, onDone)
        } else {
            InfoRow("Balance", rupees(vm.user?.balance ?: 0.0))
            ErrorText(result?.exceptionOrNull()?.message)
            PrimaryButton("Pay from wallet", payment != null && !vm.loading) { vm.pay { result = it } }
        }
    }
}
