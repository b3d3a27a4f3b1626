/*
 * Checks TimerService through the shared helpers: its per-second countdown messages, the
 * notification contents and their fallbacks, that messages stop after destroy, and how
 * isServiceRunning reads the ActivityManager. Each message is recorded as an (arg1, arg2) pair in
 * messages.
 */
package com.ixlanix.tr4iner

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerServiceTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val messages = mutableListOf<Pair<Int, Int>>()

    private fun start(seconds: Int, title: String, content: String) = Robolectric.buildService(
        TimerService::class.java, intent(seconds, title, content) { messages += it.arg1 to it.arg2 }
    ).create().startCommand(0, 1)

    @Test
    fun countdownTicksEachSecondThenFinishes() {
        start(3, "Legs", "Squats")
        idle(10)
        // A 3-second run yields arg1 1 with 3, 2 and 1 remaining, then arg1 2 with 0. Idling 10
        // seconds leaves room for any extra message to show up.
        assertEquals(listOf(1 to 3, 1 to 2, 1 to 1, 2 to 0), messages)
    }

    @Test
    fun notificationShowsExtrasOrDefaults() {
        // An empty title must fall back to "Rutina".
        val service = shadowOf(start(1, "", "Squats").get())
        val notification = service.lastForegroundNotification
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("playstore_icon", context.resources.getResourceEntryName(notification.smallIcon.resId))
        assertEquals("Rutina", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Squats", notification.extras.getString(Notification.EXTRA_TEXT))
        // An empty content must fall back to "Temporizador".
        val defaulted = shadowOf(start(1, "Legs", "").get()).lastForegroundNotification
        assertEquals("Temporizador", defaulted.extras.getString(Notification.EXTRA_TEXT))
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel("Service")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }

    @Test
    fun destroyStopsMessages() {
        val controller = start(5, "Legs", "Squats")
        idle(1)
        // A second start command, with startId 2, means the check also covers a service that was
        // started twice.
        controller.startCommand(0, 2)
        controller.destroy()
        // The count is taken after destroy, so ten more idle seconds must add nothing to it.
        val sent = messages.size
        idle(10)
        assertEquals(sent, messages.size)
    }

    @Test
    fun runningOnlyWhenListed() {
        // Only another class is listed, so the service must read as not running.
        listRunning("com.example.Other")
        assertFalse(TimerService.isServiceRunning(context))
        listRunning("com.example.Other", TimerService::class.java.name)
        assertTrue(TimerService.isServiceRunning(context))
    }
}
