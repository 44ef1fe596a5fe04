package kd.di.aiqia.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dates of the business calendar. Days are counted in the business time zone Asia/Shanghai, so a
 * midnight is 00:00:00.000 there whatever the server's zone.
 */
public final class DateUtil {

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private DateUtil() {
    }

    public static Date currentDateTime() {
        return new Date();
    }

    /**
     * The date as yyyy-MM-dd.
     */
    public static String convert(Date date) {
        return convert(date, "yyyy-MM-dd");
    }

    /**
     * The date formatted with the pattern; null gives null.
     */
    public static String convert(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return DateTimeFormatter.ofPattern(pattern).format(date.toInstant().atZone(ZONE));
    }

    public static LocalDateTime getUserLocalDateTime() {
        return LocalDateTime.now(ZONE);
    }

    public static LocalDate getUserDate() {
        return LocalDate.now(ZONE);
    }

    /**
     * Midnight at the start of the day of the given date.
     */
    public static Date getMidnight(Date date) {
        return toDate(date.toInstant().atZone(ZONE).toLocalDate());
    }

    /**
     * Midnight at the start of the day after the given date.
     */
    public static Date getNextMidnight(Date date) {
        return toDate(date.toInstant().atZone(ZONE).toLocalDate().plusDays(1));
    }

    public static Date getMidnightOfToday() {
        return toDate(today());
    }

    /**
     * Yesterday's midnight.
     */
    public static Date getPreviosDateOfMidnight() {
        return toDate(today().minusDays(1));
    }

    /**
     * Midnight n days before today.
     */
    public static Date getLastNDateMidnight(int n) {
        return toDate(today().minusDays(n));
    }

    /**
     * The midnights of the n days before today, oldest first: today-n ... yesterday.
     */
    public static List<Date> getLastNDaysMidnights(int n) {
        LocalDate today = today();
        List<Date> midnights = new ArrayList<>(n);
        for (int daysBefore = n; daysBefore >= 1; daysBefore--) {
            midnights.add(toDate(today.minusDays(daysBefore)));
        }
        return midnights;
    }

    /**
     * The midnights of n days going back from the day before yesterday, newest first.
     */
    public static List<Date> getLastNDaysMidnightsFromTheDayBeforeYestoday(int n) {
        LocalDate today = today();
        List<Date> midnights = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            midnights.add(toDate(today.minusDays(2L + i)));
        }
        return midnights;
    }

    private static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZONE).toInstant());
    }
}
