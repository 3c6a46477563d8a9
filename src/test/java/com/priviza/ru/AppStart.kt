/* The README's start command: MainActivity launched under Robolectric, its AppRoot shown in a window and kept live until the window closes. */
package com.priviza.ru

import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false") // Robolectric turns AWT headless
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val closed = CountDownLatch(1)
        SwingUtilities.invokeAndWait {
            ComposeWindow().apply {
                title = "BukvChat"
                setSize(480, 860)
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(e: WindowEvent) { dispose(); closed.countDown() }
                })
                setContent { activity.composeContent!!() }
                isVisible = true
            }
        }
        while (!closed.await(50, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }
}
