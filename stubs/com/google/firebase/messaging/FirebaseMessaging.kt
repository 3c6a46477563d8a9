/*
 * Stand-in for Firebase Cloud Messaging's client: no Google service is reached. The token is a
 * random id made once per install and kept in the app's preferences.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    class Task<T>(private val result: T) {
        fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { listener(result) }
    }

    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Task(token)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
