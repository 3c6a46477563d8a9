/* Stand-in for androidx.activity's ComponentActivity: a plain Activity that keeps the content set by setContent for its host. */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var composeContent: (@Composable () -> Unit)? = null
}
