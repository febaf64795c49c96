/*
 * Turns integers with time units, and dates, into locale-specific text, and keeps one cached
 * helper per Locale in a static map. On construction each helper fills lookup tables keyed by the
 * string constants below: short and long unit patterns, short, medium and long SimpleDateFormat
 * patterns, and a default Nix_DateIntervalFormatter. pt-BR gets Portuguese tables and every other
 * locale gets the en-US tables. Callers get a helper through getInstance and then call formatUnit
 * or formatDate with a key and a style number, or customFormat, which hands the date and this
 * helper to a registered interval formatter. A missing date or custom formatter yields the "-NA-"
 * marker, while an unknown unit key falls back to the bare number.
 */
package com.zalrolin.nix.locale;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 *
 * Use this class as a helper for locale functions.
 */
public class Nix_LocaleHelper
{
    /**
     * Predefined Date Key
     */
    public final static String FORMAT_NOT_ALLOWED = "-NA-";
    /**
     * Name under which both init methods register the default interval formatter;
     * customFormat(Date) looks up this same constant, so the two stay linked only through it.
     */
    public final static String CUSTOM_FORMATTER_DEFAUT = "nix_custom_formatter_default_format";
    /**
     * Date keys index the three date tables. Each of these eleven keys has an entry in the short,
     * medium and long tables of both locales, and isDateKey lists exactly these eleven.
     */
    public final static String DATE_HHMMSS = "hhmmss";
    public final static String DATE_HHMM = "hhmm";
    public final static String DATE_WEEK_HHMM = "week_hhmm";
    public final static String DATE_WEEK_DAY_MONTH_YEAR_TIME = "week_dmy_hhmm";
    public final static String DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND = "week_dmy_hhmmss";
    public final static String DATE_WEEK_DAY_MONTH_TIME = "week_dm_hhmm";
    public final static String DATE_DAY_MONTH = "day_month";
    public final static String DATE_DAY_MONTH_YEAR = "day_month_year";
    public final static String DATE_YESTERDAY_TIME = "yesterday_time";
    public final static String DATE_TOMORROW_TIME = "tomorrow_time";
    public final static String DATE_LESS_MINUTE = "less_minute";

    /**
     * Predefined Unit Key
     */
    public final static String UNIT_MICROSECOND = "us";
    /**
     * Together with UNIT_MICROSECOND these eight unit keys each have a short and a long pattern in
     * both locales, and isUnitKey lists the same eight.
     */
    public final static String UNIT_MILLISECOND = "ms";
    public final static String UNIT_SECOND = "second";
    public final static String UNIT_MINUTE = "minute";
    public final static String UNIT_HOUR = "hour";
    public final static String UNIT_DAY = "day";
    public final static String UNIT_MONTH = "month";
    public final static String UNIT_YEAR = "year";

    /**
     * Format style
     */
    public final static int FORMATTER_SHORT = 1;
    /**
     * Same value as FORMATTER_SHORT, so passing it selects the short tables. Java does not allow
     * both constants as separate case labels in one switch, which is why the switches below name
     * only FORMATTER_SHORT.
     */
    public final static int FORMATTER_DEFAULT = 1;
    /**
     * Only the date tables have a medium variant; formatUnit sends this value to its default
     * branch and so to the short unit table.
     */
    public final static int FORMATTER_MEDIUM = 2;
    public final static int FORMATTER_LONG = 3;

    /**
     * Created on the first call to localeForBrazil and reused afterwards.
     */
    private static Locale locale_Brazil;

    /**
     * Never null after construction, because the constructor substitutes the default locale. Every
     * SimpleDateFormat and unit formatter receives it, so weekday and month names come from this
     * locale even when the en-US patterns are used.
     */
    private Locale locale;

    /**
     * Unit key to formatter, filled once by the init method; formatUnit picks the long map only
     * for FORMATTER_LONG.
     */
    private HashMap<String, Nix_IntegerUnitFormatter> mapShortUnitFormatter;
    private HashMap<String, Nix_IntegerUnitFormatter> mapLongUnitFormatter;

    /**
     * Each SimpleDateFormat is built once here and reused by every formatDate call on this helper.
     */
    private HashMap<String, DateFormat> mapDateShortFormatter;
    private HashMap<String, DateFormat> mapDateMediumFormatter;
    private HashMap<String, DateFormat> mapDateLongFormatter;

    /**
     * Holds at least CUSTOM_FORMATTER_DEFAUT after construction; customFormatterRegister adds
     * further entries on demand.
     */
    private HashMap<String, Nix_DateIntervalFormatter> mapCustomFormatter;

    /**
     * Return the brazil locale
     *
     * @return the brazil locale
     */
    public static Locale localeForBrazil()
    {
        // Lazy creation. initLocale compares with equals rather than identity, so a caller's own
        // Locale("pt", "BR") matches as well.
        if (locale_Brazil == null)
        {
            locale_Brazil = new Locale("pt", "BR");
        }
        return locale_Brazil;
    }

    /**
     * Return the US locale
     *
     * @return the US locale
     */
    public static Locale localeForUSA()
    {
        return Locale.US;
    }

    /**
     * One helper per distinct Locale key. Two locales that both fall back to the en-US tables
     * still get separate helpers, since their formatters carry different locales.
     */
    private static HashMap<Locale, Nix_LocaleHelper> mapHelpers = new HashMap<Locale, Nix_LocaleHelper>();

    /**
     * Return the instance of Nix_LocaleHelper for default locale
     *
     * @return Nix_LocaleHelper instance
     */
    public static Nix_LocaleHelper getInstance()
    {
        // The default locale is read on every call, so if it changes, a different helper is
        // returned or built.
        return Nix_LocaleHelper.getInstance(Locale.getDefault());
    }

    /**
     * Return the instance of Nix_LocaleHelper for a particular locale
     *
     * @param locale
     * @return Nix_LocaleHelper instance
     */
    public static Nix_LocaleHelper getInstance(Locale locale)
    {
        // Get-or-create. A miss builds the helper and stores it, and later calls with an equal
        // Locale return that same instance and its tables. A null locale is a legal HashMap key:
        // the helper is then built for the default locale but stays cached under null.
        Nix_LocaleHelper localeHelper = Nix_LocaleHelper.mapHelpers.get(locale);
        if (localeHelper == null)
        {
            // The assignment inside put both stores the new helper and sets the local variable
            // that is returned.
            Nix_LocaleHelper.mapHelpers.put(locale, localeHelper = new Nix_LocaleHelper(locale));
        }
        return localeHelper;
    }

    /**
     * Private, so instances come only from getInstance and its cache.
     */
    private Nix_LocaleHelper(Locale locale)
    {
        super();
        this.locale = (locale == null) ? Locale.getDefault() : locale;
        // All six maps must exist before initLocale runs, because the init methods write straight
        // into them; calling initLocale earlier would throw a NullPointerException.
        this.mapShortUnitFormatter = new HashMap<String, Nix_IntegerUnitFormatter>();
        this.mapLongUnitFormatter = new HashMap<String, Nix_IntegerUnitFormatter>();
        this.mapDateShortFormatter = new HashMap<String, DateFormat>();
        this.mapDateMediumFormatter = new HashMap<String, DateFormat>();
        this.mapDateLongFormatter = new HashMap<String, DateFormat>();
        this.mapCustomFormatter = new HashMap<String, Nix_DateIntervalFormatter>();
        this.initLocale();
    }

    /**
     * Delegates to the main constructor with the default locale.
     */
    private Nix_LocaleHelper()
    {
        this(Locale.getDefault());
    }

    private void initLocale()
    {
        // Locale.equals compares language, country and variant, so Locale("pt") without a country
        // does not match and gets the en-US tables.
        if (this.locale.equals(Nix_LocaleHelper.localeForBrazil()))
        {
            init_ptBR();
        } else if (this.locale.equals(Nix_LocaleHelper.localeForUSA()))
        {
            // The US branch and the fallback both call init_enUS. For example, Locale.FRANCE gets
            // the English literal text and field order, but French weekday and month names,
            // because the patterns are built with this.locale.
            init_enUS();
        } else
        {
            init_enUS();
        }
    }

    /**
     * Init locale for brazilian portuguese
     */
    private void init_ptBR()
    {
        // Short unity
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MICROSECOND, new Nix_IntegerUnitFormatter("%d us", "%d us", "%d us", this.locale));
        // In the pt-BR short table the three patterns differ only for day, month and year, where
        // the first uses the singular word and the other two the plural.
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MILLISECOND, new Nix_IntegerUnitFormatter("%d ms", "%d ms", "%d ms", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_SECOND, new Nix_IntegerUnitFormatter("%d s", "%d s", "%d s", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MINUTE, new Nix_IntegerUnitFormatter("%d min", "%d min", "%d min", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_HOUR, new Nix_IntegerUnitFormatter("%d h", "%d h", "%d h", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_DAY, new Nix_IntegerUnitFormatter("%d dia", "%d dias", "%d dias", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MONTH, new Nix_IntegerUnitFormatter("%d mês", "%d meses", "%d meses", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_YEAR, new Nix_IntegerUnitFormatter("%d ano", "%d anos", "%d anos", this.locale));

        // Long unity
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MICROSECOND, new Nix_IntegerUnitFormatter("%d microsegundo", "%d microsegundos", "%d microsegundos", this.locale));
        // Same keys as the short table, so switching the style never turns a known unit into the
        // bare-number fallback.
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MILLISECOND, new Nix_IntegerUnitFormatter("%d milisegundo", "%d milisegundos", "%d milisegundos", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_SECOND, new Nix_IntegerUnitFormatter("%d segundo", "%d segundos", "%d segundos", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MINUTE, new Nix_IntegerUnitFormatter("%d minuto", "%d minutos", "%d minutos", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_HOUR, new Nix_IntegerUnitFormatter("%d hora", "%d horas", "%d horas", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_DAY, new Nix_IntegerUnitFormatter("%d dia", "%d dias", "%d dias", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MONTH, new Nix_IntegerUnitFormatter("%d mês", "%d meses", "%d meses", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_YEAR, new Nix_IntegerUnitFormatter("%d ano", "%d anos", "%d anos", this.locale));

        // Short date
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        // HH is the 24-hour clock and mm the minutes, so 2:05 PM prints as "14:05" in every
        // locale.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        // EEE is the abbreviated weekday name for this.locale; the long table uses EEEE for the
        // full name.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEE HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEE dd/MM/yy HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEE dd/MM/yy HH:mm:ss", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEE dd/MM HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("dd/MM", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("dd/MM/yy", this.locale));
        // Quoted text is printed literally, so only HH:mm depends on the date; the pattern itself
        // does not check that the date is yesterday, so choosing this key is the caller's or the
        // interval formatter's job.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'ontem às' HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'amanhã às' HH:mm", this.locale));
        // The whole pattern is quoted, so every date formats to the same text.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'<1min'", this.locale));

        // Medium date
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        // The medium table swaps the numeric MM for MMM, the abbreviated month name, and adds the
        // literal "às" before the time.
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEE 'às' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEE, dd/MMM/yy 'às' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEE, dd/MMM/yy 'às' HH:mm:ss", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEE, dd/MMM 'às' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("dd/MMM", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("dd/MMM/yy", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'ontem às' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'amanhã às' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'agora'", this.locale));

        // Long date
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        // The long table uses MMMM for the full month name, yyyy for the four-digit year and
        // literal "de" joiners.
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEEE 'às' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy 'às' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy 'às' HH:mm:ss", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEEE, dd 'de' MMMM 'às' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("dd 'de' MMMM", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'ontem às' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'amanhã às' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'agora'", this.locale));

        // Custom formatters
        Nix_DateIntervalFormatter customDateFormatter = this.customFormatterRegister(Nix_LocaleHelper.CUSTOM_FORMATTER_DEFAUT);
        // Default interval table: six past entries and four future entries, each naming a key from
        // the date or unit tables, a style and four integers that Nix_DateIntervalFormatter
        // interprets. They are added from the entry with 360 down to the all-zero entry.
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, FORMATTER_LONG, 0, 0, 0, 360);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, FORMATTER_LONG, 0, 0, 0, 7);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_WEEK_HHMM, FORMATTER_LONG, 0, 0, 0, 1);
        // The hour and minute entries use unit keys, not date keys; with FORMATTER_SHORT they
        // resolve here to "%d h" and "%d min". isUnitKey and isDateKey tell the two key sets
        // apart.
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.UNIT_HOUR, Nix_LocaleHelper.FORMATTER_SHORT, 0, 0, 1, 0);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.UNIT_MINUTE, Nix_LocaleHelper.FORMATTER_SHORT, 60, 0, 0, 0);
        // The all-zero entry names DATE_LESS_MINUTE in the long style, whose pt-BR pattern prints
        // the fixed word "agora".
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_LESS_MINUTE, Nix_LocaleHelper.FORMATTER_LONG, 0, 0, 0, 0);

        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, FORMATTER_LONG, 0, 0, 0, 360);
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, FORMATTER_LONG, 0, 0, 12, 0);
        // Unlike the past side, the future side has no unit entries; near-future dates use the
        // short HH:mm date pattern.
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_HHMM, Nix_LocaleHelper.FORMATTER_SHORT, 60, 0, 0, 0);
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_LESS_MINUTE, FORMATTER_LONG, 0, 0, 0, 0);

        // Both special-day keys use the long style, so tomorrow prints through "'amanhã às' HH:mm"
        // in this locale.
        customDateFormatter.setTomorrowFormatter(Nix_LocaleHelper.DATE_TOMORROW_TIME, FORMATTER_LONG);
        customDateFormatter.setYesterdayFormatter(Nix_LocaleHelper.DATE_YESTERDAY_TIME, FORMATTER_LONG);
    }

    /**
     * Init locale for US english
     */
    private void init_enUS()
    {
        // Short unity
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MICROSECOND, new Nix_IntegerUnitFormatter("%d us", "%d us", "%d us", this.locale));
        // In the en-US short table all three patterns are the same except for year, whose first
        // pattern is "yr" and the others "yrs".
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MILLISECOND, new Nix_IntegerUnitFormatter("%d ms", "%d ms", "%d ms", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_SECOND, new Nix_IntegerUnitFormatter("%d s", "%d s", "%d s", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MINUTE, new Nix_IntegerUnitFormatter("%d min", "%d min", "%d min", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_HOUR, new Nix_IntegerUnitFormatter("%d h", "%d h", "%d h", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_DAY, new Nix_IntegerUnitFormatter("%d d", "%d d", "%d d", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_MONTH, new Nix_IntegerUnitFormatter("%d mo", "%d mo", "%d mo", this.locale));
        mapShortUnitFormatter.put(Nix_LocaleHelper.UNIT_YEAR, new Nix_IntegerUnitFormatter("%d yr", "%d yrs", "%d yrs", this.locale));

        // Long unity
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MICROSECOND, new Nix_IntegerUnitFormatter("%d microsecond", "%d microseconds", "%d microseconds", this.locale));
        // Long en-US patterns use the singular word first and the plural in the other two, for
        // every unit.
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MILLISECOND, new Nix_IntegerUnitFormatter("%d millisecond", "%d milliseconds", "%d milliseconds", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_SECOND, new Nix_IntegerUnitFormatter("%d second", "%d seconds", "%d seconds", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MINUTE, new Nix_IntegerUnitFormatter("%d minute", "%d minutes", "%d minutes", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_HOUR, new Nix_IntegerUnitFormatter("%d hour", "%d hours", "%d hours", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_DAY, new Nix_IntegerUnitFormatter("%d day", "%d days", "%d days", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_MONTH, new Nix_IntegerUnitFormatter("%d month", "%d months", "%d months", this.locale));
        mapLongUnitFormatter.put(Nix_LocaleHelper.UNIT_YEAR, new Nix_IntegerUnitFormatter("%d year", "%d years", "%d years", this.locale));

        // Short date
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        // The en-US tables put the month before the day (MM/dd) where pt-BR uses dd/MM.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEE HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEE, MM/dd/yy HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEE, MM/dd/yy HH:mm:ss", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEE, MM/dd HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("MM/dd", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("MM/dd/yy", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'yesterday' HH:mm", this.locale));
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'tomorrow at' HH:mm", this.locale));
        // Unlike pt-BR, where the short pattern is "<1min", all three en-US styles print the fixed
        // word "now" for this key.
        mapDateShortFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'now'", this.locale));

        // Medium date
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEE HH:mm", this.locale));
        // The medium en-US patterns use MMM month abbreviations and a four-digit yyyy year with
        // the literal "at" before the time.
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEE, MMM dd, yyyy 'at' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEE, MMM dd, yyyy 'at' HH:mm:ss", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEE, MMM dd, 'at' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("MMM dd", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("MMM dd, yyyy", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'yesterday' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'tomorrow at' HH:mm", this.locale));
        mapDateMediumFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'now'", this.locale));

        // Long date
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_HHMMSS, new SimpleDateFormat("HH:mm:ss", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_HHMM, new SimpleDateFormat("HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_HHMM, new SimpleDateFormat("EEEE HH:mm", this.locale));
        // The long en-US patterns use the full EEEE weekday and MMMM month names from this.locale.
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME, new SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND, new SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' HH:mm:ss", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, new SimpleDateFormat("EEEE, MMMM dd 'at' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH, new SimpleDateFormat("MMMM dd", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, new SimpleDateFormat("MMMM dd, yyyy", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_YESTERDAY_TIME, new SimpleDateFormat("'yesterday' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_TOMORROW_TIME, new SimpleDateFormat("'tomorrow at' HH:mm", this.locale));
        mapDateLongFormatter.put(Nix_LocaleHelper.DATE_LESS_MINUTE, new SimpleDateFormat("'now'", this.locale));

        // Custom formatters
        Nix_DateIntervalFormatter customDateFormatter = this.customFormatterRegister(Nix_LocaleHelper.CUSTOM_FORMATTER_DEFAUT);
        // Same keys, styles and numbers as the pt-BR table, so the two locales differ only through
        // the patterns they resolve to; a change to one table needs the same change in the other
        // to keep behaviour aligned.
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, FORMATTER_LONG, 0, 0, 0, 360);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, FORMATTER_LONG, 0, 0, 0, 7);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_WEEK_HHMM, FORMATTER_LONG, 0, 0, 0, 1);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.UNIT_HOUR, Nix_LocaleHelper.FORMATTER_SHORT, 0, 0, 1, 0);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.UNIT_MINUTE, Nix_LocaleHelper.FORMATTER_SHORT, 60, 0, 0, 0);
        customDateFormatter.addPastFormatter(Nix_LocaleHelper.DATE_LESS_MINUTE, Nix_LocaleHelper.FORMATTER_LONG, 0, 0, 0, 0);

        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_DAY_MONTH_YEAR, FORMATTER_LONG, 0, 0, 0, 360);
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME, FORMATTER_LONG, 0, 0, 12, 0);
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_HHMM, Nix_LocaleHelper.FORMATTER_SHORT, 60, 0, 0, 0);
        customDateFormatter.addFutureFormatter(Nix_LocaleHelper.DATE_LESS_MINUTE, FORMATTER_LONG, 0, 0, 0, 0);

        customDateFormatter.setTomorrowFormatter(Nix_LocaleHelper.DATE_TOMORROW_TIME, FORMATTER_LONG);
        customDateFormatter.setYesterdayFormatter(Nix_LocaleHelper.DATE_YESTERDAY_TIME, FORMATTER_LONG);
    }

    /**
     * Format a number with unities to a locale string:
     * <code>
     * <pre>
     *     <b>Format a number of seconds</b>
     *     nixLocaleHelper.formatUnit(100, Nix_LocaleHelper.UNIT_SECOND, Nix_LocaleHelper.FORMATTER_LONG);
     *     <b>The result according local</b>
     *     &lt;en-US&gt; "100 seconds"
     *     &lt;pt-BR&gt; "100 segundos"
     * </pre>
     * </code>
     *
     * @param number
     * @param unity
     * @param type
     * @return The number converted to String and units.
     */
    public String formatUnit(int number, String unity, int type)
    {
        Nix_IntegerUnitFormatter formatter = null;
        // Only FORMATTER_LONG reads the long map; 1, 2 and any other value read the short map.
        switch (type)
        {
            case Nix_LocaleHelper.FORMATTER_LONG:
                formatter = this.mapLongUnitFormatter.get(unity);
                break;
            case Nix_LocaleHelper.FORMATTER_SHORT:
            default:
                formatter = this.mapShortUnitFormatter.get(unity);
        }

        // Missing key fallback: formatUnit(5, "week", 3) returns "5", because no table has a
        // "week" entry. A null unity also misses, since HashMap.get(null) finds nothing here.
        return (formatter == null) ? String.valueOf(number) : formatter.format(number);
    }

    /**
     * Format a date in short format.
     *
     * @param date
     * @param key
     * @return
     */
    public String formatShortDate(Date date, String key)
    {
        // The three style shortcuts differ only in the constant they pass to formatDate.
        return this.formatDate(date, key, FORMATTER_SHORT);
    }

    /**
     * Format a date in medium format.
     *
     * @param date
     * @param key
     * @return
     */
    public String formatMediumDate(Date date, String key)
    {
        return this.formatDate(date, key, FORMATTER_MEDIUM);
    }

    /**
     * Format a date in long format.
     *
     * @param date
     * @param key
     * @return
     */
    public String formatLongDate(Date date, String key)
    {
        return this.formatDate(date, key, FORMATTER_LONG);
    }

    /**
     * Format a date in a particular format.
     *
     * @param date
     * @param key
     * @param type
     * @return
     */
    public String formatDate(Date date, String key, int type)
    {
        // A null date returns the marker before any table lookup, so SimpleDateFormat never
        // receives null.
        if (date == null)
        {
            return Nix_LocaleHelper.FORMAT_NOT_ALLOWED;
        } else
        {
            DateFormat formatter = null;
            // Unlike formatUnit, MEDIUM has its own table here; an unknown style such as 7 falls
            // through to the short table.
            switch (type)
            {
                case FORMATTER_LONG:
                    formatter = this.mapDateLongFormatter.get(key);
                    break;
                case FORMATTER_MEDIUM:
                    formatter = this.mapDateMediumFormatter.get(key);
                    break;
                case FORMATTER_SHORT:
                default:
                    formatter = this.mapDateShortFormatter.get(key);
                    break;
            }

            // An unknown key gives the marker. For example, formatDate(d, UNIT_HOUR,
            // FORMATTER_LONG) returns "-NA-", because unit keys are not in the date tables.
            return (formatter == null) ? Nix_LocaleHelper.FORMAT_NOT_ALLOWED : formatter.format(date);
        }
    }

    /**
     * Return true if the key is a valid unit, or false otherwise.
     *
     * @param key
     * @return true if the key is a valid unit.
     */
    public static boolean isUnitKey(String key)
    {
        // Builds the array on each call and scans it in order; it returns true only on an exact
        // string match.
        String[] keys = new String[]{Nix_LocaleHelper.UNIT_MICROSECOND,
                Nix_LocaleHelper.UNIT_MILLISECOND,
                Nix_LocaleHelper.UNIT_SECOND,
                Nix_LocaleHelper.UNIT_MINUTE,
                Nix_LocaleHelper.UNIT_HOUR,
                Nix_LocaleHelper.UNIT_DAY,
                Nix_LocaleHelper.UNIT_MONTH,
                Nix_LocaleHelper.UNIT_YEAR};
        for (String theUnitKey : keys)
        {
            // The constant is the receiver, so a null key simply compares unequal and the method
            // returns false without an exception.
            if (theUnitKey.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isDateKey(String key)
    {
        // Checks against the eleven date keys, which are exactly the keys present in every date
        // table of both locales.
        String[] keys = new String[]{Nix_LocaleHelper.DATE_DAY_MONTH,
                Nix_LocaleHelper.DATE_DAY_MONTH_YEAR,
                Nix_LocaleHelper.DATE_HHMM,
                Nix_LocaleHelper.DATE_HHMMSS,
                Nix_LocaleHelper.DATE_LESS_MINUTE,
                Nix_LocaleHelper.DATE_TOMORROW_TIME,
                Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_TIME,
                Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME,
                Nix_LocaleHelper.DATE_WEEK_DAY_MONTH_YEAR_TIME_SECOND,
                Nix_LocaleHelper.DATE_WEEK_HHMM,
                Nix_LocaleHelper.DATE_YESTERDAY_TIME};
        for (String oKey : keys)
        {
            if (oKey.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Register a custom formatter
     *
     * @param key
     * @return
     */
    public Nix_DateIntervalFormatter customFormatterRegister(String key)
    {
        // Get-or-create within this helper only, not across locales. Asking for the default key
        // returns the built-in formatter, so entries added to it change customFormat(Date) for
        // every later user of this cached locale helper.
        Nix_DateIntervalFormatter formatter = this.mapCustomFormatter.get(key);
        if (formatter == null)
        {
            this.mapCustomFormatter.put(key, formatter = new Nix_DateIntervalFormatter());
        }
        return formatter;
    }

    /**
     * Return true if a key is registered
     *
     * @param key
     * @return true if a key is registered
     */
    public boolean customFormatterIsRegistered(String key)
    {
        // Checks presence only; unlike customFormatterRegister it never creates an entry.
        return this.mapCustomFormatter.containsKey(key);
    }

    /**
     * Format the local date to the interval setted in the default custom format key: CUSTOM_FORMATTER_DEFAUT
     *
     * @param date
     * @return
     */
    public String customFormat(Date date)
    {
        // Both init methods register the default key during construction, so this lookup always
        // finds a formatter.
        return this.customFormat(date, Nix_LocaleHelper.CUSTOM_FORMATTER_DEFAUT);
    }

    /**
     * Format the local date to the interval setted in custom format
     *
     * @param date
     * @param key
     * @return
     */
    public String customFormat(Date date, String key)
    {
        // An unregistered key returns the marker without calling any formatter.
        Nix_DateIntervalFormatter formatter = this.mapCustomFormatter.get(key);
        if (formatter == null)
        {
            return Nix_LocaleHelper.FORMAT_NOT_ALLOWED;
        } else
        {
            // Passing this gives the interval formatter the helper whose locale tables match the
            // keys it was configured with.
            return formatter.format(date, this);
        }
    }

    /**
     * Format the local date to the past interval setted in custom format
     *
     * @param date
     * @param key
     * @return
     */
    public String customFormatPast(Date date, String key)
    {
        // Same lookup and marker fallback as customFormat, but it delegates to the formatter's
        // past-only path.
        Nix_DateIntervalFormatter formatter = this.mapCustomFormatter.get(key);
        if (formatter == null)
        {
            return Nix_LocaleHelper.FORMAT_NOT_ALLOWED;
        } else
        {
            // The helper goes along so the past entries' date and unit keys resolve against this
            // locale's tables.
            return formatter.formatPast(date, this);
        }
    }

    /**
     * Format the local date to the future interval setted in custom format
     *
     * @param date
     * @param key
     * @return
     */
    public String customFormatFuture(Date date, String key)
    {
        // Same lookup and marker fallback, delegating to the formatter's future-only path.
        Nix_DateIntervalFormatter formatter = this.mapCustomFormatter.get(key);
        if (formatter == null)
        {
            return Nix_LocaleHelper.FORMAT_NOT_ALLOWED;
        } else
        {
            // As with the other two entry points, this helper's tables serve the future entries'
            // keys.
            return formatter.formatFuture(date, this);
        }
    }
}
