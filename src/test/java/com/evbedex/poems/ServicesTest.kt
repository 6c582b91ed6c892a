/*
 * Exercises the usage monitor, the accessibility guard and the boot receiver through Robolectric
 * shadows. event() plants usage events in the shadow UsageStatsManager, and startMonitor() creates
 * and starts UsageMonitorService. runFor() advances the main looper so the service's scheduled
 * work runs. lockOpened() consumes the next started activity, so each call sees only the starts
 * since the previous call. Usage shows up in Prefs and in the notification with id 1.
 */
package com.evbedex.poems

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private lateinit var app: Application

    @Before fun setUp() { app = freshApp() }

    private fun event(pkg: String, type: Int, at: Long = System.currentTimeMillis()) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, at, type)
    /**
     * startCommand(0, 1) passes no flags and start id 1.
     */
    private fun startMonitor() = Robolectric.buildService(UsageMonitorService::class.java).create().startCommand(0, 1).get()
    /** Lets the main looper run for the given time; the wall clock moves on a little too. */
    private fun runFor(ms: Long) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
    private fun lockOpened() = shadowOf(app).nextStartedActivity?.component?.className == LockActivity::class.java.name
    /**
     * "android.text" is the key behind Notification.EXTRA_TEXT, the notification's body text.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getCharSequence("android.text").toString()

    /**
     * Usage starts 10 ms under the limit, which is 59.99 minutes and shows as 59 because minutes
     * round down. One game event and five seconds of looper time push usage to the limit, so the
     * text reads 60 of 60 and the lock starts with its flag set.
     */
    @Test fun usageOfOtherAppsReachesTheLimitAndLocks() {
        Prefs.setUsageDate(LocalDate.now().toString())
        Prefs.setUsedMs(Prefs.dailyLimitMs - 10)
        val service = startMonitor()
        assertEquals("今日已用 59分钟 / 60分钟",
            shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())
        event("com.example.game", UsageEvents.Event.ACTIVITY_RESUMED)
        runFor(5_000)
        assertTrue(Prefs.usedMs() >= Prefs.dailyLimitMs)
        assertEquals("今日已用 60分钟 / 60分钟", notificationText())
        assertTrue(lockOpened())
        assertTrue(UsageMonitorService.lockActive)
    }

    /**
     * The resume event lies three minutes before the service starts, yet usage grows, so the
     * service counts an app that came to the front before it started.
     */
    @Test fun anAppInFrontForMinutesWithoutNewEventsIsStillCounted() {
        Prefs.setUsageDate(LocalDate.now().toString())
        event("com.example.game", UsageEvents.Event.ACTIVITY_RESUMED, System.currentTimeMillis() - 3 * 60_000L)
        startMonitor()
        runFor(5_000)
        assertTrue(Prefs.usedMs() > 0L)
    }

    /**
     * Events from this package and from a whitelisted package leave today's usage at zero.
     */
    @Test fun ownAppAndWhitelistedAppsAreNotCounted() {
        Prefs.setUsageDate(LocalDate.now().toString())
        Prefs.whiteList = mutableSetOf("com.android.phone")
        startMonitor()
        event(app.packageName, UsageEvents.Event.ACTIVITY_RESUMED)
        event("com.android.phone", UsageEvents.Event.ACTIVITY_RESUMED)
        runFor(5_000)
        assertEquals(0L, Prefs.usedMs())
    }

    /**
     * A stored date in the past resets the day's usage when the service starts, even from twice
     * the limit, and no lock opens.
     */
    @Test fun aNewDayStartsFromZero() {
        Prefs.setUsageDate("2000-01-01")
        Prefs.setUsedMs(Prefs.dailyLimitMs * 2)
        startMonitor()
        assertEquals(LocalDate.now().toString(), Prefs.usageDate())
        assertEquals(0L, Prefs.usedMs())
        assertFalse(lockOpened())
    }

    /**
     * Usage is at the limit but a buffer ends ten minutes ahead, so usage keeps growing while the
     * lock stays shut; the time left, just under ten minutes, shows as 9 after rounding down.
     */
    @Test fun theBufferHoldsTheLockBack() {
        Prefs.setUsageDate(LocalDate.now().toString())
        Prefs.setUsedMs(Prefs.dailyLimitMs)
        UsageMonitorService.bufferUntil = System.currentTimeMillis() + 10 * 60_000L
        startMonitor()
        event("com.example.game", UsageEvents.Event.ACTIVITY_RESUMED)
        runFor(5_000)
        assertTrue(Prefs.usedMs() > Prefs.dailyLimitMs)
        assertTrue(notificationText().startsWith("解锁中，剩余 9分钟"))
        assertFalse(lockOpened())
    }

    @Test fun guardPullsTheLockBackWhenAnotherAppIsInFront() {
        Prefs.setUsageDate(LocalDate.now().toString())
        // A 480-minute limit keeps usage from locking, so any lock started here comes from the
        // guard.
        Prefs.dailyLimitMs = 480 * 60_000L
        startMonitor()
        UsageMonitorService.lockActive = true
        event(app.packageName, UsageEvents.Event.ACTIVITY_RESUMED)
        // With the flag set, this app in front starts nothing; a foreign app's event makes the
        // guard start LockActivity within 1.2 s of looper time.
        runFor(1_200)
        assertFalse(lockOpened())
        event("com.example.game", UsageEvents.Event.ACTIVITY_RESUMED)
        runFor(1_200)
        assertTrue(lockOpened())
    }

    /**
     * The first call starts the lock and sets the flag, and the next calls start nothing. The
     * last-trigger time that freshApp() clears makes the first call go through, and the sleep
     * moves the real clock past the forced gap.
     */
    @Test fun triggerLockIsDebouncedUnlessForced() {
        UsageMonitorService.triggerLock(app)
        assertTrue(lockOpened())
        UsageMonitorService.triggerLock(app)
        UsageMonitorService.lockActive = false
        UsageMonitorService.triggerLock(app)
        assertFalse(lockOpened())           // 1.5 s not passed
        UsageMonitorService.triggerLock(app, true)
        assertFalse(lockOpened())           // 0.5 s not passed either
        Thread.sleep(510)
        UsageMonitorService.triggerLock(app, true)
        assertTrue(lockOpened())
    }

    @Test fun accessibilityServiceBringsTheLockBackAndSwallowsKeys() {
        val service = Robolectric.setupService(PoemLockAccessibilityService::class.java)
        // Sends a synthetic event with the given package, class and type straight to the service.
        fun window(pkg: String, cls: String = "$pkg.MainActivity", type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) =
            service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg; className = cls })
        // onKeyEvent is protected: Android calls it through the service's binder
        val onKey = PoemLockAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        // The result tells whether the service consumed the key.
        fun swallows(code: Int) = onKey.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, code)) as Boolean
        window("com.example.game")
        assertFalse(lockOpened())           // not locked
        assertFalse(swallows(KeyEvent.KEYCODE_HOME))

        // While locked, none of these starts the lock: this app's own settings screen, a foreign
        // class that only shares the name LockActivity, the system UI, an input method, or a click
        // rather than a window change. HOME and app switch are swallowed while volume passes, and
        // a windows-changed event from the game brings the lock back.
        UsageMonitorService.lockActive = true
        window(app.packageName, "com.evbedex.poems.SettingsActivity")
        window("com.example.game", "com.example.game.LockActivity")
        window("com.android.systemui", "android.widget.FrameLayout")
        window("com.sohu.inputmethod.sogou")
        window("com.example.game", type = AccessibilityEvent.TYPE_VIEW_CLICKED)
        assertFalse(lockOpened())
        assertTrue(swallows(KeyEvent.KEYCODE_HOME))
        assertTrue(swallows(KeyEvent.KEYCODE_APP_SWITCH))
        assertFalse(swallows(KeyEvent.KEYCODE_VOLUME_UP))
        window("com.example.game", type = AccessibilityEvent.TYPE_WINDOWS_CHANGED)
        assertTrue(lockOpened())
    }

    /**
     * Reads the manifest entry with its meta-data, then reads the description reference and the
     * key-filtering flag from the XML config.
     */
    @Test fun accessibilityServiceIsRegisteredWithItsConfig() {
        val info = app.packageManager.getServiceInfo(
            ComponentName(app, PoemLockAccessibilityService::class.java), PackageManager.GET_META_DATA)
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission)
        assertEquals("诗词锁屏守护", info.loadLabel(app.packageManager).toString())
        assertEquals(R.xml.accessibility_service_config, info.metaData.getInt(AccessibilityService.SERVICE_META_DATA))
        val xml = app.resources.getXml(R.xml.accessibility_service_config)
        // The parser starts before the document, so it is advanced until the accessibility-service
        // start tag is current.
        while (xml.name != "accessibility-service") xml.next()
        val ns = "http://schemas.android.com/apk/res/android"
        assertEquals(R.string.accessibility_desc, xml.getAttributeResourceValue(ns, "description", 0))
        assertTrue(xml.getAttributeBooleanValue(ns, "canRequestFilterKeyEvents", false))
    }

    /**
     * The receiver starts the monitor on boot only once service_started is saved as true; idle()
     * lets the broadcast reach the receiver.
     */
    @Test fun bootStartsTheServiceOnlyWhenItWasStartedBefore() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        app.getSharedPreferences("poems_prefs", Context.MODE_PRIVATE).edit().putBoolean("service_started", true).apply()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UsageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
