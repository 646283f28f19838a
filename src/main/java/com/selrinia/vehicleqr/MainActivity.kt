/*
 * Owner's screen for the alerts that SelriniaFirebaseMessagingService produces, and editor of the
 * settings kept in that service's PREFS file. Alert details reach showAlert in two ways. One is a
 * live ACTION_ALERT broadcast while the activity exists. The other is an intent carrying
 * open_alert_details, handled in onCreate for a new activity and in onNewIntent for a reused one.
 * On each create, the saved FCM token is sent to /owner/device-token on a worker thread through
 * NativeSession.
 */
package com.selrinia.vehicleqr

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * The owner's screen: the latest alert, the alarm switch and the button that stops a running alarm.
 */
class MainActivity : Activity() {
    /**
     * Assigned first in onCreate, because the receiver and handleIntent both write to it.
     */
    private lateinit var details: TextView

    // Alerts that arrive while the screen is open are shown at once.
    private val alertReceiver = object : BroadcastReceiver() {
        // Runs on the main thread, so showAlert can write to the view directly.
        override fun onReceive(context: Context, intent: Intent) = showAlert(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        details = findViewById(R.id.alert_details)
        val prefs = getSharedPreferences(SelriniaFirebaseMessagingService.PREFS, MODE_PRIVATE)
        findViewById<Switch>(R.id.alarm_switch).apply {
            // A missing key reads as true, so the alarm stays on until the owner turns it off.
            isChecked = prefs.getBoolean("alarm_enabled", true)
            // apply() saves in the background. The next alert reads the value from the same file.
            setOnCheckedChangeListener { _, enabled -> prefs.edit().putBoolean("alarm_enabled", enabled).apply() }
        }
        findViewById<Button>(R.id.stop_alarm).setOnClickListener {
            SelriniaFirebaseMessagingService.stopEmergencyAlarm(this)
        }
        // Not exported, so other apps cannot deliver ACTION_ALERT here. It is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(
            this, alertReceiver, IntentFilter(SelriniaFirebaseMessagingService.ACTION_ALERT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // POST_NOTIFICATIONS needs a runtime grant only from Android 13. A denial still lets the
        // alarm ring and the broadcast go out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Registers the saved device token; with no session yet, the server's 419 makes NativeSession start one.
        val base = SelriniaFirebaseMessagingService.baseUrl(this)
        prefs.getString("fcm_token", null)?.takeIf { it.isNotBlank() }?.let { token ->
            Thread {
                val result = NativeSession(applicationContext, base)
                    .request("POST", "/owner/device-token", mapOf("token" to token, "platform" to "android"))
                // A null result, as when the server is unreachable, logs false, just like an
                // ok=false reply.
                Log.i("SelriniaFCM", "Device token registration: ${result?.optBoolean("ok", false) == true}")
            }.start()
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent() returns it instead of the first one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        unregisterReceiver(alertReceiver)
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // The two extras are checked independently, so one intent can both stop the alarm and show
        // details.
        if (intent.getBooleanExtra("stop_alarm", false)) SelriniaFirebaseMessagingService.stopEmergencyAlarm(this)
        if (intent.getBooleanExtra("open_alert_details", false)) showAlert(intent)
    }

    /** One labelled line for each extra of the alert that is not blank. */
    private fun showAlert(alert: Intent) {
        val labels = resources.getStringArray(R.array.alert_labels)
        // Labels are matched by position, so alert_labels needs at least eight entries in
        // ALERT_EXTRAS order. Blank extras are dropped, and the result replaces the old text. For
        // example, a booking without coordinates gives six lines, Title through Mobile.
        details.text = ALERT_EXTRAS.indices.mapNotNull { i ->
            alert.getStringExtra(ALERT_EXTRAS[i])?.takeIf { it.isNotBlank() }?.let { "${labels[i]}: $it" }
        }.joinToString("\n")
    }

    private companion object {
        val ALERT_EXTRAS = listOf(
            "alert_title", "alert_body", "alert_type", "alert_location",
            "alert_latitude", "alert_longitude", "booking_name", "booking_mobile"
        )
    }
}
