package tools.amply.sdk.network

import kotlinx.datetime.Instant
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char

/**
 * Parses an RFC 7231 HTTP-date -- the form an origin sends in its `Date` response header,
 * e.g. `Sun, 06 Nov 1994 08:49:37 GMT`.
 *
 * Backed by kotlinx-datetime. A malformed or differently-shaped header returns null.
 */
internal object HttpDate {

    /** `EEE, dd MMM yyyy HH:mm:ss <zone>` -- the literal comma/spaces pin the IMF-fixdate shape. */
    private val format = DateTimeComponents.Format {
        dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED)
        char(',')
        char(' ')
        // dayOfMonth() pads to two digits by default, so a single-digit day such as `6 Nov` does
        // not match.
        dayOfMonth()
        char(' ')
        monthName(MonthNames.ENGLISH_ABBREVIATED)
        char(' ')
        year()
        char(' ')
        hour()
        char(':')
        minute()
        char(':')
        second()
        char(' ')
        timeZoneId()
    }

    /** Epoch millis for [header], or null when absent or unparseable. */
    fun toEpochMillis(header: String?): Long? {
        if (header == null) return null
        // A failed parse throws; runCatching turns any such failure into null rather than letting
        // it reach the caller.
        return runCatching { Instant.parse(header, format) }
            .getOrNull()
            ?.toEpochMilliseconds()
    }
}
