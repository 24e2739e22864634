package com.renrino.jukebox.inapp;

/**
 * Result of SubscriptionHelper.subscriptionStatus; BUY is returned when no subscription is stored.
 */
public enum BillingState {
    BUY,              // no subscription yet
    EXPIRED,          // subscribed, subscription expired
    CANCELED,         // subscribed, user canceled
    SUBSCRIBE         // subscribed, subscription valid
}
