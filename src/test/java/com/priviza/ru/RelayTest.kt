package com.priviza.ru

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    @Test
    fun twoVaultsFillADialogByTurnsAndBothKeepTheSymbol() = RelayStandIn().use { relay ->
        System.setProperty("bukvchat.update.url", relay.url + "/files/update.json")
        val app = RuntimeEnvironment.getApplication() as Application
        val a = ChatViewModel(app)
        a.setup("main1", "hidden1")
        awaitTrue("setup") { a.state.value.stage == "ready" }
        val b = ChatViewModel(app)
        b.login("hidden1")
        awaitTrue("login") { b.state.value.stage == "ready" }
        val dataA = a.state.value.vault!!
        val dataB = b.state.value.vault!!
        a.updateRelayUrl(relay.url)
        b.updateRelayUrl(relay.url)

        a.createContact("B")
        val contact = dataA.contacts.single()
        a.createDialog(contact.id, "B", 3, 1, listOf("111"), "S")
        val dialogA = dataA.dialogs.single()
        a.sendMessage(dialogA.id, "один")
        awaitTrue("A sent") { relay.lines.any { "POST /api/v1/send" in it } }

        b.joinContact(contact.inviteCode(), "A")
        repeat(3) { b.syncAll() }
        awaitTrue("B sees the dialog") { dataB.dialogs.singleOrNull()?.cells?.size == 1 }
        awaitTrue("B stored the dialog") { stored("hidden1").dialogs.singleOrNull()?.cells?.size == 1 }
        val dialogB = dataB.dialogs.single()
        assertEquals("один", dialogB.decryptCell(0))
        b.sendMessage(dialogB.id, "два")
        awaitTrue("B sent") { relay.lines.count { "POST /api/v1/send" in it } == 2 }

        a.sendMessage(dialogA.id, "три")
        awaitTrue("A's symbol") { dataA.symbols.size == 1 }
        b.syncDialog(dialogB.id)
        awaitTrue("B stored the symbol") { stored("hidden1").symbols.size == 1 }
        assertEquals(listOf("один", "два", "три"), (0..2).map { dialogB.decryptCell(it) })
        assertEquals("два", dialogA.decryptCell(1))
        assertEquals(dataA.symbols.single().symbolId, dataB.symbols.single().symbolId)

        val token = a.state.value.pushToken!!
        a.lock()
        a.login("main1")
        awaitTrue("push registered after login") {
            relay.lines.count { "tag=${contact.tag} device=${dataA.deviceId} token=$token" in it } >= 2
        }
        assertTrue(relay.lines.any { "tag=${contact.tag} device=${dataB.deviceId}" in it })
    }

    private fun stored(password: String) = unlockChosenVault(RuntimeEnvironment.getApplication(), password)!!.data

    @Test
    fun relayErrorsBecomeRelayExceptionsWithTheirDetail() = RelayStandIn().use { relay ->
        val e = assertThrows(RelayException::class.java) { runBlocking { RelayApi.fetchPage(relay.url, "t", "p") } }
        assertEquals("Сервер 404: page not found", e.message)
    }
}
