/*
 * Shared Compose pieces for the screens past login: a titled frame, a labelled form field, a wide
 * button, info cards, error text and a rupee formatter. Data screens use load and Loaded together.
 * load starts one suspend call through ApiClient.call per key and keeps its Result in Compose
 * state. Loaded turns that state into a spinner, the failure's message or the caller's content.
 * Because load's state is remembered per key, a new key resets it to null, so Loaded shows the
 * spinner again until the new call ends.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.Api
import com.business.goter.data.ApiClient

// The frame every screen past login shares: a title bar with back, then a scrolling column.
@Composable
internal fun Page(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The fixed light background fills the whole screen behind the coloured title bar and the
    // scrolling body.
    Column(Modifier.fillMaxSize().background(Color(0xFFF4F6FB))) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is drawn only when a handler is given; with null the title sits alone
            // at the left.
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
            }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
        }
        // Padding comes after verticalScroll, so the 18dp inset belongs to the scrolled content
        // and moves with it.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp), content = content)
    }
}

// Label, Field and BasicField of the login form in one call; hint is the label in lower case.
@Composable
internal fun LabeledField(
    label: String, value: String, onChange: (String) -> Unit, icon: ImageVector,
    keyboard: KeyboardType = KeyboardType.Text, secret: Boolean = false,
) {
    Spacer(Modifier.height(14.dp))
    // Only the shown Label is upper-cased; BasicField gets label exactly as passed, so a field
    // labelled "Password" can be found by that text.
    Label(label.uppercase())
    Field(icon, MaterialTheme.colorScheme.primary) {
        // Secret fields mask their text; every other field gets no visual transformation.
        BasicField(value, onChange, label, keyboard, if (secret) PasswordVisualTransformation() else null)
    }
}

/**
 * A full-width 50dp button with 18dp of space above it; when enabled is false it reports itself as
 * not enabled, which the tests assert.
 */
@Composable
internal fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Spacer(Modifier.height(18.dp))
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled, shape = RoundedCornerShape(13.dp)) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

// One label/value line on a white card.
@Composable
internal fun InfoRow(label: String, value: String) {
    // Clip comes before background so the white card gets rounded corners. The outer 4dp padding
    // spaces the cards apart and the inner 14dp pads their text.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label take all the free width, which pushes the value to the right
        // edge.
        Text(label, color = Color(0xFF64748B), fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color(0xFF0F172A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ErrorText(message: String?) {
    // A null message draws nothing, so callers can pass their error state straight in.
    if (message != null) Text(message, color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
}

/**
 * Always two decimals with no digit grouping: 4804.98 gives "₹4804.98" and 500 gives "₹500.00".
 */
internal fun rupees(amount: Number) = "\u20b9%.2f".format(amount.toDouble())

// Loads once per key through the API client; null while the call runs.
@Composable
internal fun <T> load(key: Any = Unit, block: suspend Api.() -> T): Result<T>? {
    // remember(key) starts a fresh null state whenever key changes, so a new key shows loading
    // again instead of the old result.
    var result by remember(key) { mutableStateOf<Result<T>?>(null) }
    // A key change cancels this effect and starts a new call; the state is set only when
    // ApiClient.call returns.
    LaunchedEffect(key) { result = ApiClient.call(block) }
    return result
}

// A spinner while loading, the server's message on failure, else the content.
@Composable
internal fun <T> Loaded(result: Result<T>?, content: @Composable (T) -> Unit) {
    when {
        // Null means the call has not finished yet.
        result == null -> CircularProgressIndicator(Modifier.size(22.dp))
        // A failure with no message gives null, and ErrorText then shows nothing.
        result.isFailure -> ErrorText(result.exceptionOrNull()?.message)
        else -> content(result.getOrThrow())
    }
}
