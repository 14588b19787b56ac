/*
 * Creates WebViewPlayService with Robolectric. It checks that creation posts an ongoing
 * notification under NOTIFICATION_ID on CHANNEL_ID, registers that channel and runs the service in
 * the foreground. It also checks that destroying the service stops the foreground state and leaves
 * no notifications.
 */
package com.melvitro.app

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPlayServiceTest {
    @Test
    fun postsOngoingNotificationInForegroundUntilDestroyed() {
        val controller = Robolectric.buildService(WebViewPlayService::class.java).create()
        val service = controller.get()
        val manager = service.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        val notification = notifications.getNotification(WebViewPlayService.NOTIFICATION_ID)
        assertEquals(WebViewPlayService.CHANNEL_ID, notification.channelId)
        assertEquals("慕音", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("后台播放中", notification.extras.getString(Notification.EXTRA_TEXT))
        // The ongoing bit must be set in flags, which keeps the notification from being swiped
        // away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(manager.getNotificationChannel(WebViewPlayService.CHANNEL_ID) != null)
        // Right after create, the service must still be in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped)
        controller.destroy()
        // Destroying the service must both leave the foreground and remove the notification.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, notifications.allNotifications.size)
    }
}
