/*
 * Robolectric tests of how a push message turns into a notification, a broadcast, an alarm sound
 * and vibration, and how MainActivity reacts. receive() builds a new service for each message,
 * feeds it a data map and drains the main looper. Assertions then read the notification manager
 * shadow, the app's broadcast intents, the MediaPlayer caught by the create listener and the
 * vibrator. Taps on notification actions are simulated by opening MainActivity with the Intent
 * stored inside each action's PendingIntent.
 */
package com.selrinia.vehicleqr

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.selrinia.vehicleqr.SelriniaFirebaseMessagingService.Companion.ACTION_ALERT
import com.selrinia.vehicleqr.SelriniaFirebaseMessagingService.Companion.ALARM_CHANNEL
import com.selrinia.vehicleqr.SelriniaFirebaseMessagingService.Companion.NORMAL_CHANNEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Push alerts, their STOP ALARM and VIEW DETAILS actions, live alerts and the alarm switch: the service plays the Firebase SDK's callee, MainActivity the owner's screen. */
@RunWith(RobolectricTestRunner::class)
class PushAlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
    /**
     * Set by the create listener. It stays null when no player is ever made, which the
     * alarm-switch test checks.
     */
    private var player: MediaPlayer? = null
    /**
     * True only for a player that is both started and looping, and false when there is none.
     */
    private val ringing get() = player?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED && it.isLooping } == true
    /**
     * single() throws unless exactly one notification is posted, hence the cancelAll between the
     * two receives in the sender test.
     */
    private val latest get() = shadowOf(manager).allNotifications.single()
    private val alerts get() = shadowOf(app).broadcastIntents.filter { it.action == ACTION_ALERT }

    @Before
    fun setUp() {
        // Host set-up: Robolectric plays a raw resource only once its media info is known.
        val alarm = "android.resource://${app.packageName}/${R.raw.selrinia_emergency_alarm}"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alarm), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Catches every MediaPlayer the code under test creates.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun receive(vararg data: Pair<String, String>) {
        Robolectric.buildService(SelriniaFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("owner").setData(mapOf(*data)).build())
        // Lets main-looper work posted while handling the message run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun booking() = receive(
        "alert_type" to "booking", "title" to "New booking", "body" to "Slot at 10:00",
        "booking_name" to "Ravi", "booking_mobile" to "98765", "location" to "Gate 2"
    )

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun open(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun shown(activity: MainActivity) = activity.findViewById<TextView>(R.id.alert_details).text.toString()

    @Test
    fun bookingAlertRingsPostsAndBroadcasts() {
        booking()
        assertNotNull(manager.getNotificationChannel(NORMAL_CHANNEL))
        assertEquals(ALARM_CHANNEL, latest.channelId)
        // Body first, then a sender line of name and mobile joined by "  •  ", then the location
        // line.
        assertEquals("Slot at 10:00\n👤 Ravi  •  📱 98765\n📍 Location shared: Gate 2", text(latest))
        // Action index 0 is STOP ALARM and index 1 is VIEW DETAILS. Later tests rely on this
        // order.
        assertEquals(listOf("STOP ALARM", "VIEW DETAILS"), latest.actions.map { it.title.toString() })
        val alert = alerts.single()
        // The broadcast uses alert_-prefixed extras even though the message key was "title".
        assertEquals("New booking", alert.getStringExtra("alert_title"))
        assertEquals("98765", alert.getStringExtra("booking_mobile"))
        assertTrue(ringing)
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun senderShowsOnlyForBookingOrSaleAndSkipsUnusableValues() {
        // sender_name is not shown because parking is neither booking nor sale.
        receive("alert_type" to "parking", "body" to "Blocking the gate", "sender_name" to "Ravi")
        assertEquals("Blocking the gate", text(latest))
        manager.cancelAll()
        // The text "null" and a blank name are both skipped, so the mobile number appears alone.
        receive("alert_type" to "vehicle_sale_inquiry", "body" to "Is it for sale?", "customer_name" to "null", "name" to " ", "mobile" to "555")
        assertEquals("Is it for sale?\n📱 555", text(latest))
    }

    @Test
    fun blockedNotificationStillRingsAndBroadcasts() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        booking()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(manager).setNotificationsEnabled(false)
        booking()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // Neither booking posted a notification (permission denied, then notifications off), yet
        // both still broadcast and the alarm rings.
        assertEquals(2, alerts.size)
        assertTrue(ringing)
    }

    @Test
    fun stopAlarmActionAndButtonEndTheAlarm() {
        booking()
        // The STOP ALARM intent opens the activity with stop_alarm set, which ends both sound and
        // vibration.
        open(shadowOf(latest.actions[0].actionIntent).savedIntent)
        assertFalse(ringing)
        assertFalse(vibrator.isVibrating)
        booking()
        open(Intent(app, MainActivity::class.java)).findViewById<Button>(R.id.stop_alarm).performClick()
        assertFalse(ringing)
    }

    @Test
    fun viewDetailsOpensTheAlert() {
        booking()
        // Kept from the first alert. The test passes only if it still carries the booking's extras
        // after a later parking alert.
        val older = latest.actions[1].actionIntent
        receive("alert_type" to "parking", "title" to "Gate blocked")
        val details = shown(open(shadowOf(older).savedIntent))
        // No latitude or longitude was sent, so those labels are left out.
        assertEquals("Title: New booking\nMessage: Slot at 10:00\nType: booking\nLocation: Gate 2\nName: Ravi\nMobile: 98765", details)
    }

    @Test
    fun openScreenShowsLiveAlert() {
        // The screen is already open, so the alert arrives through the live broadcast receiver,
        // not a launch intent.
        val activity = open(Intent(app, MainActivity::class.java))
        booking()
        assertTrue(shown(activity).contains("Message: Slot at 10:00"))
    }

    @Test
    fun alarmSwitchDecidesTheNextAlert() {
        // One click turns the switch from its default true to false and saves it.
        open(Intent(app, MainActivity::class.java)).findViewById<Switch>(R.id.alarm_switch).performClick()
        booking()
        // With the alarm off, the alert uses the normal channel and no player or vibration starts.
        assertEquals(NORMAL_CHANNEL, latest.channelId)
        assertNull(player)
        assertFalse(vibrator.isVibrating)
    }
}
