/*
 * Turns the gap between a date and a reference time (now by default) into text by choosing one of
 * several configured formatters. Callers first register past and future formatters, each with a
 * minimum age in seconds, plus optional yesterday and tomorrow formatters. format computes the
 * millisecond difference, tries the one-calendar-day check, and otherwise walks the matching list
 * in insertion order. The chosen formatter either passes the difference, converted to its unit, to
 * Nix_LocaleHelper.formatUnit, or passes the date itself to Nix_LocaleHelper.formatDate.
 */
package com.zalrolin.nix.locale;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Nix_DateIntervalFormatter {

    /**
     * Returned by every format entry point when the date to format is null.
     */
    public static final String FORMAT_NOT_ALLOWED = "-NA-";

    /**
     * Checked in insertion order and the first entry whose threshold is reached wins, so larger
     * thresholds must be added before smaller ones or they are never reached.
     */
    private ArrayList<DateFormatterObject> listPastFormatter;
    private ArrayList<DateFormatterObject> listFutureFormatter;
    /**
     * Null unless set; when null the calendar-day check is skipped and only the lists are
     * consulted.
     */
    private DateFormatterObject yesterdayFormatter;
    private DateFormatterObject tomorrowFormatter;

    private static class DateFormatterObject {

        private String formatKey;
        private int lenShortMediumLong;

        /**
         * Threshold in seconds: the entry applies once the absolute difference is at least this
         * value.
         */
        private long minSeconds;

        public DateFormatterObject(String formatKey, int lenShortMediumLong, int s, int m, int h, int d) {
            this.formatKey = formatKey;
            this.lenShortMediumLong = lenShortMediumLong;

            // Example: s=30, m=5, h=0, d=0 gives 30 + 300 = 330 seconds.
            minSeconds = 0;

            minSeconds += s;
            minSeconds += m * 60;
            minSeconds += h * 60 * 60;
            minSeconds += d * 60 * 60 * 24;

        }

        /**
         * diffSeconds is non-negative here because format passes only absolute differences.
         */
        public String formatDate(Nix_LocaleHelper localeHelper, Date date, long diffSeconds) {
            //FORMAT LONG UNITS
            if (Nix_LocaleHelper.isUnitKey(formatKey)) {
                long filteredTime = diffSeconds;

                // Cases fall through, so a day key divides by 24, 60 and 60 in turn; 90000 s gives
                // 3750, then 62, then 1 day.
                switch (formatKey) {
                    case Nix_LocaleHelper.UNIT_DAY:
                        filteredTime /= 24;
                    case Nix_LocaleHelper.UNIT_HOUR:
                        filteredTime /= 60;
                    case Nix_LocaleHelper.UNIT_MINUTE:
                        filteredTime /= 60;
                    case Nix_LocaleHelper.UNIT_SECOND:
                        break;

                    case Nix_LocaleHelper.UNIT_MILLISECOND:
                    case Nix_LocaleHelper.UNIT_MICROSECOND:
                        filteredTime = 0;
                        //UNSUPORTED;
                        break;

                    // These keys and any other unit key leave the value in seconds.
                    case Nix_LocaleHelper.UNIT_MONTH:
                    case Nix_LocaleHelper.UNIT_YEAR:
                    default:
                        //UNSUPORTED;
                        break;

                }

                // The count is narrowed to int before it reaches the helper.
                return localeHelper.formatUnit((int) filteredTime, formatKey, lenShortMediumLong);
            } else {
                // Keys that are not unit keys format the date itself, so the difference is not
                // used.
                return localeHelper.formatDate(date, formatKey, lenShortMediumLong);
            }

        }

        public boolean shouldFormatSeconds(long diffSeconds) {
            return minSeconds <= diffSeconds;
        }

    }

    public Nix_DateIntervalFormatter() {
        listFutureFormatter = new ArrayList<>();
        listPastFormatter = new ArrayList<>();
    }

    public void addPastFormatter(String formatKey, int lenShortMediumLong, int s, int m, int h, int d) {
        listPastFormatter.add(new DateFormatterObject(formatKey, lenShortMediumLong, s, m, h, d));
    }

    public void addFutureFormatter(String formatKey, int lenShortMediumLong, int s, int m, int h, int d) {
        listFutureFormatter.add(new DateFormatterObject(formatKey, lenShortMediumLong, s, m, h, d));
    }

    public void setYesterdayFormatter(String formatKey, int lenShortMediumLong) {
        yesterdayFormatter = new DateFormatterObject(formatKey, lenShortMediumLong, 0, 0, 0, 0);
    }

    public void setTomorrowFormatter(String formatKey, int lenShortMediumLong) {
        tomorrowFormatter = new DateFormatterObject(formatKey, lenShortMediumLong, 0, 0, 0, 0);
    }

    public String formatPast(Date dateToFormat, Nix_LocaleHelper localeHelper) {
        return formatPast(dateToFormat, null, localeHelper);
    }

    /**
     * A date after the reference is clamped to it, giving a zero difference, so only past
     * formatters can be chosen.
     */
    public String formatPast(Date dateToFormat, Date referenceDate, Nix_LocaleHelper localeHelper) {
        if (referenceDate == null) {
            referenceDate = new Date();
        }
        if (dateToFormat == null) {
            return FORMAT_NOT_ALLOWED;
        }
        long diff = referenceDate.getTime() - dateToFormat.getTime();
        if (diff < 0) {
            //THIS IS SHOULD BE PAST ONLY REFER TO NOW
            dateToFormat = referenceDate;
        }

        return format(dateToFormat, referenceDate, localeHelper);
    }

    public String formatFuture(Date dateToFormat, Nix_LocaleHelper localeHelper) {
        return formatFuture(dateToFormat, null, localeHelper);
    }

    /**
     * A date at or before the reference is clamped to it; the resulting zero difference still
     * takes the past branch of format, since zero counts as past.
     */
    public String formatFuture(Date dateToFormat, Date referenceDate, Nix_LocaleHelper localeHelper) {
        if (referenceDate == null) {
            referenceDate = new Date();
        }
        if (dateToFormat == null) {
            return FORMAT_NOT_ALLOWED;
        }
        long diff = referenceDate.getTime() - dateToFormat.getTime();
        if (diff >= 0) {
            //THIS IS SHOULD BE FUTURE ONLY REFER TO NOW
            dateToFormat = referenceDate;
        }

        return format(dateToFormat, referenceDate, localeHelper);
    }

    public String format(Date dateToFormat, Nix_LocaleHelper localeHelper) {
        return format(dateToFormat, null, localeHelper);
    }

    public String format(Date dateToFormat, Date referenceDate, Nix_LocaleHelper localeHelper) {

        if (referenceDate == null) {
            referenceDate = new Date();
        }
        if (dateToFormat == null) {
            return FORMAT_NOT_ALLOWED;
        }
        // Positive means dateToFormat lies before the reference; zero is treated as past.
        long diff = referenceDate.getTime() - dateToFormat.getTime();
        if (diff >= 0) {
            //IT IS PAST FORMAT
            if (yesterdayFormatter != null) {
                // The hour count truncates, so this allows up to just under 48 h. The date must
                // also be the calendar day before the reference (within 48 h no other day has its
                // day of month), e.g. 1 March at 09:00 against 28 February at 20:00 gives 13 h.
                if ((diff / (60 * 60 * 1000) <= 47)) {//TS DIFF <= 47
                    // Calendar.getInstance uses the default time zone and locale, so the day
                    // boundary depends on them; the same instance is then reused to read the
                    // compared date.
                    Calendar calRef = Calendar.getInstance();
                    calRef.setTime(referenceDate);
                    calRef.add(Calendar.DATE, -1);
                    int refDayOfMonth = calRef.get(Calendar.DAY_OF_MONTH);
                    calRef.setTime(dateToFormat);
                    int compDayOfMonth = calRef.get(Calendar.DAY_OF_MONTH);
                    if (refDayOfMonth == compDayOfMonth) {
                        return yesterdayFormatter.formatDate(localeHelper, dateToFormat, diff / 1000);
                    }
                }
            }

            // Milliseconds truncate to whole seconds, e.g. 59999 ms gives 59.
            long refDiff = (diff / 1000);

            for (DateFormatterObject p : listPastFormatter) {
                if (p.shouldFormatSeconds(refDiff)) {
                    return p.formatDate(localeHelper, dateToFormat, refDiff);
                }
            }
        } else {
            //IT IS FUTURE FORMAT
            if (tomorrowFormatter != null) {
                // diff is negative here; integer division truncates toward zero before abs, so up
                // to just under 48 h passes, e.g. -47.9 h gives -47.
                if ((Math.abs(diff / (60 * 60 * 1000)) <= 47)) {
                    Calendar calRef = Calendar.getInstance();
                    calRef.setTime(referenceDate);
                    // Example: reference 10 May 22:00 and date 11 May 08:00 differ by 10 h and
                    // both land on day 11, so the tomorrow formatter is used.
                    calRef.add(Calendar.DATE, 1);
                    int refDayOfMonth = calRef.get(Calendar.DAY_OF_MONTH);
                    calRef.setTime(dateToFormat);
                    int compDayOfMonth = calRef.get(Calendar.DAY_OF_MONTH);
                    if (refDayOfMonth == compDayOfMonth) {
                        return tomorrowFormatter.formatDate(localeHelper, dateToFormat, Math.abs(diff / 1000));
                    }
                }
            }

            long refDiff = Math.abs(diff / 1000);

            // Same first-match rule as the past list, keyed on the absolute difference.
            for (DateFormatterObject p : listFutureFormatter) {
                if (p.shouldFormatSeconds(refDiff)) {
                    return p.formatDate(localeHelper, dateToFormat, refDiff);
                }
            }
        }
        // Reached when no entry's threshold is met, including when the list is empty.
        return "";
    }

}
