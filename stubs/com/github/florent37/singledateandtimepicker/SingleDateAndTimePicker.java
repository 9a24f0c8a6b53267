package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Replacement for com.github.florent37:singledateandtimepicker, which isn't served here: a date
 * and time picker of three wheels (day, hour, minute) on the platform's NumberPicker, with the
 * members that the app calls. A date picked outside the min and max dates goes back to the
 * nearer one.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final NumberPicker m_days;
    private final NumberPicker m_hours;
    private final NumberPicker m_minutes;
    private final List<OnDateChangedListener> m_listeners = new ArrayList<>();
    private Calendar m_date = Calendar.getInstance();
    private Date m_minDate;
    private Date m_maxDate;
    private int m_stepMinutes = 1;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        // The layout attributes reach only LinearLayout. This stub reads none of the picker's own
        // XML attributes, unlike the library, which applies its styleable ones such as text
        // colours and sizes.
        super(context, attrs);
        m_days = addWheel();
        m_hours = addWheel();
        m_minutes = addWheel();
        m_hours.setMaxValue(23);
        updateWheels();
    }

    private NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setOnValueChangedListener((picker, oldValue, newValue) -> onWheelChanged());
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        m_listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        m_listeners.remove(listener);
    }

    public void setMinDate(Date minDate) {
        m_minDate = minDate;
        updateWheels();
    }

    public void setMaxDate(Date maxDate) {
        m_maxDate = maxDate;
        updateWheels();
    }

    public void setStepMinutes(int stepMinutes) {
        m_stepMinutes = stepMinutes;
        updateWheels();
    }

    public void setDisplayDays(boolean displayDays) {
        m_days.setVisibility(displayDays ? VISIBLE : GONE);
    }

    /**
     * The platform's wheels always show three items.
     */
    public void setVisibleItemCount(int count) {
    }

    /**
     * Colours the wheels' text, where the platform allows (API 29 on).
     */
    public void setSelectorColor(int color) {
        // Below API 29 this stub ignores the colour, because NumberPicker offers setTextColor only
        // from that level. The library draws its own wheels and applies the colour on every API
        // level.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        m_days.setTextColor(color);
        m_hours.setTextColor(color);
        m_minutes.setTextColor(color);
    }

    public void setTextSize(int size) {
        // In the same way, this stub ignores the size below API 29, unlike the library's own
        // wheels.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        m_days.setTextSize(size);
        m_hours.setTextSize(size);
        m_minutes.setTextSize(size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        m_days.setEnabled(enabled);
        m_hours.setEnabled(enabled);
        m_minutes.setEnabled(enabled);
    }

    /**
     * Shows the date, its minutes rounded down to the step; listeners aren't told.
     */
    public void selectDate(Calendar date) {
        m_date = (Calendar) date.clone();
        m_date.set(Calendar.MINUTE, m_date.get(Calendar.MINUTE) / m_stepMinutes * m_stepMinutes);
        m_date.set(Calendar.SECOND, 0);
        m_date.set(Calendar.MILLISECOND, 0);
        updateWheels();
    }

    public Date getDate() {
        return m_date.getTime();
    }

    private Calendar firstDay() {
        Calendar day = Calendar.getInstance();
        day.setTime(m_minDate != null ? m_minDate : m_date.getTime());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private void updateWheels() {
        Calendar day = firstDay();
        Date last = m_maxDate != null ? m_maxDate : m_date.getTime();
        List<String> days = new ArrayList<>();
        int selected = 0;
        while (!day.getTime().after(last) || days.isEmpty()) {
            if (day.get(Calendar.DAY_OF_YEAR) == m_date.get(Calendar.DAY_OF_YEAR)
                    && day.get(Calendar.YEAR) == m_date.get(Calendar.YEAR)) {
                selected = days.size();
            }
            days.add(DateFormat.format("EEE d MMM", day).toString());
            day.add(Calendar.DATE, 1);
        }
        setValues(m_days, days.toArray(new String[0]), selected);
        m_hours.setValue(m_date.get(Calendar.HOUR_OF_DAY));
        String[] minutes = new String[60 / m_stepMinutes];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format("%02d", i * m_stepMinutes);
        }
        setValues(m_minutes, minutes, m_date.get(Calendar.MINUTE) / m_stepMinutes);
    }

    private static void setValues(NumberPicker wheel, String[] values, int selected) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(selected);
    }

    private void onWheelChanged() {
        Calendar date = firstDay();
        date.add(Calendar.DATE, m_days.getValue());
        date.set(Calendar.HOUR_OF_DAY, m_hours.getValue());
        date.set(Calendar.MINUTE, m_minutes.getValue() * m_stepMinutes);
        if (m_minDate != null && date.getTime().before(m_minDate)) {
            date.setTime(m_minDate);
        } else if (m_maxDate != null && date.getTime().after(m_maxDate)) {
            date.setTime(m_maxDate);
        }
        selectDate(date);
        for (OnDateChangedListener listener : new ArrayList<>(m_listeners)) {
            listener.onDateChanged(DateFormat.format("EEE d MMM HH:mm", m_date).toString(), getDate());
        }
    }
}
