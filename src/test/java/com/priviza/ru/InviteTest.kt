package com.priviza.ru

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    private val relay = "http://127.0.0.1:8787"

    @Test
    fun contactInviteParsesAsCodeLinkAndJson() {
        val contact = ContactRecord.create("A", relay)
        val code = contact.inviteCode()
        val json = """{"":1,"type":"contact","contact_id":"${contact.contactId}","secret":"${contact.secretB64}"}"""
        for (text in listOf(code, "bukvach://invite/$code", json)) {
            val parsed = ContactInvite.parse(text, relay, "B")
            assertEquals(contact.contactId, parsed.contactId)
            assertEquals(contact.tag, parsed.tag)
            assertEquals("B", parsed.name)
        }
        assertThrows(CryptoException::class.java) { ContactInvite.parse(code.dropLast(8), relay) }
        assertThrows(CryptoException::class.java) { ContactInvite.parse(code.take(10), relay) }
    }

    @Test
    fun nonSquareDialogInviteJoinsTheSameInbox() {
        val contact = ContactRecord.create("A", relay)
        val dialog = DialogRecord.newDialogForContact(contact, 5, 3, List(3) { "11111" }, "S")
        val joined = DialogRecord.fromInvite(dialog.invite(relay), "B")
        assertEquals(5 to 3, joined.gridW to joined.gridH)
        assertEquals(dialog.activeCells, joined.activeCells)
        assertEquals(dialog.pageId, joined.pageId)
        assertEquals(dialog.tag, joined.tag)
    }
}
