package tools.amply.sdk.network

import tools.amply.sdk.utils.PlatformUtils

/**
 * The server's wall clock captured from an origin response ([serverTimeMs]), paired with the
 * device's local time at the moment it was captured ([localTimeMs]).
 *
 * [from] rejects server times that fall before [PLAUSIBLE_FLOOR_MS].
 */
data class ServerClock(val serverTimeMs: Long, val localTimeMs: Long) {

    companion object {

        /**
         * Floor below which a candidate server time is treated as garbage rather than adopted:
         * 2024-01-01T00:00:00Z.
         */
        const val PLAUSIBLE_FLOOR_MS = 1_704_067_200_000L

        /**
         * Added to a time taken from the HTTP `Date` header, which is truncated to whole seconds,
         * to centre the truncation error.
         */
        const val DATE_TRUNCATION_CENTRE_MS = 500L

        /**
         * Cap on the one-way transit added onto the reported server time.
         */
        const val MAX_FLIGHT_COMPENSATION_MS = 2_000L

        /**
         * Builds a clock from a statusCode + dateHeader + ageHeader, without a body server time
         * or a round-trip measurement.
         */
        fun from(statusCode: Int, dateHeader: String?, ageHeader: String?): ServerClock? =
            from(statusCode, dateHeader, ageHeader, null, null)

        /**
         * Builds a clock for a 2xx response:
         *
         * - `bodyServerTimeMs` -- the server time from the response body; preferred when present.
         * - `dateHeader` -- the `Date` HTTP response header, used when there is no body time.
         * - `ageHeader` -- the `Age` header in seconds, added onto the server time.
         * - `roundTripMs` -- half of it (capped at [MAX_FLIGHT_COMPENSATION_MS]) is added as transit.
         *
         * Returns null for non-2xx responses, an unparseable date, or a time below [PLAUSIBLE_FLOOR_MS].
         */
        fun from(
            statusCode: Int,
            dateHeader: String?,
            ageHeader: String?,
            bodyServerTimeMs: Long?,
            roundTripMs: Long?
        ): ServerClock? {
            // A non-2xx response yields no clock, even if it carries usable headers.
            if (statusCode !in 200..299) {
                return null
            }
            // Age is in whole seconds, e.g. "3" gives 3000 ms; a blank, non-numeric or negative
            // value counts as zero.
            val agedMs = ageHeader?.trim()?.toLongOrNull()?.takeIf { it >= 0 }?.let { it * 1000 } ?: 0L
            // Prefer the body's server time; fall back to the HTTP Date header
            val stated = if (bodyServerTimeMs != null) {
                // The body time gets no truncation centring, only the Age offset.
                bodyServerTimeMs + agedMs
            } else {
                // With no body time, a missing or unparseable Date header means no clock at all.
                val date = HttpDate.toEpochMillis(dateHeader) ?: return null
                // E.g. 08:49:37 becomes 08:49:37.500, the midpoint of the second the header stands
                // for.
                date + agedMs + DATE_TRUNCATION_CENTRE_MS
            }
            // Half the round trip approximates the one-way transit; capped to bound asymmetric legs
            val flightMs = roundTripMs?.takeIf { it >= 0 }?.let {
                (it / 2).coerceAtMost(MAX_FLIGHT_COMPENSATION_MS)
            } ?: 0L
            // E.g. a 600 ms round trip adds 300; 10000 adds the 2000 cap; a negative one adds
            // nothing.
            val serverTimeMs = stated + flightMs
            // The floor is checked after every offset has been added.
            if (serverTimeMs < PLAUSIBLE_FLOOR_MS) return null // implausibly old
            // Local time is read here, after parsing, so it pairs with the final server time.
            return ServerClock(serverTimeMs, PlatformUtils.currentTimeMillis())
        }
    }
}
