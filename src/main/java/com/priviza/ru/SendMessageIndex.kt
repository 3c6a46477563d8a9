/*
 * Sends one message in a dialog and returns the index of the cell it occupied. It syncs first,
 * fills a cell locally and saves, then uploads the manifest. If the upload fails, it removes the
 * cell, saves and rethrows. If the dialog is now complete, it adds the dialog's symbol to the list
 * once.
 */
package com.priviza.ru

internal suspend fun sendMessageIndex(model: ChatViewModel, record: DialogRecord, trimmed: String, v: VaultData): Int {
    // Синхронизация перед заполнением: индекс занимаем только после применения уже принятых изменений.
    try {
        model.syncDialogInternal(record)
    } catch (_: Exception) {
        // ошибка синхронизации: продолжаем с локально известным состоянием
    }
    // после синхронизации диалог мог стать завершённым — не пишем в закрытый диалог
    if (record.isComplete) throw CryptoException("Диалог завершён")
    // Шифруем и применяем локально
    val (idx, _) = record.fill(trimmed, v.deviceId)
    model.save()
    // Посылаем
    try {
        RelayApi.sendPage(record.relayUrl, record.tag, record.manifest(), v.deviceId)
    } catch (e: Exception) {
        // отправка не удалась: освобождаем занятую ячейку
        record.cells.remove(idx); record.ownCells.remove(idx)
        // Saving after the removal stores the rollback before the exception propagates.
        model.save()
        throw e
    }
    // диалог завершён — добавляем символ в историю, если его там ещё нет
    if (record.isComplete) {
        val sym = record.toSymbolRecord()
        if (v.symbols.none { it.symbolId == sym.symbolId }) v.symbols.add(sym)
        model.save()
    }
    return idx
}
