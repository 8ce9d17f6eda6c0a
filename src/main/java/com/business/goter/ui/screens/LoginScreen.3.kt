package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws an input field: a bordered, rounded row with an icon, optional leading text,
// the field content and an optional trailing element.
@Composable
private fun Field(
    icon: ImageVector,
    primary: Color,
    error: Boolean = false,
    leadingText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // In the error state, the same red replaces both the border colour and the icon tint.
    val borderColor = if (error) Color(0xFFDC2626) else Color(0xFFE7ECF3)
    // Clip comes before background so the fill keeps the same 13dp rounded corners as the border.
    // End padding drops to 2dp when a trailing element is present, so it sits near the edge.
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
        // weight(1f) gives the content all the width left over, which pushes any trailing element
        // to the right edge. The vertical padding sets the field's height.
        Box(modifier = Modifier.weight(1f).padding(vertical = 14.dp)) { content() }
        if (trailing != null) trailing()
    }
}
