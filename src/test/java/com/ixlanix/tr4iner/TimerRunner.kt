/*
 * Runs TimerService under Robolectric the way a host app would, with the seconds, title and
 * content taken from system properties. It prints each message the service sends, the foreground
 * notification it posts, and whether the service counts as running before, during and after the
 * countdown. The top-level helpers are shared with TimerServiceTest. The service is marked running
 * by hand after it starts and cleared after destroy, because isServiceRunning reads only the
 * ActivityManager's list.
 */
package com.ixlanix.tr4iner

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Read on every access, so each Robolectric test gets its own application.
 */
val context: Context get() = RuntimeEnvironment.getApplication()

/** The Intent that the app's screens give TimerService; each message that it sends goes to [handle]. */
fun intent(seconds: Int, title: String?, content: String?, handle: (Message) -> Unit): Intent =
    Intent(context, TimerService::class.java)
        .putExtra("messenger", Messenger(Handler(Looper.getMainLooper()) { handle(it); true }))
        .putExtra("timeExtra", seconds)
        .putExtra("title", title)
        .putExtra("content", content)

/** Lists these class names as the ActivityManager's running services, as Android does. */
fun listRunning(vararg names: String) = shadowOf(context.getSystemService(ActivityManager::class.java))
    .setServices(names.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, it) } })

/**
 * Moves the main looper's clock ahead and runs every message that falls due within that span, so
 * countdowns advance without real waiting.
 */
fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Does the host's part for TimerService: starts it with the app's extras and prints what it sends.
 * mvn test -Dtest=TimerRunner -Dseconds=N -Dtitle=... -Dcontent=... [-DstopAfter=K]
 */
@RunWith(RobolectricTestRunner::class)
class TimerRunner {

    // The result reflects only what listRunning last set, not the controller's state.
    private fun running() = println("running ${TimerService.isServiceRunning(context)}")

    @Test
    fun start() {
        // Defaults to 3; a non-numeric value makes toInt throw NumberFormatException.
        val seconds = System.getProperty("seconds", "3").toInt()
        val intent = intent(seconds, System.getProperty("title"), System.getProperty("content")) {
            println("message arg1=${it.arg1} arg2=${it.arg2}")
        }
        running()
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        val controller = Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1)
        listRunning(TimerService::class.java.name)
        val service = shadowOf(controller.get())
        val extras = service.lastForegroundNotification.extras
        println("notification ${service.lastForegroundNotificationId} title=${extras.getString(Notification.EXTRA_TITLE)} text=${extras.getString(Notification.EXTRA_TEXT)}")
        running()
        // stopAfter defaults to the countdown length; for example, seconds=5 with stopAfter=2
        // destroys the service partway through.
        idle(System.getProperty("stopAfter", "$seconds").toLong())
        controller.destroy()
        listRunning()
        println("stopped")
        // Idles one more second after destroy, so any message still queued would print before the
        // final running line.
        idle(1)
        running()
    }
}
