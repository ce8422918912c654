/*
 * Unit tests for BankDaysHandler, built from a BankDaysResponse with three banking days, one
 * non-banking day and an optional first available day. The tests check which days count as valid
 * payment days. They also check how the first and last banking days and the last non-banking day
 * are derived from the lists.
 */
package dk.daldelia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import dk.daldelia.android.CoreTestApplication;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;

/** A payment day must be a banking day on or after the first available banking day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class BankDaysHandlerTest {

    /**
     * MON is a Monday; TUE and WED are the next two days and SAT is five days on, the only
     * non-banking day.
     */
    private static final LocalDate MON = new LocalDate(2026, 12, 14);
    private static final LocalDate TUE = MON.plusDays(1);
    private static final LocalDate WED = MON.plusDays(2);
    private static final LocalDate SAT = MON.plusDays(5);

    private static BankDaysHandler handler(LocalDate firstAvailable) {
        final BankDaysResponse response = new BankDaysResponse();
        // The banking days are listed out of order. getLastBankDay must therefore find the latest
        // day, WED, and getFirstBankingDay without a first available day must find the earliest,
        // MON, neither by list position.
        response.setBankingDays(Arrays.asList(WED, MON, TUE));
        response.setNoneBankingDays(Arrays.asList(SAT));
        response.setFirstAvailableBankingDay(firstAvailable);
        return new BankDaysHandler(response);
    }

    @Test
    public void validDaysAreBankingDaysFromTheFirstAvailableOn() {
        final BankDaysHandler handler = handler(TUE);
        assertEquals(TUE, handler.getFirstBankingDay());
        assertTrue(handler.isValid(TUE));
        // The int overload names WED with month 11, so its months count from zero.
        assertTrue(handler.isValid(2026, 11, 16));
        // MON is a banking day but falls before the first available day TUE, so it is not valid.
        assertFalse(handler.isValid(MON));
        assertFalse(handler.isValid(SAT));
        assertFalse(handler.isValid((LocalDate) null));
        assertEquals(WED, handler.getLastBankDay());
        assertEquals(SAT, handler.getLastNoneBankDay());
    }

    @Test
    public void withoutAFirstAvailableDayTheEarliestBankingDayIsFirst() {
        // With no first available day, the earliest banking day, MON, becomes first, even though
        // it is listed second.
        final BankDaysHandler handler = handler(null);
        assertEquals(MON, handler.getFirstBankingDay());
        assertTrue(handler.isValid(MON));
    }
}
