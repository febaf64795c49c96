/*
 * Builds Android date and time picker dialogs and chains them so the user picks a date and then a
 * time for one Calendar. showDateTimeDialog works out the starting moment, and a
 * DateTimePickerListener shows the date dialog, opens the time dialog from onDateSet and, from
 * onTimeSet, reports the Calendar, the caller's tag and a formatted string through
 * OnDateTimeSetListener. Cancelling either dialog ends the chain without a callback.
 */
package com.zalrolin.nix.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zalrolin.nix.Nix_Utils;

import java.util.Calendar;
import java.util.Date;

public class Nix_Dialogs {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(Calendar calendar, int tag, String stringBR);
    }

    /**
     * Serves as the date, time and cancel listener for both dialogs, carrying the shared Calendar
     * and the caller's data from one dialog to the next.
     */
    private static class DateTimePickerListener implements DatePickerDialog.OnDateSetListener,
            TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {

        private Context context;
        private Calendar calendar;
        private OnDateTimeSetListener listener;
        private int tag;

        public void show() {
            DatePickerDialog dateD = createDateDialog(context, this, calendar.getTime());
            dateD.setOnCancelListener(this);
            dateD.show();
        }

        public DateTimePickerListener(Context context, Calendar calendar,
                                      OnDateTimeSetListener listener, int tag){
            this.context = context;
            this.calendar = calendar;
            this.listener = listener;
            this.tag = tag;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The chosen date is written into the Calendar before the time dialog opens, and that
            // dialog starts from the Calendar's current hour and minute.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            TimePickerDialog timeD = createTimeDialog(context, this,
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            timeD.setOnCancelListener(this);
            timeD.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed; the listener receives this same Calendar instance, the tag and
            // the text from Nix_Utils.dateTimeToStringBR.
            calendar.set(Calendar.SECOND, 0);
            listener.onDateTimeSet(calendar, tag, Nix_Utils.dateTimeToStringBR(calendar.getTime()));
            // Once cleared, the object serves a single chain; calling show() again would
            // dereference the null calendar.
            clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            clear();
        }

        private void clear() {
            context = null;
            listener = null;
            calendar = null;
        }
    }

    public static void showDateTimeDialog(Context context, OnDateTimeSetListener listener, int tag){
        // A null date makes the dialogs start at the current date and time.
        showDateTimeDialog(context, listener, null, tag);
    }

    public static void showDateTimeDialog(Context context, OnDateTimeSetListener listener,
                                          int tag, String dateTimeBR){
        // An empty string, or one that Nix_Utils.stringToDateTimeBR turns into null, falls back to
        // now.
        Date date = !Nix_Utils.stringIsEmpty(dateTimeBR) ?
                Nix_Utils.stringToDateTimeBR(dateTimeBR) : null;
        if(date == null){
            date = new Date();
        }
        showDateTimeDialog(context, listener, date, tag);
    }

    public static void showDateTimeDialog(Context context, OnDateTimeSetListener listener,
                                          Date date, int tag){
        Calendar c = Calendar.getInstance();
        if(date != null)
            c.setTime(date);
        new DateTimePickerListener(context, c, listener, tag).show();
    }

    public static DatePickerDialog createDateDialog(Context context,
                                                    DatePickerDialog.OnDateSetListener listener,
                                                    Date date){
        Calendar c = Calendar.getInstance();
        if(date != null)
            c.setTime(date);
        // The month is passed zero-based, as both Calendar and DatePickerDialog use it; a null
        // date opens on today.
        return new DatePickerDialog(context, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    public static TimePickerDialog createTimeDialog(Context context, TimePickerDialog.OnTimeSetListener listener){
        // -1 selects the current hour and minute, and the 24-hour view is on.
        return createTimeDialog(context, listener, -1, -1, true);
    }

    public static TimePickerDialog createTimeDialog(Context context, TimePickerDialog.OnTimeSetListener listener,
                                                    int hour, int min){
        return createTimeDialog(context, listener, hour, min, true);
    }

    public static TimePickerDialog createTimeDialog(Context context, TimePickerDialog.OnTimeSetListener listener,
                                                    int hour, int min, boolean is24HourView){
        Calendar c = Calendar.getInstance();
        // -1 picks the current value and anything above 23 or 59 is clamped, so hour 25 becomes
        // 23; other negative values pass through unchanged.
        hour = hour == -1 ? c.get(Calendar.HOUR_OF_DAY) : hour;
        hour = Math.min(hour, 23);
        min = min == -1 ? c.get(Calendar.MINUTE) : min;
        min = Math.min(min, 59);
        return new TimePickerDialog(context, listener,
                hour, min, is24HourView);
    }

}
