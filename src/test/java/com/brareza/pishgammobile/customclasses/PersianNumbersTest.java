/*
 * Checks GC's number formatting: toPersianNumber swaps Western digits and the decimal separator
 * for Persian forms and leaves other characters alone. toPersianMoney rounds to a whole number
 * (1234567.8 becomes 1,234,568), groups digits in threes, and passes non-numeric text through
 * unchanged.
 */
package com.brareza.pishgammobile.customclasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PersianNumbersTest {

    @Test
    public void digitsTurnPersianAndTheRestStays() {
        assertEquals("Tel: ۰۲۱-۵", GC.toPersianNumber("Tel: 021-5"));
        assertEquals("۳،۵", GC.toPersianNumber("3٫5"));
        assertEquals("", GC.toPersianNumber(""));
    }

    @Test
    public void pricesAreGroupedInThreesWithoutFraction() {
        assertEquals("۱,۲۳۴,۵۶۸", GC.toPersianMoney("1234567.8"));
        assertEquals("۹۵۰,۰۰۰", GC.toPersianMoney("950000"));
        assertEquals("free", GC.toPersianMoney("free"));
    }
}
