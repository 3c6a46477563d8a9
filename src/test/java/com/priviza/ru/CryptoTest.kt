package com.priviza.ru

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val relay = "http://127.0.0.1:8787"

    @Test
    fun messageDecryptsOnTheOtherDeviceOnlyInItsCell() {
        val mine = ContactRecord.create("A", relay)
        val theirs = ContactInvite.parse(mine.inviteCode(), relay, "B")
        val dialog = DialogRecord.newDialogForContact(mine, 4, 4, List(4) { "1111" }, "S")
        val (idx, tokenB64) = dialog.fill("привет", "device")
        val token = Crypto.b64d(tokenB64)
        assertEquals(512, token.size)
        val secret = Crypto.deriveDialogSecret(theirs.getSecret(), dialog.dialogId)
        fun open(t: ByteArray, cell: Int = idx, dialogId: String = dialog.dialogId) = Crypto.decryptMessage(
            t, secret, dialogId, dialog.page, cell, 4, 4, "S", dialog.startDate, dialog.epoch)
        assertEquals("привет", open(token))
        val tampered = token.copyOf().also { it[100] = (it[100] + 1).toByte() }
        assertThrows(CryptoException::class.java) { open(tampered) }
        assertThrows(CryptoException::class.java) { open(token, cell = idx + 1) }
        assertThrows(CryptoException::class.java) { open(token, dialogId = Crypto.hexLower(Crypto.randomBytes(16))) }
        assertThrows(CryptoException::class.java) { dialog.fill("ж".repeat(300), "device") }
    }
}
