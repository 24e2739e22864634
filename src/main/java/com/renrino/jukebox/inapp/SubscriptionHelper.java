/*
 * Works out a subscription's billing state from flags kept in preferences plus optional store
 * transaction details. productPurchase records the bought product id and a started flag, which
 * subscriptionStatus reads back later. When the store reports auto-renew off, subscriptionStatus
 * compares now with an expiry date made by adding the product's period to the purchase time.
 */
package com.renrino.jukebox.inapp;

import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.renrino.jukebox.util.PrefHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionHelper {
    /**
     * Maps each product id to its length in months; getDate hard-codes the same four ids and
     * periods rather than reading this map.
     */
    public static Map<String, Integer> map = new HashMap<String, Integer>() {{
        put("com.renrino.jukebox.proupgrade", 1);
        put("com.renrino.jukebox.proupgrade_three_month", 3);
        put("com.renrino.jukebox.proupgrade_six_month", 6);
        put("com.renrino.jukebox.proupgrade_yearly", 12);
    }};

    /**
     * When true, getDate adds 6, 11, 16 or 21 minutes in place of the real period.
     */
    private static boolean IS_SANDBOX = false;

    public static void productPurchase(String productId, @Nullable TransactionDetails transactionDetails) {
        PrefHelper.setSubscriptionId(productId);
        PrefHelper.subscriptionStarted(true);
    }

    /**
     * Gives BUY when no subscription is stored; otherwise SUBSCRIBE unless one of the cases below
     * applies.
     */
    public static BillingState subscriptionStatus(@Nullable TransactionDetails details) {
        boolean hasSubscription = PrefHelper.hasSubscription();
        String subscriptionId = PrefHelper.getSubscriptionId();
        BillingState state = BillingState.BUY;
        if (hasSubscription) {
            state = BillingState.SUBSCRIBE;
            if (details != null) {
                // With auto-renew off, an expiry that has already passed gives EXPIRED and one
                // still ahead gives CANCELED.
                if (!details.purchaseInfo.purchaseData.autoRenewing)
                    state = isExpired(details.purchaseInfo.purchaseData.purchaseTime, subscriptionId) ? BillingState.EXPIRED : BillingState.CANCELED;
            } else if (!PrefHelper.hasSubscriptionVerified()) {
                // Reached only when there are no details and no verification flag; the stored
                // started flag is also cleared.
                state = BillingState.EXPIRED;
                PrefHelper.subscriptionStarted(false);
            }
        }
        return state;
    }

    /**
     * True when purchase time plus the product's period lies before now; e.g. a monthly purchase
     * on March 1 counts as expired from that time on April 1.
     */
    private static boolean isExpired(Date purchaseTime, String productId) {
        Date datetime = new Date();
        Date purchasedOn = getDate(purchaseTime, productId);
        return purchasedOn.before(datetime);
    }

    public static Date getDate(TransactionDetails transactionDetails, String productId) {
        return getDate(transactionDetails.purchaseInfo.purchaseData.purchaseTime, productId);
    }

    // Expiry date: purchase date plus the product's period (minutes in sandbox mode)
    private static Date getDate(Date purchaseDate, String productId) {
        // Calendar.add clamps the day of month, so a monthly purchase on January 31 expires on the
        // last day of February; an id not in the switch adds nothing, so the expiry equals the
        // purchase date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(purchaseDate);
        switch (productId) {
            case "com.renrino.jukebox.proupgrade": {
                if (IS_SANDBOX) cal.add(Calendar.MINUTE, 6);
                else cal.add(Calendar.MONTH, 1);
                break;
            }
            case "com.renrino.jukebox.proupgrade_three_month": {
                if (IS_SANDBOX) cal.add(Calendar.MINUTE, 11);
                else cal.add(Calendar.MONTH, 3);
                break;
            }
            case "com.renrino.jukebox.proupgrade_six_month": {
                if (IS_SANDBOX) cal.add(Calendar.MINUTE, 16);
                else cal.add(Calendar.MONTH, 6);
                break;
            }
            case "com.renrino.jukebox.proupgrade_yearly": {
                if (IS_SANDBOX) cal.add(Calendar.MINUTE, 21);
                else cal.add(Calendar.YEAR, 1);
                break;
            }
        }
        return cal.getTime();
    }
}
