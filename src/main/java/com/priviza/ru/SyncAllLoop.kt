package com.priviza.ru

import kotlin.jvm.internal.Ref

/** Sync all contacts and the dialogs not tied to a contact, then save. */
suspend fun ChatViewModel.syncAllLoop(v: VaultData, lastError: Ref.ObjectRef<String?>) {
    v.contacts.toList().forEach {
        try { syncContactInternal(it) } catch (e: Exception) { lastError.element = e.message }
    }
    v.dialogs.toList().filter { it.contactId == null }.forEach {
        try { syncDialogInternal(it) } catch (e: Exception) { lastError.element = e.message }
    }
    save()
}
