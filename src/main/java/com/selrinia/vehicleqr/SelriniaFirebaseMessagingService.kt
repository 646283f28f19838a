/*
 * Receives Firebase Cloud Messaging pushes for a vehicle owner and turns each into an alert.
 * onNewToken saves the token in the shared prefs file and, on a background thread, posts it to the
 * owner API when a NativeSession reports a session. onMessageReceived reads the data payload,
 * starts a looping alarm sound and vibration when alarm_enabled is on, posts a notification with
 * stop and details actions, and broadcasts the same fields within the app. The companion holds the
 * single alarm player and vibrator under its lock, so startEmergencyAlarm and the public
 * stopEmergencyAlarm never run at the same time.
 */
package com.selrinia.vehicleqr

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SelriniaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is saved before the blank check, so even a blank token replaces the stored
        // one; only a non-blank token is sent to the server.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        if (token.isBlank()) return
        // The network request runs on its own thread, not in the callback; an exception is only
        // logged, and this method makes no second attempt.
        Thread {
            try {
                val base = baseUrl(this)
                val session = NativeSession(applicationContext, base)
                // Without a session nothing is sent, and the token stays only in prefs under
                // fcm_token.
                if (session.hasSession()) {
                    val result = session.request(
                        "POST", "/owner/device-token",
                        mapOf("token" to token, "platform" to "android")
                    )
                    // Logs true only when a response exists and has ok set to true; a null result
                    // logs false.
                    Log.i("SelriniaFCM", "Refreshed device token registration: ${result?.optBoolean("ok", false) == true}")
                }
            } catch (error: Exception) {
                Log.w("SelriniaFCM", "Token refresh registration will retry when the owner opens the app", error)
            }
        }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("SelriniaFCM", "FCM message received; dataKeys=${message.data.keys.joinToString(",")}")
        // Channels must exist before a notification names them, so they are checked on every
        // message, but each is created only once.
        createChannels()
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val alertType = message.data["alert_type"] ?: "alert"
        val alarmEnabled = prefs.getBoolean("alarm_enabled", true)
        // Data fields win over the notification block, and fixed text is the last fallback, so
        // title and body are never null.
        val title = message.data["title"] ?: message.notification?.title ?: "Exvian Vehicle QR"
        val body = message.data["body"] ?: message.notification?.body ?: "A new message was received for your vehicle."
        val location = message.data["location"]?.takeIf { it.isNotBlank() }
        // Several payload key names are accepted for the sender; the first usable one in list
        // order wins, and "" means none was found.
        val senderName = firstNonBlank(message.data, "booking_name", "customer_name", "patient_name", "sender_name", "name")
        val senderMobile = firstNonBlank(message.data, "booking_mobile", "customer_mobile", "patient_mobile", "sender_mobile", "mobile", "phone")
        // Matching is by substring in any case, so booking_request counts as a booking and
        // vehicle_sale_inquiry as a sale; one type can count as both.
        val isBookingAlert = alertType.equals("booking", ignoreCase = true) || alertType.contains("booking", ignoreCase = true)
        val isSaleAlert = alertType.equals("vehicle_sale_inquiry", ignoreCase = true) || alertType.contains("sale", ignoreCase = true)
        // Sender details appear only for booking or sale alerts that have a name or a mobile; with
        // both, the two parts are joined by a bullet on one line. Other types get "".
        val senderDetails = if ((isBookingAlert || isSaleAlert) && (senderName.isNotBlank() || senderMobile.isNotBlank()))
            listOfNotNull(
                if (senderName.isNotBlank()) "👤 $senderName" else null,
                if (senderMobile.isNotBlank()) "📱 $senderMobile" else null
            ).joinToString("  •  ")
        else ""
        // The body always comes first, then the sender line and the location line when present,
        // each on its own line.
        val text = listOf(body, senderDetails.takeIf { it.isNotBlank() }, location?.let { "📍 Location shared: $it" })
            .filterNotNull()
            .joinToString("\n")
        // The alarm starts before the permission checks below, so it sounds even when the
        // notification cannot be posted.
        if (alarmEnabled) startEmergencyAlarm()

        // Stop action: reopens MainActivity with stop_alarm set to true, and CLEAR_TOP reuses an
        // instance already in the task.
        val stopIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("stop_alarm", true)
        }
        // Intents with the same request code match regardless of extras, and FLAG_UPDATE_CURRENT
        // rewrites them. The details PendingIntent therefore takes 100000 plus the notification's
        // id, clear of the stop action's 2002, so each notification opens its own alert.
        val stopPendingIntent = PendingIntent.getActivity(
            this, 2002, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val detailsIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_owner", true)
            putExtra("open_alert_details", true)
            putExtra("alert_type", alertType)
            putExtra("alert_title", title)
            putExtra("alert_body", body)
            putExtra("alert_location", location ?: "")
            putExtra("alert_latitude", message.data["latitude"] ?: "")
            putExtra("alert_longitude", message.data["longitude"] ?: "")
            putExtra("booking_name", senderName)
            putExtra("booking_mobile", senderMobile)
        }
        // Ids range from 0 to 99999; for example, a clock ending in 12345 ms gives id 12345 and
        // request code 112345.
        val notificationId = (System.currentTimeMillis() % 100000).toInt()
        val pendingIntent = PendingIntent.getActivity(
            this, 100000 + notificationId, detailsIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // With alarm_enabled the silent alarm channel is used, because startEmergencyAlarm makes
        // the sound and vibration; otherwise the normal channel plays the default sound. Priority
        // only applies below Android 8, and from Android 8 on the channel importance decides.
        val builder = NotificationCompat.Builder(this, if (alarmEnabled) ALARM_CHANNEL else NORMAL_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (alarmEnabled) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (alarmEnabled) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        builder.addAction(android.R.drawable.ic_media_pause, "STOP ALARM", stopPendingIntent)
        builder.addAction(android.R.drawable.ic_menu_view, "VIEW DETAILS", pendingIntent)
        val notification = builder.build()
        // Below Android 13 there is no runtime notification permission; from 13 on,
        // POST_NOTIFICATIONS must be granted, and the app-level notification switch must also be
        // on.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!canNotify || !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.e("SelriniaFCM", "FCM arrived but notifications are blocked by Android permission/settings")
        } else {
            NotificationManagerCompat.from(this).notify(notificationId, notification)
            Log.i("SelriniaFCM", "Notification posted; alarmEnabled=$alarmEnabled")
        }
        // setPackage limits the broadcast to this app's receivers. It goes out whether or not the
        // notification was posted, and carries the same fields as the details intent.
        val local = Intent(ACTION_ALERT).setPackage(packageName)
        local.putExtra("alert_type", alertType)
        local.putExtra("alert_title", title)
        local.putExtra("alert_body", body)
        local.putExtra("alert_location", location ?: "")
        local.putExtra("alert_latitude", message.data["latitude"] ?: "")
        local.putExtra("alert_longitude", message.data["longitude"] ?: "")
        local.putExtra("booking_name", senderName)
        local.putExtra("booking_mobile", senderMobile)
        sendBroadcast(local)
    }

    /**
     * Trims each value and skips blanks and the literal text null in any case; for example,
     * booking_name "null" and customer_name " X " give "X". Returns "" when no key qualifies.
     */
    private fun firstNonBlank(data: Map<String, String>, vararg keys: String): String {
        for (key in keys) {
            val value = data[key]?.trim().orEmpty()
            if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
        }
        return ""
    }

    /**
     * Creates the two channels only if they are absent; Android keeps a channel's sound and
     * vibration from its first creation, so changes here do not reach existing installs.
     */
    private fun createChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(NORMAL_CHANNEL) == null) {
            val channel = NotificationChannel(NORMAL_CHANNEL, "Vehicle QR alerts", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Vehicle QR alerts"
            channel.enableVibration(true)
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
            manager.createNotificationChannel(channel)
        }
        if (manager.getNotificationChannel(ALARM_CHANNEL) == null) {
            val channel = NotificationChannel(ALARM_CHANNEL, "Vehicle QR alarm", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "High-priority alarm for all vehicle QR alert types"
            // The alarm channel is silent and does not vibrate, which leaves sound and vibration
            // to the looping player and vibrator so one stop call can end both.
            channel.setSound(null, null)
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        }
    }

    private fun startEmergencyAlarm() {
        // The lock is the one stopEmergencyAlarm takes, so a stop from the screen waits until the
        // player and vibrator are stored and then ends them.
        synchronized(Companion) {
            // Ends any alarm already running, so a second message restarts the alarm instead of
            // adding a second player.
            stopEmergencyAlarm(this)
            // If the sound resource cannot be opened, the method returns before any vibration
            // starts.
            val player = MediaPlayer.create(this, R.raw.selrinia_emergency_alarm) ?: return
            player.isLooping = true
            player.setVolume(1.0f, 1.0f)
            player.start()
            alarmPlayer = player

            // From Android 12 on, the vibrator comes from VibratorManager; earlier versions use
            // the older service.
            activeVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }

            // Timings in ms alternate off and on: 0 off, 550 on, 220 off, 550 on, 220 off, 900 on.
            // Repeat index 0 loops this 2440 ms cycle until it is cancelled.
            val pattern = longArrayOf(0, 550, 220, 550, 220, 900)
            val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255)
            // If amplitude control fails, the same timing is retried at default strength; a second
            // failure leaves the sound running without vibration.
            try {
                activeVibrator?.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 0))
            } catch (_: Throwable) {
                try {
                    activeVibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } catch (_: Throwable) {
                }
            }
        }
    }

    companion object {
        const val PREFS = "selrinia"
        const val ACTION_ALERT = "com.selrinia.vehicleqr.ALERT"
        const val NORMAL_CHANNEL = "selrinia_vehicle_alerts"
        const val ALARM_CHANNEL = "selrinia_vehicle_alarm"
        /**
         * Same id as ALARM_CHANNEL, so both names refer to one channel.
         */
        const val EMERGENCY_ALARM_CHANNEL = "selrinia_vehicle_alarm"
        const val EMERGENCY_SILENT_CHANNEL = "selrinia_emergency_silent"

        /**
         * Guarded by the companion's lock; it holds a player only while an alarm is playing, and
         * stopEmergencyAlarm clears it.
         */
        private var alarmPlayer: MediaPlayer? = null
        @Volatile private var activeVibrator: Vibrator? = null

        /** The owner API's address: prefs key base_url, else the default host. */
        fun baseUrl(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("base_url", "https://alerts.example")!!.trimEnd('/')

        /**
         * Stops, releases and clears each part in its own try, so a failure in one step still lets
         * the rest run; with nothing active it only cancels the default vibrator.
         */
        fun stopEmergencyAlarm(context: Context) {
            synchronized(this) {
                try { alarmPlayer?.stop() } catch (_: Throwable) {}
                try { alarmPlayer?.release() } catch (_: Throwable) {}
                alarmPlayer = null
                try { activeVibrator?.cancel() } catch (_: Throwable) {}
                activeVibrator = null
                // Also cancel the system default vibrator.
                try {
                    // This reaches the default vibrator even when activeVibrator is already null.
                    val staticVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                    staticVibrator.cancel()
                } catch (_: Throwable) {}
            }
        }
    }
}
