/* Stand-in for androidx.activity.compose.setContent: keeps the composable, with LocalContext set, for the Compose desktop surface that hosts it. */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeContent = { CompositionLocalProvider(LocalContext provides this) { content() } }
}
