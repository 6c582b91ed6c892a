/*
 * While UsageMonitorService.lockActive is true, watches window changes and calls triggerLock when
 * another package's window comes forward. It also swallows Home, Menu and app-switch key presses.
 * Events from this app, from classes whose name contains LockActivity, with no package, or from
 * system UI and the listed input-method packages are ignored.
 */
package com.evbedex.poems

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍服务：锁屏期间拦截 Home / 菜单 / 最近任务键，监测到"从诗词跳走"就重新弹回锁屏。
 *
 * 判断规则：只要前台不是诗词自身（也不是系统界面或输入法），就认为孩子试图切走，立刻重新弹起锁屏。
 * 类名含 LockActivity 的窗口不触发，避免误判。
 */
class PoemLockAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (!UsageMonitorService.lockActive) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED) return

        val cls = event.className?.toString() ?: ""
        val pkg = event.packageName?.toString() ?: ""

        // 自己的锁屏类名不触发
        if (cls.contains("LockActivity")) return
        if (pkg == packageName) return
        if (pkg.isEmpty()) return

        // 排除系统界面与输入法
        val noise = listOf(
            "com.android.systemui",
            "com.baidu.input", "com.sohu.inputmethod", "com.iflytek.inputmethod",
            "com.google.android.inputmethod", "com.tencent.qqpinyin", "com.miui.input",
            "com.samsung.android.honeyboard"
        )
        // Matching is by package prefix, so any package starting with a listed name is skipped.
        if (noise.any { pkg.startsWith(it) }) return

        // 孩子从诗词切走了 → 拉回锁屏
        Log.d(TAG, "检测到切走($pkg/$cls)，拉回霸屏")
        UsageMonitorService.triggerLock(this, true)
    }

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        event ?: return false
        if (!UsageMonitorService.lockActive) return false
        val code = event.keyCode
        // Returning true consumes the key. Other keys, and every key while no lock is active, pass
        // through.
        return code == KeyEvent.KEYCODE_HOME || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_APP_SWITCH
    }

    companion object { private const val TAG = "PoemsAcc" }
}
