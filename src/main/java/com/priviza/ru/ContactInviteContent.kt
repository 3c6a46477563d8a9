/*
 * Renders a scrollable, centred screen that presents an invite for one contact: a title with the
 * contact's name, a short hint, an optional QR image, the invite text and two buttons. The caller
 * supplies the bitmap and invite string already built, so nothing here encodes or generates them.
 * Copy puts the invite on the given clipboard, and Close hands null to the view model's
 * showContactInvite.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ContactInviteContent(
    private val contact: ContactRecord,
    private val bitmap: Bitmap?,
    private val invite: String,
    private val clipboard: ClipboardManager,
    private val vm: ChatViewModel,
) {
    @Composable
    operator fun invoke() {
        // The vertical scroll keeps the 250 dp QR, the text and the buttons reachable when
        // together they exceed the screen height.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Приглашение для «${contact.name}»", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Покажите QR или передайте код. Внутри общий ключ контакта — после принятия вы сможете создавать общие символы без повторного обмена ключами.", color = Ink2, fontSize = 12.sp)
            // With a null bitmap the QR is skipped, leaving only the text code and the buttons.
            bitmap?.asImageBitmap()?.let {
                Image(it, contentDescription = "QR приглашения контакта", modifier = Modifier.size(250.dp))
            }
            // The ellipsis after six lines only shortens what is shown; the copy button still
            // takes the full invite string.
            Text(invite, color = Ink3, fontSize = 10.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton({ clipboard.setText(AnnotatedString(invite)) }) { Text("Копировать") }
                Button({ vm.showContactInvite(null) }) { Text("Закрыть") }
            }
        }
    }
}
