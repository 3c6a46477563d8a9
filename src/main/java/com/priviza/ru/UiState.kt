/*
 * Holds one snapshot of the whole screen state: the stage and tab, the loaded vault, which dialog
 * or symbol is open or marked for deletion, modal flags, busy and message texts, the push token
 * and update progress.
 */
package com.priviza.ru

/**
 * Every field has a default, so UiState() gives the starting snapshot with stage "loading" and tab
 * "chats"; as a data class, changed snapshots come from copy.
 */
data class UiState(
    val stage: String = "loading",
    val hidden: Boolean = false,
    val vault: VaultData? = null,
    val tab: String = "chats",
    val activeDialogId: String? = null,
    val activeSymbolId: String? = null,
    val showCreateDialog: Boolean = false,
    val createForContactId: String? = null,
    val showJoinDialog: Boolean = false,
    val showCreateContact: Boolean = false,
    val showJoinContact: Boolean = false,
    val inviteContactId: String? = null,
    val error: String? = null,
    val notice: String? = null,
    val busy: Boolean = false,
    val busyText: String? = null,
    val authBusy: Boolean = false,
    val deleteDialogId: String? = null,
    val deleteSymbolId: String? = null,
    val pushToken: String? = null,
    val revision: Int = 0,
    val updateInfo: UpdateInfo? = null,
    val updateChecking: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateResult: String? = null,
)
