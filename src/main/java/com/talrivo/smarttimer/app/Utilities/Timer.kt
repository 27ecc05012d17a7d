/*
 * Packs a timer schedule into a text code of six fields joined by "x", unpacks it again, and turns
 * the parts into display text, chart bars or overlap checks. encodeTimer turns each Time into a
 * count of seconds and the seven day flags into one binary number, with Sunday as the highest bit.
 * decodeTimer only splits the code, so the other helpers parse its string fields. parseDay reads
 * the number back into Day. Callers use dayStringToArray for a list ordered from Sunday to
 * Saturday. timersToEntries and isOverlaps both decode stored codes this way, and no state is kept
 * between calls.
 */
package com.talrivo.smarttimer.app.Utilities

import com.github.mikephil.charting.data.BarEntry

class Timer {
    /**
     * The seven flags run from Sunday to Saturday, in the same order that encodeTimer writes its
     * bits.
     */
    data class Day(
            var su: Boolean = false,
            var mo: Boolean = false,
            var tu: Boolean = false,
            var we: Boolean = false,
            var th: Boolean = false,
            var fr: Boolean = false,
            var sa: Boolean = false
    )

    /**
     * encodeTimer needs every property here except beginType to be non-null, and every field of
     * each Time to be set, or a NullPointerException is thrown.
     */
    data class TimerForEncode(
            var startTime: Time?,
            var endTime: Time?,
            var beginType: Int?,
            var on: Time?,
            var off: Time?,
            var day: Day?
    )

    /**
     * Holds the raw decoded strings: times as whole seconds and day as the decimal value of the
     * day mask.
     */
    data class Timer(
            var startTime: String,
            var endTime: String,
            var beginType: String,
            var on: String,
            var off: String,
            var day: String
    )

    data class Time(
            var hour: Int?,
            var min: Int?,
            var sec: Int?
    )

    /**
     * A code with fewer than six parts throws IndexOutOfBoundsException, and any parts after the
     * sixth are ignored.
     */
    fun decodeTimer(code: String): Timer {
        val parts = code.split("x")
        return Timer(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5])
    }

    fun encodeTimer(timer: TimerForEncode): String? {
        // Computes hour*3600 + min*60 + sec, so 1:30:15 becomes 5415.
        val startTime = timer.startTime!!.let { (hour, min, sec) ->
            var second: Int = sec!!
            second += min!! * 60
            second += hour!! * 3600
            second
        }
        val endTime = timer.endTime!!.let { (hour, min, sec) ->
            var second: Int = sec!!
            second += min!! * 60
            second += hour!! * 3600
            second
        }
        // beginType is written unchanged, so a null value appears as the text "null".
        val beginType = timer.beginType
        val on = timer.on!!.let { (hour, min, sec) ->
            var second: Int = sec!!
            second += min!! * 60
            second += hour!! * 3600
            second
        }
        val off = timer.off!!.let { (hour, min, sec) ->
            var second: Int = sec!!
            second += min!! * 60
            second += hour!! * 3600
            second
        }
        // Builds seven bits with Sunday first, so Sunday plus Saturday gives "1000001", which is
        // 65.
        val day = timer.day!!.let { (Su, Mo, Tu, We, Th, Fr, Sa) ->
            var day = ""
            day += if (Su) "1" else "0"
            day += if (Mo) "1" else "0"
            day += if (Tu) "1" else "0"
            day += if (We) "1" else "0"
            day += if (Th) "1" else "0"
            day += if (Fr) "1" else "0"
            day += if (Sa) "1" else "0"
            day.toInt(2)
        }

        // For example, 1h to 2h on beginType 1 with on 60, off 30 and days 65 gives
        // "3600x7200x1x60x30x65".
        return "${startTime}x${endTime}x${beginType}x${on}x${off}x${day}"
    }

    fun formatDay(dec: String): String {
        val dayArr = arrayOf("อา", "จ", "อ", "พ", "พฤ", "ศ", "ส")
        val num = dec.toInt()
        // toBinaryString drops leading zeros, so a Friday-only mask of 2 gives "10" with a length
        // of 2.
        val eng = Integer.toBinaryString(num)
        val numOfDay = eng.length
        var str = ""
        var digit = 0
        eng.forEach {
            if (it == '1')
                // The offset 7 - numOfDay puts the short string back in place: for "10", digit 0
                // maps to index 5, which is Friday's label.
                str += "  ${dayArr[7 - numOfDay + digit]}"
            digit += 1
        }

        return str
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> parseDay(dec: String): T {
        val num = dec.toInt()
        val eng = Integer.toBinaryString(num)
        val numOfDay = eng.length
        val arr = BooleanArray(7)
        val day = Day()
        var digit = 0
        eng.forEach { char ->
            if (char == '1')
                arr[7 - numOfDay + digit] = true
            digit += 1
        }
        // Copies the array into the fields by position, with index 0 as Sunday.
        arr.forEachIndexed { index, boolean ->
            when (index) {
                0 -> day.su = boolean
                1 -> day.mo = boolean
                2 -> day.tu = boolean
                3 -> day.we = boolean
                4 -> day.th = boolean
                5 -> day.fr = boolean
                6 -> day.sa = boolean
            }
        }

        return day as T
    }

    /**
     * Hours are not wrapped at 24, so 90061 gives "25:01:01".
     */
    fun formatTime(sec: String): String {
        val secToLong = sec.toLong()
        val hour = secToLong / 3600
        val min = (secToLong % 3600) / 60
        val second = secToLong % 60

        return "%02d:%02d:%02d".format(hour, min, second)
    }

    fun formatTime(time: Time): String {
        return "%02d:%02d:%02d".format(time.hour, time.min, time.sec)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> parseTime(sec: String): T {
        val secToLong = sec.toLong()
        val hour = secToLong / 3600
        val min = (secToLong % 3600) / 60
        val second = secToLong % 60

        return Time(hour.toInt(), min.toInt(), second.toInt()) as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> formatTime(sec: Int): T {
        val hour = sec / 3600
        val min = (sec % 3600) / 60
        val second = sec % 60

        return Time(hour, min, second) as T
    }

    /**
     * Callers use the list index as a day offset from Sunday.
     */
    fun dayStringToArray(dayString: String): ArrayList<Boolean> {
        val array = arrayListOf<Boolean>()
        //parse day to order by day (ex. su, mo, tu, ...)
        val day = parseDay<Day>(dayString)
        array.add(day.su)
        array.add(day.mo)
        array.add(day.tu)
        array.add(day.we)
        array.add(day.th)
        array.add(day.fr)
        array.add(day.sa)
        return array
    }

    /**
     * Hours are dropped, so 3725 gives "02:05".
     */
    fun formatMinute(sec: String): String {
        val secToLong = sec.toLong()
        val min = (secToLong % 3600) / 60
        val second = secToLong % 60

        return "%02d:%02d".format(min, second)
    }

    fun formatMinute(time: Time): String {
        return "%02d:%02d".format(time.min, time.sec)
    }

    /**
     * Throws if any field is null.
     */
    fun timeToSecond(time: Time): Int {
        return time.hour!! * 3600 + time.min!! * 60 + time.sec!!
    }

    /**
     * There are 168 bars, one for each hour of the week, and index 0 is Sunday at 00.
     */
    fun timersToEntries(timers: ArrayList<String>): ArrayList<BarEntry> {
        var entries = arrayListOf<BarEntry>()

        // 168 = 7 day * 24 hour
        for (i in 0..(7 * 24) - 1) {
            entries.add(BarEntry(i.toFloat(), 0f))
        }

        timers.forEach {
            val decodedTimer = decodeTimer(it)
            dayStringToArray(decodedTimer.day).forEachIndexed { iDay, isUse ->
                val start: Int
                val stop: Int
                if (isUse) {
                    // Only the hour is used, so the minutes and seconds of the start and end are
                    // ignored.
                    start = parseTime<Time>(decodedTimer.startTime).hour!! + (iDay * 24)

                    // The end hour is excluded, so Monday 8:00 to 10:00 fills indices 32 and 33.
                    stop = parseTime<Time>(decodedTimer.endTime).hour!! + (iDay * 24) - 1

                    // If the end hour is not after the start hour, for example 9:30 to 9:45, stop
                    // is 8, so only the start hour 9 is marked.
                    val max: Int = if (stop < start)
                        start
                    else
                        stop

                    for (i in start..max) {
                        // Bars stay at 1 no matter how many timers cover an hour.
                        entries[i] = BarEntry(i.toFloat(), 1f)
                    }
                }
            }
        }

        return entries
    }

    /**
     * Looks up the list stored under "timer" plus output+1, and a missing key throws. position
     * removes the timer being edited so it is not compared with itself. The result is only ever
     * true or false.
     */
    fun isOverlaps(timerEncoded: String, timers: HashMap<String, ArrayList<String>>, position: Int?, output: Int): Boolean? {
        /*
         *   Check that a timer is overlapping another timer
         */

        /*
         *   1. Find the timer that is overlap.
         *   2. Check that timer has the same day with the other timer.
         *   3. Check that the time of that timer is in range of the time of the other timer.
         */

        val bufferTimers = arrayListOf<String>()
        bufferTimers.addAll(timers["timer${output + 1}"]!!)
        if (position != null)
            bufferTimers.removeAt(position)

        val timer = decodeTimer(timerEncoded)
        var disableTime: IntRange
        var currTime: IntRange

        bufferTimers.forEach {
            val decodedTimer = decodeTimer(it)

            val arrOfDay = dayStringToArray(decodedTimer.day)
            val arrOfDayForCompare = dayStringToArray(timer.day)

            //2. Check that day
            arrOfDay.forEachIndexed { index, b ->

                //3. Check that time
                if (arrOfDayForCompare[index] && b) {
                    // Both ranges include their ends, so a timer ending at 3600 and another
                    // starting at 3600 count as overlapping.
                    disableTime = decodedTimer.startTime.toInt() .. decodedTimer.endTime.toInt()
                    currTime = timer.startTime.toInt() .. timer.endTime.toInt()
                    if (disableTime.intersect(currTime).isNotEmpty()) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
