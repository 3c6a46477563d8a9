/*
 * Holds a vault's plain contents (relay URL, device id and three mutable record lists) and turns
 * them into one JSON object and back. toJson writes each list as an array by calling each record's
 * own toJson, and fromJson rebuilds the lists through each record type's fromJson, using defaults
 * for a missing relay URL, a missing or blank device id, or a missing array.
 */
package com.priviza.ru

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default device id is a random UUID with its four dashes removed, leaving 32 hex characters.
 */
data class VaultData(
    var relayUrl: String = "https://relay.example",
    var deviceId: String = UUID.randomUUID().toString().replace("-", ""),
    val contacts: MutableList<ContactRecord> = mutableListOf(),
    val dialogs: MutableList<DialogRecord> = mutableListOf(),
    val symbols: MutableList<SymbolRecord> = mutableListOf()
) {
    /**
     * Arrays keep list order, so a save and reload returns the records in the same sequence.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("relayUrl", relayUrl)
        put("deviceId", deviceId)
        put("contacts", JSONArray().apply { contacts.forEach { put(it.toJson()) } })
        put("dialogs", JSONArray().apply { dialogs.forEach { put(it.toJson()) } })
        put("symbols", JSONArray().apply { symbols.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(o: JSONObject): VaultData {
            val relay = o.optString("relayUrl", "https://relay.example")
            // A missing or blank device id is replaced by a fresh random one
            val did = o.optString("deviceId", "").ifBlank { UUID.randomUUID().toString().replace("-", "") }
            val contacts = mutableListOf<ContactRecord>()
            // A missing array gives an empty list, but any element that is not an object makes
            // getJSONObject throw, so one bad entry fails the whole load.
            o.optJSONArray("contacts")?.let { arr ->
                for (i in 0 until arr.length()) contacts.add(ContactRecord.fromJson(arr.getJSONObject(i)))
            }
            val dialogs = mutableListOf<DialogRecord>()
            o.optJSONArray("dialogs")?.let { arr ->
                for (i in 0 until arr.length()) dialogs.add(DialogRecord.fromJson(arr.getJSONObject(i)))
            }
            val symbols = mutableListOf<SymbolRecord>()
            o.optJSONArray("symbols")?.let { arr ->
                for (i in 0 until arr.length()) symbols.add(SymbolRecord.fromJson(arr.getJSONObject(i)))
            }
            return VaultData(relay, did, contacts, dialogs, symbols)
        }
    }
}
