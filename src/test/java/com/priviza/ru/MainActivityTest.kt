package com.priviza.ru

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun startsWithChannelAndSetupScreenThatOpensTheTabs() = runComposeUiTest {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("messages"))
        setContent { activity.composeContent!!() }
        onNode(hasSetTextAction() and hasText("Пароль входа")).performTextInput("main1")
        onNode(hasSetTextAction() and hasText("Пароль скрытых символов")).performTextInput("hidden1")
        onNodeWithText("Создать хранилище").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Настройки").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Настройки").performClick()
        onNodeWithText("Проверить обновления").assertExists()
    }
}
