/*
 * Parent-password-gated settings screen: the unlock button compares the typed text with
 * Prefs.password, and only on a match reveals contentLayout and fills it from Prefs through
 * loadContent. Grade, book, password, reset and whitelist buttons write to Prefs at once and then
 * redraw the affected view with refreshProgress or refreshWhiteList. The four numeric fields are
 * written only by saveAll when Save is pressed. Prefs.init runs first in onCreate because every
 * later step reads or writes Prefs.
 */
package com.evbedex.poems

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Stays hidden until the password matches; its shown state is also what lets the back button
     * close the screen.
     */
    private lateinit var contentLayout: LinearLayout
    private lateinit var etLimit: EditText
    private lateinit var etBuffer: EditText
    private lateinit var etPoemCount: EditText
    private lateinit var etUnitCount: EditText
    private lateinit var etOldPwd: EditText
    private lateinit var etNewPwd: EditText
    private lateinit var tvGrade: TextView
    private lateinit var tvProgress: TextView
    private lateinit var tvHistory: TextView
    private lateinit var btnBook: Button
    private lateinit var etWhitelistPkg: EditText
    /**
     * Holds one removal button per whitelisted package and is rebuilt from scratch on every
     * change.
     */
    private lateinit var whiteListLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any Prefs read, including the ones made by the listeners below.
        Prefs.init(this)
        setContentView(R.layout.activity_settings)

        val tvTitle = findViewById<TextView>(R.id.tvLockHint)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnUnlock = findViewById<Button>(R.id.btnUnlock)
        contentLayout = findViewById(R.id.contentLayout)
        etLimit = findViewById(R.id.etLimit)
        etBuffer = findViewById(R.id.etBuffer)
        etPoemCount = findViewById(R.id.etPoemCount)
        etUnitCount = findViewById(R.id.etUnitCount)
        etOldPwd = findViewById(R.id.etOldPwd)
        etNewPwd = findViewById(R.id.etNewPwd)
        tvGrade = findViewById(R.id.tvGrade)
        tvProgress = findViewById(R.id.tvProgress)
        tvHistory = findViewById(R.id.tvHistory)
        btnBook = findViewById(R.id.btnBookSwitch)
        etWhitelistPkg = findViewById(R.id.etWhitelistPkg)
        whiteListLayout = findViewById(R.id.whiteListLayout)

        findViewById<Button>(R.id.btnBack).setOnClickListener {
            // While still locked, back only shows a hint, so the screen cannot be left without
            // either unlocking or the system back action.
            if (!contentLayout.isShown) { Toast.makeText(this, "请先输入家长密码", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            finish()
        }
        btnUnlock.setOnClickListener {
            if (etPassword.text.toString() == Prefs.password) {
                tvTitle.visibility = View.GONE; etPassword.visibility = View.GONE; btnUnlock.visibility = View.GONE
                contentLayout.visibility = View.VISIBLE
                loadContent()
            } else Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnGradeDown).setOnClickListener {
            // Steps the grade down with wrap-around in 1..6: grade 3 gives (3+4)%6+1 = 2, grade 1
            // gives 5%6+1 = 6. Progress is reset because the filtered poem and unit lists change
            // with the grade.
            Prefs.grade = (Prefs.grade + 4) % 6 + 1
            Prefs.resetProgress()
            tvGrade.text = "${Repo.gradeCn(Prefs.grade)}年级"
            refreshProgress()
        }
        findViewById<Button>(R.id.btnGradeUp).setOnClickListener {
            // Steps up with wrap-around: grade 3 gives 4, grade 6 gives 6%6+1 = 1.
            Prefs.grade = Prefs.grade % 6 + 1
            Prefs.resetProgress()
            tvGrade.text = "${Repo.gradeCn(Prefs.grade)}年级"
            refreshProgress()
        }
        btnBook.setOnClickListener {
            // Any value other than "pep" switches to "pep". The unit index goes back to 0 since
            // each book has its own unit list, while poem progress is kept.
            Prefs.book = if (Prefs.book == "pep") "oxford" else "pep"
            Prefs.unitIdx = 0
            btnBook.text = bookLabel()
            refreshProgress()
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveAll(); finish() }
        findViewById<Button>(R.id.btnChangePwd).setOnClickListener {
            if (etOldPwd.text.toString() != Prefs.password) { Toast.makeText(this, "原密码错误", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val np = etNewPwd.text.toString()
            // The old password must match first; the new one needs at least 4 characters,
            // otherwise nothing is stored.
            if (np.length < 4) { Toast.makeText(this, "新密码至少 4 位", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            Prefs.password = np; etOldPwd.text.clear(); etNewPwd.text.clear()
            Toast.makeText(this, "密码已修改", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            Prefs.resetProgress(); Prefs.setUsedMs(0L); refreshProgress()   // 顺带清零今日已用时
            Toast.makeText(this, "进度与今日计时已重置", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnAddWhitelist).setOnClickListener {
            val pkg = etWhitelistPkg.text.toString().trim()
            if (pkg.isEmpty()) return@setOnClickListener
            val set = Prefs.whiteList
            // The set is changed and then assigned back so the write goes through the
            // Prefs.whiteList setter.
            set.add(pkg)
            Prefs.whiteList = set
            etWhitelistPkg.text.clear()
            refreshWhiteList()
            Toast.makeText(this, "已加入白名单：$pkg", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveAll() {
        // Entries that are not integers or fall outside the range are skipped and the old value
        // stays; for example 30 is stored as 1_800_000 ms, while 600 is ignored. The toast is
        // shown either way.
        etLimit.text.toString().toIntOrNull()?.takeIf { it in 5..480 }?.let { Prefs.dailyLimitMs = it * 60_000L }
        etBuffer.text.toString().toIntOrNull()?.takeIf { it in 1..180 }?.let { Prefs.unlockBufferMs = it * 60_000L }
        etPoemCount.text.toString().toIntOrNull()?.takeIf { it in 1..5 }?.let { Prefs.poemCount = it }
        etUnitCount.text.toString().toIntOrNull()?.takeIf { it in 1..5 }?.let { Prefs.unitCount = it }
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
    }

    private fun bookLabel() = if (Prefs.book == "pep") "人教 PEP（点击切换）" else "沪教牛津（点击切换）"

    private fun loadContent() {
        // Milliseconds are shown as whole minutes by integer division, so 90_000 ms appears as 1.
        etLimit.setText("${Prefs.dailyLimitMs / 60_000}")
        etBuffer.setText("${Prefs.unlockBufferMs / 60_000}")
        etPoemCount.setText("${Prefs.poemCount}")
        etUnitCount.setText("${Prefs.unitCount}")
        tvGrade.text = "${Repo.gradeCn(Prefs.grade)}年级"
        btnBook.text = bookLabel()
        refreshProgress()
        refreshWhiteList()
        val hist = Prefs.unlockHistory()
        tvHistory.text = if (hist.isEmpty()) "（暂无解锁记录）" else hist.joinToString("\n")
    }

    private fun refreshProgress() {
        // Only items at or above the current grade count toward progress.
        val poems = Repo.poems(this).filter { it.grade >= Prefs.grade }
        val units = Repo.units(this, Prefs.book).filter { it.grade >= Prefs.grade }
        // Clamping to size lets an index equal to the list length mean finished: getOrNull then
        // returns null and the fixed label is shown.
        val pi = Prefs.poemIdx.coerceIn(0, poems.size)
        val ui = Prefs.unitIdx.coerceIn(0, units.size)
        val poemNext = poems.getOrNull(pi)?.title ?: "已读完"
        val unitNext = units.getOrNull(ui)?.unit ?: "已读完"
        tvProgress.text =
            "古诗进度 $pi / ${poems.size}（下一首：$poemNext）\n" +
            "英语进度 $ui / ${units.size}（下一单元：$unitNext）\n" +
            "今日已用 ${Prefs.usedMs() / 60_000} 分钟 / 上限 ${Prefs.dailyLimitMs / 60_000} 分钟"
    }

    private fun refreshWhiteList() {
        // Clearing first keeps repeated calls from stacking duplicate views.
        whiteListLayout.removeAllViews()
        Prefs.whiteList.forEach { pkg ->
            val btn = Button(this).apply {
                text = "✕ $pkg（点击移除）"
                isAllCaps = false
                // Each button captures its own package, removes it from the stored set and
                // rebuilds the list.
                setOnClickListener {
                    val newSet = Prefs.whiteList
                    newSet.remove(pkg)
                    Prefs.whiteList = newSet
                    refreshWhiteList()
                }
            }
            whiteListLayout.addView(btn)
        }
        // When the set is empty, a hint text appears instead of any buttons.
        if (Prefs.whiteList.isEmpty()) {
            val tip = TextView(this).apply {
                text = "（未设置，电话/短信/学习类APP建议加入）"
                textSize = 13f
            }
            whiteListLayout.addView(tip)
        }
    }
}
