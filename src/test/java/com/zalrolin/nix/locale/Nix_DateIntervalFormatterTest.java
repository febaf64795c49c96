/*
 * Plain JUnit checks of the default pt-BR relative formatter against a reference time, of a
 * formatter set up by hand, and of unit plurals in two locales.
 */
package com.zalrolin.nix.locale;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** Relative dates of the default pt-BR formatter and unit plurals. */
public class Nix_DateIntervalFormatterTest {

    /**
     * Builds a local time with a 1-based month; clear drops the milliseconds and any fields left
     * over from the current time.
     */
    private static Date data(int ano, int mes, int dia, int hora, int minuto, int segundo) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(ano, mes - 1, dia, hora, minuto, segundo);
        return c.getTime();
    }

    @Test
    public void formatoRelativoPtBr() {
        Nix_LocaleHelper pt = Nix_LocaleHelper.getInstance(Nix_LocaleHelper.localeForBrazil());
        Nix_DateIntervalFormatter f = pt.customFormatterRegister(Nix_LocaleHelper.CUSTOM_FORMATTER_DEFAUT);
        Date ref = data(2024, 5, 10, 12, 0, 0);

        // 30 s before gives agora, 5 min 10 s gives 5 min and 3 h gives 3 h; earlier days give
        // yesterday with the time, then a weekday, then the full date with a two-digit day.
        assertEquals("agora", f.format(data(2024, 5, 10, 11, 59, 30), ref, pt));
        assertEquals("5 min", f.format(data(2024, 5, 10, 11, 54, 50), ref, pt));
        assertEquals("3 h", f.format(data(2024, 5, 10, 9, 0, 0), ref, pt));
        assertEquals("ontem às 20:00", f.format(data(2024, 5, 9, 20, 0, 0), ref, pt));
        assertEquals("quarta-feira às 12:00", f.format(data(2024, 5, 8, 12, 0, 0), ref, pt));
        assertEquals("06 de abril de 2023", f.format(data(2023, 4, 6, 12, 0, 0), ref, pt));

        assertEquals("15:00", f.format(data(2024, 5, 10, 15, 0, 0), ref, pt));
        assertEquals("amanhã às 09:00", f.format(data(2024, 5, 11, 9, 0, 0), ref, pt));
        // Yesterday and tomorrow follow calendar days across a month end: 20:00 and 09:00 the next
        // day are only 13 h apart, yet still read as yesterday and tomorrow.
        assertEquals("ontem às 20:00", f.format(data(2025, 2, 28, 20, 0, 0), data(2025, 3, 1, 9, 0, 0), pt));
        assertEquals("amanhã às 09:00", f.format(data(2025, 3, 1, 9, 0, 0), data(2025, 2, 28, 20, 0, 0), pt));
        // formatPast turns a time 3 h in the future into agora.
        assertEquals("agora", f.formatPast(data(2024, 5, 10, 15, 0, 0), ref, pt));
        assertEquals(Nix_LocaleHelper.FORMAT_NOT_ALLOWED, f.format(null, ref, pt));
        Nix_DateIntervalFormatter horas = new Nix_DateIntervalFormatter();
        horas.setYesterdayFormatter(Nix_LocaleHelper.UNIT_HOUR, Nix_LocaleHelper.FORMATTER_SHORT);
        horas.setTomorrowFormatter(Nix_LocaleHelper.UNIT_HOUR, Nix_LocaleHelper.FORMATTER_SHORT);
        // Hour units count the whole gap: 20:00 the day before is 16 h back, and 09:00 the day
        // after is 21 h ahead.
        assertEquals("16 h", horas.format(data(2024, 5, 9, 20, 0, 0), ref, pt));
        assertEquals("21 h", horas.format(data(2024, 5, 11, 9, 0, 0), ref, pt));

        assertEquals("1 dia", pt.formatUnit(1, Nix_LocaleHelper.UNIT_DAY, Nix_LocaleHelper.FORMATTER_LONG));
        assertEquals("2 dias", pt.formatUnit(2, Nix_LocaleHelper.UNIT_DAY, Nix_LocaleHelper.FORMATTER_LONG));
        Nix_LocaleHelper en = Nix_LocaleHelper.getInstance(Nix_LocaleHelper.localeForUSA());
        // The English long form uses the plural for zero.
        assertEquals("0 minutes", en.formatUnit(0, Nix_LocaleHelper.UNIT_MINUTE, Nix_LocaleHelper.FORMATTER_LONG));
    }
}
