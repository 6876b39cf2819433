package com.brareza.pishgammobile.tools;

/**
 * Converts Gregorian dates to Jalali (Persian) dates with the 33-year cycle arithmetic, which is
 * exact for the years this app meets (roughly 1800 to 2200).
 */
public class JalaliCalendar {

    private static final int[] GREGORIAN_DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] JALALI_DAYS_IN_MONTH = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    /**
     * Months are 0-based on both sides, as java.util.Calendar.MONTH gives them; the date is
     * 1-based.
     */
    public static YearMonthDate gregorianToJalali(YearMonthDate gregorian) {
        int gy = gregorian.year - 1600;
        int gm = gregorian.month;
        int gd = gregorian.date - 1;

        int gDayNo = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < gm; i++) {
            gDayNo += GREGORIAN_DAYS_IN_MONTH[i];
        }
        // 29 February counts once March or a later month is reached.
        if (gm > 1 && isGregorianLeap(gregorian.year)) {
            gDayNo++;
        }
        gDayNo += gd;

        // Day 79 after 1 January 1600 is 1 Farvardin 979.
        int jDayNo = gDayNo - 79;
        int jNp = jDayNo / 12053;
        jDayNo = jDayNo % 12053;
        int jy = 979 + 33 * jNp + 4 * (jDayNo / 1461);
        jDayNo %= 1461;
        if (jDayNo >= 366) {
            jy += (jDayNo - 1) / 365;
            jDayNo = (jDayNo - 1) % 365;
        }
        int jm = 0;
        while (jm < 11 && jDayNo >= JALALI_DAYS_IN_MONTH[jm]) {
            jDayNo -= JALALI_DAYS_IN_MONTH[jm];
            jm++;
        }
        return new YearMonthDate(jy, jm, jDayNo + 1);
    }

    private static boolean isGregorianLeap(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * A year, a 0-based month and a 1-based day of the month.
     */
    public static class YearMonthDate {

        private int year;
        private int month;
        private int date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        /**
         * Display form year/month/day with the month counted from 1 and no zero padding, for
         * example "1402/5/9".
         */
        @Override
        public String toString() {
            return year + "/" + (month + 1) + "/" + date;
        }
    }
}
