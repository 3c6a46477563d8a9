/*
 * Gathers distinct relayUrl/tag pairs from contacts and from dialogs without a contact, then
 * registers the push token for each pair.
 */
package com.priviza.ru

/** Регистрация push-токена на всех relay (на каждую уникальную пару relayUrl+tag), best-effort. */
internal suspend fun registerPushAllLoop(v: VaultData, token: String) {
    // The LinkedHashSet drops repeated pairs and keeps insertion order, so contacts come first.
    val pairs = LinkedHashSet<Pair<String, String>>()
    for (c in v.contacts.toList()) pairs.add(c.relayUrl to c.tag)
    for (d in v.dialogs.toList()) if (d.contactId == null) pairs.add(d.relayUrl to d.tag)  // только диалоги без контакта
    for ((relayUrl, tag) in pairs) {
        try { RelayApi.registerPush(relayUrl, tag, v.deviceId, token) } catch (_: Exception) { /* best-effort */ }
    }
}
