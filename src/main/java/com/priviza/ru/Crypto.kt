/*
 * Key derivation, identifiers and the per-cell message tokens. Tags and page ids are HMAC-SHA256
 * values of the shared secret, so both devices compute the same ones and the relay cannot guess
 * them. A message token is AES-256-GCM over a length-prefixed, zero-padded text, with every cell
 * parameter as associated data, so a token moved to another cell or dialog fails to decrypt.
 */
package com.priviza.ru

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    /** GlyphCodec carries exactly this many bytes per cell. */
    private const val TOKEN_SIZE = 512
    private const val NONCE_SIZE = 12
    private const val TAG_BITS = 128
    private const val PLAIN_SIZE = TOKEN_SIZE - NONCE_SIZE - TAG_BITS / 8
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
    fun randomSecret(): ByteArray = randomBytes(32)
    fun b64e(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun b64d(text: String): ByteArray = Base64.getDecoder().decode(text)
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun hexLower(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun hmac(key: ByteArray, label: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(label.toByteArray(Charsets.UTF_8))

    fun makeContactTag(secret: ByteArray, contactId: String): String = hexLower(hmac(secret, "contact-tag|$contactId")).take(32)
    fun makeInboxTag(secret: ByteArray, dialogId: String): String = hexLower(hmac(secret, "inbox-tag|$dialogId")).take(32)
    fun makePageId(secret: ByteArray, dialogId: String, page: Int): String = hexLower(hmac(secret, "page-id|$dialogId|$page")).take(32)
    fun deriveDialogSecret(contactSecret: ByteArray, dialogId: String): ByteArray = hmac(contactSecret, "dialog-secret|$dialogId")

    private fun aad(dialogId: String, page: Int, idx: Int, gridW: Int, gridH: Int, symbol: String, startDate: Long, epoch: Int) =
        "bukv-msg-v1|$dialogId|$page|$idx|$gridW|$gridH|$symbol|$startDate|$epoch".toByteArray(Charsets.UTF_8)

    fun encryptMessage(text: String, secret: ByteArray, dialogId: String, page: Int, idx: Int,
                       gridW: Int, gridH: Int, symbol: String, startDate: Long, epoch: Int): ByteArray {
        val utf8 = text.toByteArray(Charsets.UTF_8)
        if (utf8.size > PLAIN_SIZE - 2) throw CryptoException("Слишком длинный текст: не больше ${PLAIN_SIZE - 2} байт")
        val plain = ByteBuffer.allocate(PLAIN_SIZE).putShort(utf8.size.toShort()).put(utf8).array()
        val nonce = randomBytes(NONCE_SIZE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad(dialogId, page, idx, gridW, gridH, symbol, startDate, epoch))
        return nonce + cipher.doFinal(plain)
    }

    fun decryptMessage(token: ByteArray, secret: ByteArray, dialogId: String, page: Int, idx: Int,
                       gridW: Int, gridH: Int, symbol: String, startDate: Long, epoch: Int): String {
        if (token.size != TOKEN_SIZE) throw CryptoException("Неверный размер токена")
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(TAG_BITS, token, 0, NONCE_SIZE))
            cipher.updateAAD(aad(dialogId, page, idx, gridW, gridH, symbol, startDate, epoch))
            cipher.doFinal(token, NONCE_SIZE, token.size - NONCE_SIZE)
        } catch (e: Exception) {
            throw CryptoException("Токен не расшифрован")
        }
        val len = ByteBuffer.wrap(plain).short.toInt()
        if (len !in 0..PLAIN_SIZE - 2) throw CryptoException("Токен повреждён")
        return String(plain, 2, len, Charsets.UTF_8)
    }
}
