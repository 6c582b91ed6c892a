/*
 * Checks the rules that need no screen: PoemMatcher's normalisation and scoring, Repo's ordering
 * of the bundled poems and English units, and the unlock history and progress reset in Prefs. Repo
 * reads its data through the Application from freshApp(), and Prefs relies on the init done there.
 */
package com.evbedex.poems

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var app: Application

    @Before fun setUp() { app = freshApp() }

    @Test fun matcherNormalisesAndScores() {
        assertEquals("helloworld", PoemMatcher.normalize("Hello, World!"))
        assertEquals("床前明月光", PoemMatcher.normalize("床前 明月光，"))
        // The scores fit the longest common subsequence of the normalised texts divided by the
        // first argument's normalised length: 2/2 here, 5/10 next, and 4/5 for the missing
        // character.
        assertEquals(1.0, PoemMatcher.similarity("春日", "春日（宋·朱熹）"), 0.0)
        assertEquals(0.5, PoemMatcher.similarity("床前明月光，疑是地上霜。", "疑是地上霜"), 1e-9)
        // This is 2 of 5, which is 0.4 and below the default threshold.
        assertFalse(PoemMatcher.hit("床前明月光", "床前"))   // a short part of the line is not a reading of it
        assertEquals(0.8, PoemMatcher.similarity("床前明月光", "床前明光"), 1e-9)
        // A first argument that normalises to nothing scores 0 rather than dividing by zero, and
        // so does an empty second argument.
        assertEquals(0.0, PoemMatcher.similarity("，", "床前"), 0.0)
        assertEquals(0.0, PoemMatcher.similarity("床前", ""), 0.0)
    }

    @Test fun hitTakesTheThreshold() {
        // LCS 3 of 5 = 0.6
        assertFalse(PoemMatcher.hit("abcde", "abxcy"))
        // An explicit threshold of 0.6 accepts a score of exactly 0.6, so equality counts as a
        // hit; the default threshold lies above 0.6.
        assertTrue(PoemMatcher.hit("abcde", "abxcy", 0.6))
    }

    @Test fun poemsAreOrderedByGradeVolumeSeqAndFilledWithDefaults() {
        val poems = Repo.poems(app)
        assertEquals(listOf("咏鹅", "江南", "春晓", "静夜思", "登鹳雀楼"), poems.take(5).map { it.title })
        val jiangnan = poems[1]
        assertEquals("佚名", jiangnan.author)
        assertEquals(7, jiangnan.lines.size)
        // A grade-and-half label maps to grade * 10 plus 1 or 2, a bare 上 maps to 1, and "x" maps
        // to 2.
        assertEquals(listOf(31, 32, 1, 2), listOf("3上", "3下", "上", "x").map { Repo.volIndex(it) })
        // gradeCn gives Chinese numerals for 1 to 6 and falls back to the digit for 7.
        assertEquals("一", Repo.gradeCn(1)); assertEquals("六", Repo.gradeCn(6)); assertEquals("7", Repo.gradeCn(7))
    }

    @Test fun unitsAreOrderedPerBookAndAnUnknownBookIsPep() {
        val oxford = Repo.units(app, "oxford")
        assertEquals(listOf("Unit 1", "Unit 2"), oxford.take(2).map { it.unit })
        assertEquals(1, oxford[0].module)
        assertEquals(Word("good morning", "早上好"), oxford[0].words[0])
        val pep = Repo.units(app, "pep")
        assertNull(pep[0].module)
        // An unknown book key yields the same list as "pep", whose units have no module and run
        // through grades 1 to 6.
        assertEquals(pep, Repo.units(app, "nope"))
        assertEquals((1..6).toList(), pep.map { it.grade })
    }

    @Test fun historyKeepsTheFiftyNewestFirst() {
        // Of 52 records, the two oldest fall out, and each entry ends with | and its text.
        for (i in 1..52) Prefs.addUnlockRecord("r$i")
        val hist = Prefs.unlockHistory()
        assertEquals(50, hist.size)
        assertTrue(hist.first().endsWith("|r52"))
        assertTrue(hist.last().endsWith("|r3"))
    }

    @Test fun resetProgressLeavesCountersAndUsageAlone() {
        Prefs.poemIdx = 4; Prefs.unitIdx = 2; Prefs.unlockCount = 3; Prefs.totalPoemsRead = 6; Prefs.setUsedMs(99L)
        Prefs.resetProgress()
        assertEquals(0, Prefs.poemIdx); assertEquals(0, Prefs.unitIdx)
        assertEquals(3, Prefs.unlockCount); assertEquals(6, Prefs.totalPoemsRead); assertEquals(99L, Prefs.usedMs())
    }
}
