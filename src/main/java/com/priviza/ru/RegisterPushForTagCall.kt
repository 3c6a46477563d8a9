/*
 * Registers the device's push token for one relayUrl and tag pair and ignores any exception.
 */
package com.priviza.ru

/** best-effort регистрация токена push для конкретного диалога */
internal suspend fun registerPushForTagCall(relayUrl: String, tag: String, v: VaultData, token: String) {
    try { RelayApi.registerPush(relayUrl, tag, v.deviceId, token) } catch (_: Exception) { /* best-effort */ }
}
