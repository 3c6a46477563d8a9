/*
 * Keeps the chat screen's whole UI state in one StateFlow and runs every action the screen sends:
 * vault setup, login and lock, contacts, dialogs, messages, relay sync, push registration and app
 * updates. Until setup or login stores an unlocked vault, actions that touch vault data return
 * without doing anything. Each change edits the vault's lists in place, saves the vault, then
 * bumps a revision counter so collectors redraw. Network calls and vault creation run in
 * viewModelScope coroutines on background dispatchers, the vault lists are edited only on the main
 * thread, and results come back as state updates. Errors become error or notice text in the state
 * rather than exceptions.
 */
package com.priviza.ru

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("bukvchat", Context.MODE_PRIVATE)
    /**
     * The first screen is "login" when any stored vault exists and "setup" otherwise, and the push
     * token saved from an earlier run is shown from the start.
     */
    private val _state = MutableStateFlow(
        UiState(
            stage = if (VaultStore.anyVaultExists(app)) "login" else "setup",
            pushToken = PushPrefs.token(app)
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Holds the open vault, or null while locked. Every vault-changing method reads it first and
     * returns early when it is null, and lock clears it.
     */
    private var unlocked: UnlockedVault? = null

    /**
     * The vault lists are edited in place, so a copy of UiState can compare equal to the old one,
     * and StateFlow drops equal values. Raising revision by one on each call makes every bump a
     * new value, so collectors see the edited data even when transform changes nothing.
     */
    private fun bump(transform: (UiState) -> UiState = { it }) {
        _state.update { transform(it).copy(revision = it.revision + 1) }
    }

    init {
        // Runs once per ViewModel instance, so the token is requested even before the vault is
        // unlocked.
        requestPushToken()
    }

    private fun requestPushToken() {
        try {
            // On success the token is saved and put in state, then registered for all tags. While
            // locked, registerPushAll returns early, and afterUnlock registers later using the
            // saved token.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                PushPrefs.saveToken(getApplication(), token)
                _state.update { it.copy(pushToken = token) }
                registerPushAll()
            }
        } catch (_: Exception) {
            // Ignored: the app keeps working without a push token.
        }
    }

    fun setup(mainPassword: String, hiddenPassword: String) {
        // The checks run in order and the first failure sets its message. A three-character main
        // password fails here before the hidden password is looked at, and two equal
        // four-character passwords pass both length checks but fail the next one.
        if (mainPassword.length < 4) return _state.update { it.copy(error = "Пароль входа: минимум 4 символа") }
        if (hiddenPassword.length < 4) return _state.update { it.copy(error = "Пароль скрытых символов: минимум 4 символа") }
        if (mainPassword == hiddenPassword) return _state.update { it.copy(error = "Пароли должны различаться") }
        // This check comes after validation, so a bad form still shows its error while a vault is
        // being created. Repeat taps during creation are ignored.
        if (_state.value.authBusy) return
        viewModelScope.launch {
            _state.update { it.copy(authBusy = true, error = null) }
            try {
                // Vault creation runs on the Default dispatcher so the main thread is not blocked
                // while it works.
                val vault = withContext(Dispatchers.Default) {
                    createVaults(getApplication(), mainPassword, hiddenPassword)
                }
                // The vault is stored before the state changes to "ready", because afterUnlock and
                // the methods it calls read unlocked and would return early without it.
                unlocked = vault
                _state.update { it.copy(
                    stage = "ready",
                    hidden = false,
                    vault = vault.data,
                    tab = "chats",
                    error = null,
                    authBusy = false,
                    notice = "Хранилище создано"
                ) }
                afterUnlock()
            } catch (e: Exception) {
                _state.update { it.copy(authBusy = false, error = e.message ?: "Ошибка создания хранилища") }
            }
        }
    }

    fun login(password: String) {
        if (_state.value.authBusy) return
        viewModelScope.launch {
            _state.update { it.copy(authBusy = true, error = null) }
            // A null result is the only path to the wrong-password message. The vault returned
            // sets hidden, so the password that matched decides which vault the session shows.
            val vault = withContext(Dispatchers.Default) { unlockChosenVault(getApplication(), password) }
            if (vault == null) {
                _state.update { it.copy(authBusy = false, error = "Неверный пароль") }
                return@launch
            }
            unlocked = vault
            // Navigation and dialogs opened in an earlier session are cleared, so a new login
            // never reopens another vault's dialog or symbol.
            _state.update { it.copy(
                stage = "ready",
                hidden = vault.hidden,
                vault = vault.data,
                tab = "chats",
                activeDialogId = null,
                activeSymbolId = null,
                error = null,
                notice = null,
                authBusy = false
            ) }
            afterUnlock()
        }
    }

    private fun afterUnlock() {
        // The token already in state comes first and the saved one is the fallback, then the
        // result is written back so the state always shows the token being used.
        val pushToken = _state.value.pushToken ?: PushPrefs.token(getApplication())
        _state.update { it.copy(pushToken = pushToken) }
        registerPushAll()
        // registerPushAll, syncAll and checkForUpdates each start their own coroutine, so they run
        // at the same time and do not wait for each other.
        syncAll()
        checkForUpdates(silent = true)
    }

    fun checkForUpdates(silent: Boolean = false) {
        // Only one check runs at a time. A second call while one is running returns without
        // changing anything.
        if (_state.value.updateChecking) return
        viewModelScope.launch {
            _state.update { it.copy(updateChecking = true) }
            try {
                val update = UpdateManager.fetch()
                // 11 is the version code of this build (0.11).
                if (update.versionCode > 11) {
                    _state.update { it.copy(
                        updateChecking = false,
                        updateInfo = update,
                        updateResult = if (silent) null else "Найдено обновление ${update.versionName}"
                    ) }
                } else {
                    _state.update { it.copy(
                        updateChecking = false,
                        updateInfo = null,
                        updateResult = if (silent) null else "У вас последняя версия (0.11)"
                    ) }
                }
            } catch (e: Exception) {
                // In silent mode a failed check leaves no trace, and updateInfo from an earlier
                // check is kept.
                _state.update { it.copy(
                    updateChecking = false,
                    updateResult = if (silent) null else (e.message ?: "Не удалось проверить обновления")
                ) }
            }
        }
    }

    fun downloadAndInstallUpdate() {
        // Download needs updateInfo from a check that found a newer version. Without it, and while
        // a download is running, the call does nothing.
        val info = _state.value.updateInfo ?: return
        if (_state.value.updateDownloading) return
        viewModelScope.launch {
            _state.update { it.copy(updateDownloading = true, updateProgress = 0, updateResult = null) }
            try {
                // The callback writes each reported percent into updateProgress, which was reset
                // to 0 just above.
                UpdateManager.downloadAndVerify(getApplication(), info) { percent ->
                    _state.update { it.copy(updateProgress = percent) }
                }
                // When installApk returns false, installation did not start and the message asks
                // the user to allow installs from this app and retry. The APK is downloaded again
                // on the next attempt.
                val started = UpdateManager.installApk(getApplication())
                _state.update { it.copy(
                    updateDownloading = false,
                    updateResult = if (started) "APK проверен. Подтвердите установку в системном окне." else "Разрешите установку из этого приложения и нажмите «Скачать и установить» ещё раз."
                ) }
            } catch (e: Exception) {
                // Failures go to the general error field, not updateResult, so they show like
                // other errors.
                _state.update { it.copy(
                    updateDownloading = false,
                    error = e.message ?: "Ошибка обновления"
                ) }
            }
        }
    }

    /**
     * The whole state is replaced, not copied, so vault data, navigation, errors and update info
     * are all dropped. Only the push token is kept, and the revision keeps counting up from its
     * old value.
     */
    fun lock() {
        unlocked = null
        _state.update { UiState(stage = "login", pushToken = PushPrefs.token(getApplication()), revision = it.revision + 1) }
    }

    /**
     * Saving happens on the calling thread. A failure only sets an error, so callers go on to bump
     * and show their unsaved changes.
     */
    internal fun save() {
        val vault = unlocked ?: return
        try {
            VaultStore.save(getApplication(), vault)
        } catch (e: Exception) {
            _state.update { it.copy(error = "Ошибка сохранения: ${e.message}") }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
    fun dismissNotice() = _state.update { it.copy(notice = null) }
    /**
     * Changing tab closes any open dialog or symbol, and opening one of them closes the other, so
     * at most one detail view is open.
     */
    fun setTab(tab: String) = _state.update { it.copy(tab = tab, activeDialogId = null, activeSymbolId = null) }
    fun openDialog(id: String) = _state.update { it.copy(activeDialogId = id, activeSymbolId = null) }
    fun closeDialog() = _state.update { it.copy(activeDialogId = null) }
    fun openSymbol(id: String) = _state.update { it.copy(activeDialogId = null, activeSymbolId = id) }
    fun closeSymbol() = _state.update { it.copy(activeSymbolId = null) }
    fun setShowCreate(show: Boolean) = _state.update {
        // Opening keeps the preselected contact; closing clears it.
        it.copy(
            showCreateDialog = show,
            createForContactId = if (show) it.createForContactId else null
        )
    }

    /**
     * The contact id is kept while the sheet is open and is cleared by setShowCreate(false) or by
     * a successful createDialog.
     */
    fun startCreateDialog(contactId: String?) = _state.update {
        it.copy(showCreateDialog = true, createForContactId = contactId)
    }
    fun setShowJoin(show: Boolean) = _state.update { it.copy(showJoinDialog = show) }

    fun setShowCreateContact(show: Boolean) = _state.update { it.copy(showCreateContact = show) }
    fun setShowJoinContact(show: Boolean) = _state.update { it.copy(showJoinContact = show) }
    fun showContactInvite(contactId: String?) = _state.update { it.copy(inviteContactId = contactId) }

    fun createContact(name: String) {
        val vault = unlocked ?: return
        val data = vault.data
        val contact = ContactRecord.create(name, data.relayUrl)
        // The new contact is added to the vault list before saving, and its id becomes
        // inviteContactId so the contacts tab opens with its invite shown.
        data.contacts.add(contact)
        save()
        _state.update { it.copy(tab = "contacts", showCreateContact = false, inviteContactId = contact.id, error = null) }
        bump()
    }

    fun joinContact(inviteText: String, name: String) {
        val vault = unlocked ?: return
        val data = vault.data
        try {
            val contact = ContactInvite.parse(inviteText, data.relayUrl, name)
            // Two contacts are duplicates when their contactId matches. The local name does not
            // count, and the thrown exception is caught below to show its message.
            if (data.contacts.any { it.contactId == contact.contactId }) {
                throw CryptoException("Контакт с таким приглашением уже добавлен")
            }
            data.contacts.add(contact)
            save()
            _state.update { it.copy(tab = "contacts", showJoinContact = false, error = null, notice = "Контакт «${contact.name}» добавлен. Ключ зашит в контакт.") }
            bump()
            // The contact's inbox tag gets push registration, and a full sync picks up any dialogs
            // the contact has already announced there.
            registerPushForTag(contact.relayUrl, contact.tag)
            syncAll()
        } catch (e: Exception) {
            _state.update { it.copy(error = e.message ?: "Некорректное приглашение") }
        }
    }

    fun updateRelayUrl(url: String) {
        val vault = unlocked ?: return
        val data = vault.data
        // Whitespace and every trailing slash are removed, so " a/b// " is stored as "a/b". The
        // new URL is saved into the vault for later contacts and invites.
        data.relayUrl = url.trim().trimEnd('/')
        save()
        bump()
    }

    fun createDialog(contactLocalId: String?, contactName: String, gridW: Int, gridH: Int, mask: List<String>, symbol: String) {
        val vault = unlocked ?: return
        val data = vault.data
        // A null id, or an id that matches no contact, shows the error and creates nothing.
        val contact = contactLocalId?.let { cid -> data.contacts.firstOrNull { it.id == cid } }
        if (contact == null) {
            _state.update { it.copy(error = "Сначала добавьте контакт в разделе «Друзья»") }
            return
        }
        val record = DialogRecord.newDialogForContact(contact, gridW, gridH, mask, symbol)
        data.dialogs.add(record)
        save()
        _state.update { it.copy(
            tab = "chats",
            activeDialogId = record.id,
            showCreateDialog = false,
            createForContactId = null,
            error = null
        ) }
        bump()
        // Push is registered for the new dialog's own relay URL and tag, taken from the record
        // built from the contact.
        registerPushForTag(record.relayUrl, record.tag)
    }

    fun joinDialog(contact: String, inviteText: String) {
        val vault = unlocked ?: return
        val data = vault.data
        try {
            val record = DialogRecord.fromInvite(inviteText, contact.trim(), data.relayUrl)
            // Duplicates are found by dialogId. An invite already joined opens the existing dialog
            // instead of adding a second record with a new local id.
            val existing = data.dialogs.firstOrNull { it.dialogId == record.dialogId }
            if (existing != null) {
                _state.update { it.copy(
                    tab = "chats",
                    activeDialogId = existing.id,
                    showJoinDialog = false,
                    error = null,
                    notice = "Этот диалог уже добавлен"
                ) }
                return
            }
            data.dialogs.add(record)
            save()
            _state.update { it.copy(tab = "chats", activeDialogId = record.id, showJoinDialog = false, error = null) }
            bump()
            registerPushForDialog(record)
            // Fetches the new dialog's page at once, so cells the other side has already filled
            // show without waiting for a full sync.
            syncDialog(record.id)
        } catch (e: Exception) {
            _state.update { it.copy(error = e.message ?: "Некорректное приглашение") }
        }
    }

    fun sendMessage(dialogId: String, text: String) {
        val vault = unlocked ?: return
        val data = vault.data
        // An unknown dialog id or blank text returns without any state change, and the text sent
        // is trimmed.
        val dialog = data.dialogs.firstOrNull { it.id == dialogId } ?: return
        val trimmedText = text.trim()
        if (trimmedText.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(error = null, busy = true, busyText = "Отправляем вклад в символ…") }
            try {
                withContext(Dispatchers.Main) {
                    // sendMessageIndex works on the dialog and vault data on the main thread,
                    // where every other edit of the vault lists runs; the relay calls switch to IO
                    // themselves. bump runs only when it returns without throwing.
                    sendMessageIndex(this@ChatViewModel, dialog, trimmedText, data)
                }
                bump()
                // isComplete is read after sending, so the notice shows only for the message that
                // completes the dialog.
                if (dialog.isComplete) {
                    _state.update { it.copy(notice = "Символ запечатан. Он добавлен в коллекцию") }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Не удалось отправить") }
            } finally {
                // The busy flag is cleared on both success and failure.
                _state.update { it.copy(busy = false, busyText = null) }
            }
        }
    }

    fun syncAll() {
        val vault = unlocked ?: return
        val data = vault.data
        viewModelScope.launch {
            _state.update { it.copy(busy = true, busyText = "Синхронизация символов…") }
            var lastError: String? = null
            // On the main thread, like every other edit of the vault lists, so two syncs or a
            // sync and a new dialog never edit them at once.
            withContext(Dispatchers.Main) {
                // Each contact is synced against a copy of the list, and a failed contact does not
                // stop the loop. syncContactInternal can add dialogs, and the dialog list is
                // copied after this loop, so new dialogs are synced again below.
                for (contact in data.contacts.toList()) {
                    try { syncContactInternal(contact) } catch (_: Exception) {
                        // Only the first failure is kept. With three failing items, the error
                        // names the first one.
                        lastError = lastError ?: "Не удалось синхронизировать контакт: ${contact.name}"
                    }
                }
                for (dialog in data.dialogs.toList()) {
                    try { syncDialogInternal(dialog) } catch (_: Exception) {
                        lastError = lastError ?: "Не удалось синхронизировать диалог: ${dialog.contact}"
                    }
                }
                save()
            }
            bump()
            _state.update {
                // When nothing failed, any earlier error stays in place instead of being cleared.
                it.copy(busy = false, busyText = null, error = lastError ?: it.error)
            }
        }
    }

    fun syncDialog(dialogId: String) {
        val vault = unlocked ?: return
        val data = vault.data
        val dialog = data.dialogs.firstOrNull { it.id == dialogId } ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, busyText = "Получаем вклады с сервера…") }
            try {
                // The sync runs on the main thread with the other vault edits, and any exception,
                // including relay errors, becomes the shown error.
                withContext(Dispatchers.Main) { syncDialogAndSave(dialog) }
                bump()
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Ошибка синхронизации") }
            } finally {
                _state.update { it.copy(busy = false, busyText = null) }
            }
        }
    }

    /**
     * Deletion takes two steps. The ask methods store the id to confirm, deleteDialog or
     * deleteSymbol clears it after deleting, and cancelDelete clears both ids.
     */
    fun askDeleteDialog(id: String) = _state.update { it.copy(deleteDialogId = id) }
    fun askDeleteSymbol(id: String) = _state.update { it.copy(deleteSymbolId = id) }
    fun cancelDelete() = _state.update { it.copy(deleteDialogId = null, deleteSymbolId = null) }

    /** Removes a dialog from the local list; with [fromServer] it is also deleted on the relay. */
    fun deleteDialog(id: String, fromServer: Boolean) {
        val vault = unlocked ?: return
        val data = vault.data
        val dialog = data.dialogs.firstOrNull { it.id == id } ?: return
        // Read before removal, because the notice text depends on whether the dialog had already
        // become a symbol.
        val wasComplete = dialog.isComplete
        data.dialogs.remove(dialog)
        save()
        bump()
        _state.update { it.copy(
            activeDialogId = if (it.activeDialogId == id) null else it.activeDialogId,
            deleteDialogId = null,
            notice = if (wasComplete) "Символ убран из списка. Его копия осталась в коллекции." else "Черновик символа убран из списка."
        ) }
        // The server delete runs after the local removal has been saved and uses the record
        // captured above, so it still has the relay URL and tag.
        if (fromServer) viewModelScope.launch { deleteDialogOnIo(dialog) }
    }

    /** Deletes only the local symbol copy. It never touches shared dialog records on the relay. */
    fun deleteSymbol(symbolId: String) {
        val vault = unlocked ?: return
        val data = vault.data
        // removeAll returns false when no symbol has this id. In that case nothing is saved and
        // the confirmation id stays set.
        val removed = data.symbols.removeAll { it.symbolId == symbolId }
        if (!removed) return
        save()
        bump()
        _state.update { it.copy(
            activeSymbolId = if (it.activeSymbolId == symbolId) null else it.activeSymbolId,
            deleteSymbolId = null,
            notice = "Символ удалён из локальной коллекции. У соавтора копия осталась."
        ) }
    }

    internal suspend fun syncContactInternal(contact: ContactRecord) {
        val vault = unlocked ?: return
        val data = vault.data
        val items = RelayApi.listInbox(contact.relayUrl, contact.tag)
        // Add dialogs announced by the contact through a version-1 manifest.
        for (item in items) {
            // Inbox items without a manifest object, or with a version other than 1, are skipped.
            val manifestObj = item.optJSONObject("manifest") ?: continue
            if (manifestObj.optInt("v", 0) != 1) continue
            val dialogId = manifestObj.optString("dialog_id")
            // Only a 32-character dialog_id is accepted, and a dialog already in the vault is
            // never added twice.
            if (dialogId.length != 32) continue
            if (data.dialogs.any { it.dialogId == dialogId }) continue
            // Malformed manifests are skipped.
            try {
                // The dialog secret is derived from the contact's secret and the dialog id. Grid
                // and mask use get calls, which throw when missing and cause the item to be
                // skipped. Symbol name, start time (seconds since epoch, defaulting to now), epoch
                // and page use defaults instead.
                val dialog = DialogRecord(
                    id = UUID.randomUUID().toString(),
                    contact = contact.name,
                    relayUrl = contact.relayUrl,
                    secretB64 = Crypto.b64e(Crypto.deriveDialogSecret(contact.getSecret(), dialogId)),
                    dialogId = dialogId,
                    gridW = manifestObj.getJSONObject("grid").getInt("w"),
                    gridH = manifestObj.getJSONObject("grid").getInt("h"),
                    mask = (0 until manifestObj.getJSONArray("mask").length()).map { idx ->
                        manifestObj.getJSONArray("mask").getString(idx)
                    },
                    symbol = manifestObj.optString("symbol", "Символ"),
                    startDate = manifestObj.optLong("start_date", System.currentTimeMillis() / 1000L),
                    epoch = manifestObj.optInt("epoch", 0),
                    page = manifestObj.optInt("page", 0),
                    contactId = contact.id,
                    inboxTag = contact.tag
                )
                data.dialogs.add(dialog)
            } catch (_: Exception) {
                continue
            }
        }
        // Filtering a copy after the loop includes dialogs just added, and syncing them can change
        // the list without upsetting this loop.
        val dialogsToSync = data.dialogs.toList().filter { it.contactId == contact.id }
        for (d in dialogsToSync) syncDialogInternal(d)
    }

    internal suspend fun syncDialogInternal(dialog: DialogRecord) {
        val vault = unlocked ?: return
        val data = vault.data
        // Reads the inbox at the dialog's relay URL and tag.
        val items = RelayApi.listInbox(dialog.relayUrl, dialog.tag)
        // Nothing to fetch until the dialog's page is listed in the inbox.
        items.firstOrNull { it.optString("page_id") == dialog.pageId } ?: return
        // Only the second part of the pair returned by fetchPage is used, as the image bytes to
        // decode.
        val png = RelayApi.fetchPage(dialog.relayUrl, dialog.tag, dialog.pageId).second
        val decoded = GlyphCodec.decodePage(getApplication(), png)
        for ((index, token) in decoded) {
            // Only decoded cells that are among the dialog's active cells are stored, and each one
            // overwrites any value already at that index.
            if (index in dialog.activeCells) {
                val encoded = Crypto.b64e(token)
                dialog.cells[index] = encoded
            }
        }
        // A completed dialog becomes a symbol record once. Later syncs find its symbolId already
        // present and add nothing, and a symbol deleted by deleteSymbol is added again if the
        // dialog is still complete.
        if (dialog.isComplete) {
            val sym = dialog.toSymbolRecord()
            if (data.symbols.none { it.symbolId == sym.symbolId }) data.symbols.add(sym)
        }
    }

    private fun registerPushAll() {
        val vault = unlocked ?: return
        val data = vault.data
        // Here the saved token comes before the one in state, and without either token no
        // registration is attempted.
        val token = PushPrefs.token(getApplication()) ?: _state.value.pushToken ?: return
        viewModelScope.launch { registerPushAllOnIo(data, token) }
    }

    private fun registerPushForTag(relayUrl: String, tag: String) {
        val token = PushPrefs.token(getApplication()) ?: _state.value.pushToken ?: return
        val vault = unlocked ?: return
        val data = vault.data
        // Registration runs in its own coroutine and uses the vault data read above.
        viewModelScope.launch { registerPushForTagOnIo(relayUrl, tag, data, token) }
    }

    /**
     * Registers push for the dialog's own relay URL and tag.
     */
    private fun registerPushForDialog(dialog: DialogRecord) {
        registerPushForTag(dialog.relayUrl, dialog.tag)
    }
}
