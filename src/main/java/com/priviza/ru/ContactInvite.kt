package com.priviza.ru

import android.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Contact invitation code: a URL-safe base64 JSON payload without padding.
 * A "bukvach://invite/" link or raw JSON is accepted as well.
 */
object ContactInvite {
    private const val PREFIX = "bkv1:"
    private const val LINK = "bukvach://invite/"

    fun encode(contact: ContactRecord): String {
        val obj = JSONObject()
            .put("", 1)
            .put("type", "contact")
            .put("relay", contact.relayUrl)
            .put("contact_id", contact.contactId)
            .put("secret", contact.secretB64)
            .put("name", contact.name)
        val b64 = Base64.encodeToString(obj.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return PREFIX + b64
    }

    /**
     * @param text raw pasted code or a full "bukvach://invite/..." link etc.
     * @param fallbackRelay relay used when the payload lacks one
     * @param nameOverride name the receiver gives the contact
     */
    fun parse(text: String, fallbackRelay: String, nameOverride: String = ""): ContactRecord {
        val t = text.trim().let {
            when {
                it.contains(LINK) -> it.substringAfterLast(LINK).substringBefore("?").substringBefore("#")
                it.startsWith(LINK) -> it.removePrefix(LINK)
                else -> it
            }
        }
        try {
            val jsonStr = when {
                t.startsWith(PREFIX) -> {
                    val raw = Base64.decode(t.removePrefix(PREFIX), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                    String(raw, Charsets.UTF_8)
                }
                t.startsWith("{") -> t
                else -> throw CryptoException("")
            }
            val obj = JSONObject(jsonStr)
            if (obj.optInt("", 0) != 1 || obj.optString("type") != "contact") {
                throw CryptoException("Неизвестный формат приглашения")
            }
            val contactId = obj.getString("contact_id")
            val secretB64 = obj.getString("secret")
            if (contactId.length != 32 || Crypto.b64d(secretB64).size != 32) {
                throw CryptoException("Код-приглашение повреждён")
            }
            val inviterName = obj.optString("name", "").ifBlank { "" }
            return ContactRecord(
                id = UUID.randomUUID().toString(),
                name = nameOverride.trim().ifBlank { inviterName },
                relayUrl = obj.optString("relay", fallbackRelay).trimEnd(*charArrayOf()),
                contactId = contactId,
                secretB64 = secretB64
            )
        } catch (e: CryptoException) {
            throw e
        } catch (e: Exception) {
            throw CryptoException("Код-приглашение повреждён или скопирован не полностью.")
        }
    }
}
