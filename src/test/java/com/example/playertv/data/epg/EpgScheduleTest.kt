/*
 * The EPG's rules: the programme on air and the next one are chosen by the clock, the next one
 * being the programme that starts when the live one ends; with nothing on air, the next to start.
 */
package com.example.playertv.data.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EpgScheduleTest {
    private val hour = 3_600_000L

    private fun programme(title: String, start: Long, end: Long = start + hour) =
        EpgProgram(id = title, channelTvgId = "tv", title = title, startTimeMs = start, endTimeMs = end)

    @Test
    fun nowAndNextFollowTheClock() {
        val now = System.currentTimeMillis()
        val earlier = programme("Earlier", now - hour - 60_000)
        val current = programme("Current", earlier.endTimeMs)
        val next = programme("Next", current.endTimeMs)
        val later = programme("Later", next.endTimeMs)
        val schedule = EpgChannelSchedule("tv", "TV", listOf(earlier, current, next, later))
        assertEquals(current, schedule.currentProgram())
        assertEquals(next, schedule.nextProgram())

        val gap = EpgChannelSchedule("tv", "TV", listOf(earlier, later))
        assertNull(gap.currentProgram())
        assertEquals(later, gap.nextProgram())
    }
}
