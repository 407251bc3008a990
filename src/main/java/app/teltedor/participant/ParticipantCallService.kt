/*
 * Keeps a call running as a foreground service. Every start command first promotes it with a
 * low-importance ongoing notification, and a start carrying the stop action then asks to stop. The
 * companion supplies the explicit intent and the constants that callers use.
 */
package app.teltedor.participant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ParticipantCallService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion runs even for stop requests, so every start made in foreground mode still
        // reaches startForeground.
        startForeground(NOTIFICATION_ID, notification())
        val stopping = intent?.action == ACTION_STOP
        Log.i("TelteDorSip", "Call service promoted: start=$startId, stopping=$stopping")
        if (stopping) {
            // stopSelfResult stops only when startId is the latest start id, so a start that
            // arrives later keeps the service running.
            val stopped = stopSelfResult(startId)
            Log.i("TelteDorSip", "Call service stop: start=$startId, stopped=$stopped")
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        channel()
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("TelteDor-Anruf läuft")
            .setOngoing(true)
            .build()
    }

    private fun channel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Laufende Anrufe",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    companion object {
        const val ACTION_STOP = "app.teltedor.participant.STOP_CALL_SERVICE"
        const val CHANNEL_ID = "teltedor-active-call"
        const val NOTIFICATION_ID = 2001

        fun intent(context: Context): Intent = Intent(context, ParticipantCallService::class.java)
    }
}
