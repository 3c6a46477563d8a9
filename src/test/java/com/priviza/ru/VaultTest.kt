/*
 * Checks ChatViewModel's two-password setup and login. Setup rejects a login password under 4
 * characters and two equal passwords at once, without waiting, and a valid pair opens the main
 * vault. A contact made there must be absent after logging in with the hidden password and must
 * come back after logging in with the main one, so each password opens its own vault.
 */
package com.priviza.ru

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Test
    fun setupRefusesWeakOrEqualPasswordsAndLoginChoosesTheVault() {
        val vm = ChatViewModel(app)
        vm.setup("abc", "hidden1")
        assertEquals("Пароль входа: минимум 4 символа", vm.state.value.error)
        vm.setup("same", "same")
        assertEquals("Пароли должны различаться", vm.state.value.error)
        vm.setup("main1", "hidden1")
        awaitTrue("setup") { vm.state.value.stage == "ready" }
        vm.createContact("B")
        vm.lock()
        vm.login("wrong")
        awaitTrue("refused") { vm.state.value.error == "Неверный пароль" }
        vm.login("hidden1")
        awaitTrue("hidden vault") { vm.state.value.stage == "ready" }
        assertTrue(vm.state.value.hidden && vm.state.value.vault!!.contacts.isEmpty())
        vm.lock()
        vm.login("main1")
        awaitTrue("main vault") { vm.state.value.vault?.contacts?.singleOrNull()?.name == "B" }
    }
}
