/*
 * Runs as a foreground service that adds up each day's time spent in other apps from usage events
 * and opens LockActivity once the total reaches Prefs.dailyLimitMs. Two loops on the main thread
 * share state: the sampler counts usage between its previous run and now, stores the total through
 * Prefs and refreshes the notification, while the guard, during an active lock, pulls LockActivity
 * back whenever another package is in front. The lock flag and buffer end sit in the companion so
 * code outside the service can call triggerLock and onUnlocked. Only onUnlocked clears lockActive;
 * until then the sampler never triggers again.
 */
package com.evbedex.poems

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.time.LocalDate

class UsageMonitorService : Service() {

    companion object {
        private const val TAG = "Poems"
        private const val CHANNEL_ID = "poems_monitor"
        private const val NOTIF_ID = 1
        private const val SAMPLE_MS = 5_000L     // 每 5 秒采样一次累计使用时长
        private const val GUARD_MS = 1_200L      // 每 1.2 秒检查一次前台包

        // ── 全局状态 ──────────────────────────────────────────────────────
        @Volatile var lockActive = false          // 锁屏是否处于活跃状态
        @Volatile var bufferUntil: Long? = null   // 缓冲截止时间戳；null 表示无缓冲
        @Volatile private var lastTriggerTs = 0L  // 上次触发锁屏的时间，用于防抖

        // ── 触发锁屏（带防重入 + 防抖）───────────────────────────────────────
        fun triggerLock(context: Context, force: Boolean = false) {
            // Non-forced calls are dropped while a lock is active or within 1500 ms of the last
            // trigger. Forced calls only need 500 ms, so the guard's 1200 ms cadence always gets
            // through.
            if (lockActive && !force) return
            val now = System.currentTimeMillis()
            if (!force && now - lastTriggerTs < 1500) return
            if (force && now - lastTriggerTs < 500) return
            // Stamped before launching, so a second call arriving meanwhile is filtered by the
            // checks above.
            lastTriggerTs = now
            lockActive = true
            try {
                // NEW_TASK is required when starting an activity from a service context.
                val i = Intent(context, LockActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                }
                context.startActivity(i)
            } catch (e: Exception) {
                Log.e(TAG, "触发霸屏失败", e)
            }
        }

        // ── 解锁后调用：清除锁屏状态并开启缓冲期 ─────────────────────────────
        fun onUnlocked(context: Context) {
            lockActive = false
            // Defaults to 600000 ms (10 minutes). An unlock at time t gives t + 600000, and until
            // then checkUsage does not trigger again.
            val bufMs = context.getSharedPreferences("poems_prefs", Context.MODE_PRIVATE)
                .getLong("unlock_buffer_ms", 600_000L)
            bufferUntil = System.currentTimeMillis() + bufMs
            Log.d(TAG, "已解锁，缓冲至 $bufferUntil")
        }
    }

    /**
     * Both runnables post to the main looper, so they run one after another and lastSampleTime is
     * only touched on that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Start of the next query window. Setting it in onCreate means the first sample covers only
     * the time since the service started.
     */
    private var lastSampleTime = 0L

    // 每 5s 检查 per-app 使用时长，累积后触发锁屏
    private val sampleRunnable = object : Runnable {
        override fun run() {
            try { checkUsage() } catch (e: Exception) { Log.e(TAG, "checkUsage error", e) }
            // Reschedules even after a failure, so the loop stops only when onDestroy removes it.
            handler.postDelayed(this, SAMPLE_MS)
        }
    }

    // 每 1.2s 检查前台包，被绕过时立即拉回
    private val guardRunnable = object : Runnable {
        override fun run() {
            try {
                if (lockActive) {
                    val fg = currentForegroundPackage()
                    // The own package is excluded so LockActivity being in front does not
                    // retrigger the lock. A null result is skipped.
                    if (fg != null && fg != packageName) {
                        // 仅在缓冲期结束后才触发
                        val buf = bufferUntil
                        if (buf == null || System.currentTimeMillis() >= buf) {
                            Log.d(TAG, "锁屏被绕过($fg)，立即拉回")
                            triggerLock(this@UsageMonitorService, force = true)
                        }
                    }
                }
            } catch (e: Exception) { Log.e(TAG, "guard error", e) }
            handler.postDelayed(this, GUARD_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        createChannel()
        lastSampleTime = System.currentTimeMillis()
        // The sampler runs at once, and the guard first runs after 1.2 s.
        handler.post(sampleRunnable)
        handler.postDelayed(guardRunnable, GUARD_MS)
        Log.d(TAG, "服务启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, with text built from the state at that moment.
        startForeground(NOTIF_ID, buildNotification())
        return START_STICKY  // 被杀后系统自动重启
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(sampleRunnable)
        handler.removeCallbacks(guardRunnable)
        super.onDestroy()
    }

    // ── 通知 ─────────────────────────────────────────────────────────────
    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "诗词守护", NotificationManager.IMPORTANCE_LOW).apply {
                description = "诗词守护服务运行中"
            }
        )
    }

    private fun buildNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val text = when {
            // bufferUntil stays non-null after it expires, so once the time passes the text falls
            // back to used time over the limit.
            bufferUntil != null && System.currentTimeMillis() < bufferUntil!! -> {
                val rem = (bufferUntil!! - System.currentTimeMillis()).coerceAtLeast(0)
                "解锁中，剩余 ${formatMs(rem)}"
            }
            else -> "今日已用 ${formatMs(Prefs.usedMs())} / ${formatMs(Prefs.dailyLimitMs)}"
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("诗词守护中")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /**
     * Integer division truncates, e.g. 119999 ms gives 1 minute.
     */
    private fun formatMs(ms: Long) = "${ms / 60_000}分钟"

    // ── 使用时长采样 ─────────────────────────────────────────────────────
    private fun checkUsage() {
        val now = System.currentTimeMillis()

        // 跨天重置
        val today = LocalDate.now().toString()
        // Compares ISO dates. The reset happens before adding, so a window that crosses midnight
        // counts toward the new day.
        if (Prefs.usageDate() != today) {
            Prefs.setUsageDate(today)
            Prefs.setUsedMs(0L)
        }

        val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        // Only events since the last sample are read. A pause whose resume fell earlier has no
        // entry in resumeMap.
        val events = usm.queryEvents(lastSampleTime, now)
        val event = UsageEvents.Event()

        // 按包追踪 ACTIVITY_RESUMED，收到对应 PAUSED 时累计时长
        val resumeMap = HashMap<String, Long>()
        var added = 0L

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // A repeated RESUMED for the same package overwrites the earlier start time.
                    resumeMap[event.packageName] = event.timeStamp
                }
                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    // A pause whose resume came before lastSampleTime counts from the window start.
                    val s = resumeMap.remove(event.packageName) ?: lastSampleTime
                    if (event.packageName != packageName && event.packageName !in Prefs.whiteList) {
                        added += event.timeStamp - s
                    }
                }
            }
        }

        // 处理采样末尾仍在前台的 app（还没收到 PAUSED）
        if (resumeMap.isEmpty()) {
            // 补充：用 currentForegroundPackage 兜底查漏
            val fg = currentForegroundPackage()
            if (fg != null && fg != packageName && fg !in Prefs.whiteList) {
                resumeMap[fg] = lastSampleTime
            }
        }
        // Open sessions count up to now. For example, a resume at now minus 2000 adds 2000 ms.
        for ((pkg, startTs) in resumeMap) {
            if (pkg != packageName && pkg !in Prefs.whiteList) {
                added += now - startTs
            }
        }

        // Advanced before the early return so each span is counted only once.
        lastSampleTime = now
        if (added <= 0L) return

        val total = Prefs.usedMs() + added
        Prefs.setUsedMs(total)
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification())

        // 缓冲期内不重新触发锁屏
        val buf = bufferUntil
        // Blocks a new trigger during the buffer or while a lock is already shown.
        if (buf != null && now < buf) return
        if (lockActive) return

        // Example: with a limit of 3600000, a stored 3598000 plus 5000 added gives 3603000, which
        // triggers the lock.
        if (total >= Prefs.dailyLimitMs) {
            Log.d(TAG, "达到上限，触发锁屏")
            triggerLock(this)
        }
    }

    // ── 查当前前台包（24 小时窗口）───────────────────────────────────────
    private fun currentForegroundPackage(): String? {
        return try {
            val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // The last 24 h are scanned, so an app kept in front for long without new events is found.
            val events = usm.queryEvents(now - 86_400_000L, now)
            val event = UsageEvents.Event()
            var fg: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                when (event.eventType) {
                    // The last RESUMED wins and is cleared only by a later pause of that same
                    // package. The result is the package resumed most recently and not paused
                    // since.
                    UsageEvents.Event.ACTIVITY_RESUMED -> fg = event.packageName
                    UsageEvents.Event.ACTIVITY_PAUSED  -> if (event.packageName == fg) fg = null
                }
            }
            fg
        } catch (e: Exception) {
            Log.e(TAG, "currentForeground error", e)
            // Returning null makes the guard do nothing and the sampler skip its fallback.
            null
        }
    }
}
