/*
 * Checks the password-gated settings screen. open() builds the activity, types a password and taps
 * unlock, and its default, 1234, is the password that works on a fresh app. click(), text() and
 * type() act on the activity from the latest open(). The assertions read Prefs back to see what
 * each button stored.
 */
package com.evbedex.poems

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var activity: SettingsActivity

    @Before fun setUp() { freshApp() }

    private fun open(password: String = "1234"): SettingsActivity {
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        click(R.id.btnUnlock)
        return activity
    }
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)

    /**
     * A wrong password toasts, keeps the content hidden, and back does not leave. The right one
     * hides the password field and shows the content with the 60-minute limit and the 10-minute
     * buffer, and back then finishes.
     */
    @Test fun passwordGateHoldsUntilTheRightPassword() {
        open("0000")
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contentLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvLockHint).visibility)
        click(R.id.btnBack)
        assertFalse(activity.isFinishing)

        type(R.id.etPassword, "1234"); click(R.id.btnUnlock)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etPassword).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentLayout).visibility)
        assertEquals("60", text(R.id.etLimit))
        assertEquals("10", text(R.id.etBuffer))
        click(R.id.btnBack)
        assertTrue(activity.isFinishing)
    }

    /**
     * A limit of 30 is stored as 30 * 60000 ms. A buffer of 181 is rejected and the 10-minute
     * value stays. Five poems are stored, while "x" is no number and the unit count stays 2.
     * Saving finishes the activity.
     */
    @Test fun saveStoresValidValuesInMsAndKeepsTheOldOnBadInput() {
        open()
        type(R.id.etLimit, "30"); type(R.id.etBuffer, "181"); type(R.id.etPoemCount, "5"); type(R.id.etUnitCount, "x")
        click(R.id.btnSave)
        assertEquals(30 * 60_000L, Prefs.dailyLimitMs)
        assertEquals(10 * 60_000L, Prefs.unlockBufferMs)
        assertEquals(5, Prefs.poemCount)
        assertEquals(2, Prefs.unitCount)
        assertTrue(activity.isFinishing)
    }

    /**
     * Grade down from 1 wraps to 6 and up from 6 wraps to 1, and a grade change zeroes both
     * indexes. A book switch zeroes only the unit index and changes the unit total, 6 for one book
     * and 7 for the other.
     */
    @Test fun gradeWrapsBothWaysAndBookSwitchResetsOnlyTheUnitIndex() {
        Prefs.poemIdx = 3; Prefs.unitIdx = 2
        open()
        assertEquals("一年级", text(R.id.tvGrade))
        assertTrue(text(R.id.tvProgress).startsWith("古诗进度 3 / 9（下一首：静夜思）\n英语进度 2 / 6（下一单元：Unit 2）"))
        click(R.id.btnGradeDown)
        assertEquals(6, Prefs.grade)
        assertEquals("六年级", text(R.id.tvGrade))
        assertEquals(0, Prefs.poemIdx); assertEquals(0, Prefs.unitIdx)
        click(R.id.btnGradeUp)
        assertEquals(1, Prefs.grade)

        Prefs.poemIdx = 4; Prefs.unitIdx = 1
        click(R.id.btnBookSwitch)
        assertEquals("oxford", Prefs.book)
        assertEquals("沪教牛津（点击切换）", text(R.id.btnBookSwitch))
        assertEquals(4, Prefs.poemIdx); assertEquals(0, Prefs.unitIdx)
        assertTrue(text(R.id.tvProgress).contains("英语进度 0 / 7（下一单元：Unit 1）"))
        click(R.id.btnBookSwitch)
        assertEquals("pep", Prefs.book)
    }

    /**
     * The old password must match and the new one needs at least four characters. On either
     * failure the stored password is unchanged, and on success both fields are cleared.
     */
    @Test fun passwordChangeNeedsTheOldOneAndFourCharacters() {
        open()
        type(R.id.etOldPwd, "9999"); type(R.id.etNewPwd, "abcd"); click(R.id.btnChangePwd)
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast())
        type(R.id.etOldPwd, "1234"); type(R.id.etNewPwd, "abc"); click(R.id.btnChangePwd)
        assertEquals("新密码至少 4 位", ShadowToast.getTextOfLatestToast())
        assertEquals("1234", Prefs.password)
        type(R.id.etNewPwd, "abcd"); click(R.id.btnChangePwd)
        assertEquals("abcd", Prefs.password)
        assertEquals("", text(R.id.etOldPwd)); assertEquals("", text(R.id.etNewPwd))
    }

    /**
     * Reset zeroes both indexes and today's usage, and the progress text shows 0 minutes against
     * the 60-minute limit.
     */
    @Test fun resetClearsBothIndexesAndTodaysTime() {
        Prefs.poemIdx = 5; Prefs.unitIdx = 3; Prefs.setUsedMs(42 * 60_000L)
        open()
        click(R.id.btnReset)
        assertEquals(0, Prefs.poemIdx); assertEquals(0, Prefs.unitIdx); assertEquals(0L, Prefs.usedMs())
        assertTrue(text(R.id.tvProgress).endsWith("今日已用 0 分钟 / 上限 60 分钟"))
    }

    /**
     * Blank input adds nothing, and input with spaces is trimmed before it is stored, then the
     * field is cleared. An empty list shows a placeholder, and tapping an entry removes that
     * package.
     */
    @Test fun whitelistAddsAndRemovesPackages() {
        open()
        val list = activity.findViewById<LinearLayout>(R.id.whiteListLayout)
        assertEquals("（未设置，电话/短信/学习类APP建议加入）", (list.getChildAt(0) as TextView).text.toString())
        type(R.id.etWhitelistPkg, "  "); click(R.id.btnAddWhitelist)
        assertTrue(Prefs.whiteList.isEmpty())
        type(R.id.etWhitelistPkg, " com.android.phone "); click(R.id.btnAddWhitelist)
        assertEquals(setOf("com.android.phone"), Prefs.whiteList)
        assertEquals("", text(R.id.etWhitelistPkg))
        assertEquals("✕ com.android.phone（点击移除）", (list.getChildAt(0) as TextView).text.toString())
        list.getChildAt(0).performClick()
        assertTrue(Prefs.whiteList.isEmpty())
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("（未设置"))
    }

    /**
     * The second open() builds a new screen that lists the two added records, newest first.
     */
    @Test fun historyListsRecordsNewestFirst() {
        open()
        assertEquals("（暂无解锁记录）", text(R.id.tvHistory))
        Prefs.addUnlockRecord("咏鹅"); Prefs.addUnlockRecord("春晓 ｜ Unit 1")
        open()
        val lines = text(R.id.tvHistory).split("\n")
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith("|春晓 ｜ Unit 1")); assertTrue(lines[1].endsWith("|咏鹅"))
    }
}
