/*
 * One scripted run of the whole owner flow against the stub server, with no assertions, printing
 * what it ends with. The service receives a token, MainActivity registers it, and a booking push
 * posts a notification. The VIEW DETAILS action's intent then reopens MainActivity. Finally the
 * run prints the screen's text and the distinct tokens the stub recorded.
 */
package com.selrinia.vehicleqr

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.OwnerApiServer

/** The README's example: the app against the stand-in owner API; it plays only the Firebase SDK's part. */
@RunWith(RobolectricTestRunner::class)
class OwnerAppExample {
    private val app = RuntimeEnvironment.getApplication()

    private fun awaitRegistrations(stub: OwnerApiServer, count: Int) {
        // Waits up to about 5 s for at least count registrations and returns without failing if
        // they never arrive.
        repeat(100) { if (stub.registered().size < count) Thread.sleep(50) }
    }

    @Test
    fun run() = OwnerApiServer().use { stub ->
        // Host set-up: Robolectric plays a raw resource only once its media info is known.
        val alarm = "android.resource://${app.packageName}/${R.raw.selrinia_emergency_alarm}"
        // Gives the clip a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alarm), ShadowMediaPlayer.MediaInfo(1000, 0))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Must be committed before the service and activity are built, since both resolve the base
        // URL from prefs.
        app.getSharedPreferences(SelriniaFirebaseMessagingService.PREFS, 0).edit().putString("base_url", stub.start()).commit()

        val service = Robolectric.buildService(SelriniaFirebaseMessagingService::class.java).create().get()
        service.onNewToken("example-device-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The service and the first activity may both register, but one is enough to continue.
        awaitRegistrations(stub, 1)

        service.onMessageReceived(
            RemoteMessage.Builder("owner").setData(
                mapOf("alert_type" to "booking", "title" to "New booking", "booking_name" to "Ravi", "location" to "Gate 2")
            ).build()
        )
        // Runs pending main-looper work before the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val viewDetails = notification.actions.single { it.title == "VIEW DETAILS" }.actionIntent
        // savedIntent is the Intent wrapped in the action's PendingIntent, so this simulates
        // tapping VIEW DETAILS.
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(viewDetails).savedIntent).setup().get()
        // The second activity registers the same token again. distinct() collapses the repeats in
        // the printout.
        awaitRegistrations(stub, 2)

        println("Screen shows:\n" + screen.findViewById<TextView>(R.id.alert_details).text)
        println("Tokens registered at the owner API: " + stub.registered().map { it.first }.distinct())
    }
}
