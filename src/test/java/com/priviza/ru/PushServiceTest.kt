package com.priviza.ru

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    @Test
    fun messagePostsTheNotificationOnlyWithPermissionAndNewTokenIsSaved() {
        val app = RuntimeEnvironment.getApplication() as Application
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(PushService::class.java)
        service.onNewToken("t1")
        assertEquals("t1", PushPrefs.token(app))
        service.onMessageReceived(RemoteMessage(mapOf("tag" to "x")))
        assertNull(manager.getNotification(1001))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage(mapOf("tag" to "x")))
        val posted = manager.getNotification(1001)
        assertEquals("messages", posted.channelId)
        assertEquals(R.drawable.ic_launcher, posted.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}
