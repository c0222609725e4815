/*
 * Keeps one process-wide manager that creates the update channel, subscribes to the topic, and
 * stores the messaging token and dismissed ids in private shared preferences. Payloads with a
 * dismissed id are ignored. Otherwise foreground callers receive them through a state flow, and
 * background callers get a tray notification that reopens the main activity with the payload as
 * extras. Dismissing records the id and clears the flow if that payload is showing.
 */
package com.example.playertv.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import com.example.playertv.MainActivity
import com.example.playertv.R
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AlinTvNotificationManager private constructor(private val context: Context) {

    /**
     * Holds the payload for in-app display, or null when none is shown. Only foreground handling
     * sets it, and dismissing that id resets it.
     */
    private val _activeNotificationState = MutableStateFlow<AlinTvNotificationPayload?>(null)
    val activeNotificationState: StateFlow<AlinTvNotificationPayload?> = _activeNotificationState.asStateFlow()

    /** Set while MainActivity, which shows the state flow, is started. */
    @Volatile
    var isAppInForeground = false

    /**
     * Runs once per process because construction only happens inside getInstance, so the channel
     * exists before any tray notification is posted.
     */
    init {
        createNotificationChannel()
        subscribeToFcmUpdatesTopic()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "ALIN TV Updates & Announcements"
            val descriptionText = "Notifications for new features, releases, and system updates"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableLights(true)
                enableVibration(true)
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Also called on every token refresh so that a new token is enrolled in the topic.
     */
    fun subscribeToFcmUpdatesTopic() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPIC)
        } catch (e: Exception) {
            // Subscription failures are ignored
        }
    }

    fun saveFcmToken(token: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_FCM_TOKEN, token) }
    }

    fun getFcmToken(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_FCM_TOKEN, null)
    }

    fun isDuplicateNotification(notificationId: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dismissed = prefs.getStringSet(KEY_DISMISSED_IDS, emptySet()) ?: emptySet()
        return dismissed.contains(notificationId)
    }

    fun dismissNotification(notificationId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Copies the stored set before adding, since a set returned by SharedPreferences must not
        // be modified in place.
        val dismissed = prefs.getStringSet(KEY_DISMISSED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        dismissed.add(notificationId)
        prefs.edit { putStringSet(KEY_DISMISSED_IDS, dismissed) }
        
        // Clear active notification state if it matches
        if (_activeNotificationState.value?.id == notificationId) {
            _activeNotificationState.value = null
        }
    }

    /**
     * Checks dismissal again so that callers other than the messaging service are filtered too. A
     * foreground payload replaces whatever the flow held.
     */
    fun handleNotificationPayload(payload: AlinTvNotificationPayload, isAppInForeground: Boolean) {
        if (isDuplicateNotification(payload.id)) {
            return
        }

        if (isAppInForeground) {
            _activeNotificationState.value = payload
        } else {
            postSystemNotification(payload)
        }
    }

    fun sendTestNotification(
        context: Context,
        title: String,
        body: String,
        apkUrl: String = "https://downloads.example/app/player_v2.3.apk"
    ) {
        // Each call gets a fresh time-based id, so successive tests are keyed separately. It skips
        // both the dismissal check and the foreground routing.
        val payload = AlinTvNotificationPayload(
            id = "test_${System.currentTimeMillis()}",
            title = title,
            body = body,
            type = "NEW_APK_VERSION",
            versionCode = 8,
            versionName = "2.8",
            apkUrl = apkUrl,
            releaseNotes = body,
            requiresNewApk = true
        )
        postSystemNotification(payload)
    }

    fun postSystemNotification(payload: AlinTvNotificationPayload) {
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create an intent to open the MainActivity when the notification is clicked
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_id", payload.id)
            putExtra("notification_title", payload.title)
            putExtra("notification_body", payload.body)
            putExtra("notification_apk_url", payload.apkUrl)
            putExtra("notification_requires_apk", payload.requiresNewApk)
        }
        // Using the id hash as request code keeps each payload's pending intent apart, so
        // FLAG_UPDATE_CURRENT refreshes extras only for the same id. FLAG_IMMUTABLE is required
        // from Android 12.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            payload.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The expanded text shows the body, then the release notes after a blank line. Payloads
        // parsed from a map without release notes repeat the body there.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body + "\n\n" + payload.releaseNotes))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The id hash also serves as the notification id, so a repeated payload id replaces its
        // earlier tray entry instead of adding one.
        notificationManager.notify(payload.id.hashCode(), builder.build())
    }

    companion object {
        const val CHANNEL_ID = "alin_tv_updates_channel"
        const val FCM_TOPIC = "alin_tv_updates"

        private const val PREFS_NAME = "alin_tv_notification_prefs"
        private const val KEY_DISMISSED_IDS = "dismissed_notification_ids"
        private const val KEY_FCM_TOKEN = "fcm_token"

        @Volatile
        private var instance: AlinTvNotificationManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside stops two threads from each building one. Only the application
         * context is kept.
         */
        fun getInstance(context: Context): AlinTvNotificationManager {
            return instance ?: synchronized(this) {
                instance ?: AlinTvNotificationManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
