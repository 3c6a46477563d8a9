package com.priviza.ru

import java.util.UUID
import org.json.JSONObject

data class ContactRecord(
    val id: String,
    var name: String,
    var relayUrl: String,
    val contactId: String,
    val secretB64: String,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun getSecret(): ByteArray = Crypto.b64d(secretB64)
    val tag: String get() {
        return Crypto.makeContactTag(getSecret(), contactId)
    }
    fun getFingerprint(): String {
        val data = "contact-v1|$contactId|$secretB64".toByteArray(Charsets.UTF_8)
        return Crypto.hexLower(Crypto.sha256(data)).take(12)
    }
    fun inviteCode(): String = ContactInvite.encode(this)

    fun toJson(): JSONObject = JSONObject()
        .put("", id).put("name", name).put("relayUrl", relayUrl)
        .put("contactId", contactId).put("secretB64", secretB64).put("createdAt", createdAt)

    companion object {
        fun create(name: String, relayUrl: String): ContactRecord = ContactRecord(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { "" },
            relayUrl = relayUrl.trim().trimEnd(*charArrayOf()),
            contactId = Crypto.hexLower(Crypto.randomBytes(16)),
            secretB64 = Crypto.b64e(Crypto.randomSecret())
        )
        fun fromJson(o: JSONObject): ContactRecord = ContactRecord(
            id = o.getString(""), name = o.getString("name"),
            relayUrl = o.optString("relayUrl", "https://relay.example").trimEnd(*charArrayOf()),
            contactId = o.getString("contactId"), secretB64 = o.getString("secretB64"),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
