/*
 * Checks the main screen under Robolectric. usageAccess() sets the usage-stats app-op mode for
 * this app's uid. That mode decides what the status asks for, whether the monitor service starts
 * and whether the test-lock button opens the lock. Tests change the mode or permissions and then
 * call pause().resume() on the same controller, so the status text is rebuilt from the new state.
 */
package com.evbedex.poems

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before fun setUp() { app = freshApp() }

    /**
     * OPSTR_GET_USAGE_STATS is the op that the usage-access settings page grants; the tests use
     * MODE_DEFAULT, MODE_IGNORED and MODE_ALLOWED.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Both theme ids are read from package info, so the manifest must give the application the app
     * theme and LockActivity the lock theme.
     */
    @Test fun launcherOpensMainActivityWithItsThemeAndLayout() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(R.style.Theme_PoemLock, app.applicationInfo.theme)
        assertEquals("诗词", activity.supportActionBar!!.title)
        assertTrue(activity.findViewById<TextView>(R.id.tvStatus).isShown)
        val lock = app.packageManager.getActivityInfo(ComponentName(app, LockActivity::class.java), 0)
        assertEquals(R.style.Theme_PoemLock_Lock, lock.theme)
    }

    /**
     * Grade 3 with the other book key shows that grade and book label, and the defaults give 2
     * poems and 2 units per unlock. Setup asks for the microphone and notification permissions in
     * one request.
     */
    @Test fun statusAsksForWhatIsMissingAndPermissionsAreRequested() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        Prefs.grade = 3; Prefs.book = "oxford"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        assertTrue(status.text.contains("使用情况访问"))
        assertEquals("当前年级：三年级 ｜ 教材：沪教牛津\n每次解锁：2 首诗 + 2 个英语单元\n累计解锁：0 次",
            activity.findViewById<TextView>(R.id.tvUsage).text.toString())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Writing the accessibility service component, as package/class, into this secure setting
        // marks it enabled, so the status stops asking for it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.evbedex.poems/com.evbedex.poems.PoemLockAccessibilityService")
        controller.pause().resume()
        assertTrue(status.text.contains("麦克风"))   // the microphone is still missing

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With nothing missing, the end of the status shows the 25 minutes used against the
        // default 60-minute limit.
        Prefs.setUsedMs(25 * 60_000L)
        controller.pause().resume()
        assertTrue(status.text.endsWith("今日已用 25 分钟 / 上限 60 分钟"))
    }

    @Test fun resumeWithUsageAccessStartsTheMonitorService() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(UsageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // This flag in poems_prefs is what the boot receiver checks in ServicesTest before
        // starting the monitor.
        assertTrue(app.getSharedPreferences("poems_prefs", Context.MODE_PRIVATE).getBoolean("service_started", false))
    }

    @Test fun withoutUsageAccessNoServiceStarts() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun settingsButtonOpensSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Without usage access the button toasts and opens the usage-access settings page, and the
     * lock flag stays false; with access it sets the flag and starts LockActivity.
     */
    @Test fun testLockOpensTheLockOnlyWithUsageAccess() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.btnTestLock)
        button.performClick()
        assertEquals("请先授予「使用情况访问」权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(!UsageMonitorService.lockActive)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        button.performClick()
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(UsageMonitorService.lockActive)
    }
}
