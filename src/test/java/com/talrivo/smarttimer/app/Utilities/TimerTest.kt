/*
 * Checks Timer's code format: six fields joined by x, with start and end as seconds of the day, a
 * third field, two durations, and day bits from Sunday (64) down to Saturday (1). It also covers
 * hourly chart entries and the overlap rule.
 */
package com.talrivo.smarttimer.app.Utilities

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerTest {
    private val timer = Timer()

    @Test
    fun encodedTimerDecodesToItsSecondsAndDayBits() {
        val code = timer.encodeTimer(Timer.TimerForEncode(Timer.Time(1, 2, 5), Timer.Time(24, 0, 0), 1,
            Timer.Time(0, 10, 0), Timer.Time(0, 5, 0), Timer.Day(su = true, sa = true)))
        // 01:02:05 is 3600 + 120 + 5 = 3725; 24:00 stays 86400 and prints as 24:00:00, not
        // 00:00:00; Sunday 64 + Saturday 1 = 65.
        assertEquals("3725x86400x1x600x300x65", code)
        assertEquals(Timer.Timer("3725", "86400", "1", "600", "300", "65"), timer.decodeTimer(code!!))
        assertEquals(Timer.Time(1, 2, 5), timer.parseTime<Timer.Time>("3725"))
        assertEquals("24:00:00", timer.formatTime("86400"))
    }

    @Test
    fun dayBitsRunFromSundayToSaturday() {
        assertEquals("  อา  ส", timer.formatDay("65"))
        // 3 is Friday 2 + Saturday 1; each set day adds two spaces and its short name, and no set
        // day gives an empty string.
        assertEquals("  ศ  ส", timer.formatDay("3"))
        assertEquals("", timer.formatDay("0"))
        assertEquals(Timer.Day(su = true, sa = true), timer.parseDay<Timer.Day>("65"))
        assertEquals(Timer.Day(mo = true, tu = true, we = true, th = true, fr = true), timer.parseDay<Timer.Day>("62"))
    }

    @Test
    fun entriesMarkEachHourOfTheWeekThatATimerCovers() {
        // Monday and Saturday 08:00-10:00, Sunday 05:00-05:30.
        val entries = timer.timersToEntries(arrayListOf("28800x36000x1x7200x0x33", "18000x19800x1x1800x0x64"))
        assertEquals(168, entries.size)
        val marked = entries.filter { it.y == 1f }.map { it.x.toInt() }
        // There is one entry per hour of the week, with slot = day * 24 + hour and Sunday as day
        // 0. Sunday 05:00-05:30 marks 5, Monday 08 and 09 give 32 and 33, and Saturday gives 152
        // and 153; the end hour 10 is not marked.
        assertEquals(listOf(5, 32, 33, 152, 153), marked)
    }

    @Test
    fun overlapsNeedASharedDayAndCountTouchingEnds() {
        val timers = hashMapOf("timer1" to arrayListOf("28800x36000x1x7200x0x62"), "timer2" to arrayListOf<String>())
        // Monday 10:00-12:00 touches Monday 08:00-10:00.
        assertTrue(timer.isOverlaps("36000x43200x1x7200x0x32", timers, null, 0)!!)
        // Sunday only: no shared day.
        assertFalse(timer.isOverlaps("28800x36000x1x7200x0x64", timers, null, 0)!!)
        // Editing the entry itself skips it.
        assertFalse(timer.isOverlaps("28800x36000x1x7200x0x62", timers, 0, 0)!!)
        // Another output's timers do not count.
        assertFalse(timer.isOverlaps("28800x36000x1x7200x0x62", timers, null, 1)!!)
    }
}
