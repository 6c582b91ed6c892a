/*
 * Resets UsageMonitorService's static lock flag, buffer end and last-trigger time, the last
 * through reflection on its static field, then binds Prefs to this test's Application and returns
 * it.
 */
package com.evbedex.poems

import android.app.Application
import org.robolectric.RuntimeEnvironment

/**
 * Puts the app back in its first state before each test: UsageMonitorService's lock state lives in
 * statics, which outlive one test, and Prefs still points at the previous test's preferences.
 */
fun freshApp(): Application {
    UsageMonitorService.lockActive = false
    UsageMonitorService.bufferUntil = null
    UsageMonitorService::class.java.getDeclaredField("lastTriggerTs").apply { isAccessible = true }.setLong(null, 0L)
    return RuntimeEnvironment.getApplication().also { Prefs.init(it) }
}
