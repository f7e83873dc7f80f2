// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging). The real one needs
// Google Play services and the push server, neither here: a token generated once per process,
// a FirebaseMessagingService that is an ordinary Service, and RemoteMessage with its
// notification part and data. Only the members the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val processToken = "standin:" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String> get() = Tasks.forResult(processToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
