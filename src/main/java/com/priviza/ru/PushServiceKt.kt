/*
 * Creates the high-importance "messages" channel with vibration and the default notification
 * sound, but only if it does not already exist. The JvmName makes the function callable from Java
 * as PushServiceKt.ensureChannel.
 */
@file:JvmName("PushServiceKt")

package com.priviza.ru

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

fun ensureChannel(context: Context) {
    val nm = context.getSystemService(NotificationManager::class.java)
    // The early return makes repeated calls from MainActivity and PushService cost one lookup, and
    // leaves an existing channel's settings untouched.
    if (nm.getNotificationChannel("messages") != null) return
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    val channel = NotificationChannel(
        "messages",
        "Символы",
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Уведомления о новых вкладах в символах (без текста)"
        enableVibration(true)
        setSound(sound, attrs)
    }
    nm.createNotificationChannel(channel)
}
