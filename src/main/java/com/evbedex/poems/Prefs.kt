/*
 * Keeps settings, progress and usage counters in one private SharedPreferences file. Each property
 * reads its own key with a built-in default and writes back asynchronously with apply(). init must
 * run before any other member, because every getter and setter goes through the lateinit sp and
 * fails until it is assigned. Daily usage is held as a millisecond count beside a date string.
 * Unlock events are stored as one newline-joined string, newest first.
 */
package com.evbedex.poems

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Prefs {
    private const val FILE = "poems_prefs"
    private lateinit var sp: SharedPreferences
    fun init(context: Context) { sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE) }

    /**
     * The default of 60 * 60 * 1000 gives 3,600,000 ms, which is one hour.
     */
    var dailyLimitMs: Long get() = sp.getLong("daily_limit_ms", 60 * 60 * 1000L)
        set(v) = sp.edit().putLong("daily_limit_ms", v).apply()

    /**
     * The default of 10 * 60 * 1000 gives 600,000 ms, which is ten minutes.
     */
    var unlockBufferMs: Long get() = sp.getLong("unlock_buffer_ms", 10 * 60 * 1000L)
        set(v) = sp.edit().putLong("unlock_buffer_ms", v).apply()

    var password: String get() = sp.getString("password", "1234")!!
        set(v) = sp.edit().putString("password", v).apply()

    var poemCount: Int get() = sp.getInt("poem_count", 2)
        set(v) = sp.edit().putInt("poem_count", v).apply()

    var unitCount: Int get() = sp.getInt("unit_count", 2)
        set(v) = sp.edit().putInt("unit_count", v).apply()

    var grade: Int get() = sp.getInt("grade", 1)
        set(v) = sp.edit().putInt("grade", v).apply()

    var book: String get() = sp.getString("book", "pep")!!
        set(v) = sp.edit().putString("book", v).apply()

    var poemIdx: Int get() = sp.getInt("poem_idx", 0)
        set(v) = sp.edit().putInt("poem_idx", v).apply()

    var unitIdx: Int get() = sp.getInt("unit_idx", 0)
        set(v) = sp.edit().putInt("unit_idx", v).apply()

    /**
     * The getter returns a fresh mutable copy, so changes made to it are saved only when the set
     * is assigned back through the setter.
     */
    var whiteList: MutableSet<String>
        get() = sp.getStringSet("white_list", LinkedHashSet())!!.toMutableSet()
        set(v) = sp.edit().putStringSet("white_list", v).apply()

    fun usedMs(): Long = sp.getLong("used_ms", 0L)

    fun setUsedMs(v: Long) { sp.edit().putLong("used_ms", v).apply() }

    /**
     * This is paired with usedMs, and it returns an empty string until setUsageDate has stored a
     * value.
     */
    fun usageDate(): String = sp.getString("usage_date", "")!!

    fun setUsageDate(d: String) { sp.edit().putString("usage_date", d).apply() }

    var totalPoemsRead: Int get() = sp.getInt("total_poems_read", 0)
        set(v) = sp.edit().putInt("total_poems_read", v).apply()

    var unlockCount: Int get() = sp.getInt("unlock_count", 0)
        set(v) = sp.edit().putInt("unlock_count", v).apply()

    /**
     * Splits the stored text on newlines and drops blank pieces, so an empty store gives an empty
     * list.
     */
    fun unlockHistory(): MutableList<String> {
        val raw = sp.getString("unlock_history", "")!!
        return raw.split("\n").filter { it.isNotBlank() }.toMutableList()
    }

    fun addUnlockRecord(text: String) {
        // Each record is prefixed with the current month-day hour:minute time, followed by a '|'
        // separator.
        val t = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())
        val list = unlockHistory(); list.add(0, "$t|$text")
        // New records go in at index 0, so the last element is the oldest; when a 51st entry
        // arrives, that last one is removed and the list stays at 50.
        if (list.size > 50) list.removeAt(list.size - 1)
        sp.edit().putString("unlock_history", list.joinToString("\n")).apply()
    }

    /**
     * Only the poem and unit positions go back to 0; counters, usage and history are left alone.
     */
    fun resetProgress() { sp.edit().putInt("poem_idx", 0).putInt("unit_idx", 0).apply() }
}
