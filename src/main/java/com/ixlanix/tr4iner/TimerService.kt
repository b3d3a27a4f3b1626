/*
 * Runs a countdown as a foreground service. Each start command reads a Messenger, a duration in
 * seconds and notification text from the Intent. It replaces any running timer with a
 * MessengerCountDownTimer that reports back through that Messenger, then posts a foreground
 * notification. The companion check scans running services by class name so callers can tell
 * whether the service is up. Destroying the service cancels the timer so no ticks arrive after it
 * stops.
 */
package com.ixlanix.tr4iner

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Messenger
import androidx.core.app.NotificationCompat

class TimerService: Service() {

    private var timer: CountDownTimer? = null

    companion object {
        fun isServiceRunning(context: Context):Boolean{
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE places no practical limit on how many entries are returned.
            for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Integer.MAX_VALUE)){
                if (TimerService::class.java.name == service.service.className){
                    return true
                }
            }
            return false
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val messenger: Messenger? = intent.getParcelableExtra("messenger")
        val timeExtra: Int = intent.getIntExtra("timeExtra", 0)
        var content: String? = intent.getStringExtra("content")
        var title: String? = intent.getStringExtra("title")
        val NOTIFICATION_ID: Int = 1001
        // Only an empty string is replaced with a default, and a missing extra stays null.
        if (content == ""){
            content = "Temporizador"
        }
        if (title == ""){
            title = "Rutina"
        }
        // Cancelling first means a repeated start command restarts the countdown instead of
        // running two timers side by side.
        timer?.cancel()
        // Seconds are converted to milliseconds in Int before widening, so 90 becomes 90000 ms,
        // and a missing extra gives 0.
        timer = MessengerCountDownTimer(messenger, (timeExtra * 1000).toLong())
        timer?.start()

        val notification: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID: String = "Service"
            val channel: NotificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Service",
                NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            val notificationBuilder: Notification.Builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            notificationBuilder
                .setContentText(content)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.playstore_icon)
            notification = notificationBuilder.build()
        } else {
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            notificationBuilder.setContentText(content)
                .setSmallIcon(R.drawable.playstore_icon)
            notification = notificationBuilder.build()
        }
        startForeground(NOTIFICATION_ID, notification)
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

}
