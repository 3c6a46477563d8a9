/*
 * Lays out an invite dialog body in a scrolling column: a heading, a warning about the shared key,
 * the QR image if one exists, the clipped invite text, and Copy and Close buttons.
 */
package com.priviza.ru

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All inputs are fixed at construction, and Content only reads them.
 */
internal class InviteDialogContent(
    private val bitmap: Bitmap?,
    private val invite: String,
    private val clipboard: ClipboardManager,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        // verticalScroll keeps the 240 dp QR, the text and the buttons reachable when the dialog
        // is shorter than its content.
        Column(
            Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Приглашение к символу", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Ink)
            Text(
                "Покажите QR или передайте текст. Внутри общий ключ — не публикуйте где попало.",
                fontSize = 12.sp,
                color = Ink2,
            )
            // With a null bitmap the image is left out and the text and buttons move up.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR приглашения",
                    modifier = Modifier.size(240.dp),
                )
            }
            // Only the display is clipped to five lines; Copy still puts the whole invite string
            // on the clipboard.
            Text(invite, fontSize = 10.sp, color = Ink3, maxLines = 5, overflow = TextOverflow.Ellipsis)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed on clipboard and invite, the lambda is kept across recompositions and
                // rebuilt only when either changes.
                val onCopy = remember(clipboard, invite) {
                    {
                        clipboard.setText(AnnotatedString(invite))
                    }
                }
                OutlinedButton(onClick = onCopy) { Text("Копировать") }
                // Close only calls onDismiss, so hiding the dialog is up to the caller.
                Button(onClick = onDismiss) { Text("Закрыть") }
            }
        }
    }
}
