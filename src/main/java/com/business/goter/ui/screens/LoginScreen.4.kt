package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

// Single-line text field that shows the hint while the value is empty.
// The done and go keyboard actions both call onDone.
@Composable
private fun BasicField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    visual: VisualTransformation = VisualTransformation.None,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // Only the Done and Go actions are overridden, so the default Next action keeps its built-in
    // focus move to the following field.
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
        visualTransformation = visual,
        decorationBox = { inner ->
            Box {
                // The hint checks the raw value, not the transformed text, so a masked field still
                // shows it only when nothing is typed.
                if (value.isEmpty()) Text(hint, fontSize = 15.sp, color = Color(0xFFA0AAB8))
                // Drawn after the hint so the editable text sits on top; it must be called exactly
                // once.
                inner()
            }
        },
    )
}
