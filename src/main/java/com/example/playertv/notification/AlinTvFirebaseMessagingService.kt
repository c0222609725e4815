/*
 * Bridges Firebase Cloud Messaging to the shared notification manager. Each new token is stored
 * and the topic subscription renewed. Each data message with entries becomes a payload, which is
 * dropped if its id was dismissed before, and otherwise shown in the app while it is started, or
 * in the system tray.
 */
package com.example.playertv.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AlinTvFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val notificationManager = AlinTvNotificationManager.getInstance(applicationContext)
        notificationManager.saveFcmToken(token)
        notificationManager.subscribeToFcmUpdatesTopic()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            val payload = AlinTvNotificationPayload.fromMap(data)
            val notificationManager = AlinTvNotificationManager.getInstance(applicationContext)
            if (!notificationManager.isDuplicateNotification(payload.id)) {
                // A started app shows the payload in-app through the state flow; otherwise it goes
                // to the system tray.
                notificationManager.handleNotificationPayload(payload, notificationManager.isAppInForeground)
            }
        }
    }
}
