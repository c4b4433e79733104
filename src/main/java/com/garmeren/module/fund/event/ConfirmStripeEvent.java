package com.garmeren.module.fund.event;

/**
 * Tells the donation activity that the donation was confirmed.
 */
public class ConfirmStripeEvent {
}
