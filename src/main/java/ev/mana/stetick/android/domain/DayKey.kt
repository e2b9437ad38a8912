package ev.mana.stetick.android.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

object DayKey {
    /**
     * Read on each access, so a change of the device time zone applies to the next call.
     */
    private val tz: TimeZone get() = TimeZone.currentSystemDefault()

    /** ISO `yyyy-MM-dd` key for [date] (LocalDate defaults to ISO format). */
    fun key(date: LocalDate): String = date.toString()

    fun date(key: String): LocalDate? = runCatching { LocalDate.parse(key) }.getOrNull()

    fun todayDate(): LocalDate = Clock.System.todayIn(tz)

    fun today(): String = key(todayDate())

    /** 1=Sunday ... 7=Saturday (ISO: Monday=1 ... Sunday=7 -> shift). */
    fun weekday(key: String): Int {
        // An unparseable key counts as Sunday.
        val d = date(key) ?: return 1
        return weekday(d)
    }

    /**
     * ISO numbers run Monday=1 to Sunday=7, so Monday gives 1 % 7 + 1 = 2 and Sunday gives 7 % 7 +
     * 1 = 1.
     */
    fun weekday(date: LocalDate): Int = date.dayOfWeek.isoDayNumber % 7 + 1

    /**
     * Monday-first ISO day keys of the week containing [date] (7 entries,
     * Mon–Sun).
     */
    fun weekDays(date: LocalDate = todayDate()): List<String> {
        val monday = date.minus(DatePeriod(days = date.dayOfWeek.isoDayNumber - 1))
        return (0..6).map { key(monday.plus(it, DateTimeUnit.DAY)) }
    }
}
