/*
 * Drives the lock screen under Robolectric with a fake recognizer. setUp grants the microphone and
 * registers a recognition service, so recognition counts as available. open() builds the activity
 * and keeps it in the field that every helper reads. say() clicks speak and feeds results to the
 * newest recognizer. Tests set Prefs before open(), so the first screen reflects them, and then
 * assert the shown texts, toasts, speech calls and stored indexes.
 */
package com.evbedex.poems

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private lateinit var app: Application
    private lateinit var activity: LockActivity

    @Before fun setUp() {
        app = freshApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A speech recognition service on the device, as SpeechRecognizer.isRecognitionAvailable looks it up
        val svc = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(svc)
        // addServiceIfNotPresent gives the service no intent filter; the filter on the recognition
        // interface action is what the availability lookup matches.
        shadowOf(app.packageManager).addIntentFilterForService(svc, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * also() stores the built activity before the controller is returned, so the helpers and
     * assertions read the current screen; a second open() replaces it.
     */
    private fun open() = Robolectric.buildActivity(LockActivity::class.java).setup().also { activity = it.get() }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The shadow of the most recently created SpeechRecognizer, so the results go to whichever one
     * the activity made last.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun say(heard: String) {
        activity.findViewById<Button>(R.id.btnSpeak).performClick()
        // Only the second candidate is the intended reading, so a hit shows that the activity
        // looks beyond the first recognition result.
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("嗯", heard))
        })
    }
    /** Reads the current item aloud just as it is shown. */
    private fun sayShown() = say(text(R.id.tvLine).removePrefix("请读出："))

    /**
     * With grade 5 and poem index 1, the first task is item 1 of 4 and reading 1 of 5 (the title
     * plus four lines). The total is 18 readings with the default counts. Five readings finish the
     * first poem and wrap to the start of the pool. Five more reach the English unit.
     */
    @Test fun tasksStartAtTheStoredIndexesAndWrapRoundTheGradePool() {
        Prefs.grade = 5; Prefs.poemIdx = 1; Prefs.unitIdx = 1; Prefs.book = "oxford"
        open()
        assertEquals("第1首 · 六年级6上册", text(R.id.tvPoemTitle))
        assertEquals("请读出：春日（宋·朱熹）", text(R.id.tvLine))
        assertEquals("先读诗名，再一句一句读", text(R.id.tvHint))
        assertEquals("第 1/4 项 ｜ 1/5 ｜ 总进度 0/18", text(R.id.tvProgress))
        val lines = activity.findViewById<LinearLayout>(R.id.layoutLines)
        assertEquals(4, lines.childCount)
        assertEquals("胜日寻芳泗水滨，", (lines.getChildAt(0) as TextView).text.toString())
        repeat(5) { sayShown() }
        assertEquals("第2首 · 五年级5上册", text(R.id.tvPoemTitle))      // wrapped round to the pool's start
        assertEquals("请读出：示儿（宋·陆游）", text(R.id.tvLine))
        // After 5 of the 18 readings the bar stands at 5 * 100 / 18 = 27, rounded down.
        assertEquals(27, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        repeat(5) { sayShown() }
        assertEquals("英语 · 六年级6上册", text(R.id.tvPoemTitle))
        assertEquals("请读出：Unit 1 · Growing up", text(R.id.tvLine))
        assertEquals("1. grow   成长", (lines.getChildAt(0) as TextView).text.toString())
    }

    /**
     * Five misses in all (one, then four) bring the demo hint, and the line stays on the first
     * verse throughout; the recognizer error between them shows a toast but leaves the hint
     * unchanged.
     */
    @Test fun readingMovesOnOnAHitAndCountsMisses() {
        open()
        val speak = activity.findViewById<Button>(R.id.btnSpeak)
        speak.performClick()
        // A poem item listens in Chinese, and the speak button is disabled while that listening is
        // open.
        assertEquals("zh-CN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertFalse(speak.isEnabled)
        say("咏鹅")
        assertEquals("✅ 读得不错！", ShadowToast.getTextOfLatestToast())
        assertEquals("鹅，鹅，鹅，", text(R.id.tvLine))
        say("白毛浮绿水")
        // The heard text shares no characters with the expected line, so the score is 0%; a miss
        // keeps the line and the try count appears on the button.
        assertEquals("❌ 相似度 0%，再读一次", ShadowToast.getTextOfLatestToast())
        assertEquals("🎤 再读一次（已试 1 次）", speak.text.toString())
        speak.performClick()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("没听清，再读一次", ShadowToast.getTextOfLatestToast())
        assertEquals("对着手机大声读，读完自动进入下一句", text(R.id.tvHint))
        repeat(4) { say("红掌") }
        assertEquals("读不出来可以先点下面「听一遍示范」，跟着读", text(R.id.tvHint))
        assertEquals("鹅，鹅，鹅，", text(R.id.tvLine))
        say("鹅鹅鹅")       // punctuation aside, the same words
        assertEquals("曲项向天歌。", text(R.id.tvLine))
    }

    /**
     * Two activities are opened in turn. With the microphone denied, speak asks for the permission
     * instead of listening. With it granted but the registered recognition service removed, the
     * screen shows the unavailable hint already at creation, and speak only toasts.
     */
    @Test fun withoutMicrophoneOrRecognizerNothingListens() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        activity.findViewById<Button>(R.id.btnSpeak).performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).removeService(ComponentName("com.example.speech", "com.example.speech.Recognizer"))
        open()
        assertEquals("语音识别不可用，请让家长检查手机语音服务", text(R.id.tvHint))
        activity.findViewById<Button>(R.id.btnSpeak).performClick()
        assertEquals("语音识别不可用", ShadowToast.getTextOfLatestToast())
    }

    /**
     * One poem of five readings comes before the English item, so after five readings the demo
     * speaks an English sentence in US English and recognition switches to en-US.
     */
    @Test fun demoSpeaksTheTargetInItsLanguage() {
        Prefs.grade = 6; Prefs.poemCount = 1
        open()
        activity.findViewById<Button>(R.id.btnHint).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("春日", tts.lastSpokenText)
        assertEquals(Locale.SIMPLIFIED_CHINESE, tts.currentLanguage)
        repeat(5) { sayShown() }
        activity.findViewById<Button>(R.id.btnHint).performClick()
        assertEquals("How can I get there?", tts.lastSpokenText)
        assertEquals(Locale.US, tts.currentLanguage)
        activity.findViewById<Button>(R.id.btnSpeak).performClick()
        assertEquals("en-US", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    /**
     * Nine readings cover the poem's five and the unit's four, after which the activity finishes.
     * The poem index goes from 0 to 1, and the unit index goes from 1 back to 0. One unlock and
     * one poem are counted, and one history entry joins both titles. The lock flag clears.
     */
    @Test fun readingEverythingUnlocksAndAdvancesTheIndexes() {
        Prefs.grade = 5; Prefs.poemCount = 1; Prefs.unitCount = 1; Prefs.unitIdx = 1
        UsageMonitorService.lockActive = true
        open()
        repeat(9) { sayShown() }
        assertTrue(activity.isFinishing)
        assertEquals(1, Prefs.poemIdx)
        assertEquals(0, Prefs.unitIdx)
        assertEquals(1, Prefs.unlockCount)
        assertEquals(1, Prefs.totalPoemsRead)
        assertTrue(Prefs.unlockHistory().single().matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d\\|示儿 ｜ Unit 1")))
        assertFalse(UsageMonitorService.lockActive)
        // 590_000 rather than 600_000 leaves room for the time between the unlock and this check
        // against the 10-minute buffer.
        assertTrue(UsageMonitorService.bufferUntil!! > System.currentTimeMillis() + 590_000)
        assertEquals("🎉 全部读完，可以使用 10 分钟", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Back is ignored while the lock is active, and pausing starts LockActivity again after a
     * delay that the 300 ms of looper time lets run; once the flag is false, a pause starts
     * nothing.
     */
    @Test fun lockScreenStaysInFront() {
        UsageMonitorService.lockActive = true
        val controller = open()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        UsageMonitorService.lockActive = false
        controller.resume().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
