/*
 * Checks how SubscriptionHelper turns a stored purchase, the verified flag and an optional
 * purchase record into a BillingState, and how it dates each product's expiry. purchase builds a
 * record from JSON text with a dummy signature. monthsAgo moves the current time back by calendar
 * months, so the states depend on the clock at run time.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.renrino.jukebox.inapp.BillingState;
import com.renrino.jukebox.inapp.SubscriptionHelper;
import com.renrino.jukebox.util.PrefHelper;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SubscriptionHelper's states and expiry dates. Nothing here buys anything: the states come from
 * the app's own preferences and from purchase records made up by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private static final String MONTHLY = "com.renrino.jukebox.proupgrade";

    private static TransactionDetails purchase(Date time, boolean autoRenewing) {
        // purchaseTime is in epoch milliseconds, as Date.getTime gives it, and autoRenewing is
        // written as a JSON boolean.
        String data = "{\"orderId\":\"1\",\"productId\":\"" + MONTHLY + "\",\"purchaseTime\":" + time.getTime()
                + ",\"purchaseToken\":\"t\",\"autoRenewing\":" + autoRenewing + "}";
        return new TransactionDetails(new PurchaseInfo(data, "signature"));
    }

    private static Date monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    @Test
    public void statusFollowsThePurchaseAndItsVerification() {
        assertEquals(BillingState.BUY, SubscriptionHelper.subscriptionStatus(null));

        SubscriptionHelper.productPurchase(MONTHLY, null);
        PrefHelper.setSubscriptionVerified(true);
        // With the monthly product stored and the flag verified, a null record counts as an active
        // subscription.
        assertEquals(BillingState.SUBSCRIBE, SubscriptionHelper.subscriptionStatus(null));
        assertEquals(BillingState.SUBSCRIBE, SubscriptionHelper.subscriptionStatus(purchase(monthsAgo(3), true)));
        // A non-renewing record bought now is still inside its one-month period, so it is
        // CANCELED; bought two months ago, it is EXPIRED.
        assertEquals(BillingState.CANCELED, SubscriptionHelper.subscriptionStatus(purchase(new Date(), false)));
        assertEquals(BillingState.EXPIRED, SubscriptionHelper.subscriptionStatus(purchase(monthsAgo(2), false)));

        // Without a verified subscription and without a purchase record it has run out.
        PrefHelper.setSubscriptionVerified(false);
        assertEquals(BillingState.EXPIRED, SubscriptionHelper.subscriptionStatus(null));
        // The EXPIRED call also cleared the stored subscription, so the next call without a record
        // gives BUY.
        assertFalse(PrefHelper.hasSubscription());
        assertEquals(BillingState.BUY, SubscriptionHelper.subscriptionStatus(null));
    }

    @Test
    public void expiryAddsEachProductsPeriodToThePurchaseDate() {
        Calendar purchased = Calendar.getInstance();
        // set keeps the milliseconds of the current time, so the check below compares whole
        // seconds.
        purchased.set(2026, Calendar.JANUARY, 31, 12, 0, 0);
        TransactionDetails details = purchase(purchased.getTime(), false);
        Object[][] periods = {
                {MONTHLY, Calendar.MONTH, 1},
                {"com.renrino.jukebox.proupgrade_three_month", Calendar.MONTH, 3},
                {"com.renrino.jukebox.proupgrade_six_month", Calendar.MONTH, 6},
                {"com.renrino.jukebox.proupgrade_yearly", Calendar.YEAR, 1},
        };
        for (Object[] period : periods) {
            Calendar expected = (Calendar) purchased.clone();
            // The expected date comes from Calendar.add on a clone, so month-end days are clamped
            // by Calendar's own rules.
            expected.add((Integer) period[1], (Integer) period[2]);
            // The product id is the assertion message, so a failure names the product that failed.
            assertEquals((String) period[0], expected.getTimeInMillis() / 1000,
                    SubscriptionHelper.getDate(details, (String) period[0]).getTime() / 1000);
        }
    }
}
