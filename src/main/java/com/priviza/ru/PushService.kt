/*
 * FCM service that saves each new token through PushPrefs. For every incoming message it ignores
 * the payload and posts the same fixed notification. Because the notification id never changes, a
 * new message replaces the previous notification rather than adding another. Tapping it opens
 * MainActivity.
 */
package com.priviza.ru

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM: сохраняет токен и на любое входящее сообщение показывает
 * одинаковое уведомление без содержимого.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushPrefs.saveToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        showGenericNotification()
    }

    private fun showGenericNotification() {
        // The channel must exist before posting, because on API 26 and later a notification sent
        // to a missing channel is not shown.
        ensureChannel(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission the message is dropped silently, with no retry.
            return
        }
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the top instead of stacking a new
            // copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent.
        // FLAG_IMMUTABLE is required on API 31 and later.
        val pi = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // "messages" must match the channel id created in ensureChannel.
        val notification = NotificationCompat.Builder(applicationContext, "messages")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Новый вклад в символе")
            .setContentText("Нажмите, чтобы открыть")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(1001, notification)
    }
}
