/*
 * Switches to the IO dispatcher to register the push token for one relay tag.
 */
package com.priviza.ru

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerPushForTagOnIo(relayUrl: String, tag: String, v: VaultData, token: String) =
    withContext(Dispatchers.IO) { registerPushForTagCall(relayUrl, tag, v, token) }
