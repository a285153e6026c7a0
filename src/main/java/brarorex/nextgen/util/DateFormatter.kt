/*
 * Formats epoch timestamps as text in the time zone of the account held by
 * Store.instance.state.currentAccount, which getServerTimeZone reads and parses again on every
 * call. Each formatter builds a new SimpleDateFormat with that zone and the default locale. Plain
 * formatDate, formatDateShort and formatTime expect milliseconds. The FromEpoch variants and
 * formatRelativeTime first pass the value through normalizeEpochMillis, so they accept seconds or
 * milliseconds.
 */
package brarorex.nextgen.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import brarorex.nextgen.states.Store

object DateFormatter {

    fun getServerTimeZone(): TimeZone {
        val current = Store.instance.state.currentAccount
        val raw = current?.timezone?.trim().orEmpty()
        // A missing account, a null timezone or a blank string all fall back to UTC.
        if (raw.isEmpty()) return TimeZone.getTimeZone("UTC")

        // Numeric offsets are rewritten as custom GMT IDs: "+0700" becomes "GMT+07:00", "-5"
        // becomes "GMT-05:00", unsigned "7" becomes "GMT+07:00", and "UTC+3" becomes "GMT+3".
        // Anything else, such as a region ID, is passed through unchanged.
        val candidate = when {
            raw.matches(Regex("^[+-]\\d{2}:\\d{2}$")) -> "GMT$raw"
            raw.matches(Regex("^[+-]\\d{4}$")) -> "GMT${raw.substring(0, 3)}:${raw.substring(3)}"
            raw.matches(Regex("^[+-]?\\d{1,2}$")) -> {
                val sign = if (raw.startsWith("-")) "-" else "+"
                val hh = raw.removePrefix("+").removePrefix("-").padStart(2, '0')
                "GMT$sign$hh:00"
            }
            raw.startsWith("GMT", ignoreCase = true) -> raw
            raw.startsWith("UTC", ignoreCase = true) -> "GMT" + raw.drop(3)
            else -> raw
        }

        val tz = TimeZone.getTimeZone(candidate)
        // TimeZone.getTimeZone returns plain "GMT" for an ID it cannot parse. A GMT-style
        // candidate that comes back as "GMT" is therefore treated as unparsed and replaced by UTC,
        // while a literal "GMT" is kept. An unknown non-GMT ID still yields the GMT zone.
        return if (candidate.startsWith("GMT", ignoreCase = true) && tz.id == "GMT" && !candidate.equals("GMT", ignoreCase = true)) {
            TimeZone.getTimeZone("UTC")
        } else {
            tz
        }
    }

    /** Số giờ lệch (có thể âm). GMT+8 → 8; GMT-5 → -5. */
    fun getServerTimezoneOffsetHours(): Int {
        val tz = getServerTimeZone()
        val now = System.currentTimeMillis()
        // The offset is taken at the current instant, so daylight saving time is included. Integer
        // division truncates toward zero: +05:30 gives 5, and -03:30 gives -3.
        return tz.getOffset(now) / 3_600_000
    }

    /** Formats a date (epoch-ms) theo múi giờ máy chủ. */
    fun formatDate(timestamp: Long): String {
        // A fresh formatter is built per call because SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(timestamp))
    }

    fun formatDateFromEpoch(timestamp: Long): String {
        return formatDate(normalizeEpochMillis(timestamp))
    }

    /** Short date format (dd.MM HH:mm) theo múi giờ máy chủ. */
    fun formatDateShort(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(timestamp))
    }

    fun formatDateShortFromEpoch(timestamp: Long): String {
        return formatDateShort(normalizeEpochMillis(timestamp))
    }

    /** Time only format theo múi giờ máy chủ. */
    fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(timestamp))
    }

    fun formatTimeFromEpoch(timestamp: Long): String {
        return formatTime(normalizeEpochMillis(timestamp))
    }

    fun formatDateWithPatternFromEpoch(timestamp: Long, pattern: String): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(normalizeEpochMillis(timestamp)))
    }

    fun formatNowWithPattern(pattern: String): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        sdf.timeZone = getServerTimeZone()
        return sdf.format(Date(System.currentTimeMillis()))
    }

    /** Relative time (e.g. "2 hours ago"). Hỗ trợ epoch ở giây hoặc mili-giây. */
    fun formatRelativeTime(timestamp: Long): String {
        val millis = normalizeEpochMillis(timestamp)
        // A timestamp in the future gives a negative diff, which lands in the "just now" branch.
        val diff = System.currentTimeMillis() - millis
        return when {
            diff < 60_000 -> "just now"
            diff < 3_600_000 -> {
                val minutes = diff / 60_000
                "$minutes ${if (minutes == 1L) "minute ago" else "minutes ago"}"
            }
            // Example: a diff of 7,200,000 ms gives 2, so the result is "2 hours ago".
            diff < 86_400_000 -> {
                val hours = diff / 3_600_000
                "$hours ${if (hours == 1L) "hour ago" else "hours ago"}"
            }
            // Seven days or more falls back to the short absolute date in the server zone.
            diff < 604_800_000 -> {
                val days = diff / 86_400_000
                "$days ${if (days == 1L) "day ago" else "days ago"}"
            }
            else -> formatDateShort(millis)
        }
    }

    /**
     * Nhiều nguồn trả epochTime theo GIÂY, không phải mili-giây.
     * Nhận diện: giá trị >= 1 và < 1e11 → được hiểu là epoch GIÂY, nhân 1000 thành mili-giây.
     */
    fun normalizeEpochMillis(timestamp: Long): Long =
        if (timestamp in 1 until 100_000_000_000L) timestamp * 1000 else timestamp
}
