/*
 * Wraps a Calendar and renders its fields as zero-padded text: toString joins year, month, day,
 * hour, minute and second with no separators, and Format gives "yyyy-MM-dd HH:mm:ss". getInstance
 * starts from the current time, and setDateTime or setCalendar change what is rendered. An
 * instance built with the plain constructor has a null calendar until setCalendar is called.
 */
package com.brinofen.version.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * use {$year}{$month}{$day}{$hour}{$minute}{$second}</br>
 * like 20090328214236
 * 
 *
 */
public class CalendarUtils {

    private Calendar calendar;

    public static CalendarUtils getInstance() {
        CalendarUtils cal = new CalendarUtils();
        cal.calendar = Calendar.getInstance();
        return cal;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setDateTime(Date date) {
        calendar.setTime(date);

    }


    public Calendar getCalendar() {
        return calendar;
    }


    public String getYear() {
        String str = Integer.toString(calendar.get(Calendar.YEAR)).trim();
        // Pads the year to four digits, so year 987 gives "0987".
        while (str.length() < 4) {
            str = "0" + str;
        }
        return str;
    }

    public String getMonth() {
        // Calendar.MONTH counts from zero, hence the +1: March is 2 and renders as "03".
        String str = Integer.toString(calendar.get(Calendar.MONTH) + 1).trim();
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    public String getDay() {
        String str =
            Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)).trim();
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    public String getHour() {
        // HOUR_OF_DAY is the 24-hour field, so 9 pm renders as "21".
        String str = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)).trim();
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    public String getMinute() {
        String str = Integer.toString(calendar.get(Calendar.MINUTE)).trim();
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    public String getSecond() {
        String str = Integer.toString(calendar.get(Calendar.SECOND)).trim();
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }


    @Override
    public String toString() {
        return getYear() + getMonth() + getDay() +
               getHour() + getMinute() + getSecond();
    }


    public String Format() {
        return getYear() + "-" + getMonth() + "-" + getDay() + " " + getHour() +
               ":" + getMinute() + ":" + getSecond();

    }

}
