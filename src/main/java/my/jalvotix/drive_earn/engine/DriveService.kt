package my.jalvotix.drive_earn.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import my.jalvotix.drive_earn.R

/**
 * Keeps a drive going with the screen off: a foreground service of type location for as long as
 * [DriveHub] runs. It ends itself when the drive ends.
 */
class DriveService : Service() {
    companion object {
        private const val CHANNEL = "drive"
        private const val NOTIFICATION_ID = 4201

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DriveService::class.java))
        }
    }

    private val ended = object : DriveHub.Listener {
        override fun onEnd() {
            // A new start while running also ends the old run; the service goes only with the last.
            if (DriveHub.mode == DriveHub.Mode.NONE) stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        DriveHub.add(ended)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = applicationInfo.loadLabel(packageManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
        )
        // Started after the drive already ended: nothing to keep alive.
        if (DriveHub.mode == DriveHub.Mode.NONE) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        DriveHub.remove(ended)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
