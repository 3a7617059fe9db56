/*
 * Checks day headings: today and yesterday appear as words, and other days appear as weekday, day
 * and short month.
 */
package com.renrarex.peas.phone

import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class DayTitleTest {
    @Test
    fun dayTitleNamesTodayYesterdayAndOtherDays() {
        val locale = Locale.getDefault()
        // The locale is pinned so weekday and month names come out in English, and it is restored
        // in finally.
        Locale.setDefault(Locale.US)
        try {
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
            assertEquals("Today", DayViewModel.dayTitle(Date()))
            assertEquals("Yesterday", DayViewModel.dayTitle(yesterday))
            // A time just before midnight must still be titled by its own calendar day.
            val march5 = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 23, 59) }.time
            assertEquals("Thu 5 Mar", DayViewModel.dayTitle(march5))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
