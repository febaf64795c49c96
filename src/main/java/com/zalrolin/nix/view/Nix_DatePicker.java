/*
 * A compound widget that shows a day, a month and a year, each with plus and minus buttons, over a
 * Calendar that starts at the current date. Construction inflates R.layout.date_picker into this
 * layout, looks up the nine child views, attaches the click listeners and fills the labels. Each
 * click changes the Calendar, refreshes all three labels and then notifies the optional
 * OnDateChangedListener. Years wrap between startYear and endYear, while day and month steps use
 * Calendar arithmetic and are not held to those years.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolin.nix.R;

import java.util.Calendar;
import java.util.Date;

public class Nix_DatePicker extends LinearLayout {

    protected Button month_plus;
    protected TextView month_display;
    protected Button month_minus;
    protected Button date_plus;
    protected TextView date_display;
    protected Button date_minus;
    protected Button year_plus;
    protected TextView year_display;
    protected Button year_minus;
    private View myPickerView;
    private Calendar cal;
    /**
     * Inclusive wrap limits for the year buttons. The defaults 1900 and 2100 are values the
     * setters themselves reject, since those accept only 1901 to 2099.
     */
    private int startYear = 1900;
    private int endYear = 2100;
    /**
     * Portuguese abbreviations indexed by Calendar.MONTH, which runs from 0 for January to 11, so
     * the array needs twelve entries in calendar order.
     */
    protected String[] months = new String[]{"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};
    private OnDateChangedListener mDateChangedListener = null;

    public Nix_DatePicker(Context context) {
        super(context);
        // Field initializers, including the click listener objects, run after super() returns and
        // before init, so setListeners never attaches null listeners.
        init(context);
    }

    public Nix_DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Nix_DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The IDs must exist in the inflated layout, because setListeners and refreshDisplay
     * dereference every reference found here.
     */
    protected void initializeReference() {
        try {
            month_plus = (Button) myPickerView.findViewById(R.id.month_plus);
            month_display = (TextView) myPickerView.findViewById(R.id.month_display);
            month_minus = (Button) myPickerView.findViewById(R.id.month_minus);
            date_plus = (Button) myPickerView.findViewById(R.id.date_plus);
            date_display = (TextView) myPickerView.findViewById(R.id.date_display);
            date_minus = (Button) myPickerView.findViewById(R.id.date_minus);
            year_plus = (Button) myPickerView.findViewById(R.id.year_plus);
            year_display = (TextView) myPickerView.findViewById(R.id.year_display);
            year_minus = (Button) myPickerView.findViewById(R.id.year_minus);
        } catch (NullPointerException ignored) {
            // ignored; the remaining references stay null
        }
    }

    /**
     * Inflating with this view as root attaches the layout's children to this LinearLayout and
     * returns this view, so later lookups search those children.
     */
    protected void initLayoutInflater(Context context, int mLayout) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myPickerView = inflater.inflate(mLayout, this);
    }

    private void setListeners() {
        date_minus.setOnClickListener(date_minus_listener);
        date_plus.setOnClickListener(date_plus_listener);

        month_plus.setOnClickListener(month_plus_listener);
        month_minus.setOnClickListener(month_minus_listener);

        year_minus.setOnClickListener(year_minus_listener);
        year_plus.setOnClickListener(year_plus_listener);
    }

    /**
     * Order matters: the layout is inflated before views are looked up, views are looked up before
     * listeners are set, and cal is created before refreshDisplay reads it.
     */
    private void init(Context context) {
        initLayoutInflater(context, R.layout.date_picker);
        initializeReference();
        setListeners();
        cal = Calendar.getInstance();
        refreshDisplay();
    }

    /**
     * Returns a new Date snapshot of the current selection.
     */
    public Date getDate() {
        return cal.getTime();
    }

    /**
     * Returns the live Calendar, not a copy; changes made through it show in the labels only after
     * the next button press.
     */
    public Calendar getCalendar() {
        return cal;
    }

    /**
     * The month is passed zero-based, as Calendar stores it, so March arrives as 2; the Calendar
     * itself is passed as well.
     */
    private void sendToListener() {
        if (mDateChangedListener != null) {
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            mDateChangedListener.onDateChanged(this, year, month, day, cal);
        }
    }

    private void refreshDisplay() {
        month_display.setText(months[cal.get(Calendar.MONTH)]);
        date_display.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
    }

    private OnClickListener month_plus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                // Calendar.add clamps the day when the new month is shorter, so 31 January plus
                // one month gives 28 or 29 February, and December carries into the next year.
                cal.add(Calendar.MONTH, 1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                Log.e("", e.toString());
            }
        }
    };

    private OnClickListener month_minus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                cal.add(Calendar.MONTH, -1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                Log.e("", e.toString());
            }
        }
    };

    private OnClickListener date_plus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                // Adding a day rolls over month and year, so 31 December becomes 1 January of the
                // following year.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private OnClickListener date_minus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                cal.add(Calendar.DAY_OF_MONTH, -1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private OnClickListener year_plus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                // At or past endYear the year wraps to startYear instead of growing; with the
                // defaults, 2100 becomes 1900.
                if (cal.get(Calendar.YEAR) >= endYear)
                    cal.set(Calendar.YEAR, startYear);
                else
                    cal.add(Calendar.YEAR, 1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private OnClickListener year_minus_listener = new OnClickListener() {
        public void onClick(View v) {
            try {
                year_display.requestFocus();
                // Mirror of the plus button: at or below startYear the year jumps to endYear.
                if (cal.get(Calendar.YEAR) <= startYear)
                    cal.set(Calendar.YEAR, endYear);
                else
                    cal.add(Calendar.YEAR, -1);
                refreshDisplay();
                sendToListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public int getStartYear() {
        return startYear;
    }

    /**
     * Both bounds throw NumberFormatException. The new limit affects only later year presses and
     * does not move the current date.
     */
    public void setStartYear(int year) {
        if (year >= 2100 || year <= 1900)
            throw new NumberFormatException("StartYear should be in the range of 1900 to 2100");
        this.startYear = year;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setDateChangedListener(OnDateChangedListener listener) {
        mDateChangedListener = listener;
    }

    /**
     * Same range as setStartYear; the two limits are stored and checked independently of each
     * other.
     */
    public void setEndYear(int year) {
        if (year >= 2100 || year <= 1900)
            throw new NumberFormatException("endYear should be in the range of 1900 to 2100");
        this.endYear = year;
    }

    public interface OnDateChangedListener {
        /**
         * Called after each button press, once the Calendar and the labels have been updated.
         */
        void onDateChanged(Nix_DatePicker view, int year, int monthOfYear, int dayOfMonth, Calendar calendar);
    }
}
