/*
 * Loads poem and English word data from bundled JSON assets, parses each file once and keeps the
 * result in memory for later calls. Both loaders sort by grade, then by volume through volIndex,
 * then by finer position. As a result, lists come out in the same order whatever order the file
 * uses. units falls back to the "pep" book when the requested key is absent. gradeCn turns grade
 * numbers into display text.
 */
package com.evbedex.poems

import android.content.Context
import org.json.JSONObject

object Repo {
    private val utf8 = Charsets.UTF_8
    /**
     * This stays null until the first call to poems(); after that it holds the sorted list, and
     * later calls return it without reading the asset again.
     */
    private var poemCache: List<Poem>? = null

    fun poems(context: Context): List<Poem> {
        poemCache?.let { return it }
        val json = context.assets.open("poems.json").bufferedReader(utf8).use { it.readText() }
        val arr = JSONObject(json).getJSONArray("poems")
        val list = ArrayList<Poem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val lines = ArrayList<String>()
            val la = o.getJSONArray("lines")
            for (j in 0 until la.length()) lines.add(la.getString(j))
            // Optional fields get defaults here; a missing seq becomes 999, which places such
            // poems after numbered ones within the same grade and volume.
            list.add(Poem(
                o.getInt("id"), o.getInt("grade"), o.getString("vol"),
                o.optInt("seq", 999), o.optString("unit", ""),
                o.getString("title"), o.optString("author", "佚名"),
                o.optString("dynasty", ""), lines
            ))
        }
        // id comes last, so poems with equal grade, volume and seq still get a fixed order.
        poemCache = list.sortedWith(
            compareBy({ it.grade }, { volIndex(it.vol) }, { it.seq }, { it.id })
        )
        return poemCache!!
    }

    // ---- 英语 ----
    private var enCache: Map<String, List<EnUnit>>? = null

    /**
     * Gives the requested book's units, otherwise those under "pep", otherwise an empty list.
     */
    fun units(context: Context, book: String): List<EnUnit> {
        val all = loadEn(context)
        return all[book] ?: all["pep"] ?: emptyList()
    }

    private fun loadEn(context: Context): Map<String, List<EnUnit>> {
        enCache?.let { return it }
        val json = context.assets.open("en.json").bufferedReader(utf8).use { it.readText() }
        val root = JSONObject(json)
        val result = HashMap<String, List<EnUnit>>()
        for (bookKey in root.keys()) {
            val arr = root.getJSONArray(bookKey)
            val units = ArrayList<EnUnit>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val words = ArrayList<Word>()
                val wa = o.getJSONArray("words")
                for (j in 0 until wa.length()) {
                    val w = wa.getJSONObject(j)
                    words.add(Word(w.getString("en"), w.optString("cn", "")))
                }
                // module is null when the key is absent or set to JSON null, and these units sort
                // as module 0 below.
                val mod = if (o.has("module") && !o.isNull("module")) o.optInt("module") else null
                units.add(EnUnit(o.getInt("grade"), o.getString("vol"), mod,
                    o.optInt("unitNo", 0), o.getString("unit"), o.optString("unitName", ""), words))
            }
            // Units without a module sort as module 0
            result[bookKey] = units.sortedWith(
                compareBy({ it.grade }, { volIndex(it.vol) }, { it.module ?: 0 }, { it.unitNo })
            )
        }
        enCache = result
        return result
    }

    /**
     * Takes the first character's digit times ten, plus 1 if the name contains "上" and 2
     * otherwise. For example, "3上" gives 31 and "3下" gives 32. A non-digit first character counts
     * as 0.
     */
    fun volIndex(vol: String): Int {
        val d = vol.take(1).toIntOrNull() ?: 0
        return d * 10 + if (vol.contains("上")) 1 else 2
    }

    /**
     * Maps 1 through 6 to Chinese numerals; any other value falls back to its decimal digits.
     */
    fun gradeCn(g: Int) = when (g) {
        1->"一"; 2->"二"; 3->"三"; 4->"四"; 5->"五"; 6->"六"
        else -> g.toString()
    }
}
