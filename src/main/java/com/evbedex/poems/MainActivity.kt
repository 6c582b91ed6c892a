/*
 * Shows the parent which permissions are still missing, and starts the monitoring foreground
 * service once usage access is granted. onCreate wires up the settings and test-lock buttons. It
 * also asks for the microphone permission and, on Android 13 and later, the notification
 * permission. onResume re-reads Prefs, redraws both status texts and calls ensureService whenever
 * hasUsageAccess is true. ensureService writes the service_started flag in poems_prefs, which
 * BootReceiver reads to restart the service.
 */
package com.evbedex.poems

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 家长端主页：显示服务状态与引导授权。
 * 流程：① 授权"使用情况访问" → ② 授权"无障碍"（可选）→ ③ 启动前台监控服务。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Request code used for the single batch of base permissions requested in
     * requestBasePermissions.
     */
    private val reqVoice = 1001
    private val reqNotif = 1002

    private lateinit var tvStatus: TextView
    private lateinit var tvUsage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs.init runs before any Prefs value is read here or in refreshStatus.
        Prefs.init(this)
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)
        tvUsage = findViewById(R.id.tvUsage)

        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnTestLock).setOnClickListener {
            // 测试：立即触发一次锁屏
            if (!hasUsageAccess()) {
                Toast.makeText(this, "请先授予「使用情况访问」权限", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                return@setOnClickListener
            }
            UsageMonitorService.triggerLock(this, true)
        }

        requestBasePermissions()
    }

    private fun requestBasePermissions() {
        val perms = mutableListOf<String>()
        // Only permissions not yet granted are collected, so nothing is requested when all of them
        // are already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        if (perms.isNotEmpty()) ActivityCompat.requestPermissions(this, perms.toTypedArray(), reqVoice)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs again when the user comes back from a settings screen. Status is therefore
        // recomputed, and the service starts as soon as usage access appears. ensureService may
        // run on every resume.
        Prefs.init(this)
        refreshStatus()
        if (hasUsageAccess()) ensureService()
    }

    private fun ensureService() {
        val svc = Intent(this, UsageMonitorService::class.java)
        startForegroundService(svc)
        // Same file and key that BootReceiver checks, so a reboot restarts the service only after
        // it has been started here once.
        getSharedPreferences("poems_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("service_started", true).apply()
    }

    /**
     * Only the first missing item is shown. Minutes come from integer division of milliseconds, so
     * 150000 ms shows as 2.
     */
    private fun refreshStatus() {
        val needUsage = !hasUsageAccess()
        val needAcc = !isAccessibilityEnabled()
        val needVoice = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

        // Usage access outranks the rest, then the accessibility service, then the microphone.
        tvStatus.text = when {
            needUsage -> "⚠️ 还差最后一步：请允许「使用情况访问」\n（设置 → 特殊权限 → 使用情况访问 → 诗词 → 允许）"
            needAcc -> "⚠️ 请开启「无障碍服务」以加强防退出\n（不开启也能锁屏，开了孩子更不容易绕过）"
            needVoice -> "⚠️ 请允许「麦克风」权限\n（孩子要靠朗读解锁）"
            else -> "✅ 已就绪，到点自动锁屏\n" +
                "今日已用 ${Prefs.usedMs() / 60_000} 分钟 / 上限 ${Prefs.dailyLimitMs / 60_000} 分钟"
        }
        // Any book value other than "pep" gets the second textbook label.
        tvUsage.text = "当前年级：${Repo.gradeCn(Prefs.grade)}年级 ｜ 教材：${if (Prefs.book == "pep") "人教PEP" else "沪教牛津"}" +
            "\n每次解锁：${Prefs.poemCount} 首诗 + ${Prefs.unitCount} 个英语单元" +
            "\n累计解锁：${Prefs.unlockCount} 次"
    }

    private fun hasUsageAccess(): Boolean {
        val ao = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From API 29 unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow. Both check
            // this app's own uid and package name.
            ao.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        else
            @Suppress("DEPRECATION") ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or any other mode is treated as no
        // access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun isAccessibilityEnabled(): Boolean {
        val expect = ComponentName(this, PoemLockAccessibilityService::class.java)
        // The secure setting holds enabled services as colon-separated flattened component names;
        // a null setting means none are enabled.
        val setting = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return setting.split(':').any { ComponentName.unflattenFromString(it) == expect }
    }
}
