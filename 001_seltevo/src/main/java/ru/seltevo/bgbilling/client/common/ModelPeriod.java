/*
 * Computes the first or last day of a week, month or year relative to a given date. The period is
 * picked either by a sub-mode (last, current or next period) or by a mode (one period back or
 * ahead). Callers set subMode or mode first, then call getDateSubMode or getDateToMode, with begin
 * true for the first day and false for the last. Each result is a new Calendar set from the
 * argument's time, so the argument itself is not changed. Weeks are computed in getWeek; months
 * and years share getDate.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.common.BGException;

import java.util.Calendar;

class ModelPeriod
{
    public static final int MODE_NONE = 0;
    public static final int MODE_WEEK = 1;
    public static final int MODE_MONTH = 2;
    public static final int MODE_YEAR = 3;

    public static final int SUB_MODE_NONE = 0;
    public static final int SUB_MODE_LAST_WEEK = 1;
    public static final int SUB_MODE_CURRENT_WEEK = 2;
    public static final int SUB_MODE_NEXT_WEEK = 3;
    public static final int SUB_MODE_LAST_MONTH = 4;
    public static final int SUB_MODE_CURRENT_MONTH = 5;
    public static final int SUB_MODE_NEXT_MONTH = 6;
    public static final int SUB_MODE_LAST_YEAR = 7;
    public static final int SUB_MODE_CURRENT_YEAR = 8;
    public static final int SUB_MODE_NEXT_YEAR = 9;

    private int mode = 0;
    private int subMode = 0;

    /**
     * Возвращает Calendar
     *
     * @param calendar
     * @param begin true - начало периода, false - конец периода
     * @return Calendar
     */
    public Calendar getDateSubMode(Calendar calendar, boolean begin) throws BGException {
        // Each sub-mode maps to a period type and an offset of -1, 0 or 1; SUB_MODE_NONE or an
        // unknown value throws.
        switch (subMode) {
            case SUB_MODE_LAST_WEEK: {
                return getWeek(calendar, -1, begin);
            }
            case SUB_MODE_CURRENT_WEEK: {
                return getWeek(calendar, 0, begin);
            }
            case SUB_MODE_NEXT_WEEK: {
                return getWeek(calendar, 1, begin);
            }
            case SUB_MODE_LAST_MONTH: {
                return getMonth(calendar, -1, begin);
            }
            case SUB_MODE_CURRENT_MONTH: {
                return getMonth(calendar, 0, begin);
            }
            case SUB_MODE_NEXT_MONTH: {
                return getMonth(calendar, 1, begin);
            }
            case SUB_MODE_LAST_YEAR: {
                return getYear(calendar, -1, begin);
            }
            case SUB_MODE_CURRENT_YEAR: {
                return getYear(calendar, 0, begin);
            }
            case SUB_MODE_NEXT_YEAR: {
                return getYear(calendar, 1, begin);
            }
            default: {
                throw new BGException(" wrong period from mode");
            }
        }
    }

    /**
     * Возвращает Calendar
     *
     * @param calendar
     * @param forward true - вперед, false - назад
     * @return Calendar
     */
    public Calendar getDateToMode( Calendar calendar, boolean forward, boolean begin ) throws BGException
    {
        // The mode gives only the period type; forward moves one period ahead, otherwise one
        // period back. MODE_NONE returns null, while unknown values throw.
        switch ( mode ) {
            case MODE_NONE: {
                return null;
            }
            case MODE_WEEK: {
                return getWeek(calendar, forward ? 1 : -1, begin);
            }
            case MODE_MONTH: {
                return getMonth(calendar, forward ? 1 : -1, begin);
            }
            case MODE_YEAR: {
                return getYear(calendar, forward ? 1 : -1, begin);
            }
            default: {
                throw new BGException(" wrong period from mode");
            }
        }
    }

    /**
     * Shifts the date by delta weeks, then moves it to Monday or Sunday of that week, keeping the
     * time of day. Example: a Wednesday with delta 0 and begin false gives the Sunday four days
     * later.
     */
    private Calendar getWeek(Calendar calendar, int delta, boolean begin) {
        Calendar date = Calendar.getInstance();
        date.setTime(calendar.getTime());
        date.add(Calendar.WEEK_OF_YEAR, delta );
        // The week is taken to run from Monday to Sunday, whatever the default locale says.
        date.setFirstDayOfWeek(Calendar.MONDAY);
        date.set(Calendar.DAY_OF_WEEK, begin ? Calendar.MONDAY : Calendar.SUNDAY );
        return date;
    }

    private Calendar getMonth(Calendar calendar, int delta, boolean begin) {
        return getDate(calendar, delta, begin, Calendar.MONTH, Calendar.DAY_OF_MONTH);
    }

    private Calendar getYear(Calendar calendar, int delta, boolean begin) {
        return getDate(calendar, delta, begin, Calendar.YEAR, Calendar.DAY_OF_YEAR);
    }

    private Calendar getDate(Calendar calendar, int delta, boolean begin,
                            int field, int subField) {
        Calendar date = Calendar.getInstance();
        date.setTime(calendar.getTime());
        date.add(field, delta);
        // begin sets the day to 1, and end sets it to the largest valid value after the shift.
        // Example: 31 January with delta 1 is first clamped to the last day of February, then end
        // gives 28 or 29. For years, the end is day 365 or 366, which is 31 December.
        date.set(subField, begin ? 1 : date.getActualMaximum( subField ) );
        return date;
    }

    /**
     * Возвращает Calendar изменяя на указанное количество дней
     *
     * @param calendar
     * @param add true - прибавить, false - вычесть
     * @param countDays количество дней
     * @return Calendar
     */
    public Calendar daysOperation(Calendar calendar, boolean add, int countDays) {
        Calendar date = Calendar.getInstance();
        date.setTime(calendar.getTime());
        // add rolls the larger fields, so the shift crosses month and year ends; a negative
        // countDays reverses the direction.
        date.add(Calendar.DAY_OF_YEAR, add ? countDays : -countDays);
        return date;
    }

    /**
     * @return the subMode
     */
    public int getSubMode() {
        return subMode;
    }

    /**
     * @param subMode the subMode to set
     */
    public void setSubMode(int subMode) {
        // No range check; an unknown value fails only later, in getDateSubMode.
        this.subMode = subMode;
    }

    public void resetSubMode() {
        subMode = SUB_MODE_NONE;
    }

    /**
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(int mode) {
        // No range check; an unknown value fails only later, in getDateToMode.
        this.mode = mode;
    }

    public void resetMode() {
        mode = MODE_NONE;
    }
}
