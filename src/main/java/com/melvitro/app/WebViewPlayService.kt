/*
 * Runs a started, unbindable service that posts an ongoing low-importance notification and moves
 * itself to the foreground as media playback, so the app can keep playing while in the background.
 * onCreate registers the channel, then builds the notification and calls startForeground with it.
 * onDestroy removes that notification.
 */
package com.melvitro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class WebViewPlayService : Service() {
    companion object {
        const val CHANNEL_ID = "WEBVIEW_MEDIA_CHANNEL"
        const val NOTIFICATION_ID = 1000
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // On Android 8 and later the channel must exist before the notification is posted, or the
        // notification is not shown.
        createNotificationChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("慕音")
            .setContentText("后台播放中")
            .setOngoing(true)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // Android 10 and later accept an explicit foreground service type, so media playback is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Below that this does nothing, and the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "WebView 后台播放",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
