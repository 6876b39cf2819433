/*
 * Checks JalaliCalendar.gregorianToJalali on fixed dates around Nowruz, in a leap Esfand and in
 * the year's second half. The helper takes the month as a java.util.Calendar constant, which is
 * zero-based (MARCH is 2). It compares the result's toString, which reads year/month/day without
 * padding, as in "1402/1/1".
 */
package com.brareza.pishgammobile.tools;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class JalaliCalendarTest {

    private static String jalali(int year, int month, int day) {
        return JalaliCalendar.gregorianToJalali(new JalaliCalendar.YearMonthDate(year, month, day)).toString();
    }

    @Test
    public void nowruzStartsTheYear() {
        assertEquals("1402/1/1", jalali(2023, Calendar.MARCH, 21));
        // One day earlier is still 1401, whose Esfand ends on day 29.
        assertEquals("1401/12/29", jalali(2023, Calendar.MARCH, 20));
        assertEquals("1404/1/1", jalali(2025, Calendar.MARCH, 21));
    }

    @Test
    public void leapYearsOnBothSides() {
        // 1403 is a Jalali leap year: its Esfand has 30 days, and Nowruz 1403 fell on 20 March 2024.
        assertEquals("1403/1/1", jalali(2024, Calendar.MARCH, 20));
        assertEquals("1403/12/30", jalali(2025, Calendar.MARCH, 20));
        // 29 February 2024, a Gregorian leap day, falls on 10 Esfand 1402.
        assertEquals("1402/12/10", jalali(2024, Calendar.FEBRUARY, 29));
    }

    @Test
    public void monthsInTheSecondHalfOfTheYear() {
        assertEquals("1378/10/11", jalali(2000, Calendar.JANUARY, 1));
        assertEquals("1402/7/1", jalali(2023, Calendar.SEPTEMBER, 23));
    }
}
