package com.priviza.ru

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val masked = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun startsWithChannelAndSetupScreenThatOpensTheTabsAndTheirSheetsAtWindowSize() = runDesktopComposeUiTest(480, 860) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("messages"))
        setContent { activity.composeContent!!() }
        onNode(hasSetTextAction() and hasText("Пароль входа")).assert(masked).performTextInput("main1")
        onNode(hasSetTextAction() and hasText("Пароль скрытых символов")).performTextInput("hidden1")
        onNodeWithText("Создать хранилище").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Настройки").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Настройки").performClick()
        onNodeWithText("Проверить обновления").assertExists()
        onNodeWithText("Друзья").performClick()
        onNodeWithText("Принять код").performClick()
        onNode(hasSetTextAction() and hasText("Код-приглашение")).performTextInput("{x")
        onNodeWithText("Добавить").performClick()
        onAllNodesWithText("OK")[0].assertIsDisplayed().performClick()
        onNodeWithText("Отмена").performClick()
        onNodeWithText("Пригласить").performClick()
        onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Аня")
        onNodeWithText("Создать").performClick()
        onNode(hasContentDescription("QR приглашения контакта")).assertIsDisplayed()
        onAllNodesWithText("Закрыть")[1].performClick()
        onNodeWithText("Новый символ").performClick()
        onNodeWithText("Соавтор: Аня").assertIsDisplayed()
        onNodeWithText("Крест").performScrollTo().performClick()
        onNodeWithText("Создать").performScrollTo().performClick()
        onNodeWithText("Назад").assertIsDisplayed()
        onNodeWithText("Приглашение").performClick()
        onNodeWithText("Приглашение к символу").assertIsDisplayed()
        onAllNodesWithText("Закрыть")[1].performClick()
        onAllNodesWithText("Закрыть")[0].assertIsDisplayed().performClick()
        onNode(hasSetTextAction() and hasText("Пароль")).assert(masked)
    }
}
