/*
 * Stores the FCM token in a private SharedPreferences file. token returns null until saveToken has
 * run at least once.
 */
package com.priviza.ru

import android.content.Context

object PushPrefs {
    private const val PREFS = "bukvchat_push"
    private const val KEY_TOKEN = "fcm_token"

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }
}
