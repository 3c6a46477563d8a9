package com.priviza.ru

import android.app.Application

/** Разблокировка: сначала с флагом false, при неудаче — с флагом true. */
internal fun unlockChosenVault(app: Application, password: String): UnlockedVault? =
    VaultStore.unlock(app, false, password)
        ?: VaultStore.unlock(app, true, password)
