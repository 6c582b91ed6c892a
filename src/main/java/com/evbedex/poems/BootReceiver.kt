/*
 * Starts UsageMonitorService as a foreground service on any broadcast it receives, but only when
 * the service_started flag in poems_prefs is set.
 */
package com.evbedex.poems

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机自启：若之前已开启过服务，则在开机完成后自动拉起前台服务（保活）。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Prefs.init(context)
        val sp = context.getSharedPreferences("poems_prefs", Context.MODE_PRIVATE)
        if (sp.getBoolean("service_started", false)) {
            val svc = Intent(context, UsageMonitorService::class.java)
            // Any exception from starting the service is swallowed, so the receiver just ends.
            try { context.startForegroundService(svc) } catch (_: Exception) {}
        }
    }
}
