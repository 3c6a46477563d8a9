/*
 * Runs dialog page deletion on the IO dispatcher until it finishes.
 */
package com.priviza.ru

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteDialogOnIo(rec: DialogRecord) =
    withContext(Dispatchers.IO) { deleteDialogPage(rec) }
