/*
 * Bridges Firebase Cloud Messaging to the shared notification manager. Each new token is stored
 * and the topic subscription renewed. Each data message with entries becomes a payload, which is
 * dropped if its id was dismissed before.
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
                // Background mode sends the payload to the system tray, never to the in-app state
                // flow.
                notificationManager.handleNotificationPayload(payload, isAppInForeground = false)
            }
        }
    }
}
