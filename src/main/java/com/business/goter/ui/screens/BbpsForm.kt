/*
 * Draws the form for paying one bill category, reading and writing only the MutableState holders
 * handed in by its caller. The layout runs from top to bottom: a loading or empty message until
 * the category has billers, then a biller picker, then the number field, the extra field or the HP
 * gas pickers, an optional fetch step and the amount field. Taps never open dialogs here. They set
 * flags such as billerOpen, lpgPick or fetching, and the caller reacts to them. Every input edit
 * calls invalidate, so a fetched bill never outlives the inputs it was fetched for.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen body for one bill-payment category. All editable values live in the passed MutableState
 * holders, so the caller owns and keeps them between recompositions. The Boolean and String
 * parameters are fixed for this instance and decide which sections appear.
 */
internal class BbpsForm(
    private val numLabel: String,
    private val primary: Color,
    private val isHpGas: Boolean,
    private val hasExtra: Boolean,
    private val extraLabel: String,
    private val useFetch: Boolean,
    private val inputsReady: Boolean,
    private val scope: CoroutineScope,
    private val showAmount: Boolean,
    private val cat: MutableState<BbpsCategory?>,
    private val data: MutableState<BbpsBillersResponse?>,
    private val billerQuery: MutableState<String>,
    private val billerOpen: MutableState<Boolean>,
    private val ink: Color,
    private val muted: Color,
    private val biller: MutableState<Biller?>,
    private val number: MutableState<String>,
    private val fetched: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val billRows: MutableState<List<List<String>>>,
    private val fetchErr: MutableState<String?>,
    private val lpgState: MutableState<String>,
    private val lpgPick: MutableState<String>,
    private val lpgDistrict: MutableState<String>,
    private val extra: MutableState<String>,
    private val lpgDealerName: MutableState<String>,
    private val fetching: MutableState<Boolean>,
    private val amountLocked: MutableState<Boolean>,
    private val fetchPopup: MutableState<String>,
) {
    /**
     * As an operator invoke, the caller can build and draw the form in one expression,
     * BbpsForm(...)(). It remembers nothing itself, so values survive recomposition only through
     * the holders passed in.
     */
    @Composable
    operator fun invoke() {
        // The content is stacked with explicit Spacers rather than arrangement spacing, so each
        // gap is set by the Spacer placed before its section.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Billers are read again on every recomposition, so once the caller fills cat the form
            // switches from the spinner to the picker without any other step.
            val billers: List<Biller> = cat.value?.billers ?: emptyList()

            // A null category also gives an empty list, so that case lands here too.
            if (billers.isEmpty()) {
                // An empty list with no response yet means billers are still loading. An empty
                // list after a response has arrived means the category has none.
                if (data.value == null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = "Loading billers\u2026",
                            color = Color(0xFF8A94A6),
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    // The caller sets data even when the billers call fails, using an empty
                    // response. It also leaves cat null when no category name matches, so both of
                    // those cases end on this message.
                    Text(
                        text = "No billers available for this category.",
                        color = Color(0xFF8A94A6),
                        fontSize = 13.sp,
                    )
                }
            } else {
                Label("Biller")
                // The whole row is the click target. It only raises billerOpen; the caller draws
                // the search dialog and writes the picked biller back into biller.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF7F9FC)).border(1.dp, Color(0xFFE9EDF3), RoundedCornerShape(12.dp)).clickable {
                        // The search text is cleared before the picker opens, so every opening
                        // starts unfiltered.
                        billerQuery.value = ""
                        billerOpen.value = true
                    }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight lets the name take the space left after the arrow, and maxLines
                    // keeps a long name on one line so the arrow stays in the row.
                    Text(
                        text = biller.value?.name ?: "Select biller",
                        modifier = Modifier.weight(1.0f),
                        color = if (biller.value != null) {
                            ink
                        } else {
                            muted
                        },
                        fontSize = 15.sp,
                        maxLines = 1,
                    )
                    Icon(
                        imageVector = Icons.Default.ArrowDropDown,
                        contentDescription = null,
                        tint = muted,
                    )
                }
                // The number, extra inputs, fetch and amount sections appear only after a biller
                // is chosen. Clearing the biller hides them but keeps their values.
                if (biller.value != null) {
                    // When the caller stores a newly picked biller, it also resets number, extra,
                    // the LPG choices and the fetched bill, so these sections start empty for each
                    // biller.
                    Spacer(modifier = Modifier.height(12.dp))
                    // The caller takes numLabel from the biller's opt_input and falls back to
                    // "Consumer number".
                    Label(numLabel)
                    // Every keystroke passes through invalidate, which clears fetched, amount,
                    // bill rows and fetch error. Changing a single digit after a fetch therefore
                    // brings the fetch button back and empties the amount.
                    OutlinedTextField(
                        value = number.value,
                        onValueChange = { newVal ->
                            // Numeric billers keep only digits, so a pasted "98 76-54" becomes
                            // "987654". Other billers only lose leading and trailing
                            // whitespace. Because of that, a trailing space disappears as it
                            // is typed, while inner spaces stay.
                            number.value = if (biller.value?.opt_input_type == "number") {
                                newVal.filter { it.isDigit() }
                            } else {
                                newVal.trim()
                            }
                            invalidate(fetched, amount, billRows, fetchErr)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(text = numLabel) },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                tint = primary,
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (biller.value?.opt_input_type == "number") {
                                // The keyboard follows the same opt_input_type check as the
                                // filter, so a numeric biller gets a number pad and still drops
                                // any non-digit that is pasted in.
                                KeyboardType.Number
                            } else {
                                KeyboardType.Text
                            },
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = bbpsFieldColors(primary),
                    )
                    // HP gas replaces the free extra field with a chain of pickers. lpgPick is set
                    // to "state", "district" or "dealer" to say which list to show.
                    if (isHpGas) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Label("State")
                        // st is read once, so the shown text and hasValue agree within one pass. A
                        // blank value counts as unset and shows the placeholder.
                        val st: String = lpgState.value
                        // Tapping only sets lpgPick. The caller opens the state list and, on a
                        // pick, clears the district and the dealer code.
                        LpgPickField(
                            value = if (st.isBlank()) "Select state" else st,
                            hasValue = st.isNotBlank(),
                            primary = primary,
                            onClick = { lpgPick.value = "state" },
                        )
                        // District can be picked only once a state is set.
                        if (lpgState.value.isNotBlank()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Label("District")
                            val di: String = lpgDistrict.value
                            // When the caller stores a picked district, it clears the dealer code
                            // in extra, so the dealer row below goes back to its placeholder.
                            LpgPickField(
                                value = if (di.isBlank()) "Select district" else di,
                                hasValue = di.isNotBlank(),
                                primary = primary,
                                onClick = { lpgPick.value = "district" },
                            )
                        }
                        // This checks only the district, so the dealer row follows the district
                        // value alone.
                        if (lpgDistrict.value.isNotBlank()) {
                            // Because the code sits in extra, it is what the caller's inputsReady
                            // checks, and it is sent as the extra value in both the fetch and the
                            // payment.
                            Spacer(modifier = Modifier.height(12.dp))
                            Label("Gas Agency Code (Dealer)")
                            val dk: String = extra.value
                            // The dealer code is stored in extra, the same holder the extra text
                            // field uses, and the name comes from lpgDealerName. For example, name
                            // "Ram Gas" and code "12345" show as "Ram Gas  ·  12345".
                            val dealerDisplay: String = if (dk.isNotBlank()) {
                                "${lpgDealerName.value}  \u00b7  $dk"
                            } else {
                                "Select dealer"
                            }
                            // hasValue follows the code, not the name. A code with an empty name
                            // still counts as set and shows as "  ·  12345".
                            LpgPickField(
                                value = dealerDisplay,
                                hasValue = dk.isNotBlank(),
                                primary = primary,
                                onClick = { lpgPick.value = "dealer" },
                            )
                        }
                    } else {
                        // Non-HP billers with a second input get a free text field. Its digit
                        // filtering follows opt_input2_type, independently of the first field.
                        if (hasExtra) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Label(extraLabel)
                            // Edits here also call invalidate, so changing the second input after
                            // a fetch discards the fetched bill just as editing the number does.
                            OutlinedTextField(
                                value = extra.value,
                                onValueChange = { newVal ->
                                    extra.value = if (biller.value?.opt_input2_type == "number") {
                                        newVal.filter { it.isDigit() }
                                    } else {
                                        // A null opt_input2_type does not equal "number", so a
                                        // biller with no declared type lands here and only has its
                                        // value trimmed.
                                        newVal.trim()
                                    }
                                    invalidate(fetched, amount, billRows, fetchErr)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text(text = extraLabel) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = if (biller.value?.opt_input2_type == "number") {
                                        KeyboardType.Number
                                    } else {
                                        KeyboardType.Text
                                    },
                                ),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = bbpsFieldColors(primary),
                            )
                        }
                    }
                    // The fetch button disappears once fetched is true. It only comes back if
                    // something sets fetched to false again, such as the invalidate call made on
                    // every edit.
                    if (useFetch) {
                        if (!fetched.value) {
                            Spacer(modifier = Modifier.height(16.dp))
                            // The button is disabled while a fetch is running, which prevents a
                            // second overlapping fetch from a double tap. It is also disabled
                            // until inputsReady is true.
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The fetch runs in the supplied scope, not inside the
                                        // composition. It receives the state holders it reads and
                                        // writes.
                                        fetchBillerData(
                                            fetching = fetching,
                                            err = fetchErr,
                                            biller = biller,
                                            number = number,
                                            extra = extra,
                                            billRows = billRows,
                                            amountLocked = amountLocked,
                                            fetched = fetched,
                                            amount = amount,
                                            popup = fetchPopup,
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = !fetching.value && inputsReady,
                                shape = RoundedCornerShape(13.dp),
                            ) {
                                // fetchBillerData sets fetching to true at its start and back to
                                // false after either outcome, which switches this label and
                                // re-enables the button.
                                Text(text = if (fetching.value) "Fetching\u2026" else "Fetch bill")
                            }
                            // The error is shown only while the bill is not yet fetched, because
                            // this whole block is skipped after a successful fetch.
                            val fetchErrMsg: String? = fetchErr.value
                            // fetchErr holds the message from the last failed fetch. It is null
                            // before any fetch, and after any input edit, because invalidate
                            // clears it.
                            if (fetchErrMsg != null) {
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = fetchErrMsg,
                                    color = Color(0xFFDC2626),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // The caller computes showAmount as false only while a fetch-based biller is
                    // still unfetched, so for those billers the amount field stays hidden until a
                    // fetch succeeds.
                    if (showAmount) {
                        // Bill details appear only when rows exist, even if useFetch is false.
                        if (billRows.value.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(14.dp))
                            Column(
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF0FDF4)).padding(12.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Each row is read as label then value. getOrNull means a row with
                                // fewer than two entries shows blanks instead of failing, and any
                                // entries beyond the second are ignored.
                                for (r: List<String> in billRows.value) {
                                    // The value text is measured first and keeps its natural
                                    // width. The weighted label takes whatever width remains, so a
                                    // long value narrows the label column.
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Text(
                                            text = r.getOrNull(0) ?: "",
                                            modifier = Modifier.weight(1.0f),
                                            color = Color(0xFF15803D),
                                            fontSize = 12.sp,
                                        )
                                        Text(
                                            text = r.getOrNull(1) ?: "",
                                            color = ink,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                        // For billers without fetch, showAmount is always true, so this field
                        // appears as soon as a biller is chosen and the amount must be typed.
                        Spacer(modifier = Modifier.height(14.dp))
                        // amountLocked switches both this label and the field's readOnly flag, so
                        // a fixed bill amount shows as non-editable.
                        Label(
                            if (amountLocked.value) "Bill amount (fixed)" else "Amount",
                        )
                        // Seven digits limit the amount to 9999999. The rupee sign is only a
                        // visual prefix and is never part of amount.value.
                        OutlinedTextField(
                            value = amount.value,
                            // Digits only, capped at 7 characters
                            onValueChange = { newVal ->
                                amount.value = newVal.filter { it.isDigit() }.take(7)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            readOnly = amountLocked.value,
                            placeholder = { Text(text = "Enter amount") },
                            prefix = { Text(text = "\u20b9 ") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = bbpsFieldColors(primary),
                        )
                    }
                }
            }
        }
    }
}
