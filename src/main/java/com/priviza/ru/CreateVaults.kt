package com.priviza.ru

import android.app.Application
import java.util.UUID

/** Create the main vault (empty) and the hidden vault (with a random id). */
suspend fun createVaults(app: Application, mainPassword: String, hiddenPassword: String): UnlockedVault {
    val main = VaultStore.create(app, hidden = false, password = mainPassword, data = VaultData())
    VaultStore.create(
        app,
        hidden = true,
        password = hiddenPassword,
        data = VaultData(deviceId = UUID.randomUUID().toString().replace("-", ""))
    )
    return main
}
