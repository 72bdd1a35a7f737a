/*
 * onStartCommand creates the notification channel, goes foreground with a zero-payment
 * notification, starts DriverBleSession for the trip id in the intent and then calls observe.
 * observe folds the session state flow and the trip's payment rows from TripRepository into one
 * notification, reposted under NOTIF_ID on every change. onDestroy cancels the MainScope collector
 * and then disposes the session; the companion's start and stop drive this lifecycle.
 */
package com.oblaria.microbus.ble

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.oblaria.microbus.core.S
import com.oblaria.microbus.trip.TripRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps [DriverBleSession] running for the open trip while the app is in
 * the background. Its ongoing notification follows the session state and the trip's payments.
 */
class DriverTripService : Service() {

    private val scope = MainScope()
    private var notifJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(S.notifChannelName)
                .setDescription(S.notifChannelDescription)
                .build(),
        )
        // Must come before the early return below: a service launched with startForegroundService
        // has to call startForeground promptly or Android raises an error against the app.
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            build(S.notifReceiving, S.notifCollected(0, 0)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // Only a null intent returns here, with the service already foreground; an intent without
        // the extra yields trip id 0.
        val tripId = intent?.getLongExtra(EXTRA_TRIP_ID, 0L) ?: return START_NOT_STICKY
        DriverBleSession.start(this, tripId)
        observe(tripId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        DriverBleSession.dispose()
        super.onDestroy()
    }

    private fun observe(tripId: Long) {
        // A repeated start command replaces the previous collector, so only the newest trip id
        // updates the notification.
        notifJob?.cancel()
        val status = DriverBleSession.state
            .map {
                // Bluetooth off outranks a paused session, and distinctUntilChanged below drops
                // state changes that keep the same title.
                when {
                    !it.bluetoothOn -> S.notifBluetoothOff
                    !it.running -> S.notifPaused
                    else -> S.notifReceiving
                }
            }
            .distinctUntilChanged()
        val payments = TripRepository.get(this).observeTripPayments(tripId)
            .map { rows -> rows.filter { it.syncRejectedReason == null } }
        notifJob = scope.launch {
            combine(status, payments) { title, rows ->
                val last = rows.maxByOrNull { it.timestampMs }
                val total = rows.sumOf { it.fare }
                // While receiving, the newest fare leads; otherwise the status does.
                if (last != null && title == S.notifReceiving) {
                    build(S.notifJustPaid(last.fare), S.notifPaymentBody(last.fare, rows.size, total))
                } else {
                    build(title, S.notifCollected(rows.size, total))
                }
            }.collect { NotificationManagerCompat.from(this@DriverTripService).notify(NOTIF_ID, it) }
        }
    }

    private fun build(title: String, text: String): Notification {
        // Null when the package has no launch intent, leaving the notification without a tap
        // action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "driver_trip"
        private const val NOTIF_ID = 1001
        private const val EXTRA_TRIP_ID = "tripId"

        fun start(context: Context, tripId: Long) {
            // On API 26 and later this goes through startForegroundService, which is why
            // onStartCommand goes foreground first.
            ContextCompat.startForegroundService(
                context,
                Intent(context, DriverTripService::class.java).putExtra(EXTRA_TRIP_ID, tripId),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverTripService::class.java))
        }
    }
}
