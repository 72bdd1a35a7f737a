package com.oblaria.microbus.core

import java.util.Calendar

/**
 * Arabic day label for a millisecond timestamp: "اليوم" / "أمس" when it falls on today/yesterday,
 * otherwise day number + Arabic month name + year. [nowMs] defaults to the current system time.
 */
fun formatDayLabel(ms: Long, nowMs: Long = System.currentTimeMillis()): String {
    val date = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance().apply { timeInMillis = nowMs }
    // The Calendar is cloned so that subtracting a day does not move "today". DAY_OF_YEAR
    // arithmetic rolls over into the previous year on 1 January.
    val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
    // Calendar.MONTH counts from 0, so monthNames[0] must be January and the list needs 12
    // entries; a day in March reads index 2.
    return when {
        date.sameDayAs(today) -> "\u0627\u0644\u064a\u0648\u0645"
        date.sameDayAs(yesterday) -> "\u0623\u0645\u0633"
        else -> "${date.get(Calendar.DAY_OF_MONTH)} ${S.monthNames[date.get(Calendar.MONTH)]} ${date.get(Calendar.YEAR)}"
    }
}

/**
 * This compares by year and day of year in the default time zone, so the same instant can get a
 * different label on a device set to another zone.
 */
private fun Calendar.sameDayAs(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
