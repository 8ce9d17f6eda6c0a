/*
 * Owns every piece of the bill-payment screen's state and wires it to BbpsForm, the pick dialogs
 * and the fetch request. A LaunchedEffect loads the billers for the category. The flags derived
 * from the chosen biller are recomputed on each composition and handed to a freshly built
 * BbpsForm. The biller, LPG and fetch-message dialogs are drawn outside Page and appear only while
 * their flag or text is set. Pickers and edits end in invalidate, and Proceed stores a Payment on
 * the view model before calling onPay.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller
import com.business.goter.data.Payment
import com.business.goter.ui.AppViewModel

/** The bill-payment screen for one category: owns the state that BbpsForm draws. */
@Composable
fun BbpsScreen(vm: AppViewModel, category: String, onBack: () -> Unit, onPay: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    val scope = rememberCoroutineScope()
    // These holders are remembered without keys, so if category changes in the same composition
    // they keep their values. Only cat and data are refreshed by the effect below.
    val cat = remember { mutableStateOf<BbpsCategory?>(null) }
    val data = remember { mutableStateOf<BbpsBillersResponse?>(null) }
    val billerQuery = remember { mutableStateOf("") }
    val billerOpen = remember { mutableStateOf(false) }
    val biller = remember { mutableStateOf<Biller?>(null) }
    val number = remember { mutableStateOf("") }
    val fetched = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val billRows = remember { mutableStateOf<List<List<String>>>(emptyList()) }
    val fetchErr = remember { mutableStateOf<String?>(null) }
    val lpgState = remember { mutableStateOf("") }
    val lpgPick = remember { mutableStateOf("") }
    val lpgDistrict = remember { mutableStateOf("") }
    val extra = remember { mutableStateOf("") }
    val lpgDealerName = remember { mutableStateOf("") }
    val fetching = remember { mutableStateOf(false) }
    val amountLocked = remember { mutableStateOf(false) }
    val fetchPopup = remember { mutableStateOf("") }

    // The effect reruns when category changes. A failed call falls back to an empty response, so
    // data still becomes non-null and the form shows its no-billers message instead of the
    // spinner.
    LaunchedEffect(category) {
        val r = ApiClient.call { billers() }.getOrDefault(BbpsBillersResponse(emptyList()))
        data.value = r
        // The name match is exact and case-sensitive. When no category matches, cat becomes null.
        cat.value = r.categories.find { it.name == category }
    }
    val b = biller.value
    // HP gas is recognised only by the biller name, in any case; "hp gas (lpg)" matches, for
    // example.
    val isHpGas = b?.name?.contains("HP Gas", ignoreCase = true) == true
    val hasExtra = !b?.opt_input2.isNullOrBlank()
    val useFetch = b?.fetch == true
    // A biller with an opt_input2 needs both number and extra to be non-blank. A plain biller
    // needs only the number. For HP gas, extra holds the dealer code, so a dealer must be picked
    // first.
    val inputsReady = number.value.isNotBlank() && (extra.value.isNotBlank() || !(hasExtra || isHpGas))
    val showAmount = !useFetch || fetched.value
    val numLabel = b?.opt_input ?: "Consumer number"
    val extraLabel = b?.opt_input2 ?: ""

    Page("$category bill", onBack) {
        BbpsForm(
            numLabel, primary, isHpGas, hasExtra, extraLabel, useFetch, inputsReady, scope, showAmount,
            cat, data, billerQuery, billerOpen, Color(0xFF0F172A), Color(0xFF94A3B8), biller, number, fetched,
            amount, billRows, fetchErr, lpgState, lpgPick, lpgDistrict, extra, lpgDealerName, fetching,
            amountLocked, fetchPopup,
        )()
        // A blank or non-numeric amount counts as 0, which keeps Proceed disabled.
        val amt = amount.value.toIntOrNull() ?: 0
        if (b != null && showAmount) PrimaryButton("Proceed", inputsReady && amt > 0) {
            // HP gas summarises the dealer by name and code. Other billers show extraLabel with
            // the typed value.
            val second = if (isHpGas) listOf("Dealer", "${lpgDealerName.value}  \u00b7  ${extra.value}")
            else listOf(extraLabel, extra.value)
            // The rows are, in order, the biller, the number, the second input (only when extra is
            // non-blank) and then any fetched bill rows. PayScreen lists them as label and value
            // pairs.
            val rows = listOf(listOf("Biller", b.name), listOf(numLabel, number.value)) +
                (if (extra.value.isNotBlank()) listOf(second) else emptyList()) + billRows.value
            vm.pendingPayment = Payment("bill", number.value, amt, extra.value, b.id, rows)
            onPay()
        }
    }

    if (billerOpen.value) {
        // The filter is rebuilt on each recomposition. The index passed to onPick refers to this
        // filtered list, which is why the pick reads billers[i] from the same list.
        val billers = cat.value?.billers.orEmpty().filter { it.name.contains(billerQuery.value.trim(), ignoreCase = true) }
        PickDialog("Select biller", billers.map { it.name }, { billerOpen.value = false }, { i ->
            biller.value = billers[i]
            // Picking any biller, even the same one again, wipes the number, extra, the LPG
            // choices and the fetched bill.
            number.value = ""
            extra.value = ""
            lpgState.value = ""
            lpgDistrict.value = ""
            amountLocked.value = false
            invalidate(fetched, amount, billRows, fetchErr)
            billerOpen.value = false
        }) {
            OutlinedTextField(
                billerQuery.value, { billerQuery.value = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Search biller") }, singleLine = true, colors = bbpsFieldColors(primary),
            )
        }
    }

    // lpgPick doubles as the dialog switch: empty means closed, and any other value names the list
    // to load.
    val kind = lpgPick.value
    if (kind.isNotEmpty()) {
        // A null from load stays as null items, which PickDialog shows as a spinner. A failed call
        // becomes an empty list.
        val items = load(kind) {
            when (kind) {
                "state" -> lpgStates()
                "district" -> lpgDistricts(lpgState.value)
                else -> lpgDealers(lpgDistrict.value)
            }
        }?.getOrDefault(emptyList())
        PickDialog("Select $kind", items?.map { "${it.name}  \u00b7  ${it.code}" }, { lpgPick.value = "" }, { i ->
            val item = items!![i]
            when (kind) {
                "state" -> { lpgState.value = item.name; lpgDistrict.value = ""; extra.value = "" }
                "district" -> { lpgDistrict.value = item.name; extra.value = "" }
                else -> { extra.value = item.code; lpgDealerName.value = item.name }
            }
            invalidate(fetched, amount, billRows, fetchErr)
            lpgPick.value = ""
        })
    }

    // fetchBillerData fills fetchPopup with the server message on success. A blank or missing
    // message shows no dialog.
    if (fetchPopup.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { fetchPopup.value = "" },
            title = { Text("Bill details") },
            text = { Text(fetchPopup.value) },
            confirmButton = { TextButton({ fetchPopup.value = "" }) { Text("OK") } },
        )
    }
}

// A list to pick from; null items show a spinner.
@Composable
private fun PickDialog(
    title: String, items: List<String>?, onClose: () -> Unit, onPick: (Int) -> Unit,
    header: @Composable () -> Unit = {},
) {
    // Dismissing, Close and picking all go to caller callbacks. The dialog never hides itself, so
    // onPick must clear the flag that shows it.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column {
                header()
                if (items == null) CircularProgressIndicator()
                items?.forEachIndexed { i, item ->
                    Text(item, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { onPick(i) }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } },
    )
}

/** Any edit to the inputs makes an earlier fetch stale. */
internal fun invalidate(
    fetched: MutableState<Boolean>, amount: MutableState<String>,
    billRows: MutableState<List<List<String>>>, fetchErr: MutableState<String?>,
) {
    // Emptying amount here also makes the Proceed amount parse to 0, so Proceed stays disabled
    // until a new amount is entered or fetched.
    fetched.value = false
    amount.value = ""
    billRows.value = emptyList()
    fetchErr.value = null
}

@Composable
internal fun bbpsFieldColors(primary: Color): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = primary,
    unfocusedBorderColor = Color(0xFFE7ECF3),
    focusedContainerColor = Color(0xFFF7F9FC),
    unfocusedContainerColor = Color(0xFFF7F9FC),
)

@Composable
internal fun LpgPickField(value: String, hasValue: Boolean, primary: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF7F9FC))
            .border(1.dp, Color(0xFFE7ECF3), RoundedCornerShape(12.dp)).clickable { onClick() }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(value, Modifier.weight(1f), color = if (hasValue) Color(0xFF0F172A) else Color(0xFF94A3B8), fontSize = 15.sp, maxLines = 1)
        Icon(Icons.Default.ArrowDropDown, null, tint = primary)
    }
}

/** POST bbps/fetch for the chosen biller and inputs, into the holders given. */
internal suspend fun fetchBillerData(
    fetching: MutableState<Boolean>,
    err: MutableState<String?>,
    biller: MutableState<Biller?>,
    number: MutableState<String>,
    extra: MutableState<String>,
    billRows: MutableState<List<List<String>>>,
    amountLocked: MutableState<Boolean>,
    fetched: MutableState<Boolean>,
    amount: MutableState<String>,
    popup: MutableState<String>,
) {
    // Without a chosen biller it returns before touching fetching, so the busy state is never left
    // on.
    val b = biller.value ?: return
    fetching.value = true
    err.value = null
    // The request sends biller id, number and extra as one map. extra is sent even when it is
    // blank.
    ApiClient.call { fetchBill(mapOf("biller_id" to b.id, "number" to number.value, "extra" to extra.value)) }
        .onSuccess { r ->
            billRows.value = r.rows
            amount.value = r.amount.toString()
            // The response's exact flag sets amountLocked, which makes the amount field read-only
            // and relabels it as fixed.
            amountLocked.value = r.exact
            fetched.value = true
            popup.value = r.message ?: ""
        }
        .onFailure { err.value = it.message }
    fetching.value = false
}
