package com.priviza.ru

/** Sync one dialog, then save. */
suspend fun ChatViewModel.syncDialogAndSave(record: DialogRecord) {
    syncDialogInternal(record)
    save()
}
