/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are forwarded to FcmTokenSyncManager,
 * and each incoming message becomes a local high-priority notification. The title and body come
 * from the notification payload first, then the data payload, then fixed defaults.
 * showNotification makes sure the channel exists on Android O and later, builds a tap intent that
 * opens MainActivity, and posts the notification.
 */
package com.brarerex.parents

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ParentFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmTokenSyncManager.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // For example, a data-only message with data["title"] = "Absent" gets the title "Absent".
        // A message with neither field gets "Attendance Update".
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Attendance Update"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "New attendance update received."

        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        val channelId = "attendance_parent_channel"

        // Notification channels exist only from API 26. Re-creating a channel with the same id
        // updates only its name and description, so the importance set here takes effect only on
        // first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Attendance Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Attendance updates for parents"
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the current time truncated to Int, so each notification gets
        // its own PendingIntent instead of sharing one that FLAG_UPDATE_CURRENT would overwrite.
        // FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // A time-based id makes each message post a new notification instead of replacing the
        // previous one.
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notification)
    }
}
