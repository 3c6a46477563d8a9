/* Stand-in for androidx.activity's enableEdgeToEdge: sets the bar colours on the framework window. */
package androidx.activity

class SystemBarStyle private constructor(val color: Int) {
    companion object {
        fun dark(scrim: Int) = SystemBarStyle(scrim)
    }
}

fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.statusBarColor = statusBarStyle.color
    window.navigationBarColor = navigationBarStyle.color
}
