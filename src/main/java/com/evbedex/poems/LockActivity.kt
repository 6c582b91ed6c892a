/*
 * Keeps the device locked in a full-screen, pinned activity until the user reads aloud every item
 * of a session: poem titles and lines in Chinese, then English unit names and words. onCreate
 * builds the task list, and render shows item ii of task ti. Each press of the speak button starts
 * one recognition pass, and the listener either calls nextItem or counts a miss in afterFail.
 * After the last item passes, finishUnlock moves the stored poem and unit pointers forward,
 * records the session, notifies UsageMonitorService and finishes. While
 * UsageMonitorService.lockActive is set, leaving the activity brings it back after 300 ms.
 */
package com.evbedex.poems

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * 语音解锁：任务 = 若干首古诗 + 若干个英语单元
 *  - 每项第 1 行是标题（诗名 / 单元名）
 *  - 之后古诗"一句一句读"，英语"一个词一个词读"
 *  - 逐句/逐词匹配（阈值 0.6），全部读完即解锁；推进到下一批
 */
class LockActivity : AppCompatActivity() {

    private lateinit var tvPoemTitle: TextView
    private lateinit var tvLine: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvProgress: TextView
    private lateinit var btnSpeak: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutLines: LinearLayout

    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null

    /**
     * In each items pair, first is the spoken target that gets scored and second is the text
     * shown; index 0 is the title. isPoem selects the recognition language, the demo voice and the
     * list style, and label is what finishUnlock records.
     */
    private data class Task(val header: String, val label: String, val items: List<Pair<String, String>>, val isPoem: Boolean)

    /**
     * Built once in onCreate and never rebuilt, so ti and ii always index into this list.
     */
    private lateinit var tasks: List<Task>
    private var ti = 0                     // 当前任务（诗/单元）
    private var ii = 0                     // 任务内第几句/词（0 = 标题）
    /**
     * Counts misses on the current item only, because render sets it back to zero.
     */
    private var retry = 0
    private var listening = false

    companion object {
        private const val REQ_RECORD_AUDIO = 1001
        /**
         * Reaching this count only changes the hint; the user can keep trying without limit.
         */
        private const val MAX_RETRY = 6
        /**
         * Used both as the direct similarity cutoff and as the threshold passed to
         * PoemMatcher.hit.
         */
        private const val PASS_SCORE = 0.60
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        setContentView(R.layout.activity_lock)

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, and the other
        // two flags keep it lit and fullscreen.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // A pinning failure is only logged, so the lock page still shows even without screen
        // pinning.
        try { startLockTask() } catch (e: Exception) { Log.e("Poems","startLockTask: ${e.message}") }
        hideSystemBars()
        // When the fullscreen bit is cleared, for example by a swipe that reveals the bars, they
        // are hidden again.
        window.decorView.setOnSystemUiVisibilityChangeListener { v ->
            if (v and android.view.View.SYSTEM_UI_FLAG_FULLSCREEN == 0) hideSystemBars()
        }

        tvPoemTitle = findViewById(R.id.tvPoemTitle)
        tvLine = findViewById(R.id.tvLine)
        tvHint = findViewById(R.id.tvHint)
        tvProgress = findViewById(R.id.tvProgress)
        btnSpeak = findViewById(R.id.btnSpeak)
        progressBar = findViewById(R.id.progressBar)
        layoutLines = findViewById(R.id.layoutLines)

        tasks = buildTasks()
        // Rendered before the recognizer check, so that its hint is not overwritten.
        render()

        // Without a recognition service, recognizer stays null, startListening only shows a toast,
        // and the hint set here replaces the one render wrote.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this)
            recognizer!!.setRecognitionListener(listener)
        } else {
            Toast.makeText(this,"系统语音识别不可用：请在手机设置里安装/启用「语音服务」，否则无法解锁",
                Toast.LENGTH_LONG).show()
            tvHint.text = "语音识别不可用，请让家长检查手机语音服务"
        }
        // The initial language is set only on success; speakDemo sets the language again before
        // each demo.
        tts = TextToSpeech(this) { s -> if (s == TextToSpeech.SUCCESS) tts?.setLanguage(Locale.SIMPLIFIED_CHINESE) }

        btnSpeak.setOnClickListener { startListening() }
        findViewById<Button>(R.id.btnHint).setOnClickListener { speakDemo() }
    }

    private fun hideSystemBars() {
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    /**
     * Regaining focus, for example after the permission dialog closes, hides the bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /** 诗+单元按【上次读到哪里】的指针顺序读（只取年级不低于设置年级的）；英语取该单元全部单词 */
    private fun buildTasks(): List<Task> {
        val out = mutableListOf<Task>()
        // 古诗：从 poemIdx 起取 poemCount 首
        val poems = Repo.poems(this).filter { it.grade >= Prefs.grade }
        if (poems.isNotEmpty()) {
            // Takes at least one poem even when the stored count is zero or negative.
            val n = Prefs.poemCount.coerceAtLeast(1)
            for (k in 0 until n) {
                // Wraps around the filtered list. For example, with 5 poems, poemIdx 4 and a count
                // of 3, the session gets indices 4, 0 and 1. A count larger than the list repeats
                // poems.
                val p = poems[(Prefs.poemIdx + k) % poems.size]
                val items = mutableListOf<Pair<String, String>>()
                items.add(p.title to "${p.title}（${p.dynasty}·${p.author}）")   // 标题单独一项，配"请读出："
                // Each line is both the target and the shown text.
                p.lines.forEach { l -> items.add(l to l) }
                out.add(Task("第${k + 1}首 · ${Repo.gradeCn(p.grade)}年级${p.vol}册", p.title, items, true))
            }
        }
        // 英语单元：从 unitIdx 起取 unitCount 个
        val units = Repo.units(this, Prefs.book).filter { it.grade >= Prefs.grade }
        if (units.isNotEmpty()) {
            val n = Prefs.unitCount.coerceAtLeast(1)
            for (k in 0 until n) {
                val u = units[(Prefs.unitIdx + k) % units.size]
                val items = mutableListOf<Pair<String, String>>()
                // The target is unitName, or unit when unitName is blank. The suffix is shown only
                // when unitName is non-blank and differs: unit "Unit 1" with unitName "Hello"
                // shows "Unit 1 · Hello" and expects "Hello".
                items.add(u.unitName.ifBlank { u.unit } to "${u.unit}${if (u.unitName.isNotBlank() && u.unitName != u.unit) " · ${u.unitName}" else ""}")
                // Only the English word is scored; the Chinese meaning is for display.
                u.words.forEach { w -> items.add(w.en to "${w.en}   ${w.cn}") }
                out.add(Task("英语 · ${Repo.gradeCn(u.grade)}年级${u.vol}册", u.unit, items, false))
            }
        }
        // Empty when both filtered lists are empty, in which case the first render unlocks at
        // once.
        return out
    }

    private fun totalItems() = tasks.sumOf { it.items.size }
    /**
     * Counts every item of the finished tasks plus the items passed in the current one. With task
     * sizes 5 and 8, ti 1 and ii 3, this gives 8 of 13.
     */
    private fun doneItems() = tasks.take(ti).sumOf { it.items.size } + ii

    private fun render() {
        // Also handles an empty task list, so t.items[ii] is never reached out of range.
        if (ti >= tasks.size) { finishUnlock(); return }
        val t = tasks[ti]
        val (_, shown) = t.items[ii]
        tvPoemTitle.text = t.header
        tvLine.text = if (ii == 0) "请读出：$shown" else shown          // 标题项明确要求说出来
        tvHint.text = if (ii == 0) (if (t.isPoem) "先读诗名，再一句一句读" else "先读单元名，再一个词一个词读")
                      else "对着手机大声读，读完自动进入下一句"
        tvProgress.text = "第 ${ti + 1}/${tasks.size} 项 ｜ ${ii + 1}/${t.items.size} ｜ 总进度 ${doneItems()}/${totalItems()}"
        // Integer percent; coerceAtLeast keeps the division away from zero.
        progressBar.progress = doneItems() * 100 / totalItems().coerceAtLeast(1)

        // 列出当前项的全部内容，已读过的变暗
        layoutLines.removeAllViews()
        if (t.isPoem) {
            // Because the title is dropped, idx k here is item k+1. The test idx < ii-1 therefore
            // dims only items already passed: with ii 3, idx 0 and 1 are dimmed and the current
            // line stays bright.
            t.items.drop(1).forEachIndexed { idx, (_, shown) ->   // 标题已在上方，这里只列正文句子
                val tv = TextView(this).apply {
                    text = shown; textSize = 17f
                    setTextColor(if (idx < ii - 1) 0x80FFFFFF.toInt() else 0xFFFFFFFF.toInt())
                }
                layoutLines.addView(tv)
            }
        } else {
            t.items.drop(1).forEachIndexed { idx, (_, shown) ->
                val tv = TextView(this).apply {
                    text = "${idx + 1}. $shown"; textSize = 15f
                    setTextColor(if (idx < ii - 1) 0x80FFFFFF.toInt() else 0xFFFFFFFF.toInt())
                }
                layoutLines.addView(tv)
            }
        }
        retry = 0
        btnSpeak.isEnabled = true
        btnSpeak.text = "🎤 点我朗读"
    }

    /**
     * When permission is missing, this requests it and returns. onRequestPermissionsResult calls
     * this method again once the permission is granted.
     */
    private fun startListening() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO); return
        }
        if (recognizer == null) { Toast.makeText(this,"语音识别不可用",Toast.LENGTH_SHORT).show(); return }
        listening = true
        btnSpeak.isEnabled = false
        btnSpeak.text = "🎤 正在听……"
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The language follows the current task, so English words are not heard as Chinese.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (tasks[ti].isPoem) "zh-CN" else "en-US")
            // Up to three candidates come back, and onResults scores all of them.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        // If starting fails, the button is restored so the user can press it again.
        try { recognizer?.startListening(i) } catch (e: Exception) {
            listening = false; btnSpeak.text = "🎤 点我朗读"; btnSpeak.isEnabled = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_RECORD_AUDIO)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startListening() else Toast.makeText(this,"需要麦克风权限才能朗读解锁",Toast.LENGTH_LONG).show()
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(p: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(v: Float) {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(t: Int, p: Bundle?) {}
        override fun onPartialResults(p: Bundle?) {}
        override fun onResults(results: Bundle?) {
            // A missing result list becomes empty, which gives score 0.0 and counts as a failure.
            val cands = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: arrayListOf<String>()
            runOnUiThread {
                listening = false
                val target = tasks[ti].items[ii].first
                // best is the candidate with the highest similarity, and score is that same
                // maximum. The item passes when score reaches 0.60 or PoemMatcher.hit accepts
                // best.
                val best = cands.maxByOrNull { PoemMatcher.similarity(target, it) } ?: ""
                val score = cands.maxOfOrNull { PoemMatcher.similarity(target, it) } ?: 0.0
                Log.d("Poems", "target=$target heard=$best score=$score")
                val pass = score >= PASS_SCORE || PoemMatcher.hit(target, best, PASS_SCORE)
                if (pass) {
                    Toast.makeText(this@LockActivity, "✅ 读得不错！", Toast.LENGTH_SHORT).show()
                    nextItem()
                } else {
                    // The percent is truncated, so 0.456 shows as 45%.
                    Toast.makeText(this@LockActivity, "❌ 相似度 ${(score*100).toInt()}%，再读一次", Toast.LENGTH_SHORT).show()
                    afterFail()
                }
            }
        }
        override fun onError(error: Int) {
            // Every error code, known or not, ends in afterFail, so each one counts as a miss.
            val msg = when (error) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK -> "离线识别不可用，请联网后重试"
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听到声音"
                SpeechRecognizer.ERROR_NO_MATCH -> "没听清，再读一次"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "麦克风权限未开启"
                else -> "识别失败，再读一次"
            }
            runOnUiThread {
                listening = false
                Toast.makeText(this@LockActivity, msg, Toast.LENGTH_SHORT).show()
                afterFail()
            }
        }
    }

    /**
     * Re-enables the button that startListening disabled and shows the running attempt count.
     */
    private fun afterFail() {
        retry++
        if (retry >= MAX_RETRY) tvHint.text = "读不出来可以先点下面「听一遍示范」，跟着读"
        btnSpeak.isEnabled = true
        btnSpeak.text = "🎤 再读一次（已试 $retry 次）"
    }

    /**
     * Moves to the next item in the task, or to the title of the next task, or unlocks after the
     * last item of the last task.
     */
    private fun nextItem() {
        val t = tasks[ti]
        if (ii < t.items.size - 1) { ii++; render() }
        else {
            if (ti < tasks.size - 1) { ti++; ii = 0; render() } else finishUnlock()
        }
    }

    private fun speakDemo() {
        // Guards against a demo request after all tasks are finished.
        if (ti >= tasks.size) return
        // The spoken target is read aloud, for poems and English words alike.
        val (target, _) = tasks[ti].items[ii]
        tts?.language = if (tasks[ti].isPoem) Locale.SIMPLIFIED_CHINESE else Locale.US
        // QUEUE_FLUSH cuts off any demo that is still playing.
        tts?.speak(target, TextToSpeech.QUEUE_FLUSH, null, "demo")
        Toast.makeText(this, "正在示范朗读，请跟读", Toast.LENGTH_SHORT).show()
    }

    private fun finishUnlock() {
        // 记录本次读了哪些项，然后把"上次读到哪里"的指针按读过的数量顺延
        val poemsRead = tasks.filter { it.isPoem }.map { it.label }
        val unitsRead = tasks.filter { !it.isPoem }.map { it.label }
        // Filtered the same way as in buildTasks, so the pointers wrap over lists of the same size
        // as long as Prefs.grade is unchanged.
        val pAll = Repo.poems(this).filter { it.grade >= Prefs.grade }
        val uAll = Repo.units(this, Prefs.book).filter { it.grade >= Prefs.grade }
        // With 5 poems, poemIdx 4 and 3 poems read, (4+3) % 5 = 2, so the next session starts at
        // poem 2.
        if (pAll.isNotEmpty()) Prefs.poemIdx = (Prefs.poemIdx + poemsRead.size) % pAll.size
        if (uAll.isNotEmpty()) Prefs.unitIdx = (Prefs.unitIdx + unitsRead.size) % uAll.size
        // Only poem tasks are added to this total.
        Prefs.totalPoemsRead += poemsRead.size
        Prefs.unlockCount += 1
        // Poem labels are joined with "、", then " ｜ " and the unit labels follow when there are
        // any.
        Prefs.addUnlockRecord(poemsRead.joinToString("、") + (if (unitsRead.isNotEmpty()) " ｜ " + unitsRead.joinToString("、") else ""))
        UsageMonitorService.onUnlocked(this)
        try { stopLockTask() } catch (e: Exception) { Log.e("Poems","stopLockTask: ${e.message}") }
        // Integer division gives whole minutes, rounded down.
        Toast.makeText(this, "🎉 全部读完，可以使用 ${Prefs.unlockBufferMs/60000} 分钟", Toast.LENGTH_LONG).show()
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { }

    override fun onPause() {
        super.onPause()
        // 锁定期间离开本页 → 300ms 后重新拉起锁屏页
        if (UsageMonitorService.lockActive) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked again when the delay ends, because the lock may have been lifted or the
                // activity may be finishing by then.
                if (UsageMonitorService.lockActive && !isFinishing) {
                    try {
                        // CLEAR_TOP and SINGLE_TOP reuse the existing lock page when it is on top
                        // instead of stacking a new one, and NEW_TASK allows the start from this
                        // context.
                        startActivity(Intent(this, LockActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    } catch (e: Exception) { Log.e("Poems","relaunch lock failed: ${e.message}") }
                }
            }, 300)
        }
    }

    /**
     * Releases the recognizer and the text-to-speech engine before the activity is destroyed.
     */
    override fun onDestroy() { recognizer?.destroy(); tts?.stop(); tts?.shutdown(); super.onDestroy() }
}
