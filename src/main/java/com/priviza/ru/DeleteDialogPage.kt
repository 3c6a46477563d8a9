/*
 * Asks the relay to delete a dialog's page and swallows any exception.
 */
package com.priviza.ru

/** Удаление страницы диалога на relay; ошибки игнорируются. */
internal suspend fun deleteDialogPage(rec: DialogRecord) {
    try { RelayApi.deletePage(rec.relayUrl, rec.tag, rec.pageId) } catch (_: Exception) { /* best-effort */ }
}
