/*
 * Runs push registration for every relay on the IO dispatcher.
 */
package com.priviza.ru

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerPushAllOnIo(v: VaultData, token: String) =
    withContext(Dispatchers.IO) { registerPushAllLoop(v, token) }
